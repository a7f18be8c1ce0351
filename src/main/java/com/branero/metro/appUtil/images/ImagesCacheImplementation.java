/*
 * Two-level bitmap cache keyed by string: an in-memory LRU sized to an eighth of the heap sits in
 * front of an ImagesDiskCache of PNG files. Reads check memory first and copy a disk hit into
 * memory; saves write to both levels. Disk files are named by the key's hashCode, inside a
 * thumbnails folder under the external cache when storage is mounted, else the internal cache.
 */
package com.branero.metro.appUtil.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.io.File;

public class ImagesCacheImplementation implements ImagesCache {

    private final int maxMemory;

    private LruCache<String, Bitmap> mMemoryCache;

    private ImagesDiskCache diskCache;

    private final int cacheSize;

    private static final String DISK_CACHE_SUBDIR = "thumbnails";

    private static final String DEBUG_TAG = "ImagesCacheImplementation";

    private File cacheDir;

    public ImagesCacheImplementation(Context ctx) {

        // Kilobytes, so LRU sizes fit an int: a 64 MB heap gives 65536, and cacheSize becomes 8192
        // KB.
        maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        cacheSize = maxMemory / 8;

        cacheDir = ImagesCacheImplementation.getDiskCacheDir(ctx, DISK_CACHE_SUBDIR);

        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            // Measure entries in kilobytes, matching cacheSize
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Example: a 100×100 ARGB_8888 bitmap has 400 row bytes, 400 × 100 / 1024 = 39 KB.
                return value.getRowBytes() * value.getHeight() / 1024;
            }
        };

        diskCache = new ImagesDiskCache(cacheDir);
    }

    public boolean hasImage(String uriStr){
        // The disk check only tests that the file exists, without decoding it.
        return mMemoryCache.get(uriStr)!=null || diskCache.hasImage(uriStr.hashCode());
    }

    public synchronized Bitmap getImage(String uriStr){
        Log.d(DEBUG_TAG, "Retrieving "+uriStr+" from cache");
        Bitmap bitmap = mMemoryCache.get(uriStr);
        if(bitmap!=null){
            return bitmap;
        }
        bitmap = getBitmapFromDiskCache(uriStr);
        if(bitmap!=null){
            // A disk hit is put in memory so the next read skips decoding.
            mMemoryCache.put(uriStr, bitmap);
        }
        return bitmap;
    }

    public synchronized void saveImage(String uriStr, Bitmap bitmap){
        Log.d(DEBUG_TAG, "Storing "+uriStr+" in cache");
        addBitmapToCache(uriStr, bitmap);
    }


    public synchronized Bitmap getBitmapFromMemCache(String data) {
        return mMemoryCache.get(data);
    }

    public synchronized void addBitmapToCache(String data, Bitmap bitmap) {
        // Add to memory cache
        if (getBitmapFromMemCache(data) == null) {
            mMemoryCache.put(data, bitmap);
        }else{
            Bitmap b = getBitmapFromMemCache(data);
            // A different bitmap under the same key replaces the old one, which is recycled first;
            // anyone still holding the old bitmap must not draw it afterwards.
            if(!b.equals(bitmap)){
                b.recycle();
                mMemoryCache.put(data, bitmap);
            }
        }

        // The disk copy is rewritten on every save, even when memory already held this bitmap.
        diskCache.saveImage(bitmap, data.hashCode());

    }

    public synchronized  Bitmap getBitmapFromDiskCache(String data) {
        return this.diskCache.getImage(data.hashCode());
    }

    public static synchronized File getDiskCacheDir(Context context, String uniqueName) {
        // Use the external cache dir if media is mounted,
        // otherwise use internal cache dir
        final String cachePath = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? context.getExternalCacheDir().getPath() : context.getCacheDir().getPath();
        return new File(cachePath + File.separator + uniqueName);
    }



}
