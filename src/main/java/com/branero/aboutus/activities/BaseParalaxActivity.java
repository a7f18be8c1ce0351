/*
 * Gives subclasses a scrolling header effect. onCreate inflates the layout from getLayoutId,
 * installs the toolbar as the action bar, enables status bar tinting and registers for scroll
 * callbacks. Each scroll turns its position into a 0 to 1 ratio over the header height above the
 * toolbar. The ratio fades in the toolbar's primary colour, blends the status bar from black to
 * the dark primary colour, and the header moves by half the scroll. Subclass layouts need the
 * toolbar, header and scroll view ids.
 */
package com.branero.aboutus.activities;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.branero.aboutus.R;
import com.manuelpeinado.fadingactionbar.view.ObservableScrollable;
import com.manuelpeinado.fadingactionbar.view.OnScrollChangedCallback;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public abstract class BaseParalaxActivity extends AppCompatActivity implements OnScrollChangedCallback {


    private Toolbar mToolbar;
    /**
     * A single drawable that is reused, with only its alpha changed on each scroll.
     */
    private Drawable mActionBarBackgroundDrawable;

    private View mHeader;
    /**
     * Damped position from the previous scroll, starting at 0; the header is moved by the
     * difference from it.
     */
    private int mLastDampedScroll;
    private int mInitialStatusBarColor;
    private int mFinalStatusBarColor;
    private SystemBarTintManager mStatusBarManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The subclass layout must be set before the findViewById calls below.
        setContentView(getLayoutId());

        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        mActionBarBackgroundDrawable = new ColorDrawable(ContextCompat.getColor(this, R.color.primary));
        setSupportActionBar(mToolbar);

        // Tinting is enabled once here; onScroll then only changes the tint colour.
        mStatusBarManager = new SystemBarTintManager(this);
        mStatusBarManager.setStatusBarTintEnabled(true);
        mInitialStatusBarColor = Color.BLACK;
        mFinalStatusBarColor = ContextCompat.getColor(this,R.color.primary_dark);

        mHeader = findViewById(R.id.header);



        ObservableScrollable scrollView = (ObservableScrollable) findViewById(R.id.scrollview);
        scrollView.setOnScrollChangedCallback(this);

        // Applies the unscrolled state right away: position 0 gives ratio 0, so the toolbar
        // background is transparent and the status bar black. onScroll ignores its first argument.
        onScroll(-1,0);

    }

    @Override
    public void onScroll(int l, int scrollPosition) {
        // The fade range is the header height minus the toolbar height. With a 600 px header and a
        // 150 px toolbar the range is 450, so a scroll of 225 gives 0.5 and anything past 450
        // stays at 1. A range or position of 0 or less leaves the ratio at 0.
        int headerHeight = mHeader.getHeight() - mToolbar.getHeight();
        float ratio = 0;
        if (scrollPosition > 0 && headerHeight > 0) {
            ratio = (float) Math.min(Math.max(scrollPosition, 0), headerHeight) / headerHeight;
        }
        updateActionBarTransparency(ratio);
        updateStatusBarColor(ratio);
        // The parallax uses the raw position, not the ratio, so the header keeps moving past the
        // fade range.
        updateParallaxEffect(scrollPosition);
    }

    @SuppressLint("NewApi")
    private void updateActionBarTransparency(float scrollRatio) {
        // Maps the ratio onto alpha 0 to 255; 0.5 gives 127 after truncation.
        int newAlpha = (int) (scrollRatio * 255);
        mActionBarBackgroundDrawable.setAlpha(newAlpha);
        // Before Jelly Bean only setBackgroundDrawable exists, which is why the NewApi lint check
        // is suppressed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            mToolbar.setBackgroundDrawable(mActionBarBackgroundDrawable);
        } else {
            mToolbar.setBackground(mActionBarBackgroundDrawable);
        }
    }

    private void updateStatusBarColor(float scrollRatio) {
        // 1 minus the ratio is passed because interpolate weights the from colour by its param;
        // ratio 0 therefore gives black and ratio 1 the dark primary colour.
        int r = interpolate(Color.red(mInitialStatusBarColor), Color.red(mFinalStatusBarColor), 1 - scrollRatio);
        int g = interpolate(Color.green(mInitialStatusBarColor), Color.green(mFinalStatusBarColor), 1 - scrollRatio);
        int b = interpolate(Color.blue(mInitialStatusBarColor), Color.blue(mFinalStatusBarColor), 1 - scrollRatio);

        mStatusBarManager.setTintColor( Color.rgb(r, g, b));
    }

    private void updateParallaxEffect(int scrollPosition) {
        float damping = 0.5f;
        // Moves the header by the change in damped scroll. Scrolling from 60 to 100 takes the
        // damped value from 30 to 50, so the offset is -20 and the header moves 20 px down.
        // Tracking the damped value keeps truncation errors from adding up.
        int dampedScroll = (int) (scrollPosition * damping);
        int offset = mLastDampedScroll - dampedScroll;
        mHeader.offsetTopAndBottom(-offset);

        mLastDampedScroll = dampedScroll;
    }


    private int interpolate(int from, int to, float param) {
        // Linear blend where param 1 gives from and param 0 gives to; for example, from 0, to 200
        // and param 0.25 give 150.
        return (int) (from * param + to * (1 - param));
    }

    /**
     * Subclasses return the layout to inflate; it must contain the toolbar, header and scroll view
     * ids used in onCreate.
     */
    protected abstract int getLayoutId();

}
