/*
 * Checks how GgaRest routes answers: a parsed 200 reaches onSuccess, while other statuses, bodies
 * that fail to parse and failed connections reach onOther, all against the rule's local server.
 */
package com.branero.ggarest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.branero.metro.app.StubServerRule;
import com.branero.metro.app.connections.CardRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GgaRestTest {

    @Rule
    public StubServerRule local = new StubServerRule();

    /** Sends a GET and returns {"success"|"other", status, object or response body, exception}. */
    private static List<Object> get(String url) {
        // The tests read this list right after executeAndWait returns, so a callback must have
        // filled it by then.
        List<Object> got = new ArrayList<>();
        GgaRest.ws().get(url)
                .onSuccess(CardRequest.class, (status, card, response) -> got.addAll(List.of("success", status, card)))
                .onOther((status, response, e) -> {
                    got.addAll(List.of("other", status));
                    got.add(response == null ? null : response.getBody());
                    got.add(e);
                })
                .executeAndWait();
        return got;
    }

    @Test
    public void aParsedTwoHundredGoesToSuccess() {
        // A numeric card path on the stub server yields a card with 10 remaining travels.
        List<Object> got = get(local.server.getBaseUrl() + "/ap18/api/public/es/api/v1/V/tarjetas-transporte/1234567890");
        assertEquals(List.of("success", 200), got.subList(0, 2));
        assertEquals(10, ((CardRequest) got.get(2)).getResultado().getRemainingTravels());
    }

    @Test
    public void otherStatusesUnparseableBodiesAndNoAnswerGoToOther() throws IOException {
        String base = local.server.getBaseUrl();
        // A non-numeric card number gets a 400 whose body holds the error text, with no exception.
        List<Object> error = get(base + "/ap18/api/public/es/api/v1/V/tarjetas-transporte/abc");
        assertEquals(List.of("other", 400), error.subList(0, 2));
        assertTrue(((String) error.get(2)).contains("Invalid card number"));
        assertNull(error.get(3));

        // A 200 with an image body still goes to onOther, carrying the IOException from parsing it
        // as a card.
        List<Object> notJson = get(base + "/images/metro.png");
        assertEquals(List.of("other", 200), notJson.subList(0, 2));
        assertTrue(notJson.get(3) instanceof IOException);

        int closedPort;
        // Port 0 binds a free port; closing the socket leaves it unused, so the request finds
        // nothing listening and reports status -1 with no response but an exception.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        List<Object> none = get("http://127.0.0.1:" + closedPort + "/about.json");
        assertEquals(List.of("other", -1), none.subList(0, 2));
        assertNull(none.get(2));
        assertNotNull(none.get(3));
    }
}
