/*
 * Stores bitmaps as PNG files in one directory, each file named by an integer key, and reads them
 * back by decoding that file; the directory is created on construction.
 */
package com.branero.metro.appUtil.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImagesDiskCache {

    private File cacheDir;

    public ImagesDiskCache(File cacheDir){
        this.cacheDir = cacheDir;
        if(!cacheDir.exists()){
            cacheDir.mkdirs();
        }
    }

    public Bitmap getImage(int key){
        File imgFile = new  File(getImgFilePath(key));

        if(imgFile.exists()){

            // decodeFile returns null for an unreadable file, so callers get null both for a miss
            // and for a bad file.
            return BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        }
        return null;

    }

    private String getImgFilePath(int key){
        return cacheDir.getAbsolutePath()+File.separator+key;
    }

    public void saveImage(Bitmap image, int key) {
        FileOutputStream out = null;
        boolean saved = false;

        try {
            // Opening the stream replaces any earlier file under the same key.
            out = new FileOutputStream(getImgFilePath(key));
            // PNG is lossless, so the quality value 90 has no effect here.
            saved = image.compress(Bitmap.CompressFormat.PNG, 90, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A file not written whole is removed, so hasImage does not report it.
            if (!saved) {
                new File(getImgFilePath(key)).delete();
            }
        }
    }

    public boolean hasImage(int key){
        return new File(getImgFilePath(key)).exists();
    }
}
