/*
 * Custom view that draws three stacked bitmaps (a background, a face and an overlay), scaled to
 * fit its measured size, with the face revealed from the bottom in proportion to a progress value.
 * Decoded bitmaps are shared across instances through static maps with a use count, which
 * loadBitmap raises and unloadBitmap lowers, recycling the bitmap at zero. XML attributes set the
 * resource ids and initial offset before init loads the bitmaps, and onMeasure computes the scale
 * and rectangles that onDraw then uses.
 */
package com.branero.aboutus.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.branero.aboutus.R;

import java.util.HashMap;
import java.util.Map;

public class DeveloperView extends View {

    /**
     * Shared decoded bitmaps and their use counts, both keyed by drawable resource id and guarded
     * by locking sMap.
     */
    private static Map<Integer, Bitmap> sMap = new HashMap<>();
    private static Map<Integer, Integer> sMapCounter = new HashMap<>();

    private Bitmap mFace;
    private Bitmap mOverlay;
    private Bitmap mBackground;
    private float mCurrentProgress = 0;
    /**
     * Fraction of the face height that is always visible, read from the offset attribute; progress
     * reveals the rest.
     */
    private float mInitialOffset = 0;
    private int mImageResourceDeveloper;
    private int mImageResourceOverlay;
    private int mImageResourceBackground;
    /**
     * Factor from bitmap pixels to view pixels, set in onMeasure.
     */
    private float mScale = 1;

    private Rect mImageRect;
    private Rect mSrcRect;
    /**
     * Full bounds of the face bitmap; background and overlay are also drawn from this region, so
     * they are cropped or padded to the face's size.
     */
    private Rect mOriginalBitmapArea;
    private Rect mDestRect;
    private int mHeight;
    private int mWidth;

