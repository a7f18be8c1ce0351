/*
 * Shows a searchable, grouped list of transit stops that slides over the host screen and reports
 * the user's pick to the hosting activity. Each keystroke rebuilds up to four groups in order:
 * quick actions, bookmarks, recent history and matching stops. The rebuilt groups go into a list
 * the adapter shares. Tapping a stop or a stop pair records it in history and usage statistics,
 * calls the host's OnTextSearchListener and closes the panel. Long-pressing opens a one-option
 * dialog that adds or removes a bookmark, then rebuilds the list. The search-visible and
 * find-in-map flags are kept in the saved-instance bundle so the panel looks the same after
 * recreation.
 */
package com.branero.metro.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.branero.metro.app.core.CoreProvider;
import com.branero.metro.app.util.BookmarkManager;
import com.branero.metro.app.util.HistoryManager;
import com.branero.metro.app.util.UpdatesManager;
import com.branero.metro.app.util.UsageStatisticsManager;
import com.branero.metro.app.util.Util;
import com.branero.metro.app.view.StopsExpandableAdapter;
import com.branero.metro.interfaces.Stop;
import com.branero.metroapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The fragment is its own text watcher, back-button handler, child-click handler and long-click
 * handler, so all user input goes through the methods below.
 */
public class TextSearchFragment extends Fragment implements TextWatcher, View.OnClickListener,
        ExpandableListView.OnChildClickListener, AdapterView.OnItemLongClickListener {


    /**
     * The hosting activity implements this to receive selections. onAttach stores it only if the
     * activity implements it; otherwise every callback is skipped.
     */
    public interface OnTextSearchListener {
        /**
         * Called for a single stop, after the stop has been added to history.
         */
        void onSearchItemSelected(TextSearchFragment tsf, Stop s);

        /**
         * Called for a route; s1 and s2 are the pair's first and second stops, in that order.
         */
        void onSearchItemSelected(TextSearchFragment tsf, Stop s1, Stop s2);

        void onNearMeClicked(TextSearchFragment textSearchFragment);

        void onFindInMapClicked(TextSearchFragment textSearchFragment);
    }

    /**
     * Bundle keys for isSearching and mDisplayFindInMap across recreation.
     */
    private static final String SEARCH_DISPLAYED = "TsfSearchdisplayed";
    private EditText mEdit;
    private ExpandableListView mExpandableList;
    /**
     * All stops from CoreProvider. They are loaded once, when the field is still null, and then
     * filtered in memory on every change.
     */
    private List<Stop> mItemList;
    /**
     * Null until the first text change. Null and "" are both treated as no filter, which enables
     * the action and history groups.
     */
    private String mFilterText;
    private OnTextSearchListener mListener;
    private boolean isSearching=false;
    private View mSearchLayout;
    private View mListLayout;
    private StopsExpandableAdapter mExpandableAdapter;
    /**
     * The adapter holds this same instance. filterList clears and refills it in place, so
     * notifyDataSetChanged is enough to refresh. Each pair is a group title and its children.
     * Children may be a Stop, a Pair of stops or a ListActions value.
     */
    private List<Pair<String,List<Object>>> mExpandableObjectList;
    private static final String FIND_IN_MAP_DISPLAYED = "TsfFindMap";
    private boolean mDisplayFindInMap = true;

    /**
     * Stop ids hidden from the stops group, and so from single-stop bookmarks too. Bookmarked
     * routes and history entries are not checked against it.
     */
    private Set<Integer> mBlackList = new HashSet<Integer>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The flags are restored before the views are built, because the visibilities set below
        // depend on them.
        if(savedInstanceState!=null){
            isSearching = savedInstanceState.getBoolean(SEARCH_DISPLAYED);
            mDisplayFindInMap = savedInstanceState.getBoolean(FIND_IN_MAP_DISPLAYED);
        }

        mExpandableObjectList = new ArrayList<Pair<String, List<Object>>>();
        View v = inflater.inflate(R.layout.text_search_fragment, container, false);

        mSearchLayout = v.findViewById(R.id.vSearchLayout);
        mListLayout = v.findViewById(R.id.lSearchList);
        // The list is GONE when hidden, but the search bar below is only INVISIBLE, so the bar
        // keeps its layout space.
        mListLayout.setVisibility(isSearching?View.VISIBLE:View.GONE);

        mExpandableList = (ExpandableListView) v.findViewById(R.id.eList);
        mExpandableAdapter = new StopsExpandableAdapter(getActivity(), mExpandableObjectList);
        mExpandableList.setAdapter(mExpandableAdapter);
        mExpandableList.setOnChildClickListener(this);
        mExpandableList.setOnItemLongClickListener(this);

        // Consume group clicks so groups are never collapsed
        mExpandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });

        mEdit = (EditText)v.findViewById(R.id.eSearchText);
        mSearchLayout.setVisibility(isSearching?View.VISIBLE:View.INVISIBLE);
        mEdit.addTextChangedListener(this);
        v.findViewById(R.id.bBack).setOnClickListener(this);
        // The stops are fetched and the groups built only when no list is loaded yet.
        if(mItemList==null) {
            mItemList = CoreProvider.getInstance().getStops();
            filterList();
        }

        // Any change in scroll state closes the keyboard but keeps the typed text. Focusability is
        // restored because hideKeyboard turns it off.
        mExpandableList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                hideKeyboard(false);
                mEdit.setFocusable(true);
                mEdit.setFocusableInTouchMode(true);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(activity instanceof OnTextSearchListener) mListener = (OnTextSearchListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener=null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SEARCH_DISPLAYED,isSearching);
        outState.putBoolean(FIND_IN_MAP_DISPLAYED,mDisplayFindInMap);
    }

    /**
     * Does nothing if the panel is already open. The list slides up from one window height below
     * over 300 ms, and the keyboard opens only when the slide ends, so focus is requested on a
     * settled view.
     */
    public void showSearch(){
        if(isSearching) return;

        isSearching=true;

        int height = Util.getWindowHeight(getActivity());

        mSearchLayout.setVisibility(View.VISIBLE);
        mListLayout.setVisibility(View.VISIBLE);


        // The Y offset goes from the window height down to 0, so the list enters from the bottom
        // edge.
        Animation anim=new TranslateAnimation(0,0,height,0);
        // Applies the starting offset before the animation begins, so the list does not flash in
        // its final place for a frame.
        anim.setFillBefore(true);
        anim.setDuration(300);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                showKeyboard();
            }
        });
        mListLayout.startAnimation(anim);

    }

    /**
     * Does nothing if the panel is already closed. It mirrors showSearch: the bar hides at once,
     * while the list stays visible until its 300 ms slide down ends and only then becomes GONE.
     */
    public void hideSearch(){
        if(!isSearching) return;

        isSearching=false;
        int height = Util.getWindowHeight(getActivity());

        mSearchLayout.setVisibility(View.INVISIBLE);

        Animation anim=new TranslateAnimation(0,0,0,height);
        anim.setFillBefore(true);
        anim.setDuration(300);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mListLayout.setVisibility(View.GONE);
            }
        });
        mListLayout.startAnimation(anim);

        // Passing true clears the text. That fires onTextChanged, so the list is rebuilt
        // unfiltered for the next time it opens.
        hideKeyboard(true);
    }

    private void setTextFilter(String text) {
        mFilterText=text;
        filterList();
    }

    /**
     * Rebuilds every group from scratch from mItemList, the bookmarks, the history and the current
     * filter, then refreshes the adapter.
     */
    private void filterList() {
        mExpandableObjectList.clear();

        List<Stop> nameFilteredStops = new ArrayList<Stop>();
        // A stop is kept only if it matches the filter and its id is not blacklisted.
        for(Stop s:mItemList){
            if(Util.isMatchingWithFilter(mFilterText,s)){
                if(!mBlackList.contains(s.getId())) nameFilteredStops.add(s);
            }
        }
        // Stops are sorted by name with String.compareTo, which is case-sensitive, so for example
        // "Zoo" sorts before "alley".
        Collections.sort(nameFilteredStops, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                if(o1 instanceof Stop && o2 instanceof Stop){
                    return ((Stop)o1).getName().compareTo(((Stop)o2).getName());
                }else{
                    return 0;
                }
            }
        });


        List<Object> bookmarks = new ArrayList<Object>();
        // A bookmarked route is shown if either of its two stops matches the filter. Routes come
        // before single-stop bookmarks in the group.
        List<Pair<Integer,Integer>> routes = BookmarkManager.getInstance().getBookmarkedRoutes();
        for(Pair<Integer,Integer> p:routes){
            Stop s1 = CoreProvider.getInstance().getStopById(p.first);
            Stop s2 = CoreProvider.getInstance().getStopById(p.second);
            if(Util.isMatchingWithFilter(mFilterText,s1)||
               Util.isMatchingWithFilter(mFilterText,s2)
                    ){
                bookmarks.add(new Pair<Stop, Stop>(s1,s2));
            }
        }
        // Single-stop bookmarks are taken from the already filtered and sorted list, so they
        // follow the blacklist and name order.
        for(Stop s:nameFilteredStops){
            if(BookmarkManager.getInstance().isBookmarked(s.getId())) bookmarks.add(s);
        }

        List<Object> history = new ArrayList<Object>();
        // History is shown only when there is no filter. A history pair with a null second id is a
        // single stop; any other pair is a route.
        if(mFilterText==null || mFilterText.length()==0){
            List<Pair<Integer,Integer>> rawHistory = HistoryManager.getInstance().getHistory();
            for(Pair<Integer,Integer> p:rawHistory){
                if(p.second==null){
                    history.add(CoreProvider.getInstance().getStopById(p.first));
                }else{
                    Stop s1 = CoreProvider.getInstance().getStopById(p.first);
                    Stop s2 = CoreProvider.getInstance().getStopById(p.second);
                    history.add(new Pair<Stop, Stop>(s1,s2));
                }
            }
        }


        // The quick-action group has an empty title and appears only when enabled and the filter
        // is empty.
        if(mDisplayFindInMap && (mFilterText==null || mFilterText.equals(""))) {
            List<Object> specialActions = new ArrayList<Object>();
            specialActions.add(StopsExpandableAdapter.ListActions.NEAR_ME);
            specialActions.add(StopsExpandableAdapter.ListActions.FIND_IN_MAP);
            mExpandableObjectList.add(new Pair("", specialActions));
        }
        // Empty groups are left out, so group indexes change. For example, with the filter "sol"
        // and no bookmark matches, the stops group is index 0. Group identity is therefore later
        // checked by title, never by index.
        if(bookmarks.size()>0) mExpandableObjectList.add(new Pair(getResources().getString(R.string.bookmarks_caps), bookmarks));
        if(history.size()>0) mExpandableObjectList.add(new Pair(getResources().getString(R.string.searchHistory_caps), history));
        if(nameFilteredStops.size()>0) mExpandableObjectList.add(new Pair(getResources().getString(R.string.stops_caps), nameFilteredStops));

        // The adapter also gets the filter text, presumably for highlighting matches.
        mExpandableAdapter.setTextFilter(mFilterText);
        mExpandableAdapter.notifyDataSetChanged();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        setTextFilter(s.toString());
        String text = s.toString();
        if(text.equals("Developer!")){
            UpdatesManager.getInstance().enableDeveloperMode();
            Toast.makeText(getContext(),"Developer mode ENABLED",Toast.LENGTH_LONG).show();
        }else if(text.equals("Developer?")){
            UpdatesManager.getInstance().disableDeveloperMode();
            Toast.makeText(getContext(),"Developer mode DISABLED",Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void afterTextChanged(Editable s) {}

    public boolean isSearching() {
        return isSearching;
    }

    @Override
    public void onClick(View v) {
        // The only view given this listener is the back button, which closes the panel.
        if(v.getId()==R.id.bBack) hideSearch();
    }

    /**
     * The caller's set is stored by reference and the list is rebuilt at once. Later changes to
     * that set show up only at the next rebuild.
     */
    public void setBlackList(Set<Integer> blackList){
        mBlackList = blackList;
        filterList();
    }

    /**
     * Lets the host force a rebuild, for example after bookmarks or history change elsewhere.
     */
    public void notifyDataChanged(){
        filterList();
    }

    /**
     * Takes effect at once, but only affects the list while the filter is empty.
     */
    public void setFindInMapEnabled(boolean enabled){
        mDisplayFindInMap = enabled;
        filterList();
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // A filtered search is counted whenever there is filter text. Which group the pick came
        // from is counted only when the filter is empty, matching the group by its localized
        // title.
        if(mFilterText!=null && mFilterText.length()>0) UsageStatisticsManager.getInstance().addSearchEvent(UsageStatisticsManager.SearchActions.FILTERED_TEXT);

        Object o = mExpandableAdapter.getChild(groupPosition,childPosition);
        if(o instanceof Stop){
            if(mFilterText==null || mFilterText.length()==0){
                if(mExpandableObjectList.get(groupPosition).first.equals(getResources().getString(R.string.bookmarks_caps))){
                    UsageStatisticsManager.getInstance().addSearchEvent(UsageStatisticsManager.SearchActions.USED_BOOKMARK);
                }else if(mExpandableObjectList.get(groupPosition).first.equals(getResources().getString(R.string.searchHistory_caps))){
                    UsageStatisticsManager.getInstance().addSearchEvent(UsageStatisticsManager.SearchActions.USED_RECENT);
                }else{
                    UsageStatisticsManager.getInstance().addSearchEvent(UsageStatisticsManager.SearchActions.SCROLLED_TO_FIND);
                }
            }
            Stop s = (Stop)o;
            // History is written only when a listener exists. hideSearch runs either way.
            if(mListener!=null) {
                HistoryManager.getInstance().addHistory(s.getId());
                mListener.onSearchItemSelected(this,s);
            }
            hideSearch();
            return true;
        }else if(o instanceof Pair){
            if(mFilterText==null || mFilterText.length()==0){
                if(mExpandableObjectList.get(groupPosition).first.equals(getResources().getString(R.string.bookmarks_caps))){
                    UsageStatisticsManager.getInstance().addSearchEvent(UsageStatisticsManager.SearchActions.USED_BOOKMARKED_ROUTE);
                }else if(mExpandableObjectList.get(groupPosition).first.equals(getResources().getString(R.string.searchHistory_caps))){
                    UsageStatisticsManager.getInstance().addSearchEvent(UsageStatisticsManager.SearchActions.USED_RECENT_ROUTE);
                }else{
                    UsageStatisticsManager.getInstance().addSearchEvent(UsageStatisticsManager.SearchActions.SCROLLED_TO_FIND);
                }
            }
            // Route children are only ever built as Pair<Stop, Stop> in filterList, which is what
            // makes this cast hold.
            Pair<Stop,Stop> pair = (Pair<Stop,Stop>)o;
            if(mListener!=null) {
                HistoryManager.getInstance().addHistory(pair.first.getId(), pair.second.getId());
                mListener.onSearchItemSelected(this, pair.first, pair.second);
            }
            hideSearch();
            return true;
        }else if(o instanceof StopsExpandableAdapter.ListActions){
            StopsExpandableAdapter.ListActions action = (StopsExpandableAdapter.ListActions)o;
            switch (action){
                case FIND_IN_MAP:
                    if(mListener!=null){
                        hideKeyboard(true);
                        mListener.onFindInMapClicked(this);
                    }
                    break;
                case NEAR_ME:
                    if(mListener!=null){
                        hideKeyboard(true);
                        mListener.onNearMeClicked(this);
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * Focusability is switched back on first, because hideKeyboard turns it off and requestFocus
     * would otherwise fail.
     */
    private void showKeyboard(){
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mEdit.setFocusableInTouchMode(true);
        mEdit.setFocusable(true);
        mEdit.requestFocus();
        imm.showSoftInput(mEdit, 0);
    }

    /**
     * Focusability is turned off so that a scroll or a tap on the list does not give focus back to
     * the field. When clearSearch is true, the text is cleared, which triggers a rebuild.
     */
    private void hideKeyboard(boolean clearSearch){
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEdit.getWindowToken(), 0);
        mEdit.setFocusable(false);
        if(clearSearch) mEdit.setText("");
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            // Converts the flat row position into a packed group and child position for the
            // adapter lookups.
            long pos = mExpandableList.getExpandableListPosition(position);

            int groupPosition = ExpandableListView.getPackedPositionGroup(pos);
            int childPosition = ExpandableListView.getPackedPositionChild(pos);
            if (groupPosition <= mExpandableAdapter.getGroupCount() && childPosition <= mExpandableAdapter.getChildrenCount(groupPosition) ) {

                Object o = mExpandableAdapter.getChild(groupPosition,childPosition);
                if(o instanceof Stop) {
                    Stop s = (Stop) o;
                    // The dialog offers the opposite of the stop's current bookmark state.
                    openBookmarkDialog(s,!BookmarkManager.getInstance().isBookmarked(s.getId()));
                    return true;
                }else if(o instanceof Pair){
                    Pair<Stop,Stop> p = (Pair<Stop,Stop>)o;
                    openBookmarkDialog(p.first, p.second, !BookmarkManager.getInstance().isBookmarked(p.first.getId(),p.second.getId()));
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Shows a dialog with a single item; tapping it applies the change. Only additions are logged
     * to usage statistics. The list is then rebuilt so the bookmarks group reflects the change
     * right away.
     */
    private void openBookmarkDialog(final Stop s, final boolean add){
        String[] values =  {getResources().getString((add)?R.string.addToBookmarks:R.string.removeFromBookmarks)};
        AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity())
                .setItems(values, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(add){
                            UsageStatisticsManager.getInstance().addGeneralEvent(UsageStatisticsManager.GeneralActions.BOOKMARKED_STOP);
                            BookmarkManager.getInstance().addBookmark(s.getId());
                        }else{
                            BookmarkManager.getInstance().removeBookmark(s.getId());
                        }
                        filterList();
                    }
                });
        builder.show();
    }

    /**
     * The same as the single-stop dialog, but for a route. The pair order (s1, s2) is passed
     * through unchanged to BookmarkManager.
     */
    private void openBookmarkDialog(final Stop s1, final Stop s2, final boolean add){
        String[] values =  {getResources().getString((add)?R.string.addToBookmarks:R.string.removeFromBookmarks)};
        AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity())
                .setItems(values, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(add){
                            UsageStatisticsManager.getInstance().addGeneralEvent(UsageStatisticsManager.GeneralActions.BOOKMARKED_ROUTE);
                            BookmarkManager.getInstance().addBookmark(s1.getId(),s2.getId());
                        }else{
                            BookmarkManager.getInstance().removeBookmark(s1.getId(),s2.getId());
                        }
                        filterList();
                    }
                });
        builder.show();
    }
}
