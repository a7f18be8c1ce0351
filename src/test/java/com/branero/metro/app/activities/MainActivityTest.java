/*
 * Robolectric tests of the launcher's main screen: map markers, paths and tiles, the stop
 * selection sheet, text search, the near-me list, the find-in-map picker and the from-to planner.
 * The helpers find fragments by id and read the GoogleMap from a fragment's mMap field. They find
 * stops and markers by name and position, and idle the main looper after clicks so that posted
 * work completes. No server rule is used, and start stores WelcomeShown before setup. After each
 * test the static RouteActivity.sResult is cleared.
 */
package com.branero.metro.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.branero.metro.app.core.CoreProvider;
import com.branero.metro.app.fragments.FromToFragment;
import com.branero.metro.app.maps.DiskTileProvider;
import com.branero.metro.app.util.BookmarkManager;
import com.branero.metro.app.util.CacheUtils;
import com.branero.metro.app.util.Util;
import com.branero.metro.app.view.StopsExpandableAdapter;
import com.branero.metro.interfaces.Net;
import com.branero.metro.interfaces.Route;
import com.branero.metro.interfaces.Stop;
import com.branero.metro.util.TimeFormat;
import com.branero.metroapp.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity start() {
        // Stored before the activity is built, so the launcher starts as it would after a first
        // run.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("WelcomeShown", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work the activity posted while starting.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(MainActivity main, int id) {
        return (T) main.getSupportFragmentManager().findFragmentById(id);
    }

    static GoogleMap map(Fragment f) {
        return ReflectionHelpers.getField(f, "mMap");
    }

    static Stop stop(String name) {
        // A linear scan by exact name; an unknown name fails the test with that name.
        for (Stop s : CoreProvider.getInstance().getStops()) if (s.getName().equals(name)) return s;
        throw new AssertionError(name);
    }

    static void tapStop(MainActivity main, String name) {
        GoogleMap map = map(fragment(main, R.id.fMainMap));
        map.click(marker(map, stop(name)));
    }

    static Marker marker(GoogleMap map, Stop stop) {
        LatLng at = Util.convert(stop.getGeoPoint());
        // Matches by equal LatLng with the converted geo point; the first marker at that point
        // wins.
        for (Marker m : map.getMarkers()) if (m.getPosition().equals(at)) return m;
        throw new AssertionError(stop.getName());
    }

    /** The children of the search list's group with that title. */
    static List<Object> group(MainActivity main, int title) {
        ExpandableListAdapter a = searchList(main).getExpandableListAdapter();
        List<Object> children = new ArrayList<Object>();
        for (int g = 0; g < a.getGroupCount(); g++) {
            // Groups are Pairs whose first element is the title. Every group with a matching title
            // contributes, so an unknown title gives an empty list.
            if (!((Pair<?, ?>) a.getGroup(g)).first.equals(main.getString(title))) continue;
            for (int c = 0; c < a.getChildrenCount(g); c++) children.add(a.getChild(g, c));
        }
        return children;
    }

    /** A tap on the search list's row showing that child, scrolled to (its group shown open). */
    static void pick(MainActivity main, Object child) {
        ExpandableListView list = searchList(main);
        ExpandableListAdapter a = list.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++) {
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                // Children are compared by identity, so the argument must be an object the adapter
                // holds, such as one taken from group or a shared constant.
                if (a.getChild(g, c) != child) continue;
                // A collapsed group's children have no flat position, so the group is expanded
                // before the position is looked up.
                list.expandGroup(g);
                int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                assertTrue(flat >= 0);
                list.performItemClick(null, flat, a.getChildId(g, c));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(child);
    }

    static ExpandableListView searchList(MainActivity main) {
        // Idles first so that a pending filter or adapter refresh has landed before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return (ExpandableListView) fragment(main, R.id.fTextSearch).getView().findViewById(R.id.eList);
    }

    static void click(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Wednesday 15 Jan 2025 10:00, a weekday time of service. */
    static Date weekdayMorning() {
        Calendar when = Calendar.getInstance();
        when.set(2025, Calendar.JANUARY, 15, 10, 0, 0);
        return when.getTime();
    }

    /** Plans from..to for a weekday morning and waits for the results. */
    static FromToFragment plan(MainActivity main, Stop from, Stop to) throws InterruptedException {
        FromToFragment planner = fragment(main, R.id.fFromTo);
        // A fixed weekday morning with NORMAL calculation keeps the results independent of when
        // the test runs.
        planner.setCalculationSettings(Net.CalculationType.NORMAL, weekdayMorning());
        planner.setFromToStops(from, to);
        waitForResults(planner);
        return planner;
    }

    static void waitForResults(FromToFragment planner) throws InterruptedException {
        ListView results = (ListView) planner.getView().findViewById(R.id.lResult);
        // Polls up to 200 times, sleeping 10 ms and idling each time, until the results list is
        // visible. The assertion fails if it never shows.
        for (int i = 0; i < 200 && results.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, results.getVisibility());
    }

    /** Taps the first result; returns the intent the launcher started for it. */
    static Intent pickFirstResult(MainActivity main, FromToFragment planner) {
        ListView results = (ListView) planner.getView().findViewById(R.id.lResult);
        results.performItemClick(null, 0, 0);
        // The route screen is started for a result, so its intent is read from the
        // started-for-result record.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /** Makes it that hour of the day now, by moving the default time zone. */
    static void hourNow(int hour) {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset (hour - utcHour + 36) % 24 - 12 always falls in -12..+11. For example, hour
        // 12 at UTC hour 20 gives 28 % 24 - 12 = -8, so GMT-08:00, where it is 12 o'clock.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", (hour - utcHour + 36) % 24 - 12)));
    }

    @After
    public void forgetTheRoute() {
        // sResult is static and would otherwise carry a picked route into the next test.
        RouteActivity.sResult = null;
    }

    @Test
    public void mapShowsStopsLinePathsAndTheVehiclesRunningNow() {
        TimeFormat.dateToString(new Date()); // its day format keeps the real zone
        // hourNow changes the JVM-wide default zone, so the zone is restored in finally.
        TimeZone saved = TimeZone.getDefault();
        try {
            hourNow(12);
            MainActivity main = start();
            GoogleMap map = map(fragment(main, R.id.fMainMap));
            // Every stop must have a marker; marker throws if one is missing.
            for (Stop s : CoreProvider.getInstance().getStops()) marker(map, s);
            // 6 paths, one shared by two lines: one extra parallel polyline.
            assertEquals(7, map.getPolylines().size());
            int running = CoreProvider.getInstance().getVehiclesRunningNow().size();
            assertTrue(running > 0);
            // 20 is the marker count with no vehicles, as the night check below confirms; each
            // running vehicle adds one.
            assertEquals(20 + running, map.getMarkers().size());

            // The updater takes the vehicles off at night and brings them back with the service.
            hourNow(4);
            // Five seconds of looper time lets the periodic updater run and see the new hour.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertEquals(20, map.getMarkers().size());
            hourNow(12);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertEquals(20 + CoreProvider.getInstance().getVehiclesRunningNow().size(), map.getMarkers().size());
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void theOnlineMapSetToNeverLeavesTheMapWithoutItsBaseMap() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_Maps_GoogleMapUsage", "1").commit();
        // Online map usage "1" must leave the map type NONE; mMapType is read reflectively from
        // the map.
        assertEquals(GoogleMap.MAP_TYPE_NONE, (int) ReflectionHelpers.getField(map(fragment(start(), R.id.fMainMap)), "mMapType"));
    }

    @Test
    public void aNewMapScreenServesATileInstalledAfterItWasFirstAsked() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File tiles = CacheUtils.getDiskCacheDir(app, CacheUtils.CacheEnvironments.TILES), tile = new File(tiles, "Mapnik/16/1/2.png");
        // The provider must return null before the file exists. The file path follows zoom/x/y, so
        // getTile(1, 2, 16) maps to 16/1/2.png.
        assertNull(new DiskTileProvider(app, tiles.getAbsolutePath()).getTile(1, 2, 16));
        tile.getParentFile().mkdirs();
        Files.write(tile.toPath(), new byte[]{1});
        // The offline detail version and offline usage are set before start so that the new map
        // screen builds its tile overlay afresh. That overlay must then return the one-byte tile.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("OfflineMapsVersionDETAIL", 1).putString("pref_Maps_MapsUsageOffline", "0").commit();
        assertNotNull(map(fragment(start(), R.id.fMainMap)).getTileOverlays().get(0).getTileProvider().getTile(1, 2, 16));
    }

    @Test
    public void tappingAStopFillsTheSheetAndBookmarkingListsItInTheSearch() {
        MainActivity main = start();
        Stop faro = stop("Plaza Faro");
        // Removing the bookmark first makes the test start with the stop unbookmarked, whatever
        // earlier state remains.
        BookmarkManager.getInstance().removeBookmark(faro.getId());
        tapStop(main, "Plaza Faro");
        Fragment sheet = fragment(main, R.id.fMapSelection);
        assertEquals("Plaza Faro", ((TextView) sheet.getView().findViewById(R.id.tTitle)).getText().toString());

        click(sheet, R.id.bBookmark);
        click(fragment(main, R.id.fMainMap), R.id.bBeginSearch);
        assertTrue(group(main, R.string.bookmarks_caps).contains(faro));
    }

    /** The bottom margin of the selection sheet, once its slide is over. */
    private static int sheetMargin(MainActivity main) {
        // One second of looper time lets the sheet's slide finish before the margin is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return ((ViewGroup.MarginLayoutParams) main.findViewById(R.id.vMainContainer).getLayoutParams()).bottomMargin;
    }

    @Test
    public void theSheetKeepsItsStopWhenTheActivityIsRecreated() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("WelcomeShown", true).commit();
        // Built through a controller rather than start so that it can be recreated.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        tapStop(screen.get(), "Plaza Faro");
        int shown = sheetMargin(screen.get());
        screen.recreate();
        assertEquals("Plaza Faro", ((TextView) fragment(screen.get(), R.id.fMapSelection).getView().findViewById(R.id.tTitle)).getText().toString());
        // After recreation the sheet must show the same stop at the same margin, and tapping
        // another stop must not move it.
        assertEquals(shown, sheetMargin(screen.get()));
        tapStop(screen.get(), "Universidad");
        assertEquals(shown, sheetMargin(screen.get()));
    }

    @Test
    public void typingFiltersTheSearchAndPickingFillsThePlannersFrom() {
        MainActivity main = start();
        FromToFragment planner = fragment(main, R.id.fFromTo);
        click(planner, R.id.tFrom);
        ((EditText) fragment(main, R.id.fTextSearch).getView().findViewById(R.id.eSearchText)).setText("vega");
        List<Object> stops = group(main, R.string.stops_caps);
        assertEquals(1, stops.size());
        assertEquals("Vega Baja", ((Stop) stops.get(0)).getName());

        pick(main, stops.get(0));
        assertEquals("Vega Baja", planner.getFromItem().getName());
        assertEquals("Vega Baja", ((TextView) planner.getView().findViewById(R.id.tFrom)).getText().toString());
    }

    @Test
    public void nearMeListsTheFourNearestStopsInOrder() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.4700);
        here.setLongitude(-0.3800);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The enabled GPS provider and its last known location are set before start so the
        // launcher finds them.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        MainActivity main = start();
        click(fragment(main, R.id.fMainMap), R.id.lNearMe);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter near = dialog.getListView().getAdapter();
        String[] expected = {"Poniente", "Almendros", "Universidad", "Plaza Faro"};
        assertEquals(expected.length, near.getCount());
        // Exactly four stops, nearest first.
        for (int i = 0; i < expected.length; i++) assertEquals(expected[i], ((Stop) near.getItem(i)).getName());

        // Choosing the second entry must select Almendros in the sheet.
        shadowOf(dialog).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Almendros", ((TextView) fragment(main, R.id.fMapSelection).getView().findViewById(R.id.tTitle)).getText().toString());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void findInMapHandsTheStopToTheEndTheSearchWasOpenedFor() {
        MainActivity main = start();
        FromToFragment planner = fragment(main, R.id.fFromTo);
        click(planner, R.id.tTo);
        // FIND_IN_MAP is an action row in the search list, picked by identity like a stop.
        pick(main, StopsExpandableAdapter.ListActions.FIND_IN_MAP);
        Fragment finder = fragment(main, R.id.fFindInMap);
        map(finder).click(marker(map(finder), stop("Plaza Faro")));
        shadowOf(Looper.getMainLooper()).idle();
        // Plaza Faro's three lines leave both buttons inside the screen.
        View accept = finder.getView().findViewById(R.id.bAccept), cancel = finder.getView().findViewById(R.id.bCancel);
        assertTrue(cancel.getLeft() > 0 && accept.getRight() <= finder.getView().getWidth());
        click(finder, R.id.bAccept);
        assertEquals("Plaza Faro", planner.getToItem().getName());
        // The search was opened from the To field, so only To is filled.
        assertNull(planner.getFromItem());
    }

    @Test
    public void planningFromTheSheetListsRoutesWithTheTariffAndPickingOneOpensTheRoute() throws Exception {
        MainActivity main = start();
        tapStop(main, "Universidad");
        click(fragment(main, R.id.fMapSelection), R.id.bIndications);
        FromToFragment planner = fragment(main, R.id.fFromTo);
        assertTrue(planner.isVisible());
        assertEquals("Universidad", planner.getFromItem().getName());
        planner.setCalculationSettings(Net.CalculationType.NORMAL, weekdayMorning());

        click(planner, R.id.tTo);
        // While the destination is chosen, the From stop must be left out of the stop list.
        assertFalse(group(main, R.string.stops_caps).contains(stop("Universidad")));
        pick(main, stop("Vega Baja"));
        waitForResults(planner);
        // The tariff text must contain AB.
        assertTrue(((TextView) planner.getView().findViewById(R.id.tTariff)).getText().toString().contains("AB"));
        ListView results = (ListView) planner.getView().findViewById(R.id.lResult);
        Route first = (Route) results.getAdapter().getItem(0);
        assertEquals("Vega Baja", first.getEnd().getName());

        Intent started = pickFirstResult(main, planner);
        assertEquals(RouteActivity.class.getName(), started.getComponent().getClassName());
        // The picked route reaches RouteActivity through its static field, and it must be the same
        // object as the first row in the list.
        assertSame(first, RouteActivity.sResult);
    }
}