    public DeveloperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // These defaults are overwritten by parseAttrs, which supplies the same drawables when
        // attributes are absent.
        this.mImageResourceDeveloper = R.drawable.ic_developer_pablo;
        this.mImageResourceOverlay = R.drawable.ic_developer_overlay;
        this.mImageResourceBackground = R.drawable.ic_developer_background;
        parseAttrs(context, attrs);
        init(context, attrs);
    }

    public DeveloperView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mImageResourceDeveloper = R.drawable.ic_developer_pablo;
        this.mImageResourceOverlay = R.drawable.ic_developer_overlay;
        this.mImageResourceBackground = R.drawable.ic_developer_background;
        parseAttrs(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        mImageRect = new Rect(0, 0, 0, 0);
        mDestRect = new Rect(0, 0, 0, 0);

        // Each load adds one use for its resource id; the face's size then fixes the source
        // rectangles.
        mFace = loadBitmap(mImageResourceDeveloper);
        mOverlay = loadBitmap(mImageResourceOverlay);
        mBackground = loadBitmap(mImageResourceBackground);

        mOriginalBitmapArea = new Rect(0, 0, mFace.getWidth(), mFace.getHeight());
        mSrcRect = new Rect(0, 0, mFace.getWidth(), mFace.getHeight());
    }

    // Bitmaps are shared between instances and reference counted per resource id
    private Bitmap loadBitmap(int res) {
        Bitmap b;

        synchronized (sMap) {
            // First use decodes the bitmap and sets its count to 1; later uses reuse the decoded
            // bitmap and add 1.
            if (!sMap.containsKey(res)) {
                b = BitmapFactory.decodeResource(getResources(), res);
                sMap.put(res, b);
                sMapCounter.put(res, 1);
            } else {
                b = sMap.get(res);
                sMapCounter.put(res, sMapCounter.get(res) + 1);
            }
        }
        return b;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureSize(widthMeasureSpec, heightMeasureSpec);
        // The image area follows the size just measured, not the previous layout's.
        float w = getMeasuredWidth();
        float h = getMeasuredHeight();

        float distX = mOriginalBitmapArea.right - mOriginalBitmapArea.left;
        float distY = mOriginalBitmapArea.bottom - mOriginalBitmapArea.top;

        // Fits the bitmap inside the measured box keeping its aspect ratio: scale to the width,
        // then to the height if that would overflow. E.g. a 200x100 bitmap in 300x120 gives 1.5,
        // height 150 exceeds 120, so the scale becomes 1.2 and the image 240x120.
        mScale = (w) / distX;
        if (mScale * distY > h) {
            mScale = (h) / distY;
        }

        mHeight = (int) (distY * mScale);
        mWidth = (int) (distX * mScale);

        // Image and destination rects stay anchored at the top-left; onDraw moves only the
        // destination top.
        mImageRect.right = mWidth;
        mImageRect.bottom = mHeight;

        mDestRect.right = mWidth;
        mDestRect.bottom = mHeight;
    }

    private void measureSize(int widthMeasureSpec, int heightMeasureSpec) {
        int bitmapWidth = mOriginalBitmapArea.right - mOriginalBitmapArea.left;
        int bitmapHeight = mOriginalBitmapArea.bottom - mOriginalBitmapArea.top;

        int widthSize;
        int heightSize;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // With both dimensions exact, the bitmap's own size is reported and the given spec sizes
        // are ignored.
        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            //Use original bitmap size
            widthSize = bitmapWidth;
            heightSize = bitmapHeight;
        } else if (widthMode == MeasureSpec.EXACTLY) {
            //Calculate size to apply width
            heightSize = (bitmapHeight * widthSpecSize) / bitmapWidth;
            if (heightMode == MeasureSpec.AT_MOST) {
                heightSize = Math.min(heightSize, heightSpecSize);
            }
            setMeasuredDimension(widthSpecSize, heightSize);
            return;
        } else if (heightMode == MeasureSpec.EXACTLY) {
            //Calculate size to apply height
            widthSize = (bitmapWidth * heightSpecSize) / bitmapHeight;

            // Width follows the exact height the same way, capped only under AT_MOST.
            if (widthMode == MeasureSpec.AT_MOST) {
                widthSize = Math.min(widthSize, widthSpecSize);
            }
            setMeasuredDimension(widthSize, heightSpecSize);
            return;
        } else {
            // With neither dimension exact, the bitmap size is used and no spec limit is applied.
            widthSize = bitmapWidth;
            heightSize = bitmapHeight;
        }

        setMeasuredDimension(widthSize, heightSize);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Skips drawing while the image rect is still empty in both directions, as it is before
        // the first measure.
        if (mImageRect.left == mImageRect.right && mImageRect.top == mImageRect.bottom) {
            return;
        }

        // Visible face rows are the offset share of the height plus progress times the rest; e.g.
        // height 400, offset 0.25 and progress 0.5 give 150 + 100 = 250 rows.
        int faceHeight = (int) ((int) (mFace.getHeight() * (1 - mInitialOffset)) * mCurrentProgress + mFace.getHeight() * mInitialOffset);
        mSrcRect.bottom = faceHeight;
        // The top faceHeight rows of the face are drawn into the bottom of the image, so the face
        // rises into view as progress grows.
        mDestRect.top = mHeight - (int) (faceHeight * mScale);

        // Draw order sets layering: the background first, then the face, then the overlay on top.
        canvas.drawBitmap(mBackground, mOriginalBitmapArea, mImageRect, null);
        canvas.drawBitmap(mFace, mSrcRect, mDestRect, null);
        canvas.drawBitmap(mOverlay, mOriginalBitmapArea, mImageRect, null);
    }

    /**
     * Progress is not clamped; 0 shows only the offset part of the face and 1 shows all of it.
     */
    public void setProgress(float percent) {
        mCurrentProgress = percent;
        invalidate();
    }

    public float getProgress() {
        return mCurrentProgress;
    }

    /**
     * Releases the old face's share before loading the new one; the view is not invalidated, and
     * the source rects keep the old face's size.
     */
    public void setDeveloperResourceId(int resId) {
        if (resId == mImageResourceDeveloper) return;
        unloadBitmap(mImageResourceDeveloper);

        mImageResourceDeveloper = resId;
        mFace = loadBitmap(resId);
    }

    /**
     * Lowers the count and recycles the bitmap once no user is left; call it only for ids loaded
     * earlier, since a missing count throws on unboxing.
     */
    public void unloadBitmap(int resId) {
        synchronized (sMap) {
            int newCount = sMapCounter.get(resId) - 1;
            
            if (newCount <= 0) {
                Bitmap b = sMap.get(resId);
                sMap.remove(resId);
                sMapCounter.remove(resId);
                b.recycle();
            } else {
                sMapCounter.put(resId, newCount);
            }
        }
    }

    public int getDeveloperResourceId() {
        return mImageResourceDeveloper;
    }

    /**
     * Only delegates to the superclass, so bitmaps stay loaded after detach.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    private void parseAttrs(Context context, AttributeSet attributeSet) {
        Resources.Theme theme = context.getTheme();
        // With a default style of 0, only the AttributeSet and the theme supply values.
        int defStyle = 0;
        TypedArray a = theme.obtainStyledAttributes(attributeSet, R.styleable.DeveloperView, defStyle, 0);
        parseAttrs(a);
    }

    private void parseAttrs(Context context, AttributeSet attributeSet, int defStyle) {
        Resources.Theme theme = context.getTheme();

        TypedArray a = theme.obtainStyledAttributes(attributeSet, R.styleable.DeveloperView, defStyle, 0);
        parseAttrs(a);
    }

    /**
     * Missing attributes fall back to the default drawables and an offset of 0; the TypedArray is
     * recycled even if reading fails.
     */
    private void parseAttrs(TypedArray a) {
        try {
            mImageResourceDeveloper = a.getResourceId(R.styleable.DeveloperView_imgDeveloper, R.drawable.ic_developer_pablo);
            mImageResourceOverlay = a.getResourceId(R.styleable.DeveloperView_imgOverlay, R.drawable.ic_developer_overlay);
            mImageResourceBackground = a.getResourceId(R.styleable.DeveloperView_imgBackground, R.drawable.ic_developer_background);
            mInitialOffset = a.getFloat(R.styleable.DeveloperView_offset, 0);
        } finally {
            a.recycle();
        }
    }
}
