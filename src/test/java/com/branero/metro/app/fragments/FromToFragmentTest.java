/*
 * Hosts a FromToFragment route planner set to a Wednesday at 10, plans from stop 1 to stop 2 and
 * waits for the result list to show. The tests check that the tariff line shows the saved card's
 * remaining travels with the number coloured. Routes that finish while the screen is paused must
 * be listed on resume. A calculation whose planner was removed must not stop the next planner from
 * getting results. The calculation runs on a thread of its own, gated by a static semaphore shared
 * by all planners.
 */
package com.branero.metro.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.branero.metro.app.StubServerRule;
import com.branero.metro.app.core.CoreProvider;
import com.branero.metro.app.util.CardManager;
import com.branero.metro.interfaces.Net;
import com.branero.metro.interfaces.Route;
import com.branero.metroapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Semaphore;

@RunWith(RobolectricTestRunner.class)
public class FromToFragmentTest {

    /** A planner in the activity, set to a Wednesday morning. */
    private static FromToFragment planner(FragmentActivity activity) {
        FromToFragment fragment = new FromToFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // The current time has its weekday moved to Wednesday of the same week and its hour set to
        // 10. The minutes stay as they are now.
        Calendar wednesday = Calendar.getInstance();
        wednesday.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
        wednesday.set(Calendar.HOUR_OF_DAY, 10);
        fragment.setCalculationSettings(Net.CalculationType.NORMAL, wednesday.getTime());
        return fragment;
    }

    /** Plans from stop 1 to stop 2 and waits until the list shows. */
    private static ListView plan(FromToFragment fragment) throws InterruptedException {
        // Setting both stops starts the calculation; the list turns visible only when results are
        // in, hence the wait.
        fragment.setFromToStops(CoreProvider.getInstance().getStopById(1), CoreProvider.getInstance().getStopById(2));
        ListView list = fragment.getView().findViewById(R.id.lResult);
        StubServerRule.await(() -> list.getVisibility() == View.VISIBLE);
        return list;
    }

    @Test
    public void theTariffLineHighlightsTheTravelCount() throws InterruptedException {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        // The card is saved before CardManager.init so that it is loaded with a balance of 10.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("CardPrefs", "[{\"id\":\"5\",\"name\":\"Mine\",\"zona\":\"A\",\"saldo\":\"10\"}]").commit();
        CardManager.init(activity.getApplication());
        plan(planner(activity));

        Spanned text = (Spanned) ((TextView) activity.findViewById(R.id.tTariff)).getText();
        assertTrue(text.toString(), text.toString().endsWith("You have 10 travels"));
        List<String> coloured = new ArrayList<>();
        // Gathers the text under each coloured span, so the test can check that the travel count
        // itself is highlighted.
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            coloured.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        }
        assertTrue(coloured.toString(), coloured.contains("10"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iMyCards).getVisibility());
    }

    @Test
    public void routesFoundWhileThePlannerIsPausedAreListedWhenItResumes() throws Exception {
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        FromToFragment fragment = planner(screen.get());
        // Pausing first makes the calculation finish while the planner is not resumed.
        screen.pause();
        ListView list = plan(fragment);
        // Joining the worker thread found by reflection makes sure the calculation is over before
        // resume.
        ReflectionHelpers.<Thread>getField(fragment, "mCalculationThread").join();
        screen.resume();
        assertTrue(list.getAdapter().getItem(0) instanceof Route);
    }

    @Test
    public void aCalculationWhosePlannerClosedLetsTheNextOneRun() throws Exception {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        FromToFragment closed = planner(activity);
        Semaphore available = ReflectionHelpers.getStaticField(FromToFragment.class, "available");
        // A permit is held while the first planner starts its calculation and is removed. It is
        // given back only after removal, so that calculation goes on with no planner. The last
        // plan then shows its list only if the closed one left the semaphore as it found it.
        available.acquire();
        closed.setFromToStops(CoreProvider.getInstance().getStopById(1), CoreProvider.getInstance().getStopById(2));
        activity.getSupportFragmentManager().beginTransaction().remove(closed).commitNow();
        available.release();
        plan(planner(activity));
    }
}
