// Stand-in for Google Play services ads' InterstitialAd: an ad that shows nothing and earns
// nothing. loadAd marks it loaded and reports onAdLoaded on the main looper; show() uses the
// loaded ad up, reporting onAdOpened then onAdClosed.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;

public final class InterstitialAd {

    private final Context mContext;
    private String mAdUnitId;
    private AdListener mAdListener;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
        mContext = context;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    /**
     * A missing ad unit id is ignored here, unlike the real InterstitialAd, which throws
     * IllegalStateException.
     */
    public void loadAd(AdRequest request) {
        new Handler(mContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mLoaded = true;
                if (mAdListener != null) {
                    mAdListener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    /** An interstitial shows once; a new loadAd is needed before the next show. */
    public void show() {
        if (!mLoaded) return;
        mLoaded = false;
        if (mAdListener != null) {
            mAdListener.onAdOpened();
            mAdListener.onAdClosed();
        }
    }
}
