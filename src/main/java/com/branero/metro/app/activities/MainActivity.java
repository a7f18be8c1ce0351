/*
 * Finds the map, selection sheet, route planner, text search, find-in-map and side menu fragments
 * in its layout and routes their callbacks between them. mSearchTarget records which end a search
 * was opened for. openSearch sets it, and onStopPicked delivers the picked stop to that end and
 * resets it to MAP; hiding the planner resets it too. The first launch shows a welcome pager in
 * place of the offline-map prompt. Each onCreate then fetches update data and checks server
 * notices once that fetch answers or fails. While resumed, the map fragment is updated every five
 * seconds.
 */
package com.branero.metro.app.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.TimePicker;

import com.branero.aboutus.activities.AboutAppActivity;
import com.branero.aboutus.activities.AboutUsActivity;
import com.branero.aboutus.connections.ThirdParty;
import com.branero.aboutus.util.AboutDataManager;
import com.branero.metro.app.connections.updates.UpdatesResponse;
import com.branero.metro.app.fragments.FindInMapFragment;
import com.branero.metro.app.fragments.FromToFragment;
import com.branero.metro.app.fragments.MainMapFragment;
import com.branero.metro.app.fragments.MapSelectionFragment;
import com.branero.metro.app.fragments.SlidingMenuFragment;
import com.branero.metro.app.fragments.TextSearchFragment;
import com.branero.metro.app.util.Ads.AddManager;
import com.branero.metro.app.util.BookmarkManager;
import com.branero.metro.app.util.CommonConstants;
import com.branero.metro.app.util.KillApplicationHelper;
import com.branero.metro.app.util.OfflineMapsManager;
import com.branero.metro.app.util.UpdatesManager;
import com.branero.metro.app.util.UsageStatisticsManager;
import com.branero.metro.app.util.Util;
import com.branero.metro.app.view.DatePageAdapter;
import com.branero.metro.app.view.FaqExpandableAdapter;
import com.branero.metro.app.view.MenuItemsExpandableAdapter;
import com.branero.metro.app.view.MenuItemsExpandableAdapter.MenuItem;
import com.branero.metro.app.view.WelcomePageAdapter;
import com.branero.metro.interfaces.Net;
import com.branero.metro.interfaces.Route;
import com.branero.metro.interfaces.Stop;
import com.branero.metroapp.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The launcher: the network map with its selection sheet, the stop search, find in map, the route
 * planner and the side menu. A stop picked in the search, the near-me list or find in map goes to
 * the end the search was opened for.
 */
