/*
 * Checks that CutImageActivity, given a PNG in the BitmapExtra extra, returns the part of that
 * picture under the cutter when Accept is pressed. The source is a gradient in which each pixel's
 * colour encodes its own coordinates. The expected crop is worked out separately from the image
 * view's matrix and the cutter's rectangle.
 */
package com.branero.metro.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;

import com.branero.metro.app.view.ImageCutterView;
import com.branero.metroapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CutImageActivityTest {

    @Test
    public void acceptReturnsThePartOfThePictureUnderTheCutter() {
        // Each pixel's colour tells where it was in the source.
        Bitmap source = Bitmap.createBitmap(120, 100, Bitmap.Config.ARGB_8888);
        // Red is x and green is y, both within 0..255 because x < 120 and y < 100. For example,
        // pixel (30, 40) is rgb(30, 40, 0), and lossless PNG keeps it exact.
        for (int x = 0; x < 120; x++) for (int y = 0; y < 100; y++) source.setPixel(x, y, Color.rgb(x, y, 0));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.PNG, 100, png);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CutImageActivity.class).putExtra("BitmapExtra", png.toByteArray());
        CutImageActivity activity = Robolectric.buildActivity(CutImageActivity.class, intent).setup().get();
        View screen = activity.getWindow().getDecorView();
        // The screen is laid out at 480x800 so that the image matrix and the cutter rectangle hold
        // real values.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);

        // The expected part: the cutter's rectangle taken from view pixels to picture pixels.
        ImageView image = activity.findViewById(R.id.iImage);
        RectF shown = new RectF(0, 0, 120, 100);
        // Mapping the picture's full bounds through the image matrix gives where the picture lies
        // in view pixels.
        image.getImageMatrix().mapRect(shown);
        Rect cut = ((ImageCutterView) activity.findViewById(R.id.vCutter)).getCutRect();
        // The horizontal factor is used for both axes. For example, if the 120-pixel picture is
        // shown 480 wide, scale is 4, and a cutter edge 200 view pixels right of the picture's
        // left maps to picture x 50.
        float scale = shown.width() / 120;
        Rect expected = new Rect(Math.round((cut.left - shown.left) / scale), Math.round((cut.top - shown.top) / scale),
                Math.round((cut.right - shown.left) / scale), Math.round((cut.bottom - shown.top) / scale));
        // Requires a crop that is wider than 50 and lies inside the picture, so the pixel checks
        // below have something to test.
        assertTrue(expected.width() > 50 && new Rect(0, 0, 120, 100).contains(expected));

        activity.findViewById(R.id.bAccept).performClick();
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        byte[] bytes = shadow.getResultIntent().getByteArrayExtra("BitmapExtra");
        Bitmap cropped = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(expected.width(), cropped.getWidth());
        assertEquals(expected.height(), cropped.getHeight());
        // Corner pixels confirm placement: the crop's top-left must carry the source colour at
        // left/top, and its bottom-right the colour at right-1/bottom-1, because Rect's right and
        // bottom are exclusive.
        assertEquals(Color.rgb(expected.left, expected.top, 0), cropped.getPixel(0, 0));
        assertEquals(Color.rgb(expected.right - 1, expected.bottom - 1, 0), cropped.getPixel(expected.width() - 1, expected.height() - 1));
    }
}
