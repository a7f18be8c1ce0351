/*
 * Gets a 2xx status, the body parsed to T, and the raw response.
 */
package com.branero.ggarest.listeners;

import com.branero.ggarest.Response;

public interface OnObjResponseListener<T> {

    void onResponse(int statusCode, T object, Response response);
}
