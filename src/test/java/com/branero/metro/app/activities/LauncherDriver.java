package com.branero.metro.app.activities;

import static com.branero.metro.app.StubServerRule.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.branero.metro.app.util.UpdatesManager;
import com.branero.metro.app.view.MenuItemsExpandableAdapter;
import com.branero.metroapp.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.function.Predicate;

/** Test helper: starts the launcher against the stand-in server and drives its side menu and dialogs. */
public final class LauncherDriver {

    /**
     * Static helpers only; never instantiated.
     */
    private LauncherDriver() {
    }

    /** Starts the launcher and waits until the updates it fetched from the server were handled. */
    public static ActivityController<MainActivity> start() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // A fetch within the last minute counts as this launch's own, not an older one kept in
        // preferences, such as the three-hour-old one later() writes.
        await(() -> {
            Date last = UpdatesManager.getInstance().getLastUpdate();
            return last != null && System.currentTimeMillis() - last.getTime() < 60000;
        });
        return main;
    }

    public static MainActivity launch() throws Exception {
        return start().get();
    }

    /** Moves the last updates fetch three hours back, as if the app started again later. */
    public static void later() {
        // 3 * 3600000 ms is three hours; the date is stored as text in the dd.MM.yyyy HH:mm:ss
        // form.
        String past = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() - 3 * 3600000L));
        // commit writes synchronously, so the value is stored before the next launch reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("UpdatesManagerLastUpdate", past).commit();
    }

    public static ExpandableListView menu(MainActivity main) {
        return (ExpandableListView) main.getSupportFragmentManager().findFragmentById(R.id.fSlidingMenu).getView().findViewById(R.id.eList);
    }

    /** Clicks the first side-menu row of the given kind as the list does. */
    public static void clickMenu(MainActivity main, MenuItemsExpandableAdapter.MenuItem item) {
        ExpandableListView list = menu(main);
        MenuItemsExpandableAdapter adapter = (MenuItemsExpandableAdapter) list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // Each child is a Pair whose first is its menu item, compared by identity.
                if (((Pair<?, ?>) adapter.getChild(g, c)).first == item) {
                    int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    // The flat position counts every row, but getChildAt takes an index among the
                    // rows on screen, hence the subtraction; the row must be visible.
                    list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, adapter.getChildId(g, c));
                    // Runs the work the click posted to the main looper.
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        throw new AssertionError("no menu row " + item);
    }

    /** Runs a second of animation frames, scrolling the view as drawing would. */
    public static void frames(View v) {
        // 60 frames of 16 ms, about one second; computeScroll advances the scroll that drawing
        // would otherwise drive.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            v.computeScroll();
        }
    }

    /** The showing dialog holding a matching view, or null. */
    public static Dialog dialogWith(Predicate<View> match) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing count.
            if (d.isShowing() && find(d.getWindow().getDecorView(), match) != null) return d;
        }
        return null;
    }

    public static Dialog dialogWithText(String text) {
        return dialogWith(textIs(text, false));
    }

    public static TextView findText(View v, String text) {
        return (TextView) find(v, textIs(text, false));
    }

    /** Waits until root holds a text view whose text starts with prefix, and returns it. */
    public static TextView awaitText(View root, String prefix) throws Exception {
        await(() -> find(root, textIs(prefix, true)) != null);
        // Searched again after the wait, since the wait's condition cannot return the view.
        return (TextView) find(root, textIs(prefix, true));
    }

    private static Predicate<View> textIs(String text, boolean prefix) {
        // Either an exact match of the whole text or a prefix match, both on the text as a String.
        return v -> v instanceof TextView && (prefix ? ((TextView) v).getText().toString().startsWith(text) : text.equals(((TextView) v).getText().toString()));
    }

    /**
     * Depth-first: the view itself is tested before its children, and the first match in child
     * order wins.
     */
    public static View find(View v, Predicate<View> match) {
        if (match.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }
}
