/*
 * Keeps the user's bookmarks in memory and mirrors them to default shared preferences as one
 * comma-separated string: single ids as plain numbers and id pairs as "first-second". init must
 * run before getInstance, and later init calls are ignored. Every add or remove rewrites the whole
 * string with a synchronous commit. Pairs are looked up and removed in either order but stored in
 * the order given.
 */
package com.branero.metro.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BookmarkManager {
	private static final String BOOKMARKS_KEY = "BookmarksKey";

	private SharedPreferences prefs;
	
	private static BookmarkManager instance;

	private Set<Integer> mBookmarks;

	private Set<Pair<Integer, Integer>> mBookmarksPairs;

	private BookmarkManager(){
		
	}
	
	public static synchronized void init(Context context){
		if(instance!=null)return;
		
		BookmarkManager manager = new BookmarkManager();
		manager.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		manager.mBookmarks = new HashSet<Integer>();
		manager.mBookmarksPairs = new HashSet<Pair<Integer, Integer>>();
		
		String raw = manager.prefs.getString(BOOKMARKS_KEY, "");
		String[] rawArray;
		int id;
		
		// For example "3,5-7" gives bookmark 3 and pair (5,7); an entry that fails to parse as a
		// number is skipped and the rest still load.
		if (raw!=null && raw.length()>0) {
			rawArray= raw.split(",");
			
			for(String rawId : rawArray){
				if(rawId!=null && rawId.length()>0){
					try{
						if(rawId.contains("-")){
							String[] split = rawId.split("-");
							manager.mBookmarksPairs.add(new Pair<Integer, Integer>(Integer.parseInt(split[0]), Integer.parseInt(split[1]))); 
						}else{
							id= Integer.parseInt(rawId);
							manager.mBookmarks.add(id);
						}
					}catch(NumberFormatException nfe){
						nfe.printStackTrace();
					}
				}
			}
		}
		
		instance = manager;
	}
	
	public static BookmarkManager getInstance(){
		if(instance == null){
			throw new ExceptionInInitializerError("Class must be initialized first");
		}
		return instance;
	}

	public boolean isBookmarked(int id) {
		return mBookmarks.contains(id);
	}
	
	public boolean isBookmarked(int id1, int id2) {
		// A pair counts as bookmarked in either direction, so (7,5) matches a stored (5,7).
		return mBookmarksPairs.contains(new Pair<Integer, Integer>(id1, id2)) || mBookmarksPairs.contains(new Pair<Integer, Integer>(id2, id1));
	}

	private void saveBookmarks(){
		prefs.edit().putString(BOOKMARKS_KEY, getBookmarksString()).commit();
	}
	
	/**
	 * Single ids come first, then pairs; order within each group follows the HashSet and is not
	 * stable between saves.
	 */
	private String getBookmarksString() {
		StringBuilder sb = new StringBuilder();
		for(Integer id:mBookmarks){
			sb.append(sb.length()>0 ? "," : "");
			sb.append(id);
		}
		for(Pair<Integer, Integer> pId:mBookmarksPairs){
			sb.append(sb.length()>0 ? "," : "");
			sb.append(""+pId.first+"-"+pId.second);
		}
		
		return sb.toString();
	}

	public void addBookmark(int id){
		mBookmarks.add(id);
		saveBookmarks();
	}
	
	public void removeBookmark(int id) {
		mBookmarks.remove(id);
		saveBookmarks();
	}
	
	public void removeBookmark(int fromId, int toId) {
		mBookmarksPairs.remove(new Pair<Integer, Integer>(fromId, toId));
		mBookmarksPairs.remove(new Pair<Integer, Integer>(toId, fromId));
		saveBookmarks();
	}

	public void addBookmark(int fromId, int toId) {
		mBookmarksPairs.add(new Pair<Integer, Integer>(fromId, toId));
		saveBookmarks();
	}

	public List<Pair<Integer, Integer>> getBookmarkedRoutes() {
		// A copy, so callers cannot change the stored set through it.
		return new ArrayList<Pair<Integer, Integer>>(mBookmarksPairs);
	}
}
