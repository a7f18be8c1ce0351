/*
 * Robolectric tests of the launcher's side menu and start-up dialogs. Each test gets its own
 * StubServer from StubServerRule, and each launch goes through LauncherDriver, which waits for the
 * update fetch. The tests cover menu navigation and the drawer, the help dialog, the welcome pager
 * and its maps choice, gating of analytics hits behind closing the welcome, a server message
 * turned off for good, and the obsolete notice driven by the server's update data. Tests that
 * launch twice call LauncherDriver.later in between and rely on preferences written by the first
 * launch.
 */
package com.branero.metro.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branero.aboutus.activities.AboutAppActivity;
import com.branero.aboutus.activities.AboutUsActivity;
import com.branero.metro.app.util.OfflineMapsManager;
import com.branero.metro.app.view.MenuItemsExpandableAdapter.MenuItem;
import com.branero.metro.app.StubServerRule;
import com.branero.metroapp.R;
import com.branero.stubserver.StubServer;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.IntSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityMenuTest {

    @Rule
    public final StubServerRule stub = new StubServerRule();
    /**
     * Gives the obsolete-notice test a scratch data folder that JUnit deletes after the test.
     */
    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    /**
     * Finds the welcome dialog by the pager id it holds rather than by text. It returns null when
     * no such dialog is showing, so callers assume the dialog is up.
     */
    private static AlertDialog welcome() {
        return (AlertDialog) LauncherDriver.dialogWith(v -> v.getId() == R.id.pWelcome);
    }

    /**
     * Idling after the positive-button click lets the dismissal and any work the click posted
     * finish before the test goes on.
     */
    private static void closeWelcome() {
        welcome().getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachMenuItemOpensItsScreen() throws Exception {
        MainActivity main = LauncherDriver.launch();
        // Each pair is a menu item and the activity it must start. After the loop, started holds
        // the last intent, the about-app one, which is reused below.
        Object[][] targets = {{MenuItem.ADD_CARDS, MyCardsActivity.class}, {MenuItem.SETTINGS, SettingsActivity.class},
                {MenuItem.ABOUT_US, AboutUsActivity.class}, {MenuItem.ABOUT_APP, AboutAppActivity.class}};
        Intent started = null;
        for (Object[] t : targets) {
            LauncherDriver.clickMenu(main, (MenuItem) t[0]);
            started = shadowOf(main).getNextStartedActivity();
            assertEquals(((Class<?>) t[1]).getName(), started.getComponent().getClassName());
        }
        // The about-app screen is built from the very intent the menu started. It must list three
        // licence rows, the third named Map tile data.
        LinearLayout licenses = (LinearLayout) Robolectric.buildActivity(AboutAppActivity.class, started).setup().get().findViewById(R.id.lLicenses);
        assertEquals(3, licenses.getChildCount());
        assertEquals("Map tile data", ((TextView) licenses.getChildAt(2).findViewById(R.id.tName)).getText().toString());

        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.lDrawer);
        // The drawer animates, so frames runs a second of looper time and scroll steps before the
        // open check; picking MAP must close the drawer again.
        main.findViewById(R.id.bSlidingMenu).performClick();
        LauncherDriver.frames(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        LauncherDriver.clickMenu(main, MenuItem.MAP);
        LauncherDriver.frames(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void helpListsTheFaqQuestionsOpensAnAnswerAndWritesToUs() throws Exception {
        MainActivity main = LauncherDriver.launch();
        LauncherDriver.clickMenu(main, MenuItem.HELP);
        // The help dialog is found by one question's text; the other question and the
        // more-questions row must sit in that same dialog.
        Dialog help = LauncherDriver.dialogWithText("How do I add a card?");
        assertNotNull(LauncherDriver.findText(help.getWindow().getDecorView(), "Does it work offline?"));
        assertNotNull(LauncherDriver.findText(help.getWindow().getDecorView(), main.getString(R.string.moreQuestions)));
        String answer = "Yes. Schedules are stored in the app and maps can be downloaded from Settings.";
        // The answer is checked as absent first, so the later check shows that the click is what
        // opened it.
        assertNull(LauncherDriver.dialogWithText(answer));
        ExpandableListView list = (ExpandableListView) LauncherDriver.find(help.getWindow().getDecorView(), v -> v instanceof ExpandableListView);
        // Flat position 1 is the row whose answer is the offline text below.
        list.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(LauncherDriver.dialogWithText(answer));

        // The contact group is the last one, and it is expanded so that its first child has a flat
        // position to click.
        int contact = list.getExpandableListAdapter().getGroupCount() - 1;
        list.expandGroup(contact);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(contact, 0)), 0);
        // The started intent wraps the email in EXTRA_INTENT; the inner one must be a SENDTO whose
        // mailto scheme-specific part is the address.
        Intent email = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("info@studio.example", email.getData().getSchemeSpecificPart());
    }

    @Test
    public void welcomeShowsOnTheFirstStartOnlyAndAppliesTheMapsChoice() throws Exception {
        LauncherDriver.launch();
        ViewPager pages = (ViewPager) welcome().findViewById(R.id.pWelcome);
        // Moves the pager to page 3 and idles so the pager settles before the no-ask-maps box is
        // looked up in it.
        pages.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        pages.findViewById(R.id.cNoAskMaps).performClick();
        closeWelcome();
        // Ticking the box and closing the welcome must switch off the maps download question that
        // OfflineMapsManager reports.
        assertFalse(OfflineMapsManager.getInstance().isStartDialogEnabled());

        // Neither the welcome nor the maps download question comes back.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // A second launcher in the same test sees the stored preferences, so an unchanged count of
        // shown dialogs means neither dialog opened again.
        Robolectric.setupActivity(MainActivity.class);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void statisticsReachTheAnalyticsOnlyAfterTheOptIn() throws Exception {
        MainActivity main = LauncherDriver.launch();
        // Looks the tracker up on every call, so each read gives the number of hits recorded so
        // far.
        IntSupplier hits = () -> GoogleAnalytics.getInstance(main).newTracker(main.getString(R.string.gAnalyticsId)).getHits().size();
        int before = hits.getAsInt();
        main.findViewById(R.id.bSlidingMenu).performClick();
        // Opening the menu before the welcome is closed must add no hit. Once it is closed, the
        // next opening must add exactly one.
        assertEquals(before, hits.getAsInt());

        closeWelcome();
        main.findViewById(R.id.bSlidingMenu).performClick();
        assertEquals(before + 1, hits.getAsInt());
    }

    @Test
    public void anActiveServerMessageShowsUntilTheUserAsksNotToSeeItAgain() throws Exception {
        String text = "Updated schedules: download the new version from Settings.";
        LauncherDriver.launch();
        Dialog message = LauncherDriver.dialogWithText(text);
        // The do-not-show-again box is ticked before dismissing, so the choice exists before the
        // second launch.
        message.findViewById(R.id.cNoShowAgain).performClick();
        message.dismiss();

        // Moving the last fetch back lets the second launch handle the server's updates again; the
        // message must now stay hidden.
        LauncherDriver.later();
        LauncherDriver.launch();
        assertNull(LauncherDriver.dialogWithText(text));
    }

    @Test
    public void theObsoleteNoticeShowsWhenTheDataDeprecatesThisVersion() throws Exception {
        MainActivity main = LauncherDriver.launch();
        String obsolete = main.getString(R.string.appObsolete);
        assertNull(LauncherDriver.dialogWithText(obsolete));

        File data = temp.newFolder();
        Files.copy(new File("stubs/server-data/tile.png").toPath(), new File(data, "tile.png").toPath());
        String updates = new String(Files.readAllBytes(new File("stubs/server-data/updates-template.json").toPath()), "UTF-8");
        // Copies the data with deprecated_version changed from 0 to 1, copying tile.png as well.
        // The replace needs the template's exact text, including the space.
        Files.write(new File(data, "updates-template.json").toPath(), updates.replace("\"deprecated_version\": 0", "\"deprecated_version\": 1").getBytes("UTF-8"));
        // The rule's after stops whatever its server field holds, so the replacement server is
        // stopped at the end too.
        stub.server.stop();
        stub.server = StubServer.start(0, data);
        System.setProperty("metro.server", stub.server.getBaseUrl());
        // Moves the last fetch back so the next launch reads the changed updates file.
        LauncherDriver.later();
        LauncherDriver.launch();
        assertNotNull(LauncherDriver.dialogWithText(obsolete));
    }
}
