/*
 * Builds the app's settings screen and wires each preference to the offline-map, schedule and
 * update managers. On Honeycomb and later the preferences live in a SettingsFragment, and setup
 * waits for its onViewCreated callback; earlier versions inflate them into the activity, which
 * then acts as its own PreferenceProvider. Either way mPreferenceProvider must be set before
 * setUpPreferences runs, since every setup step looks its preference up through it. Summaries are
 * computed from manager state at setup, and click listeners open dialogs whose results come back
 * to this activity as download and schedule listener. An AppCompatDelegate supplies the support
 * action bar that PreferenceActivity lacks.
 */
package com.branero.metro.app.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuItem;
import android.widget.Toast;

import com.branero.metro.app.connections.updates.UpdatesResponse;
import com.branero.metro.app.fragments.SettingsFragment;
import com.branero.metro.app.util.OfflineMapsManager;
import com.branero.metro.app.util.OfflineMapsManager.ZoomLevel;
import com.branero.metro.app.util.PreferenceProvider;
import com.branero.metro.app.util.ScheduleManager;
import com.branero.metro.app.util.UpdatesManager;
import com.branero.metro.app.util.Util;
import com.branero.metroapp.R;

import java.util.Date;
import java.util.List;

public class SettingsActivity extends PreferenceActivity implements SettingsFragment.OnSettingsFragmentListener, PreferenceProvider, OfflineMapsManager.OnDownloadDialogListener, ScheduleManager.OnSchedulesUpdateListener {

    /**
     * Keys resolved through mPreferenceProvider; each has to match a key in the preferences
     * definition for its setup step to find the preference.
     */
    private static final String INSTALL_UPDATE_MAPS = "pref_InstallUpdateOfflineMaps";
    private static final String DELETE_OFFLINE_MAPS = "pref_DeleteOfflineMaps";
    private static final String UPDATE_SCHEDULE = "pref_Schedules_Update";
    private static final String CHECK_UPDATES = "pref_Schedules_CheckForUpdates";
    private static final String APP_VERSION = "pref_Other_appVersion";
    private static final String ENABLE_DIRECTIONS_NOTIFICATION = "pref_App_enableDirectionsNotifications";
    private static final String DIRECTIONS_NOTIFICATION_ALERT = "pref_App_notifications_alert";
    private static final String DIRECTIONS_NOTIFICATION_ALERT_TYPE = "pref_App_notifications_alertType";

    /**
     * Parallel arrays: the zoom level at each index is labelled by the string id at the same
     * index, so both must keep the same length and order.
     */
    private static final ZoomLevel[] fMapsOrder = new ZoomLevel[]{ZoomLevel.OUTSIDE, ZoomLevel.MEDIUM, ZoomLevel.DETAIL};
    private static final int[] fMapsStringIds = new int[]{R.string.zoomLevelOut, R.string.zoomLevelMedium, R.string.zoomLevelDetail};
    /**
     * Source of Preference objects: this activity on the pre-Honeycomb path, the SettingsFragment
     * otherwise. It stays null until one of those paths assigns it.
     */
    private PreferenceProvider mPreferenceProvider;
    private AppCompatDelegate mDelegate;

    /**
     * Creates the delegate on first use so the lifecycle forwards and the action bar all share one
     * instance.
     */
    private AppCompatDelegate getDelegate() {
        if (mDelegate == null) {
            mDelegate = AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Forwarded so the delegate can complete its own setup after the activity's post-create
        // step.
        getDelegate().onPostCreate(savedInstanceState);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // AppCompat needs the view factory installed and the delegate created before
        // super.onCreate, so that views inflated afterwards get the compat versions.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);

        // The fragment branch leaves preference setup to onViewCreated, because the fragment's
        // preferences do not exist until its view is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        } else {
            // Without fragments the XML is inflated into the activity itself, so the activity's
            // own lookup works right away and setup can run here.
            addPreferencesFromResource(R.xml.preferences);
            mPreferenceProvider = this;
            setUpPreferences();
        }

        setUpActionBar();
    }

