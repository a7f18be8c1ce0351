/*
 * Keeps the app's about data: update() fetches about.json through the injected Webservice and, on
 * success, stores the raw body and a timestamp in the default SharedPreferences before notifying
 * the listener. getCurrentAboutData() parses the stored body, or the bundled about.json asset when
 * nothing has been stored yet. init must run before getInstance, which throws an Error otherwise,
 * and later init calls are ignored.
 */
package com.branero.aboutus.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;

import com.branero.aboutus.connections.AboutResponse;
import com.branero.ggarest.GgaRest;
import com.branero.ggarest.Response;
import com.branero.ggarest.Webservice;
import com.branero.ggarest.WebserviceImpl;
import com.branero.ggarest.listeners.OnObjResponseListener;
import com.branero.ggarest.listeners.OnResponseListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AboutDataManager {

    /**
     * Timestamps are written as text in this pattern and parsed back with the same pattern in
     * getLastUpdate.
     */
    private static final String DATE_FORMAT = "dd.MM.yyyy HH:mm:ss";
    private static final String LAST_UPDATE_KEY = "AboutManagerLastUpdate";
    private static final String ABOUT_OBJECT_KEY = "AboutObject";
    /**
     * Default host; the metro.server system property replaces it when set.
     */
    private static final String UPDATE_HOST = "https://aboutapi.example";

    private static AboutDataManager instance;

    private final Context mContext;
    private SharedPreferences mPrefs;

    private final Webservice webservice;

    private AboutDataManager(Context context, Webservice ws) {
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.webservice = ws;
    }

    /**
     * Only the first call takes effect; unlike getInstance this method is not synchronized.
     */
    public static void init(Context context, Webservice ws) {
        if (instance != null) {
            return;
        }
        instance = new AboutDataManager(context, ws);
    }

    public static synchronized AboutDataManager getInstance() {
        if (instance == null) {
            throw new Error("Class must be initialized");
        }
        return instance;
    }

    public void update(final OnGetAboutDataListener listener) {
        // The URL is the metro.server system property, or UPDATE_HOST when that is unset, followed
        // by /about.json.
        webservice.get(System.getProperty("metro.server", UPDATE_HOST) + "/about.json")
                .onSuccess(AboutResponse.class, new OnObjResponseListener<AboutResponse>() {
                    @Override
                    public void onResponse(int responseCode, AboutResponse object, Response response) {
                        // The timestamp is written first, then the raw response body is cached
                        // rather than the parsed object, so getCurrentAboutData parses it again
                        // later.
                        setLastUpdate();

                        setCurrentUpdates(response.getBody());
                        if (listener != null) {
                            listener.onUpdateDataObtained(object);
                        }
                    }
                })
                .onOther(new OnResponseListener() {
                    @Override
                    public void onResponse(int responseCode, Response response, Exception e) {
                        // Responses routed to onOther only report the error; the stored body and
                        // timestamp stay unchanged.
                        if (listener != null) {
                            listener.onUpdateDataError();
                        }
                    }
                })
                .execute();
    }

    private void setLastUpdate() {
        mPrefs.edit().putString(LAST_UPDATE_KEY,
                (new SimpleDateFormat(DATE_FORMAT).format(
                        new Date())))
                .commit();
    }

    /**
     * Returns null when no update has been stored yet or when the stored text does not parse.
     */
    public Date getLastUpdate() {
        String date = mPrefs.getString(LAST_UPDATE_KEY, null);
        if (date == null) return null;
        try {
            return new SimpleDateFormat(DATE_FORMAT).parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    public AboutResponse getCurrentAboutData() {
        String body = mPrefs.getString(ABOUT_OBJECT_KEY, null);
        // Until the first successful update stores a body, the bundled asset is used.
        if (body == null) {
            body = readFromAssets();
        }

        try {
            // Parses with the serializer of the global GgaRest webservice, cast to WebserviceImpl,
            // not with the instance passed to init.
            return ((WebserviceImpl) GgaRest.ws()).getSerializer().fromString(body, AboutResponse.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // When parsing fails, an empty AboutResponse is returned, and its app list is null.
        return new AboutResponse();
    }

    /**
     * Reads assets/about.json as UTF-8 and joins the lines with no line breaks; on any exception
     * it returns null.
     */
    private String readFromAssets() {
        StringBuilder buf = new StringBuilder();
        try {
            AssetManager am = mContext.getAssets();
            InputStream inputStream = am.open("about.json");


            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String str;

            while ((str = in.readLine()) != null) {
                buf.append(str);
            }

            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }


        return buf.toString();
    }

    /**
     * commit writes synchronously on the calling thread, which for update is the thread that runs
     * the success listener.
     */
    private void setCurrentUpdates(String body) {
        mPrefs.edit().putString(ABOUT_OBJECT_KEY, body).commit();
    }

    public interface OnGetAboutDataListener {
        void onUpdateDataObtained(AboutResponse data);

        void onUpdateDataError();
    }
}