public class MainActivity extends FragmentActivity implements MainMapFragment.OnMainMapListener,
        MapSelectionFragment.OnMapSelectionFragmentListener, TextSearchFragment.OnTextSearchListener,
        FindInMapFragment.OnFindMapFragmentListener, FromToFragment.OnFromToFragmentListener,
        SlidingMenuFragment.OnSlidingMenuFragmentListener, OfflineMapsManager.OnDownloadDialogListener {

    /**
     * Request code for RouteActivity, checked in onActivityResult to recognise its kill result.
     */
    private static final int REQ_ROUTE = 1;
    /**
     * Delay between map updates; the first update also comes this long after resume, not at once.
     */
    private static final long VEHICLES_UPDATE_MS = 5000;
    /**
     * Preference key; once it is stored as true, onCreate skips the welcome and may show the
     * offline-map prompt instead.
     */
    private static final String WELCOME_SHOWN_KEY = "WelcomeShown";

    /**
     * MAP means a picked stop is selected on the map; FROM and TO fill the matching end of the
     * route planner.
     */
    private enum SearchTarget {MAP, FROM, TO}

    private SearchTarget mSearchTarget = SearchTarget.MAP;
    private DrawerLayout mDrawer;
    private MainMapFragment mMainMap;
    private MapSelectionFragment mMapSelection;
    private FromToFragment mFromTo;
    private TextSearchFragment mTextSearch;
    private FindInMapFragment mFindInMap;
    private SlidingMenuFragment mSlidingMenu;

    /**
     * Created with the activity on the main thread, so the updater runs there.
     */
    private final Handler mHandler = new Handler();
    private final Runnable mVehiclesUpdater = new Runnable() {
        @Override
        public void run() {
            // The runnable schedules itself again after each update, so the loop continues until
            // onPause removes it.
            mMainMap.update();
            mHandler.postDelayed(this, VEHICLES_UPDATE_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        mDrawer = (DrawerLayout) findViewById(R.id.lDrawer);
        // The fragments are declared in the layout, so they are found by id again after every
        // recreation.
        mMainMap = (MainMapFragment) getSupportFragmentManager().findFragmentById(R.id.fMainMap);
        mMapSelection = (MapSelectionFragment) getSupportFragmentManager().findFragmentById(R.id.fMapSelection);
        mFromTo = (FromToFragment) getSupportFragmentManager().findFragmentById(R.id.fFromTo);
        mTextSearch = (TextSearchFragment) getSupportFragmentManager().findFragmentById(R.id.fTextSearch);
        mFindInMap = (FindInMapFragment) getSupportFragmentManager().findFragmentById(R.id.fFindInMap);
        mSlidingMenu = (SlidingMenuFragment) getSupportFragmentManager().findFragmentById(R.id.fSlidingMenu);
        // Only a fresh start hides the planner; after recreation the fragment manager restores its
        // shown or hidden state, and hiding it here would close a planner the user had open.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().hide(mFromTo).commit();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (!prefs.getBoolean(WELCOME_SHOWN_KEY, false)) {
            // The flag is written before the dialog shows, so recreating the activity while the
            // welcome is open doesn't show it a second time.
            prefs.edit().putBoolean(WELCOME_SHOWN_KEY, true).commit();
            showWelcome();
        } else if (OfflineMapsManager.getInstance().isStartDialogEnabled() && !OfflineMapsManager.getInstance().hasMapsUpToDate()) {
            OfflineMapsManager.getInstance().createDownloadDialog(this, this);
        }

        // Both success and failure lead to showServerNotices, so notices are checked after every
        // fetch attempt whatever its outcome.
        UpdatesManager.getInstance().updateIfNeeded(new UpdatesManager.OnGetUpdateDataListener() {
            @Override
            public void onUpdateDataObtained(UpdatesResponse updateData) {
                showServerNotices();
            }

            @Override
            public void onUpdateDataError() {
                showServerNotices();
            }
        });
        // Refreshes the about data with no listener; nothing here waits for the result.
        AboutDataManager.getInstance().update(null);
    }

    private void showServerNotices() {
        // The fetch can answer after the activity began finishing, and a dialog shown then has no
        // window to attach to.
        if (isFinishing()) return;
        UpdatesManager.getInstance().showMessageDialog(this);
        // Choosing later only closes the dialog; the next onCreate fetches and asks again.
        if (UpdatesManager.getInstance().isAppObsolete()) {
            new AlertDialog.Builder(this).setMessage(R.string.appObsolete)
                    .setPositiveButton(R.string.updateApp, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Util.openMarket(MainActivity.this);
                        }
                    }).setNegativeButton(R.string.later, null).show();
        }
    }

    private void showWelcome() {
        // One welcome page for each PageType value, in declaration order.
        final WelcomePageAdapter adapter = new WelcomePageAdapter(this, Arrays.asList(WelcomePageAdapter.PageType.values()));
        adapter.setOnDownloadMapsListener(new WelcomePageAdapter.onDownloadMapsListener() {
            @Override
            public void onDownloadMapsRequest(WelcomePageAdapter adapter) {
                OfflineMapsManager.getInstance().createDownloadDialog(MainActivity.this, MainActivity.this, true);
            }
        });
        View view = getLayoutInflater().inflate(R.layout.welcome_dialog, null);
        ((ViewPager) view.findViewById(R.id.pWelcome)).setAdapter(adapter);
        // The choices are read in the dismiss listener, so they are saved whether the dialog
        // closes through OK, back or a tap outside.
        new AlertDialog.Builder(this).setView(view).setPositiveButton(R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        WelcomePageAdapter.WelcomeConfiguration choices = adapter.getWelcomeConfiguration();
                        UsageStatisticsManager.getInstance().setUsageStatisticsEnabled(choices.isSendStatisticsSelected);
                        // Stores the opposite of the "don't ask" choice as the enabled flag.
                        OfflineMapsManager.getInstance().setInitialDialogEnabled(!choices.isNotAskMapSelected);
                    }
                }).show();
    }

    @Override
    public void onDownloadMapsClick(List<OfflineMapsManager.ZoomLevel> items) {
        OfflineMapsManager.getInstance().downloadMap(items, new ProgressDialog(this), true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If another screen marked the app as killed, this activity finishes before building the
        // menu. The return keeps the update loop from starting.
        if (KillApplicationHelper.getInstance().isKilled()) {
            KillApplicationHelper.getInstance().onKilled();
            finish();
            return;
        }
        // The menu is rebuilt on every resume, so it is current after returning from the other
        // activities.
        mSlidingMenu.buildMenu();
        // Posting here and removing in onPause pair up, so one update loop runs only while the
        // activity is resumed.
        mHandler.postDelayed(mVehiclesUpdater, VEHICLES_UPDATE_MS);
    }

    @Override
    protected void onPause() {
        mHandler.removeCallbacks(mVehiclesUpdater);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A kill result from the route screen finishes this activity too; any other result is
        // ignored.
        if (requestCode == REQ_ROUTE && resultCode == CommonConstants.RESULT_KILL) {
            KillApplicationHelper.getInstance().onKilled();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the topmost layer first, in this order: find in map, the search, the
        // expanded sheet, the planner, then the drawer. Only with all of them closed does the
        // default back finish the activity.
        if (mFindInMap.isFinding()) {
            mFindInMap.hideMap();
        } else if (mTextSearch.isSearching()) {
            mTextSearch.hideSearch();
        } else if (mMapSelection.isExpanded()) {
            mMapSelection.collapse();
        } else if (mFromTo.isVisible()) {
            showFromTo(false);
        } else if (mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    private void showFromTo(boolean show) {
        if (show) {
            getSupportFragmentManager().beginTransaction().show(mFromTo).commit();
        } else {
            // Hiding the planner resets the target, so a later pick can't be written into the
            // hidden planner.
            mSearchTarget = SearchTarget.MAP;
            getSupportFragmentManager().beginTransaction().hide(mFromTo).commit();
        }
    }

    /**
     * The stop at the other end is blacklisted. With stop 12 as the destination, the origin search
     * leaves stop 12 out, so a route can't start and end at the same stop. A null other end gives
     * an empty list, which replaces any earlier blacklist.
     */
    private void openSearch(SearchTarget target, Stop otherEnd) {
        mSearchTarget = target;
        Set<Integer> blackList = new HashSet<Integer>();
        if (otherEnd != null) blackList.add(otherEnd.getId());
        mTextSearch.setBlackList(blackList);
        mTextSearch.setFindInMapEnabled(true);
        mTextSearch.showSearch();
    }

    /**
     * A stop picked by any means goes to the end the search was opened for, or to the map.
     */
    private void onStopPicked(Stop stop) {
        if (mSearchTarget == SearchTarget.FROM) {
            mFromTo.setFromItem(stop);
        } else if (mSearchTarget == SearchTarget.TO) {
            mFromTo.setToItem(stop);
        } else {
            mMainMap.setItemSelected(stop);
            mMapSelection.setItemSelected(stop);
        }
        // The reset sends the next pick to the map unless openSearch sets a new target, for
        // example a stop tapped on the map after the planner was filled.
        mSearchTarget = SearchTarget.MAP;
    }

    // Main map

    @Override
    public void onSlideMenuClick(MainMapFragment fragment) {
        UsageStatisticsManager.getInstance().addGeneralEvent(UsageStatisticsManager.GeneralActions.OPEN_SLIDE_MENU);
        mDrawer.openDrawer(GravityCompat.START);
    }

    @Override
    public void onBeginSearchClick(MainMapFragment fragment) {
        openSearch(SearchTarget.MAP, null);
    }

    @Override
    public void onMapItemSelectedClick(MainMapFragment fragment, Stop stop) {
        onStopPicked(stop);
    }

    // Selection sheet

    @Override
    public void onIndicationsClick(MapSelectionFragment fragment, Stop item) {
        // The selected stop becomes the origin and the planner is shown; its destination is left
        // unchanged.
        mFromTo.setFromItem(item);
        showFromTo(true);
    }

    @Override
    public void onItemBookmarked(MapSelectionFragment fragment, Stop item) {
        UsageStatisticsManager.getInstance().addGeneralEvent(UsageStatisticsManager.GeneralActions.BOOKMARKED_STOP);
        // Bookmarks are stored by stop id, and notifyItemChanged then redraws every view that
        // shows the stop.
        BookmarkManager.getInstance().addBookmark(item.getId());
        notifyItemChanged(item);
    }

    @Override
    public void onItemUnbookmarked(MapSelectionFragment fragment, Stop item) {
        BookmarkManager.getInstance().removeBookmark(item.getId());
        notifyItemChanged(item);
    }

    /**
     * The map, find in map and the search list all show bookmark state, so all three are refreshed
     * together.
     */
    private void notifyItemChanged(Stop item) {
        mMainMap.notifyItemChanged(item);
        mFindInMap.notifyItemChanged(item);
        mTextSearch.notifyDataChanged();
    }

    // Search

    @Override
    public void onSearchItemSelected(TextSearchFragment tsf, Stop s) {
        onStopPicked(s);
    }

    @Override
    public void onSearchItemSelected(TextSearchFragment tsf, Stop s1, Stop s2) {
        // A two-stop result fills both ends at once and opens the planner.
        mFromTo.setFromToStops(s1, s2);
        showFromTo(true);
    }

    @Override
    public void onNearMeClicked(TextSearchFragment textSearchFragment) {
        mTextSearch.hideSearch();
        mMainMap.onNearMeClicked();
    }

    @Override
    public void onFindInMapClicked(TextSearchFragment textSearchFragment) {
        mTextSearch.hideSearch();
        mFindInMap.showMap();
    }

    @Override
    public void onItemSelected(FindInMapFragment fragment, Stop stop) {
        // A null stop means find in map closed without a choice; the map is hidden either way and
        // nothing else changes.
        mFindInMap.hideMap();
        if (stop != null) onStopPicked(stop);
    }

    // Route planner

    @Override
    public void onFromTextClick(FromToFragment f) {
        // The origin search excludes the current destination; onToTextClick mirrors this.
        openSearch(SearchTarget.FROM, f.getToItem());
    }

    @Override
    public void onToTextClick(FromToFragment f) {
        openSearch(SearchTarget.TO, f.getFromItem());
    }

    @Override
    public void onTimeClick(final FromToFragment f) {
        final View view = getLayoutInflater().inflate(R.layout.time_dialog, null);
        final ViewPager days = (ViewPager) view.findViewById(R.id.pDate);
        final TimePicker time = (TimePicker) view.findViewById(R.id.tpTime);
        final Calendar when = Calendar.getInstance();
        // The picker starts at the planner's current date and time.
        when.setTime(f.getDate());
        time.setCurrentHour(when.get(Calendar.HOUR_OF_DAY));
        time.setCurrentMinute(when.get(Calendar.MINUTE));
        // create is used instead of show so the click listener below has the dialog to dismiss.
        final Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.options).setView(view).create();
        // Tapping the day shown accepts the day, the time and the depart or arrive choice.
        days.setAdapter(new DatePageAdapter(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar chosen = Calendar.getInstance();
                // The day is now plus the pager offset, with the picker's hour and minute and zero
                // seconds. At 23:50 on page 1 with 08:30 picked, the result is tomorrow at
                // 08:30:00.
                chosen.add(Calendar.DATE, days.getCurrentItem());
                chosen.set(Calendar.HOUR_OF_DAY, time.getCurrentHour());
                chosen.set(Calendar.MINUTE, time.getCurrentMinute());
                chosen.set(Calendar.SECOND, 0);
                boolean arrive = ((RadioButton) view.findViewById(R.id.rArrive)).isChecked();
                // Arrive by chooses REVERSE calculation; depart at chooses NORMAL.
                f.setCalculationSettings(arrive ? Net.CalculationType.REVERSE : Net.CalculationType.NORMAL, chosen.getTime());
                dialog.dismiss();
            }
        }));
        dialog.show();
    }

    @Override
    public void onBackButtonClick(FromToFragment f) {
        showFromTo(false);
    }

    @Override
    public void onResultClick(FromToFragment f, Route result) {
        AddManager.addAcepted();
        // The route goes through a static field that is set before the activity starts, so it is
        // in place when RouteActivity is created.
        RouteActivity.sResult = result;
        startActivityForResult(new Intent(this, RouteActivity.class), REQ_ROUTE);
    }

    // Side menu

    @Override
    public void onMenuItemClick(SlidingMenuFragment fragment, MenuItem item) {
        View list = fragment.getView().findViewById(R.id.eList);
        ((MenuItemsExpandableAdapter) ((ExpandableListView) list).getExpandableListAdapter()).setCurrentItem(item);
        switch (item) {
            // Both card items open the same cards screen.
            case ADD_CARDS:
            case CARD:
                startActivity(new Intent(this, MyCardsActivity.class));
                break;
            case SETTINGS:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case ABOUT_US:
                startActivity(new Intent(this, AboutUsActivity.class));
                break;
            case ABOUT_APP:
                startAboutApp();
                break;
            case HELP:
                ExpandableListView faq = new ExpandableListView(this);
                // The FAQ groups come from the current update data.
                faq.setAdapter(new FaqExpandableAdapter(this, UpdatesManager.getInstance().getCurrentUpdates().getFaq()));
                faq.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                        // Only the last group's row, the contact row, opens an e-mail to us.
                        if (groupPosition < parent.getExpandableListAdapter().getGroupCount() - 1) return false;
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "info@studio.example", null));
                        // The chooser lets the user pick which mail app sends the message.
                        startActivity(Intent.createChooser(emailIntent, getString(R.string.sendEmail)));
                        return true;
                    }
                });
                new AlertDialog.Builder(this).setTitle(R.string.help).setView(faq).setPositiveButton(R.string.ok, null).show();
                break;
            case MAP:
                // The map is already on screen, so this item only closes the drawer.
                mDrawer.closeDrawer(GravityCompat.START);
                break;
        }
    }

    private void startAboutApp() {
        // The credits come from the current update data.
        List<ThirdParty> thirdParties = UpdatesManager.getInstance().getCurrentUpdates().getThirdParties();
        Intent intent = new Intent(this, AboutAppActivity.class)
                .putExtra(AboutAppActivity.KEY_HEADER_BACKGROUND, R.drawable.bg_red_top_shadow)
                .putExtra(AboutAppActivity.KEY_FEATURE_IMAGE, R.drawable.ic_action_map)
                .putExtra(AboutAppActivity.KEY_TEXT, R.string.aboutAppText)
                .putExtra(AboutAppActivity.KEY_N_THIRD_PARTY, thirdParties.size());
        // Passes the count and then each ThirdParty under KEY_THIRD_PARTY followed by its index.
        // With two credits the keys end in 0 and 1. Serializable ThirdParty fits an extra.
        for (int i = 0; i < thirdParties.size(); i++) {
            intent.putExtra(AboutAppActivity.KEY_THIRD_PARTY + i, thirdParties.get(i));
        }
        startActivity(intent);
    }
}
