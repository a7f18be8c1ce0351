/*
 * Thread that animates a DeveloperView's progress over a given duration, posting an update to the
 * main looper about every 31 ms. A static map keyed by view id keeps the latest animator per view;
 * a new animator marks a running one as killed and starts from its current fraction, inverted when
 * the direction differs. If time runs out without a kill, it posts a final value and then the
 * listener's onAnimationEnds on the main thread.
 */
package com.branero.aboutus.view;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

public class DeveloperViewAnimator extends Thread {

    private static final String DEBUG_TAG = "DeveloperViewAnimator";

    private static Map<Integer, DeveloperViewAnimator> sAnimatedViews = new HashMap<>();

    private volatile boolean killed = false;
    private float mInitialPercentage = 1;
    private long mStartTime;
    private long mDuration;
    private long mRemainingTime = 0;
    private DeveloperView mDeveloperView;
    private OnDeveloperAnimatorListener mListener;
    private Context mContext;
    private boolean mIsExpand;


    public DeveloperViewAnimator(Context context, long milis, DeveloperView view, boolean expanded){
        synchronized (sAnimatedViews) {
            if (sAnimatedViews.containsKey(view.getId())) {
                DeveloperViewAnimator animation = sAnimatedViews.get(view.getId());

                // Stop the running animation of this view and continue from its progress
                if (animation.isAlive()) {
                    animation.killed = true;
                    if (expanded ==animation.mIsExpand) {
                        // The same direction continues from the old fraction, and the opposite
                        // direction takes its complement; e.g. 0.3 left becomes 0.7.
                        mInitialPercentage = animation.calculatePercentage();
                    } else {
                        mInitialPercentage = 1 - animation.calculatePercentage();
                    }
                }
            }
            sAnimatedViews.put(view.getId(), this);
        }
        mContext = context;
        mStartTime = System.currentTimeMillis();
        mDuration = milis;
        mRemainingTime = milis;
        mDeveloperView = view;
        mIsExpand =expanded;
    }

    @Override
    public void run() {
        // Remaining time is counted from construction, not from start(), so a late start shortens
        // the run.
        mRemainingTime = mStartTime+mDuration - System.currentTimeMillis();
        while (!killed && mRemainingTime >0 ){
            updateView(calculatePercentage());

            try {
                Thread.sleep(31); //30 FPS
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            mRemainingTime = mStartTime+mDuration - System.currentTimeMillis();
        }

        if (!killed){
            // Percentage 0 becomes progress 1 when expanding and 0 when collapsing.
            updateView(0);
            if (mListener!=null) {
                new Handler(mContext.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // killed is checked again because a newer animator may have taken over
                        // after this was posted.
                        if (mListener!=null && !killed) {
                            mListener.onAnimationEnds(DeveloperViewAnimator.this);
                        }
                    }
                });
            }
        }


    }

    private float calculatePercentage(){
        // Fraction of time left, scaled by the starting fraction; e.g. 500 of 1000 ms left,
        // starting from 0.8, gives 0.4.
        float percent = 1.0f * mRemainingTime / mDuration;
        return mInitialPercentage *percent;
    }

    private void updateView(final float percentage){
        new Handler(mContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Expanding turns the falling percentage into rising progress.
                mDeveloperView.setProgress(mIsExpand ? 1- percentage:percentage);
            }
        });

    }

    public void setOnDeveloperAnimatorListener(OnDeveloperAnimatorListener listener){
        mListener = listener;
    }

    public OnDeveloperAnimatorListener getOnDevelopersAnimatorListener(){
        return mListener;
    }

    public interface OnDeveloperAnimatorListener{
        void onAnimationEnds(DeveloperViewAnimator developerViewAnimator);
    }
}
