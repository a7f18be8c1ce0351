/*
 * Shows an interstitial ad only after addAcepted has been called, and at most once every thirty
 * minutes. onCreate must run first. It loads the default preferences, clears acceptance, creates
 * the interstitial and starts loading it only if the gap has passed. showBanner is called both
 * when loading finishes and on acceptance, so whichever of the two comes second shows the ad. The
 * time of the last show is kept in shared preferences, so the gap holds across restarts.
 */
package com.branero.metro.app.util.Ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AddManager {

    private static InterstitialAd mInterstitialAd;
    /**
     * 1000 * 60 * 30 = 1,800,000 ms, the minimum gap between two shows.
     */
    private static final long BANNER_GAP = 1000 * 60 * 30;
    private static final String LAST_ADD_AHOW = "lastAdmobIntersitialShow";

    /**
     * Read by the load listener and by showBanner, so an ad that finished loading earlier waits
     * here until acceptance.
     */
    private static boolean acepted;
    private static SharedPreferences prefs;

    public static void onCreate(Context ctx){


        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        // Reset on every onCreate, so acceptance must be given again each time.
        acepted = false;


        // Create the interstitial.
        mInterstitialAd = new InterstitialAd(ctx);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (acepted)
                    showBanner();

            }

            @Override
            public void onAdFailedToLoad(int error) {

            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdClosed() {

            }
        });


        // Create ad request.
		// Begin loading your interstitial.
		if (canShowAdd())
			mInterstitialAd.loadAd(new AdRequest.Builder().build());

    }


    /**
     * With nothing stored the default 0 makes the first check pass; for example, last show at
     * 1,000,000 and now 2,900,000 gives 1,900,000 > 1,800,000, so true.
     */
    public static boolean canShowAdd(){
        long lastShow = prefs.getLong(LAST_ADD_AHOW, 0);
        long now = System.currentTimeMillis();


        return  (now - lastShow) > BANNER_GAP;
    }


    /**
     * Needs onCreate first, because prefs and the ad are only assigned there.
     */
    public static void addAcepted(){
        acepted = true;
        showBanner();
    }

    private static void showBanner() {
        if (canShowAdd()) {
            if (mInterstitialAd.isLoaded()) {

                if (acepted) {
                    // The time is stored before show is called, so the gap counts from the show
                    // request.
                    prefs.edit().putLong(LAST_ADD_AHOW, System.currentTimeMillis()).commit();
                    mInterstitialAd.show();
                }

            } else {
                Log.d("TAG", "The interstitial wasn't loaded yet.");
            }
        }
    }

}
