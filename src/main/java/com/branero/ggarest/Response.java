package com.branero.ggarest;

/**
 * Keeps only the raw body; the status reaches the listener separately.
 */
public class Response {

    private final String body;

    Response(String body) {
        this.body = body;
    }

    /**
     * The body decoded as UTF-8; null when the server sent an error status without a body.
     */
    public String getBody() {
        return body;
    }
}
