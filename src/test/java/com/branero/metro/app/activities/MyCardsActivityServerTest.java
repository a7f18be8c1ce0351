/*
 * Robolectric tests drive MyCardsActivity against the stub server that StubServerRule provides.
 * Each test first seeds the "CardPrefs" preference with a JSON card list, then runs
 * CardManager.init, then starts the activity. Cards are added by clicking through the add form, or
 * refreshed through the fragment's refresh callback. The results arrive asynchronously, so each
 * test polls with await until the list, a toast or the stored preferences change. It then calls
 * CardManager.init again and asserts on the cards that the manager loads afresh.
 */
package com.branero.metro.app.activities;

import static com.branero.metro.app.StubServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.branero.metro.app.StubServerRule;
import com.branero.metro.app.core.objects.Card;
import com.branero.metro.app.fragments.MyCardsFragment;
import com.branero.metro.app.util.CardManager;
import com.branero.metroapp.R;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyCardsActivityServerTest {

    @Rule public StubServerRule stub = new StubServerRule();

    /**
     * commit writes synchronously, so the seeded list is in place before CardManager.init runs.
     * init comes before setupActivity so the activity starts from those cards.
     */
    private static MyCardsActivity open(String storedCards) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("CardPrefs", storedCards).commit();
        CardManager.init(RuntimeEnvironment.getApplication());
        return Robolectric.setupActivity(MyCardsActivity.class);
    }

    /**
     * Only the id field is typed; the name is left as the form fills it, which is why the first
     * test expects the default card name.
     */
    private static void add(MyCardsActivity activity, String cardId) {
        activity.findViewById(R.id.bAdd).performClick();
        ((EditText) activity.findViewById(R.id.eCardId)).setText(cardId);
        activity.findViewById(R.id.bAccept).performClick();
    }

    @Test
    public void addingAKnownCardStoresItWithItsTariffAndTravels() throws Exception {
        MyCardsActivity activity = open("[]");
        add(activity, "1234567890");
        // Waits for the list adapter to gain a row, since the card arrives only after the server
        // answers.
        await(() -> !((ListView) activity.findViewById(R.id.lList)).getAdapter().isEmpty());

        // Reinitialising makes the assertions read the cards as CardManager loads them again, not
        // only the list held before.
        CardManager.init(RuntimeEnvironment.getApplication());
        Card card = CardManager.getInstance().getCards().get(0);
        assertEquals("1234567890", card.getId());
        assertEquals(activity.getString(R.string.cardDefaultName), card.getName());
        // Tariff "A" and 10 travels are not given anywhere in the test, so they come from the stub
        // server's answer for this id.
        assertEquals("A", card.getTariff().getName());
        assertEquals(10, card.getRemainingTravels());
    }

    @Test
    public void addingFailsForStoredUnknownInvalidCardsAndWithTheServerDown() throws Exception {
        // One card with id 1234567890 and saldo "1" is stored up front, so adding that id again
        // hits the duplicate case.
        MyCardsActivity activity = open("[{\"name\":\"Mine\",\"id\":\"1234567890\",\"zona\":\"A\",\"saldo\":\"1\"}]");
        int closedPort;
        // Port 0 lets the system pick a free port; closing the socket at once leaves a port where
        // nothing listens, so connecting there fails as a server that is down would.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Each pair is an id to add and the string resource of the toast it must raise. Order
        // matters: only the last case redirects the server, so the first three still reach the
        // stub. 2345678901 is a valid card elsewhere and fails here only for the closed port.
        Object[][] cases = {{"1234567890", R.string.errCardAlreadyStored}, {"999999", R.string.errCardNotFound},
                {"abc12", R.string.errMetroValenciaServer}, {"2345678901", R.string.errNoInternet}};
        for (Object[] c : cases) {
            if (c[1].equals(R.string.errNoInternet)) System.setProperty("metro.server", "http://127.0.0.1:" + closedPort);
            // Counting toasts first lets the await wait for a new toast rather than match an older
            // one with the same text.
            int toasts = ShadowToast.shownToastCount();
            add(activity, (String) c[0]);
            await(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals(activity.getString((Integer) c[1]), ShadowToast.getTextOfLatestToast());
        }
        // No failing add stored a card, and the stored card keeps its seeded saldo of 1.
        assertEquals(1, CardManager.getInstance().getCards().size());
        assertEquals(1, CardManager.getInstance().getCards().get(0).getRemainingTravels());
    }

    @Test
    public void refreshingUpdatesEveryStoredCard() throws Exception {
        // Two stored cards with old values, zone B with saldo 1 and zone AB with saldo 0, which
        // the refresh must replace.
        MyCardsActivity activity = open("[{\"name\":\"Mine\",\"id\":\"1234567890\",\"zona\":\"B\",\"saldo\":\"1\"},"
                + "{\"name\":\"Bono\",\"id\":\"4567890123\",\"zona\":\"AB\",\"saldo\":\"0\"}]");
        TextView lastUpdate = (TextView) activity.findViewById(R.id.tLastUpdate);
        String never = activity.getString(R.string.lastUpdate, activity.getString(R.string.never));
        assertEquals(never, lastUpdate.getText().toString());

        MyCardsFragment fragment = (MyCardsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fMyCards);
        // Calls the swipe-to-refresh callback directly, as a pull from the top would.
        fragment.onRefresh(SwipyRefreshLayoutDirection.TOP);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Both the stored balance (kept as the string "7") and the last-update label change
        // asynchronously, so each is awaited.
        await(() -> prefs.getString("CardPrefs", "").contains("\"saldo\":\"7\""));
        await(() -> !lastUpdate.getText().toString().equals(never));

        CardManager.init(RuntimeEnvironment.getApplication());
        List<Card> cards = CardManager.getInstance().getCards();
        // The user's name "Mine" survives while tariff and travels take the server's values: B
        // becomes A and 1 becomes 10.
        assertEquals("Mine", cards.get(0).getName());
        assertEquals("A", cards.get(0).getTariff().getName());
        assertEquals(10, cards.get(0).getRemainingTravels());
        assertEquals("4567890123", cards.get(1).getId());
        assertEquals(7, cards.get(1).getRemainingTravels());
        assertNotNull(CardManager.getInstance().getLastUpdate());
    }
}
