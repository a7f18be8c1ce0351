/*
 * Gives every Request it builds the same Serializer, so they all share one Jackson mapper.
 */
package com.branero.ggarest;

public class WebserviceImpl implements Webservice {

    private final Serializer serializer = new Serializer();

    @Override
    public Request get(String url) {
        return new Request(url, serializer);
    }

    public Serializer getSerializer() {
        return serializer;
    }
}
