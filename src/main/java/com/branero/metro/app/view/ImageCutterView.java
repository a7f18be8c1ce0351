/*
 * Draws a crop box that the user can drag and resize, kept close to a card's aspect ratio of 1.58
 * width per height, over whatever lies behind the view. The box starts centred and as large as the
 * padding allows. An ACTION_DOWN touch picks a handle by how close it is to the box's corners,
 * edge midpoints or centre. MOVE and UP events then apply the touch point to that handle.
 * updateRect rejects any change that leaves the view, falls below the minimum size, or strays more
 * than 0.2 from the ratio. An outside touch listener gets the first chance at every event, and
 * callers read the result through getCutRect.
 */
package com.branero.metro.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.branero.metro.app.util.Util;
import com.branero.metroapp.R;

public class ImageCutterView extends View implements View.OnTouchListener {
    private final static String DEBUG_TAG = "ImageCutterView";
    private final static double CARD_ASPECT_RATIO = 1.58;
    /**
     * The constructor replaces this with an empty Rect, so the box gets its real bounds from
     * onSizeChanged.
     */
    private Rect mRect = null;
    private Paint mPaint, mDarkPaint;
    private OnTouchListener mTouchListener;
    /**
     * Set by the first edit that changes the box, and from then on a resize no longer resets it.
     */
    private boolean mUserHasEdit = false;
    private int mPadding;
    /**
     * Chosen on ACTION_DOWN, and kept for every move until the next press.
     */
    private EditAction mEditAction = EditAction.NONE;
    private int mMinHeight;
    private int mMinWidth;

    public ImageCutterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRect = new Rect();
        mPadding = (int) context.getResources().getDimension(R.dimen.imc_padding);
        mMinHeight = (int) context.getResources().getDimension(R.dimen.imc_minHeight);
        mMinWidth = (int) context.getResources().getDimension(R.dimen.imc_minWidth);
        mPaint = new Paint();
        mPaint.setColor(context.getResources().getColor(com.branero.aboutus.R.color.imageCutter));
        mDarkPaint = new Paint();
        mDarkPaint.setColor(context.getResources().getColor(com.branero.aboutus.R.color.imageCutterLine));
        mDarkPaint.setStrokeWidth(context.getResources().getDimension(R.dimen.imc_stroke));
        // Registers the view as its own touch handler. The overridden setOnTouchListener only
        // stores an outside listener, so that listener cannot displace this one.
        super.setOnTouchListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {


        if (getWidth() > 0 && getHeight() > 0 && mRect == null) {
            initRect();
        }

        if (mRect == null) {
            return;
        }

        canvas.drawRect(mRect, mPaint);

        // Tick length is 10% of the longer side: a 316x200 box gives 31, with half-ticks of 15.
        int lineLength = (int) (0.10 * Math.max(mRect.bottom - mRect.top, mRect.right - mRect.left));
        int xMid = mRect.left + (mRect.right - mRect.left) / 2;
        int yMid = mRect.top + (mRect.bottom - mRect.top) / 2;
        int midLineLength = lineLength / 2;

        // Crosshair at the centre of the box.
        canvas.drawLine(xMid - midLineLength, yMid, xMid + midLineLength, yMid, mDarkPaint);
        canvas.drawLine(xMid, yMid - midLineLength, xMid, yMid + midLineLength, mDarkPaint);

        // Short ticks at the midpoints of the four edges.
        canvas.drawLine(xMid - midLineLength, mRect.top, xMid + midLineLength, mRect.top, mDarkPaint);
        canvas.drawLine(xMid - midLineLength, mRect.bottom, xMid + midLineLength, mRect.bottom, mDarkPaint);
        canvas.drawLine(mRect.left, yMid - midLineLength, mRect.left, yMid + midLineLength, mDarkPaint);
        canvas.drawLine(mRect.right, yMid - midLineLength, mRect.right, yMid + midLineLength, mDarkPaint);

        // The corner brackets run lineLength along both edges, starting from each corner.
        canvas.drawLine(mRect.left, mRect.top, mRect.left + lineLength, mRect.top, mDarkPaint);
        canvas.drawLine(mRect.left, mRect.top, mRect.left, mRect.top + lineLength, mDarkPaint);

        canvas.drawLine(mRect.left, mRect.bottom, mRect.left + lineLength, mRect.bottom, mDarkPaint);
        canvas.drawLine(mRect.left, mRect.bottom - lineLength, mRect.left, mRect.bottom, mDarkPaint);

        canvas.drawLine(mRect.right - lineLength, mRect.top, mRect.right, mRect.top, mDarkPaint);
        canvas.drawLine(mRect.right, mRect.top, mRect.right, mRect.top + lineLength, mDarkPaint);

        canvas.drawLine(mRect.right - lineLength, mRect.bottom, mRect.right, mRect.bottom, mDarkPaint);
        canvas.drawLine(mRect.right, mRect.bottom - lineLength, mRect.right, mRect.bottom, mDarkPaint);
    }

