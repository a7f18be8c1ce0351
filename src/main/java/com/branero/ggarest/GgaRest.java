package com.branero.ggarest;

/**
 * Entry point of the REST helper; ws() always returns the same WebserviceImpl.
 */
public class GgaRest {

    /**
     * One shared instance, so every request uses the same Serializer.
     */
    private static final Webservice WEBSERVICE = new WebserviceImpl();

    public static Webservice ws() {
        return WEBSERVICE;
    }
}
