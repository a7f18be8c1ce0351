/*
 * Key-addressed bitmap store: check for, fetch and save images by string key.
 */
package com.branero.metro.appUtil.images;

import android.graphics.Bitmap;

public interface ImagesCache {


    public boolean hasImage(String key);
    public Bitmap getImage(String key);
    public void saveImage(String key, Bitmap bitmap);

}
