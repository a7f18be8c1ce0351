/*
 * Singleton that stores a single integer score in the default SharedPreferences under one key.
 * init must be called with a Context before getInstance, which throws an Error otherwise, and
 * repeated init calls keep the first instance.
 */
package com.branero.aboutus.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ScoreManager {

    private static final String SCORE_KEY = "ScoreKey";
    private SharedPreferences prefs;

    private static ScoreManager instance;

    private ScoreManager(){}

    public static synchronized void init(Context context){
        if (instance!=null) return;
        ScoreManager manager = new ScoreManager();
        manager.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        instance = manager;
    }

    public static ScoreManager getInstance() {
        if (instance ==null){
            throw new Error("Class must be initialized first");
        }
        return instance;
    }

    public void setScore(int score){
        prefs.edit().putInt(SCORE_KEY, score).commit();
    }

    public int getScore(){
        // Returns 0 when no score has been saved.
        return prefs.getInt(SCORE_KEY, 0);
    }
}
