package com.branero.metro.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * Draws its image clipped to a rectangle with rounded corners that fills the whole view.
 * onSizeChanged keeps the rectangle equal to the view's size and onDraw clips the canvas to it
 * before the normal image drawing. Every constructor sets the corner radius to 5 dp in pixels,
 * replacing the 18 in the field initializer.
 */
public class RoundedCornerImageView extends ImageView {

    private RectF mRect;
    private float radius = 18.0f;

    public RoundedCornerImageView(Context context) {
        super(context);
        mRect = new RectF(0, 0, 0, 0);
        // Converts 5 dp using the display density; at a density of 2.0 this gives a radius of 10
        // pixels.
        radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,5,getResources().getDisplayMetrics());
    }

    public RoundedCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRect = new RectF(0, 0, 0, 0);
        radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,5,getResources().getDisplayMetrics());
    }

    public RoundedCornerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mRect = new RectF(0, 0, 0, 0);
        radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,5,getResources().getDisplayMetrics());
    }


    protected void onDraw(Canvas canvas) {
        Path clipPath = new Path();
        clipPath.addRoundRect(mRect, radius, radius, Path.Direction.CW);
        // Clipping before super.onDraw means the image content itself is cut to the rounded shape.
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Replaces the rectangle on each resize, so the clip always follows the view's current
        // width and height.
        mRect = new RectF(0, 0, w, h);
    }

}
