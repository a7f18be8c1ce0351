/*
 * Refreshes two saved cards against a local HTTP server while the user renames one and deletes the
 * other mid-refresh. The server holds back its answer for the second card until after the edits,
 * with two latches setting the order. CardManager is then loaded again from preferences. The test
 * checks that the new balance was stored without bringing back the deleted card or the old name.
 */
package com.branero.metro.app.util;

import static com.branero.metro.app.StubServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.branero.metro.app.core.objects.Card;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CardManagerTest {

    @Test
    public void cardsDeletedOrRenamedWhileTheCardsAreRefreshedStaySo() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("CardPrefs", "[{\"name\":\"Mine\",\"id\":\"1234567890\",\"zona\":\"A\",\"saldo\":\"1\"},"
                + "{\"name\":\"Bono\",\"id\":\"4567890123\",\"zona\":\"AB\",\"saldo\":\"0\"}]").commit();
        CardManager.init(app);
        CardManager manager = CardManager.getInstance();
        // "asked" opens when the second card's request arrives; "edited" holds that reply until
        // the test has made its edits.
        CountDownLatch asked = new CountDownLatch(1), edited = new CountDownLatch(1);
        // The card service answers for the second card once the user has edited the cards.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Requests are told apart by the card id at the end of the path.
            boolean second = ex.getRequestURI().getPath().endsWith("4567890123");
            if (second) {
                asked.countDown();
                try {
                    edited.await();
                } catch (InterruptedException e) {
                    // The handler may throw only IOException, so an interrupt is wrapped in one.
                    throw new IOException(e);
                }
            }
            byte[] body = ("{\"status\":200,\"resultado\":{\"titulo\":\"Bono 10\",\"zona\":\"AB\",\"saldo\":\""
                    + (second ? 5 : 9) + "\"}}").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // The app reads its server from this property; it is cleared in finally so later tests do
        // not reach this server.
        System.setProperty("metro.server", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            manager.updateAllCards(null);
            // The edits are made only once the refresh is known to be waiting on the second card.
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            Card bono = manager.getCards().get(1);
            bono.setName("Work");
            manager.editCard(bono);
            manager.deleteCard(manager.getCards().get(0));
            edited.countDown();
            // Polls the saved preferences until the second card's balance of 5 is written, that
            // is, until the refresh has finished.
            await(() -> prefs.getString("CardPrefs", "").contains("\"saldo\":\"5\""));
        } finally {
            System.clearProperty("metro.server");
            server.stop(0);
        }

        // Init reloads from preferences. Only the renamed card may be left, with the refreshed
        // balance and the user's name.
        CardManager.init(app);
        List<Card> cards = CardManager.getInstance().getCards();
        assertEquals(1, cards.size());
        assertEquals("4567890123", cards.get(0).getId());
        assertEquals("Work", cards.get(0).getName());
        assertEquals(5, cards.get(0).getRemainingTravels());
    }
}
