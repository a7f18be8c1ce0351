/*
 * Robolectric tests of the settings screen against the stub server. They cover checking for
 * updates, downloading a newer schedules database that is installed on the next start, and
 * installing, serving and deleting offline map tiles. Preferences are looked up by key in the
 * SettingsFragment and clicked through their listeners, and confirmations press the latest alert
 * dialog's positive button. Background work is waited for with await. The schedule and map tests
 * first fetch the server's update data, which the summaries they check are built from.
 */
package com.branero.metro.app.activities;

import static com.branero.metro.app.StubServerRule.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;

import com.branero.metro.app.StubServerRule;
import com.branero.metro.app.core.CoreProvider;
import com.branero.metro.app.fragments.SettingsFragment;
import com.branero.metro.app.maps.DiskTileProvider;
import com.branero.metro.app.util.CacheUtils;
import com.branero.metro.app.util.OfflineMapsManager;
import com.branero.metro.app.util.OfflineMapsManager.MapStatus;
import com.branero.metro.app.util.OfflineMapsManager.ZoomLevel;
import com.branero.metro.app.util.ScheduleManager;
import com.branero.metro.app.util.UpdatesManager;
import com.branero.metroapp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityServerTest {

    @Rule public StubServerRule stub = new StubServerRule();
    private final Context app = RuntimeEnvironment.getApplication();

    private static Preference pref(SettingsActivity activity, String key) {
        // The SettingsFragment is the activity's content, kept in the framework fragment manager
        // under android.R.id.content.
        return ((SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content)).getPreference(key);
    }

    private static void click(Preference preference) {
        // Calls the click listener directly instead of going through the preference screen.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the confirmed button posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void fetchUpdates() throws InterruptedException {
        UpdatesManager.getInstance().forceUpdate(null);
        // The check finishes asynchronously; a non-null last update marks its end.
        await(() -> UpdatesManager.getInstance().getLastUpdate() != null);
    }

    @Test
    public void checkingForUpdatesStoresTheServerDataAndShowsTheCheckTime() throws Exception {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        Preference check = pref(activity, "pref_Schedules_CheckForUpdates");
        assertEquals(activity.getString(R.string.neverChecked), check.getSummary().toString());

        click(check);
        // lastCheck formatted with an empty argument is the label's fixed prefix; the check time
        // follows it once the check is done.
        await(() -> check.getSummary().toString().startsWith(activity.getString(R.string.lastCheck, "")));
        assertNotNull(UpdatesManager.getInstance().getLastUpdate());
        // The stub server offers database version 3, hosted at the stub's own base URL.
        assertEquals(3, UpdatesManager.getInstance().getCurrentUpdates().getDatabaseData().getVersion());
        assertTrue(UpdatesManager.getInstance().getCurrentUpdates().getDatabaseData().getUrl().startsWith(stub.server.getBaseUrl()));
    }

    @Test
    public void newSchedulesAreDownloadedAndInstalledOnTheNextStart() throws Exception {
        fetchUpdates();
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        Preference update = pref(activity, "pref_Schedules_Update");
        // The installed schedules are version 2 and the server offers version 3.
        assertEquals(activity.getString(R.string.updatesAvaible) + " v.2 -> v.3", update.getSummary().toString());

        click(update);
        confirm();
        // The download is done once needDownloadCopy turns true. The copy waits for a restart, so
        // the version stays 2 and the reboot message is shown.
        await(() -> ScheduleManager.getInstance().needDownloadCopy());
        assertEquals(activity.getString(R.string.schedulesReboot),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(2, ScheduleManager.getInstance().getCurrentVersion());

        // A fresh CoreProvider.init acts as the next start. It installs the downloaded database,
        // which then matches the stub's db.db byte for byte, at version 3 and with the flag
        // cleared.
        CoreProvider.init(app);
        assertEquals(3, ScheduleManager.getInstance().getCurrentVersion());
        assertFalse(ScheduleManager.getInstance().needDownloadCopy());
        assertArrayEquals(Files.readAllBytes(new File("target/stub-server/db.db").toPath()),
                Files.readAllBytes(new File(app.getFilesDir(), "db.db").toPath()));
        assertFalse(CoreProvider.getInstance().getStops().isEmpty());
    }

    @Test
    public void offlineMapsAreDownloadedServedFromDiskAndDeleted() throws Exception {
        fetchUpdates();
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        Preference install = pref(activity, "pref_InstallUpdateOfflineMaps");
        assertEquals(activity.getString(R.string.noMapsAvaible), install.getSummary().toString());
        click(install);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the list entry at position 2 and confirms; afterwards every zoom level reports
        // UPDATED.
        dialog.getListView().performItemClick(null, 2, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> activity.getString(R.string.mapsInstalled).equals(ShadowToast.getTextOfLatestToast()));
        for (ZoomLevel level : ZoomLevel.values()) {
            assertEquals(MapStatus.UPDATED, OfflineMapsManager.getInstance().getMapStatus(level));
        }

        File tiles = CacheUtils.getDiskCacheDir(app, CacheUtils.CacheEnvironments.TILES);
        // Tiles lie under Mapnik/16/x/y.png in the tiles cache, so the first column and its first
        // file give a tile's x and y.
        File column = new File(tiles, "Mapnik/16").listFiles()[0];
        int x = Integer.parseInt(column.getName()), y = Integer.parseInt(column.list()[0].replace(".png", ""));
        DiskTileProvider provider = new DiskTileProvider(app, tiles.getAbsolutePath());
        // Clearing the provider cache makes getTile read the tile from disk.
        DiskTileProvider.clearCache();
        assertArrayEquals(Files.readAllBytes(new File("stubs/server-data/tile.png").toPath()),
                provider.getTile(x, y, 16).data);

        SettingsActivity reopened = Robolectric.setupActivity(SettingsActivity.class);
        install = pref(reopened, "pref_InstallUpdateOfflineMaps");
        // The reopened screen lists all three zoom levels as installed, joined with commas.
        assertEquals(reopened.getString(R.string.avaibleMaps, reopened.getString(R.string.zoomLevelOut) + ", "
                + reopened.getString(R.string.zoomLevelMedium) + ", " + reopened.getString(R.string.zoomLevelDetail)),
                install.getSummary().toString());
        // Deleting and confirming empties the summary and removes the tiles folder; after clearing
        // the cache again, the same tile is no longer served.
        click(pref(reopened, "pref_DeleteOfflineMaps"));
        confirm();
        assertEquals(reopened.getString(R.string.noMapsAvaible), install.getSummary().toString());
        assertEquals(MapStatus.NOT_AVAIBLE, OfflineMapsManager.getInstance().getMapStatus(ZoomLevel.DETAIL));
        assertFalse(tiles.exists());
        DiskTileProvider.clearCache();
        assertNull(provider.getTile(x, y, 16));
    }
}
