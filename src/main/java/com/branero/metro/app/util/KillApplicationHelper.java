/*
 * Holds one process-wide flag: setKilled raises it, isKilled reads it and onKilled clears it
 * again. The instance is created eagerly, so getInstance works without any setup call.
 */
package com.branero.metro.app.util;

public class KillApplicationHelper{

    private static KillApplicationHelper sInstance = new KillApplicationHelper();

    public static synchronized KillApplicationHelper getInstance(){
        if(sInstance==null){
            throw new Error("Class KillApplicationHelper is singleton and must be initialized");
        }

        return sInstance;
    }


    private boolean isKilled;

    private KillApplicationHelper(){
        isKilled = false;
    }


    public void setKilled() {
        this.isKilled = true;
    }

    public boolean isKilled(){
        return this.isKilled;
    }

    public void onKilled(){
        this.isKilled = false;
    }
}