    private void setUpActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // Shows the up arrow; its click arrives as android.R.id.home in onMenuItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.ic_action_settings);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        // Up closes the screen; true is returned for every item, so no selection reaches the
        // default handling.
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
        }

        return true;
    }

    private void setUpPreferences(){

        // Each step reads the current manager state into a summary and installs a click or change
        // listener.
        setUpInstallUpdateMapsPreference(mPreferenceProvider.getPreference(INSTALL_UPDATE_MAPS));
        setUpDeleteMapsPreference(mPreferenceProvider.getPreference(DELETE_OFFLINE_MAPS));

        setUpUpdateSchedulesPreference(mPreferenceProvider.getPreference(UPDATE_SCHEDULE));
        setUpCheckUpdateSchedulesPreference(mPreferenceProvider.getPreference(CHECK_UPDATES));

        mPreferenceProvider.getPreference(APP_VERSION).setSummary(Util.getAppVersion(this));

        Preference enableDirectionsNotifications = mPreferenceProvider.getPreference(ENABLE_DIRECTIONS_NOTIFICATION);
        setUpEnableDirectionsNotificationPreference(enableDirectionsNotifications);
        // The cast assumes this key maps to a CheckBoxPreference; its stored state decides whether
        // both dependent alert preferences start enabled.
        boolean checked = ((CheckBoxPreference)enableDirectionsNotifications).isChecked();

        Preference directionsNotificationsAlert = mPreferenceProvider.getPreference(DIRECTIONS_NOTIFICATION_ALERT);
        directionsNotificationsAlert.setEnabled(checked);
        setUpDirectionsNotificationAlertPreference(directionsNotificationsAlert);

        mPreferenceProvider.getPreference(DIRECTIONS_NOTIFICATION_ALERT_TYPE).setEnabled(checked);

    }

    private void setUpEnableDirectionsNotificationPreference(Preference preference){
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The change listener runs before the value is stored, so the new state is the inverse
                boolean checked = !( (CheckBoxPreference) preference).isChecked();
                // Both alert preferences follow the checkbox, so they are editable only while
                // directions notifications are on; returning true lets the new value be stored.
                mPreferenceProvider.getPreference(DIRECTIONS_NOTIFICATION_ALERT).setEnabled(checked);
                mPreferenceProvider.getPreference(DIRECTIONS_NOTIFICATION_ALERT_TYPE).setEnabled(checked);
                return true;
            }
        });
    }

    private void setUpDirectionsNotificationAlertPreference(Preference preference) {
    }

    /**
     * The summary shows how long ago updates were last checked, or that they never were; clicking
     * forces a new check and rewrites the summary once data arrives, or shows a toast on error.
     */
    private void setUpCheckUpdateSchedulesPreference(Preference preference) {

        Date lastUpdate = UpdatesManager.getInstance().getLastUpdate();

        String extra = "";
        // The developer-mode marker is appended here, when the summary is first set.
        if(UpdatesManager.getInstance().isDeveloperMode()) extra = " is dev!";

        if(lastUpdate == null)
            preference.setSummary(getResources().getString(R.string.neverChecked) + extra);
        else
            preference.setSummary(getResources().getString(R.string.lastCheck, Util.formatTimeElapsed(lastUpdate, new Date(), true, getResources())) + extra);

        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The result comes back through the listener, so the summary is updated there
                // rather than after this call.
                UpdatesManager.getInstance().forceUpdate(new UpdatesManager.OnGetUpdateDataListener() {
                    @Override
                    public void onUpdateDataObtained(UpdatesResponse response) {
                        Date updated = UpdatesManager.getInstance().getLastUpdate();
                        preference.setSummary(getResources().getString(R.string.lastCheck, Util.formatTimeElapsed(updated, new Date(), true, getResources())));
                    }

                    @Override
                    public void onUpdateDataError() {
                        Toast.makeText(SettingsActivity.this, R.string.errGettingUpdates, Toast.LENGTH_SHORT).show();
                    }
                });
                // Returning false lets the preference's default click handling still run.
                return false;
            }
        });

    }

    /**
     * When ScheduleManager reports an update, the summary shows the local version and the database
     * version in the latest update data; for example local 3 and remote 5 give the updatesAvaible
     * text followed by " v.3 -> v.5".
     */
    private void setUpUpdateSchedulesPreference(Preference preference) {

        String text = ScheduleManager.getInstance().isUpdateNeeded() ? getResources().getString(R.string.updatesAvaible) + " v." + ScheduleManager.getInstance().getCurrentVersion() + " -> v." + UpdatesManager.getInstance().getCurrentUpdates().getDatabaseData().getVersion() : getResources().getString(R.string.allUpToDate);
        preference.setSummary(text);

        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Obsolescence is checked first, so an obsolete database sends the user to the
                // store instead of starting a schedule download.
                if (ScheduleManager.getInstance().isObsolete()) {

                    new AlertDialog.Builder(SettingsActivity.this)
                            .setMessage(R.string.errDbObsolete)
                            .setPositiveButton(R.string.updateApp, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Util.openMarket(SettingsActivity.this);
                                }
                            })
                            .setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            })
                            .show();

                } else if (ScheduleManager.getInstance().isUpdateNeeded()) {
                    // This activity is both the dialog's context and its listener; a finished
                    // download arrives in onSchedulesDownloaded.
                    ScheduleManager.getInstance().createDownloadDialog(SettingsActivity.this, SettingsActivity.this);

                } else {
                    new AlertDialog.Builder(SettingsActivity.this).setMessage(R.string.schedulesUpToDate).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                            .show();
                }

                return false;
            }
        });
    }

    private void setUpDeleteMapsPreference(Preference preference) {
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Deletion happens only from the confirmation dialog's yes button.
                new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle(R.string.askDeleteMaps)
                        .setMessage(R.string.askDeleteMapsContent)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                OfflineMapsManager.getInstance().deleteMaps();
                                // Recomputing the install summary right after deletion keeps it
                                // from listing maps that are gone.
                                setUpInstallUpdateMapsPreference(mPreferenceProvider.getPreference(INSTALL_UPDATE_MAPS));
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                return true;
            }
        });
    }


    /**
     * Called once the fragment's view exists; from then on preferences are read from the fragment,
     * and setup can run.
     */
    @SuppressLint("NewApi")
    @Override
    public void onViewCreated(SettingsFragment fragment) {
        mPreferenceProvider = fragment;
        setUpPreferences();
    }

    /**
     * The activity-level findPreference is deprecated, but it is what finds preferences inflated
     * by addPreferencesFromResource on the pre-Honeycomb path.
     */
    @SuppressWarnings("deprecation")
    @Override
    public Preference getPreference(String key) {
        return findPreference(key);
    }

    /**
     * Receives the zoom levels chosen in the offline-maps download dialog and starts downloading
     * them with a fresh progress dialog.
     */
    @Override
    public void onDownloadMapsClick(List<ZoomLevel> items) {
        OfflineMapsManager.getInstance().downloadMap(items, new ProgressDialog(this), true);

    }

    /**
     * Any outdated map makes the summary say updates are available; otherwise it lists the
     * installed levels, or says none exist. For example OUTSIDE updated, MEDIUM in another state
     * and DETAIL updated gives the avaibleMaps text around the zoomLevelOut and zoomLevelDetail
     * labels joined by ", ".
     */
    private void setUpInstallUpdateMapsPreference(Preference preference) {
        StringBuilder builder = new StringBuilder();
        boolean updatesAvaibale = false;

        // Index into fMapsStringIds, advanced for every level whatever its status so it stays
        // aligned with fMapsOrder.
        int i = 0;
        for(ZoomLevel level : fMapsOrder){
            // Statuses other than UPDATED and NOT_UPDATED match no case and add nothing.
            switch (OfflineMapsManager.getInstance().getMapStatus(level)) {
                case NOT_UPDATED:
                    updatesAvaibale = true;
                    // an outdated map is still listed as available

                case UPDATED:
                    // The separator goes only between entries, so the list never starts with a
                    // comma.
                    builder.append(builder.length() > 0 ? ", " : "");
                    builder.append(getResources().getString(fMapsStringIds[i]));
                    break;
            }

            i++;
        }

        String summary;
        if (updatesAvaibale)
            summary = getResources().getString(R.string.updatesAvaible);
        else if (builder.length() > 0)
            summary = getResources().getString(R.string.avaibleMaps, builder.toString());
        else
            summary = getResources().getString(R.string.noMapsAvaible);

        preference.setSummary(summary);

        // This runs again after maps are deleted; setting the listener replaces the earlier one.
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // This activity is passed as context and as download listener, so the chosen
                // levels come back through onDownloadMapsClick.
                OfflineMapsManager.getInstance().createDownloadDialog(SettingsActivity.this, SettingsActivity.this, true);
                return true;
            }
        });
    }

    /**
     * Called after new schedules are downloaded; offers to end the process now or later.
     */
    @Override
    public void onSchedulesDownloaded() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.schedulesReboot)
                .setPositiveButton(R.string.rebootNow, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Ends the whole process immediately, not just this activity.
                        System.exit(0);
                    }
                })
                .setNegativeButton(R.string.later, null)
                .show();

    }
}
