package com.branero.ggarest;

/**
 * Only GET is offered; requests carry headers but never a body.
 */
public interface Webservice {

    /**
     * Builds a GET request; nothing is sent until execute or executeAndWait is called.
     */
    Request get(String url);
}
