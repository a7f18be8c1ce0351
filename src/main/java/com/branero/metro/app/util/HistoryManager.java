/*
 * Keeps a most-recent-first list of at most five entries, each a station id alone or a station id
 * paired with a source id, and stores it in the default shared preferences as one comma-separated
 * string. init must run before getInstance; it parses the stored string once, skipping elements
 * whose numbers fail to parse, and later init calls return at once. Each addHistory moves a
 * matching entry to the front or inserts a new one, trims the list to five and writes the whole
 * string back. getHistory hands out the live list.
 */
package com.branero.metro.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class HistoryManager {

    private static final String HISTORY_KEY = "HistoryKey";
    private static final int HISTORY_SIZE = 5;
    private static HistoryManager instance = null;

    private SharedPreferences prefs;
    /**
     * Entries hold a station id first and a source id second; a null second marks a station-only
     * entry, which is stored without a dash.
     */
    private List<Pair<Integer,Integer>> mHistory;

    private HistoryManager(){}

    public static synchronized void init(Context context){
        if(instance!=null)return;
        HistoryManager manager = new HistoryManager();
        manager.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        manager.mHistory = new ArrayList<>();

        // Stored form is "station-source" or "station" per element, so "12-7,3" loads as (12,7)
        // followed by (3,null).
        String histString = manager.prefs.getString(HISTORY_KEY,"");
        if(histString!=null && histString.length()>0){
            String[] array = histString.split(",");
            for(String elem : array){
                if (elem !=null && elem.length()>0){
                    try {
                        if (elem.contains("-")) {
                            String[] splitElems = elem.split("-");
                            manager.mHistory.add(new Pair(Integer.parseInt(splitElems[0]), Integer.parseInt(splitElems[1])));
                        } else {
                            int num = Integer.parseInt(elem);
                            manager.mHistory.add(new Pair(num,null));
                        }
                    }catch(NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        instance = manager;
    }

    public static HistoryManager getInstance(){
        if(instance==null)throw new ExceptionInInitializerError("Class must be initialized first");
        return instance;
    }

    private void saveHistory(){
        // commit writes synchronously, and the full list is rewritten on every add.
        this.prefs.edit().putString(HISTORY_KEY, getHistoryString()).commit();
    }

    private String getHistoryString() {
        StringBuilder builder = new StringBuilder();
        for(Pair<Integer,Integer> pair : mHistory){
            // A comma goes before every element but the first, giving the same format that init
            // parses.
            builder.append(builder.length()>0?",":"");
            if(pair.second == null) {
                builder.append(pair.first);
            }else{
                builder.append(pair.first+"-"+pair.second);
            }
        }
        return builder.toString();
    }

    public void addHistory(int stationId) {
        int repeatedIndex = -1;
        for(int i=0; i<mHistory.size(); i++){
            // Only station-only entries match here, so adding station 3 leaves an existing (3,7)
            // entry in place.
            if(mHistory.get(i).second==null && Integer.valueOf(stationId).equals(mHistory.get(i).first)){
                repeatedIndex = i;
                break;
            }
        }
        if(repeatedIndex>=0)mHistory.remove(repeatedIndex);

        // Newest goes to index 0, so trimming from the end drops the oldest; a sixth distinct
        // entry pushes out the last one.
        mHistory.add(0, new Pair<Integer, Integer>(stationId, null));
        while(mHistory.size()>HISTORY_SIZE)mHistory.remove(mHistory.size()-1);

        saveHistory();
    }

    public void addHistory(int stationId, int sourceId) {
        int repeatedIndex = -1;
        for(int i=0; i<mHistory.size(); i++){
            // Both ids must match; (3,7) and (3,8) are kept as separate entries.
            if(Integer.valueOf(sourceId).equals(mHistory.get(i).second) && Integer.valueOf(stationId).equals(mHistory.get(i).first)){
                repeatedIndex = i;
                break;
            }
        }
        if(repeatedIndex>=0)mHistory.remove(repeatedIndex);

        mHistory.add(0, new Pair<Integer, Integer>(stationId, sourceId));
        while(mHistory.size()>HISTORY_SIZE)mHistory.remove(mHistory.size()-1);

        saveHistory();
    }

    public List<Pair<Integer,Integer>> getHistory(){
        // This is the backing list itself, so a caller's changes are not saved until the next
        // addHistory.
        return mHistory;
    }

}