    private void initRect() {

        // In a 400x400 view with padding 20, h and w start at 360. Since 360*1.58 exceeds 360, h
        // becomes (int)(360/1.58)=227, top becomes 20+(400-227-40)/2=86, and the box is 20,86 to
        // 380,313.
        int h = getHeight() - mPadding * 2;
        int w = getWidth() - mPadding * 2;

        int top = mPadding;
        int left = mPadding;
        int bottom, right;

        if (h * CARD_ASPECT_RATIO > w) {
            h = (int) (w / CARD_ASPECT_RATIO);
            top += (getHeight() - h - mPadding * 2) / 2;
            bottom = h + top;
            right = w + left;
        } else {
            // In an 800x300 view with padding 20, h is 260, so w becomes (int)(260*1.58)=410, left
            // becomes 20+(800-410-40)/2=195, and the box is 195,20 to 605,280.
            w = (int) (h * CARD_ASPECT_RATIO);
            left += (getWidth() - w - mPadding * 2) / 2;
            bottom = h + top;
            right = w + left;
        }

        Log.d(DEBUG_TAG, "W:" + (right - left) + ", H:" + (bottom - top) + " view (" + getWidth() + ", " + getHeight() + ") padding (" + mPadding + ", " + mPadding + ", " + mPadding + ", " + mPadding + ")");
        mRect = new Rect(left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Once the user has dragged the box, a resize no longer resets it.
        if (!mUserHasEdit) {
            initRect();
        }
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        // Stores the listener instead of registering it, so onTouch can call it first.
        mTouchListener = listener;
    }

    @Override
    public boolean onTouch(final View v, MotionEvent event) {

        // If the outside listener consumes the event, the box is left untouched.
        if (mTouchListener != null && mTouchListener.onTouch(v, event)) {
            return true;
        }

        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Point p = new Point(x, y);
                mEditAction = getEditAction(p);
                Log.d(DEBUG_TAG, "Touch on " + mEditAction.name() + "t(" + x + ", " + y + ") r(" + mRect.left + "," + mRect.top + ");(" + mRect.right + "," + mRect.bottom + ")");
                break;

            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // UP also applies the final finger position, so the last move before the finger
                // lifts is not lost.
                updateRect(mEditAction, new Point(x, y));
                break;
        }

        // Always claims the event, so the rest of the gesture keeps arriving here.
        return true;
    }

