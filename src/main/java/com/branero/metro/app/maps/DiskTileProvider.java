package com.branero.metro.app.maps;

import android.content.Context;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Serves 256x256 PNG tiles stored on disk under "<path>/Mapnik/<zoom>/<x>/<y>.png". A missing file
 * yields a null tile.
 */
public class DiskTileProvider implements TileProvider {

	private String mTilesPath;
	private Context mContext;
	/**
	 * Shared by every instance. It remembers whether each tile path existed when first checked, so
	 * a file added later is not seen until clearCache() runs.
	 */
	private static HashMap<String, Boolean> mPathsCache = new HashMap<String, Boolean>();

	
	public DiskTileProvider(Context context, String path){
		mContext = context;
		mTilesPath = path;
	}
	
	public static void clearCache(){
		mPathsCache = new HashMap<String, Boolean>();
	}
	
	@Override
	public Tile getTile(int x, int y, int zoom) {
		// For example path "/t" with x=3, y=5, zoom=12 gives "/t/Mapnik/12/3/5.png".
		String path = String.format("%s/%s", String.format("%s/Mapnik/%d/%d", mTilesPath , zoom, x), String.format("%d.png", y));
		
		if(mPathsCache.containsKey(path)){
			if(mPathsCache.get(path)){
				return buildTile(path);
			}else{
				return buildEmptyTile();
			}
		}else{
			File f = new File(path);
			if(!f.exists()){
				mPathsCache.put(path, false);
				return buildEmptyTile();
			}else{
				mPathsCache.put(path, true);
				return buildTile(path);
			}
		}
	} 
	
	
	private Tile buildTile(String file) {
        try {
        	FileInputStream is = new FileInputStream(file);
		 	// The tile size is fixed at 256x256 whatever the image holds.
		 	return new Tile(256, 256, convertInputStreamToByteArray(is));
		 
		} catch (IOException e) {
		    e.printStackTrace();
		    return null;
		}
		
	}

	/**
	 * Reads the whole stream and closes it. Returns null if reading fails, and the stream then
	 * stays open.
	 */
	private byte[] convertInputStreamToByteArray(InputStream inputStream) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read = -1;
			while ((read = inputStream.read(buffer)) != -1) {
			    bos.write(buffer, 0, read);
			}
			bos.flush();
			bos.close();
			inputStream.close();
			byte[] tile = bos.toByteArray();
			return tile;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private Tile buildEmptyTile() {
		return null;
	}

}
