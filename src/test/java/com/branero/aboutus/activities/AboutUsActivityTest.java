/*
 * Drives the about-us screen from the main menu and checks both its app list and the expanding of
 * a developer entry.
 */
package com.branero.aboutus.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branero.aboutus.R;
import com.branero.metro.app.StubServerRule;
import com.branero.metro.app.activities.LauncherDriver;
import com.branero.metro.app.activities.MainActivity;
import com.branero.metro.app.view.MenuItemsExpandableAdapter.MenuItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {

    /**
     * Serves the stub data the screen loads, so the app count and titles checked below come from
     * it.
     */
    @Rule
    public final StubServerRule stub = new StubServerRule();

    @Test
    public void listsTheAppsOfTheAboutDataAndExpandsADeveloper() throws Exception {
        MainActivity main = LauncherDriver.launch();
        LauncherDriver.clickMenu(main, MenuItem.ABOUT_US);
        // Built from the intent the menu click started, so the activity sees the same extras a
        // real launch passes.
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        LinearLayout apps = (LinearLayout) about.findViewById(R.id.lAppsContainer);
        assertEquals(2, apps.getChildCount());
        assertEquals("Tram", ((TextView) apps.getChildAt(1).findViewById(R.id.tAppTitle)).getText().toString());

        // Clicking the first developer must reveal its description view.
        about.findViewById(R.id.vDeveloper1).performClick();
        assertEquals(View.VISIBLE, about.findViewById(R.id.tDeveloperDesc1).getVisibility());
    }
}
