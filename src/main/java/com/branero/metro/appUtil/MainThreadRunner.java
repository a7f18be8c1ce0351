package com.branero.metro.appUtil;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs code on the main thread. The handler given to init must belong to the main looper; without
 * init, runInMainThread posts through the main looper of the given context.
 */
public class MainThreadRunner {

    /**
     * Null until init is called; each later init call replaces it.
     */
    private static Handler handler;

    public static void init(Handler mainHandler) {
        handler = mainHandler;
    }

    /**
     * Runs the runnable right away when already on the main thread, otherwise posts it.
     */
    public static void runInMainThread(Context context, Runnable runnable) {
        // On the main thread the runnable runs synchronously, before this call returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            (handler != null ? handler : new Handler(context.getMainLooper())).post(runnable);
        }
    }
}
