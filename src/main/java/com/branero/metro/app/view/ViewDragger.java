/*
 * Lets the user drag a view up and down by moving its RelativeLayout bottom margin between a
 * minimum and a maximum. The touch callback holds all the state: ACTION_DOWN records the start
 * point and margin, each ACTION_MOVE sets the margin from the finger's travel and reports the
 * change, and ACTION_UP treats a short travel as a click or else reports a snap to the nearer end.
 * Reaching either limit reports that end at once and ignores the rest of the gesture until the
 * next ACTION_DOWN.
 */
package com.branero.metro.app.view;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.branero.metro.app.util.Util;

public class ViewDragger implements View.OnTouchListener {
    private static final String DEBUG_TAG = "ViewDragger";
    View mToDragView;
    private double mClickDelta;
    private double mFirstY;
    private int mInitialMargin;
    /**
     * Sum of margin changes applied in this gesture; it is added back to the finger's Y so that,
     * when the touched view moves with the dragged one, the travel is still measured from the
     * starting point.
     */
    private int mOffset = 0;
    private int mMaxLimit;
    private int mMinLimit;
    private boolean mLimitReached = false;

    public interface OnViewDraggerListener {
        void onViewDragged(View view, double dx, double dy);

        void onViewDraggedDown(View view);

        void onViewDraggedUp(View view);
    }

    private OnViewDraggerListener mListener;

    /**
     * maxLimit and minLimit bound the bottom margin, and clickDelta is the travel below which a
     * release counts as a click.
     */
    public ViewDragger(View toDragView, int maxLimit, int minLimit, double clickDelta) {
        mToDragView = toDragView;
        mMaxLimit = maxLimit;
        mMinLimit = minLimit;
        mClickDelta = clickDelta;
    }

    public void setOnViewDraggerListener(OnViewDraggerListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        Log.d(DEBUG_TAG, "Y=" + motionEvent.getY());

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mFirstY = motionEvent.getY();
                mOffset = 0;
                mInitialMargin = Util.getRelativeLayoutViewMargin(mToDragView);
                mLimitReached = false;
                Log.d(DEBUG_TAG, "Down " + mFirstY);
                break;
            case MotionEvent.ACTION_UP:
                if (mLimitReached) break;
                float upY = motionEvent.getY();
                // A positive dy means the finger went up.
                double dy = mFirstY - (upY - mOffset);
                if (mListener != null) {
                    // The click or snap only fires when a listener is set.
                    if (Math.abs(dy) < mClickDelta) {
                        view.performClick();
                    } else {
                        // Al soltar, la vista se ajusta al extremo más cercano
                        double position = (Util.getRelativeLayoutViewMargin(mToDragView) - mMinLimit) / (double) (mMaxLimit - mMinLimit);
                        if (position < 0.5) mListener.onViewDraggedDown(mToDragView);
                        else mListener.onViewDraggedUp(mToDragView);
                    }
                }
                Log.d(DEBUG_TAG, "Up " + upY + " delta " + (dy));
                break;
            case MotionEvent.ACTION_MOVE:
                if (mLimitReached) break;
                float y = motionEvent.getY();
                // Example: start Y 300, margin 100, finger at 250 with no offset gives 50, so the
                // margin becomes 150 and the view rises.
                double delta = mFirstY - (y - mOffset);
                updateYMargin(delta);
                Log.d(DEBUG_TAG, "Move " + y + " delta " + delta);
                break;
            default:
                return true;
        }

        return true;
    }


    /**
     * A margin above the max or below the min is clamped, the matching end is reported, and the
     * flag stops the remaining moves of the gesture.
     */
    private void updateYMargin(double change) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mToDragView.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            int newMargin = (int) (mInitialMargin + change);
            if (newMargin > mMaxLimit) {
                newMargin = mMaxLimit;
                mLimitReached = true;
                if (mListener != null) mListener.onViewDraggedUp(mToDragView);
            } else if (newMargin < mMinLimit) {
                newMargin = mMinLimit;
                mLimitReached = true;
                if (mListener != null) mListener.onViewDraggedDown(mToDragView);
            }

            // The change from the margin set by the previous move, which the listener receives as
            // dy.
            double deltaY = (newMargin - layoutParams.bottomMargin);

            mOffset += deltaY;

            if(mListener!=null)
                mListener.onViewDragged(mToDragView, 0, deltaY);

            layoutParams.bottomMargin = newMargin;
        }
        mToDragView.setLayoutParams(layoutParams);
    }


}
