/*
 * Returns the cache folder for a given kind of content: a Tiles or Downloads subfolder of the
 * external cache dir when external storage is mounted, else of the internal cache dir. The folder
 * itself is not created here.
 */
package com.branero.metro.app.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class CacheUtils {
	
	public enum CacheEnvironments {
		DOWNLOADS, TILES;
	}

	
	public static synchronized File getDiskCacheDir(Context context, CacheEnvironments environment) {
		String suffix = "Default";
		switch(environment){
		case TILES:
			suffix = "Tiles";
			break;
		case DOWNLOADS:
			suffix = "Downloads";
			break;
		default:
			
		}

        // Use the external cache dir if media is mounted, otherwise the internal cache dir
        final String cachePath = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ?
                context.getExternalCacheDir().getPath() : context.getCacheDir().getPath();

        return new File(cachePath + File.separator + suffix +  File.separator);
    }
}
