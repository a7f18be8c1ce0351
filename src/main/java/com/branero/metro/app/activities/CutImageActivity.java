package com.branero.metro.app.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.branero.metro.app.view.ImageCutterView;
import com.branero.metroapp.R;

import java.io.ByteArrayOutputStream;

/**
 * Shows a picture under an ImageCutterView and returns, as PNG bytes in "BitmapExtra", the part of
 * the picture inside the chosen rectangle. The picture comes as a file path in "ImagePathExtra"
 * or as PNG bytes in "BitmapExtra".
 */
public class CutImageActivity extends FragmentActivity implements View.OnClickListener {

    public static final String IMAGE_PATH_EXTRA = "ImagePathExtra";
    public static final String BITMAP_EXTRA = "BitmapExtra";

    private Bitmap mBitmap;
    private ImageView mImageView;
    private ImageCutterView mCutterView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cut_image_activity);

        // A file path wins when both extras are present; without a path, the bytes extra is
        // required.
        if (getIntent().hasExtra(IMAGE_PATH_EXTRA)) {
            mBitmap = BitmapFactory.decodeFile(getIntent().getStringExtra(IMAGE_PATH_EXTRA));
        } else {
            byte[] bytes = getIntent().getByteArrayExtra(BITMAP_EXTRA);
            mBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }

        mImageView = (ImageView) findViewById(R.id.iImage);
        mImageView.setImageBitmap(mBitmap);
        mCutterView = (ImageCutterView) findViewById(R.id.vCutter);
        findViewById(R.id.bAccept).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The image view and the cutter cover the same area, so the inverse of the image matrix
        // takes the rectangle from view pixels to bitmap pixels.
        Matrix toBitmap = new Matrix();
        mImageView.getImageMatrix().invert(toBitmap);
        RectF cut = new RectF(mCutterView.getCutRect());
        toBitmap.mapRect(cut);
        // Rounded and clamped to the bitmap, so a cutter reaching past the picture edge still
        // crops inside it. Example: a mapped left of -3.6 rounds to -4 and becomes 0.
        Rect r = new Rect(Math.max(0, Math.round(cut.left)), Math.max(0, Math.round(cut.top)),
                Math.min(mBitmap.getWidth(), Math.round(cut.right)), Math.min(mBitmap.getHeight(), Math.round(cut.bottom)));

        // createBitmap rejects a zero width or height, so an empty cut still gives a 1x1 picture.
        Bitmap cropped = Bitmap.createBitmap(mBitmap, r.left, r.top, Math.max(1, r.width()), Math.max(1, r.height()));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect here.
        cropped.compress(Bitmap.CompressFormat.PNG, 100, stream);
        setResult(RESULT_OK, new Intent().putExtra(BITMAP_EXTRA, stream.toByteArray()));
        finish();
    }
}
