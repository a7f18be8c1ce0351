/*
 * Holds one process-wide Context in a static field for code that has no context of its own, and
 * optionally sets up MainThreadRunner at the same time; getContext throws until an init overload
 * has run.
 */
package com.branero.metro.appUtil;

import android.content.Context;
import android.os.Handler;

public class ConnectionsContextProvider {
    private static Context context;

    public static void init(Context ctx){
        context = ctx;
        // new Handler() binds to the calling thread's Looper, so this overload should run on the
        // main thread.
        MainThreadRunner.init(new Handler());
    }

    public static void init(Context ctx, boolean initMainThread){
        context = ctx;
        if(initMainThread){
            MainThreadRunner.init(new Handler());
        }
    }

    public static boolean isInit(){
        return context != null;
    }

    public static Context getContext(){
        if(context == null){
            throw new  Error("ConnectionsContextProvider not initialized call init(Context ctx) before use");
        }
        return context;
    }
}
