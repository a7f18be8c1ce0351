/*
 * Checks OfflineMapsManager against update data kept in preferences under "UpdatesObject", with
 * files served under the StubServerRule. An installed level must report UPDATED while its version
 * matches the update data, and NOT_AVAIBLE once the maps are deleted. A leftover zip must be
 * removed before a download starts. The no-show-again box alone decides whether the start question
 * stays. A level the update data no longer lists must still be checked in the dialog.
 */
package com.branero.metro.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;

import com.branero.metro.app.StubServerRule;
import com.branero.metro.app.util.OfflineMapsManager.MapStatus;
import com.branero.metro.app.util.OfflineMapsManager.ZoomLevel;
import com.branero.metroapp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OfflineMapsManagerTest {

    @Rule
    public StubServerRule local = new StubServerRule();

    private final Context app = RuntimeEnvironment.getApplication();
    private final OfflineMapsManager maps = OfflineMapsManager.getInstance();

    /** The bundled update data as the app keeps it, with its files on the stand-in server under the given path. */
    private void useUpdates(String path, int outsideVersion) throws IOException {
        // The file host is pointed at the local server plus the given path. The regex keeps the
        // OUTSIDE level's text up to its version and swaps only that first version number.
        String json = new String(app.getAssets().open("updates.json").readAllBytes(), StandardCharsets.UTF_8)
                .replace("https://updates.transit-service.example", local.server.getBaseUrl() + path)
                .replaceFirst("(\"OUTSIDE\",\\s*\"version\":\\s*)1", "$1" + outsideVersion);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("UpdatesObject", json).commit();
    }

    @Test
    public void anInstalledMapHasTheUpdateVersionAndDeletingRemovesItsTiles() throws Exception {
        useUpdates("", 2);
        // Installing at version 2 when the update data also says 2 should leave the level UPDATED.
        maps.downloadMap(List.of(ZoomLevel.OUTSIDE), null, true);
        // The download finishes in the background; the "installed" toast marks when it is done.
        StubServerRule.await(() -> app.getString(R.string.mapsInstalled).equals(ShadowToast.getTextOfLatestToast()));
        File tiles = CacheUtils.getDiskCacheDir(app, CacheUtils.CacheEnvironments.TILES);
        // The tiles are unpacked into the tiles cache directory, under Mapnik/10.
        assertTrue(new File(tiles, "Mapnik/10").isDirectory());
        assertEquals(MapStatus.UPDATED, maps.getMapStatus(ZoomLevel.OUTSIDE));

        maps.deleteMaps();
        // Deleting removes the whole tiles directory, not only its contents, and the level's
        // status goes back with it.
        assertFalse(tiles.exists());
        assertEquals(MapStatus.NOT_AVAIBLE, maps.getMapStatus(ZoomLevel.OUTSIDE));
    }

    @Test
    public void aStaleZipIsDeletedBeforeDownloading() throws Exception {
        // The zip is absent under that path, so the download ends with the error toast.
        useUpdates("/missing", 1);
        File stale = new File(CacheUtils.getDiskCacheDir(app, CacheUtils.CacheEnvironments.DOWNLOADS), "TilesOUTSIDE.zip");
        stale.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(stale)) {
            out.write(1);
        }
        maps.downloadMap(List.of(ZoomLevel.OUTSIDE), null, true);
        // This is checked right after downloadMap returns, before any wait, so the old zip must be
        // deleted before the download goes off in the background.
        assertFalse(stale.exists());
        StubServerRule.await(() -> app.getString(R.string.errDownload).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theNoShowAgainBoxDecidesWhetherTheStartQuestionStays() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        // All four pairs of button and box are tried. Each time, the setting must be the opposite
        // of the box, whichever button was pressed.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            for (boolean checked : new boolean[]{false, true}) {
                maps.createDownloadDialog(activity, levels -> { });
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                ((CheckBox) dialog.findViewById(R.id.cNoShowAgain)).setChecked(checked);
                dialog.getButton(button).performClick();
                // The click handlers are posted to the main looper, so it is idled before the
                // setting is read.
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(!checked, maps.isStartDialogEnabled());
            }
        }
    }

    /** In a short window the dialog's last row is not laid out yet when the dialog shows. */
    @Test @Config(qualifiers = "w533dp-h160dp-land")
    public void aLevelTheUpdateDataNoLongerListsStaysInstalledAndCheckedInTheDialog() throws IOException {
        // The regex removes the flat JSON object that names DETAIL together with the comma before
        // it. The installed version stays in its own preference key.
        String json = new String(app.getAssets().open("updates.json").readAllBytes(), StandardCharsets.UTF_8)
                .replaceFirst(",\\s*\\{[^{}]*\"DETAIL\"[^{}]*\\}", "");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("UpdatesObject", json)
                .putInt("OfflineMapsVersionDETAIL", 1).commit();
        assertEquals(MapStatus.UPDATED, maps.getMapStatus(ZoomLevel.DETAIL));

        maps.createDownloadDialog(Robolectric.setupActivity(FragmentActivity.class), levels -> { });
        shadowOf(Looper.getMainLooper()).idle();
        // Row 2 is the DETAIL row; it must be checked even though its view is not laid out when
        // the dialog shows.
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).getListView().isItemChecked(2));
    }
}
