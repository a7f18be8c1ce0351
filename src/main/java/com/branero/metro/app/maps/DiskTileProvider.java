package com.branero.metro.app.maps;

import android.content.Context;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves 256x256 PNG tiles stored on disk under "<path>/Mapnik/<zoom>/<x>/<y>.png". A missing file
 * yields a null tile.
 */
public class DiskTileProvider implements TileProvider {

	private String mTilesPath;
	private Context mContext;
	/**
	 * Shared by every instance and the map's tile threads. It remembers whether each tile path
	 * existed when first checked, so a file added later is not seen until clearCache() runs.
	 */
	private static ConcurrentHashMap<String, Boolean> mPathsCache = new ConcurrentHashMap<String, Boolean>();

	
	public DiskTileProvider(Context context, String path){
		mContext = context;
		mTilesPath = path;
	}
	
	public static void clearCache(){
		mPathsCache = new ConcurrentHashMap<String, Boolean>();
	}
	
	@Override
	public Tile getTile(int x, int y, int zoom) {
		// For example path "/t" with x=3, y=5, zoom=12 gives "/t/Mapnik/12/3/5.png".
		String path = String.format("%s/%s", String.format("%s/Mapnik/%d/%d", mTilesPath , zoom, x), String.format("%d.png", y));
		
		// Read once, as clearCache may swap the map meanwhile.
		Boolean exists = mPathsCache.get(path);
		if(exists != null){
			if(exists){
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
        try (FileInputStream is = new FileInputStream(file)) {
		 	// The tile size is fixed at 256x256 whatever the image holds. A file that cannot be
		 	// read gives no tile.
		 	byte[] data = convertInputStreamToByteArray(is);
		 	return data != null ? new Tile(256, 256, data) : buildEmptyTile();
		 
		} catch (IOException e) {
		    e.printStackTrace();
		    return null;
		}
		
	}

	/**
	 * Reads the whole stream and closes it. Returns null if reading fails; buildTile closes the
	 * stream then.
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
			return bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private Tile buildEmptyTile() {
		return null;
	}

}
