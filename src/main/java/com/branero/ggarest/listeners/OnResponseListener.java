package com.branero.ggarest.listeners;

import com.branero.ggarest.Response;

/**
 * Receives every outcome that is not a parsed 2xx answer.
 */
public interface OnResponseListener {

    /**
     * statusCode is the HTTP status, or -1 with the exception and a null response when no answer
     * came. A 2xx whose body cannot be parsed also lands here, with the parse exception.
     */
    void onResponse(int statusCode, Response response, Exception e);
}
