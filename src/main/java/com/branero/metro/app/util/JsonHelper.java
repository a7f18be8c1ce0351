/*
 * Converts between JSON strings and objects through the serializer of the GgaRest web service,
 * which the casts require to be a WebserviceImpl; an IOException makes parsing return null and
 * writing return "{}".
 */
package com.branero.metro.app.util;

import com.branero.ggarest.GgaRest;
import com.branero.ggarest.WebserviceImpl;

import java.io.IOException;

public class JsonHelper {

    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return ((WebserviceImpl)GgaRest.ws()).getSerializer().fromString(json, clazz);
        } catch (IOException e) {
            return null;
        }
    }

    public static String toJson(Object obj){
        try {
            return ((WebserviceImpl) GgaRest.ws()).getSerializer().fromObject(obj);
        } catch (IOException e) {
            return "{}";
        }
    }
}