    private void updateRect(EditAction editAction, Point p) {

        // A copy kept so the whole change can be rolled back.
        Rect oldRect = new Rect(mRect);

        switch (editAction) {
            case BOTTOM_CENTER:
                mRect.bottom = p.y;
                break;
            case BOTTOM_LEFT_CORNER:
                mRect.bottom = p.y;
                mRect.left = p.x;
                break;
            case BOTTOM_RIGHT_CORNER:
                mRect.bottom = p.y;
                mRect.right = p.x;
                break;
            case CENTER:
                // Moves the box so it is centred on the touch point without changing its size.
                // Integer halving can drop a pixel: width 317 gives an offset of 158, so the new
                // width is 316.
                int xOffset = ((mRect.right - mRect.left) / 2);
                int yOffset = ((mRect.bottom - mRect.top) / 2);
                mRect = new Rect(p.x - xOffset, p.y - yOffset, p.x + xOffset, p.y + yOffset);
                break;
            case LEFT_CENTER:
                mRect.left = p.x;
                break;
            case RIGH_CENTER:
                mRect.right = p.x;
                break;
            case TOP_CENTER:
                mRect.top = p.y;
                break;
            case TOP_LEFT_CORNER:
                mRect.top = p.y;
                mRect.left = p.x;
                break;
            case TOP_RIGHT_CORNER:
                mRect.top = p.y;
                mRect.right = p.x;
                break;
            default:
                break;
        }

        int h = mRect.bottom - mRect.top;
        int w = mRect.right - mRect.left;

        // Checks run in order, and the first failure restores the old box. A change is rejected
        // whole, never clamped, so a fast drag past a limit leaves the box where it was.
        if (mRect.left < 0) {
            mRect = oldRect;
        } else if (mRect.top < 0) {
            mRect = oldRect;
        } else if (mRect.bottom > getHeight()) {
            mRect = oldRect;
        } else if (mRect.right > getWidth()) {
            mRect = oldRect;
        } else if (h < mMinHeight) {
            mRect = oldRect;
        } else if (w < mMinWidth) {
            mRect = oldRect;
        } else if (Math.abs(((1.0 * w) / (1.0 * h)) - CARD_ASPECT_RATIO) > 0.2) {
            mRect = oldRect;
        }
        // Only accepted changes count as user edits.
        if (!mRect.equals(oldRect)) mUserHasEdit = true;

        invalidate();
    }

    /**
     * Tests corners first, then edge midpoints, then the centre, and the first match wins. The
     * tolerance is a quarter of the box's width and height: 79 and 50 for a 316x200 box.
     */
    private EditAction getEditAction(Point p) {
        int h = mRect.bottom - mRect.top;
        int w = mRect.right - mRect.left;

        int halfHeight = h / 2;
        int halfWidth = w / 2;
        int quarterWidth = halfWidth / 2;
        int quarterHeight = halfHeight / 2;

        if (Util.isNear(p, new Point(mRect.left, mRect.top), quarterWidth, quarterHeight)) {
            return EditAction.TOP_LEFT_CORNER;
        } else if (Util.isNear(p, new Point(mRect.right, mRect.top), quarterWidth, quarterHeight)) {
            return EditAction.TOP_RIGHT_CORNER;
        } else if (Util.isNear(p, new Point(mRect.left, mRect.bottom), quarterWidth, quarterHeight)) {
            return EditAction.BOTTOM_LEFT_CORNER;
        } else if (Util.isNear(p, new Point(mRect.right, mRect.bottom), quarterWidth, quarterHeight)) {
            return EditAction.BOTTOM_RIGHT_CORNER;
        } else if (Util.isNear(p, new Point(mRect.left + halfWidth, mRect.top), quarterWidth, quarterHeight)) {
            return EditAction.TOP_CENTER;
        } else if (Util.isNear(p, new Point(mRect.left + halfWidth, mRect.bottom), quarterWidth, quarterHeight)) {
            return EditAction.BOTTOM_CENTER;
        } else if (Util.isNear(p, new Point(mRect.right, mRect.top + halfHeight), quarterWidth, quarterHeight)) {
            return EditAction.RIGH_CENTER;
        } else if (Util.isNear(p, new Point(mRect.left, mRect.top + halfHeight), quarterWidth, quarterHeight)) {
            return EditAction.LEFT_CENTER;
        } else if (Util.isNear(p, new Point(mRect.left + halfWidth, mRect.top + halfHeight), quarterWidth, quarterHeight)) {
            return EditAction.CENTER;
        }

        // NONE falls through the default branch in updateRect, so the drag does nothing.
        return EditAction.NONE;
    }

    /**
     * Returns the field itself in view coordinates, so changes the caller makes to it reach the
     * drawn box.
     */
    public Rect getCutRect() {
        return mRect;
    }

    private enum EditAction {
        NONE,
        TOP_RIGHT_CORNER,
        TOP_LEFT_CORNER,
        BOTTOM_RIGHT_CORNER,
        BOTTOM_LEFT_CORNER,
        TOP_CENTER,
        LEFT_CENTER,
        RIGH_CENTER,
        BOTTOM_CENTER,
        CENTER,
    }
}
