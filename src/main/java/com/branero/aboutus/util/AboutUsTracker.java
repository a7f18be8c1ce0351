/*
 * Lazily created singleton that forwards about-screen visit events to one registered listener;
 * each visit method does nothing while no listener is set.
 */
package com.branero.aboutus.util;

public class AboutUsTracker {

    public interface OnAboutUsTrackerListener {
        void onAboutUsVisited();

        void onAboutUsGameVisited();

        void onAboutAppVisited();
    }

    private OnAboutUsTrackerListener mListener;

    private static AboutUsTracker sInstance;

    private AboutUsTracker() {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized AboutUsTracker getInstance() {
        if (sInstance == null) {
            sInstance = new AboutUsTracker();
        }
        return sInstance;
    }

    /**
     * Replaces any earlier listener; passing null stops forwarding.
     */
    public void setOnAboutUsTrackerListener(OnAboutUsTrackerListener listener) {
        mListener = listener;
    }

    public void visitAboutUs() {
        if (mListener != null) {
            mListener.onAboutUsVisited();
        }
    }

    public void visitAboutUsGame() {
        if (mListener != null) {
            mListener.onAboutUsGameVisited();
        }
    }

    public void visitAboutApp() {
        if (mListener != null) {
            mListener.onAboutAppVisited();
        }
    }
}
