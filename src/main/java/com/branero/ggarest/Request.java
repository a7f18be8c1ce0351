/*
 * Collects headers and two listeners, then sends a GET. perform does the network call, reads the
 * body and parses a 2xx body with the shared Serializer, all on the thread that calls it. It hands
 * back the listener call as a Runnable without running it. execute runs perform on a new thread
 * and posts that Runnable to the main looper; executeAndWait runs both on the caller's thread.
 */
package com.branero.ggarest;

import android.os.Handler;
import android.os.Looper;

import com.branero.ggarest.listeners.OnObjResponseListener;
import com.branero.ggarest.listeners.OnResponseListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A GET request built fluently. Both onSuccess and onOther must be set before executing: a 2xx
 * with a parseable body goes to onSuccess, everything else to onOther.
 */
public class Request {

    /**
     * Reported as the status when no HTTP answer was obtained; no real status is negative.
     */
    private static final int NO_ANSWER = -1;

    private final String url;
    private final Serializer serializer;
    /**
     * Insertion order is kept, so headers go out in the order added; adding a name again replaces
     * its value.
     */
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private Class<?> successClass;
    private OnObjResponseListener<?> successListener;
    private OnResponseListener otherListener;

    Request(String url, Serializer serializer) {
        this.url = url;
        this.serializer = serializer;
    }

    public Request addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    /**
     * Tying the class to the listener's type is what lets perform cast successListener unchecked.
     */
    public <T> Request onSuccess(Class<T> clazz, OnObjResponseListener<T> listener) {
        successClass = clazz;
        successListener = listener;
        return this;
    }

    public Request onOther(OnResponseListener listener) {
        otherListener = listener;
        return this;
    }

    /**
     * Sends the request on a new background thread and runs the listener on the main thread.
     */
    public void execute() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // perform blocks on this worker thread; only the finished listener call is posted
                // to the main thread.
                mainHandler.post(perform());
            }
        }).start();
    }

    /**
     * Sends the request and runs the listener on the calling thread, returning after it ran.
     */
    public void executeAndWait() {
        // The network I/O happens on the calling thread, which Android refuses on the main thread.
        perform().run();
    }

    /**
     * Does the network call and the parsing, and returns the listener call still to be made.
     */
    private Runnable perform() {
        final int status;
        final Response response;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
                status = conn.getResponseCode();
                // Statuses from 400 up read the error stream and lower ones the normal stream, so
                // a 404 keeps its error page as the body.
                response = new Response(readBody(status >= 400 ? conn.getErrorStream() : conn.getInputStream()));
            } finally {
                // This sits in finally so the connection is released even when reading the body
                // throws.
                conn.disconnect();
            }
        } catch (IOException e) {
            // Any I/O failure, even one while reading the body after a status arrived, reports -1
            // with no response.
            return other(NO_ANSWER, null, e);
        }

        if (status < 200 || status >= 300) {
            return other(status, response, null);
        }
        final Object object;
        try {
            object = serializer.fromString(response.getBody(), successClass);
        } catch (IOException e) {
            // A 2xx body that doesn't map onto successClass keeps its real status and body and
            // adds the parse exception.
            return other(status, response, e);
        }
        return new Runnable() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                ((OnObjResponseListener<Object>) successListener).onResponse(status, object, response);
            }
        };
    }

    private Runnable other(final int status, final Response response, final Exception e) {
        return new Runnable() {
            @Override
            public void run() {
                otherListener.onResponse(status, response, e);
            }
        };
    }

    private static String readBody(InputStream in) throws IOException {
        if (in == null) {
            // A missing error stream gives a null body rather than a failure.
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
