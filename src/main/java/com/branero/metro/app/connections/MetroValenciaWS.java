/*
 * Looks a card up through a REST GET and turns the reply into a Response that pairs an optional
 * Card with a code. The callbacks write into a one-element array because anonymous classes cannot
 * assign a local, and the method reads it after executeAndWait returns.
 */
package com.branero.metro.app.connections;

import com.branero.ggarest.GgaRest;
import com.branero.ggarest.listeners.OnObjResponseListener;
import com.branero.ggarest.listeners.OnResponseListener;
import com.branero.metro.app.core.objects.Card;
import com.branero.metro.app.util.CommonConstants;

public class MetroValenciaWS {

    public static Response getCardData(String id, final String cardName) {

        // Code -1 remains only if neither callback ran before executeAndWait returned.
        final Response[] ret = {new Response(null, -1)};

        GgaRest.ws()
                .get(CommonConstants.getCheckCardUrl(id))
                .addHeader("authorization", "<API_AUTHORIZATION>")
                .onSuccess(CardRequest.class, new OnObjResponseListener<CardRequest>() {
                    @Override
                    public void onResponse(int statusCode, CardRequest cardRequest, com.branero.ggarest.Response response) {
                        if (cardRequest != null && cardRequest.getStatus() == 200 && cardRequest.getResultado() == null) {
                            // A status-200 reply without a result is the not-found answer.
                            ret[0] = new Response(null, 200);
                        } else if (cardRequest != null && cardRequest.getStatus() == 200) {
                            // The caller's name and the requested id overwrite whatever the reply
                            // carried for those fields.
                            final MobilisCardV2 card = cardRequest.getResultado();
                            card.setName(cardName);
                            card.setId(id);
                            ret[0] = new Response(card, 200);
                        } else {
                            // A missing body, or a status other than 200 inside it, yields code 0
                            // with no card.
                            ret[0] = new Response(null, 0);
                        }
                    }
                })
                .onOther(new OnResponseListener() {
                    @Override
                    public void onResponse(int statusCode, com.branero.ggarest.Response response, Exception e) {
                        // Responses not routed to onSuccess report their HTTP status code, with no
                        // card.
                        ret[0] = new Response(null, statusCode);

                    }
                }).executeAndWait();

        return ret[0];
    }

    public static class Response {

        public Card card;
        public int code;

        public Response(Card card, int code) {
            this.card = card;
            this.code = code;
        }
    }

}
