package com.branero.metro.app;

import android.app.Application;

import com.branero.aboutus.util.AboutDataManager;
import com.branero.aboutus.util.ScoreManager;
import com.branero.ggarest.GgaRest;
import com.branero.metro.app.core.CoreProvider;
import com.branero.metro.app.util.Ads.AddManager;
import com.branero.metro.app.util.BookmarkManager;
import com.branero.metro.app.util.CardManager;
import com.branero.metro.app.util.HistoryManager;
import com.branero.metro.app.util.NotificationHelper;
import com.branero.metro.app.util.OfflineMapsManager;
import com.branero.metro.app.util.PinFactory;
import com.branero.metro.app.util.ScheduleManager;
import com.branero.metro.app.util.UpdatesManager;
import com.branero.metro.app.util.UsageStatisticsManager;
import com.branero.metro.appUtil.ConnectionsContextProvider;

/**
 * Starts every manager once per process, in the order they need each other: the schedule data
 * before the native core that reads it, the update data before the offline maps.
 */
public class MetroApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ConnectionsContextProvider.init(this);
        ScheduleManager.init(this);
        // Must follow ScheduleManager.init, since the native core reads the schedule data.
        CoreProvider.init(this);
        UpdatesManager.init(this);
        // Must follow UpdatesManager.init, since the offline maps use the update data.
        OfflineMapsManager.init(this);
        NotificationHelper.init(this);
        PinFactory.init(this);
        UsageStatisticsManager.init(this);
        CardManager.init(this);
        BookmarkManager.init(this);
        HistoryManager.init(this);
        ScoreManager.init(this);
        // Started before any activity exists, because MainActivity calls its update from onCreate.
        AboutDataManager.init(this, GgaRest.ws());
        // Runs after every other manager has been started.
        AddManager.onCreate(this);
    }
}
