/*
 * Manages offline map tile packages for three zoom levels: it stores each installed version in the
 * default shared preferences and compares it with the entry of the same name in the current update
 * data from UpdatesManager. A multi-choice dialog lets the user pick levels and reports the picked
 * ones to a listener, which may then call downloadMap. init must run before getInstance, which
 * throws otherwise; init also initialises ZipUtil and FileDownloader. Downloads are driven by
 * MapDownloadProcess, which requests one zip per level, unzips each finished file into the tiles
 * cache directory and stores that level's version once it is unpacked. A stored version of 0 means
 * not installed, and deleteMaps returns every level to that state.
 */
package com.branero.metro.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.branero.metro.app.connections.updates.OfflineMapData;
import com.branero.metroapp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OfflineMapsManager {

	/**
	 * Order of the dialog rows; the positive-button handler maps positions 0, 1 and 2 to OUTSIDE,
	 * MEDIUM and DETAIL by hand, so this array, the items array and that handler must stay
	 * aligned.
	 */
	private static final ZoomLevel[] fMapsOrder = {ZoomLevel.OUTSIDE, ZoomLevel.MEDIUM, ZoomLevel.DETAIL};

	public static enum MapStatus{
		NOT_AVAIBLE,
		UPDATED,
		NOT_UPDATED;
	}

	public static enum ZoomLevel{
		OUTSIDE,
		MEDIUM,
		DETAIL;
	}

	public static enum MapPreference{
		USE_ALWAYS,
		NO_USE,
		USE_OFFLINE,
	}

	/**
	 * Filled with a level name, e.g. DETAIL gives "TilesDETAIL.zip"; onUnzipped matches unpacked
	 * file names against this same pattern to recover the level.
	 */
	private static final String MAPS_ZIP_NAME = "Tiles%s.zip";
	/**
	 * This key and the next hold a MapPreference ordinal as a string, e.g. "1" reads back as
	 * NO_USE.
	 */
	private static final String GOOGLE_MAPS_USAGE = "pref_Maps_GoogleMapUsage";
	private static final String OFFLINE_MAPS_USAGE = "pref_Maps_MapsUsageOffline";
	private static final String DISPLAY_AT_START_KEY = "OfflineMapsDialog";
	private static final String DOWNLOAD_VERSION_KEY = "OfflineMapsVersion";

	private static OfflineMapsManager instance;
	public static void init(Context context){
		ZipUtil.init(context);
		FileDownloader.init(context);
		instance = new OfflineMapsManager(context);
	}

	public static OfflineMapsManager getInstance(){
		if(instance == null)
			throw new ExceptionInInitializerError("Class must be initialized");
		return instance;
	}

	private Context mContext;
	private SharedPreferences mPrefs;
	private MapDownloadProcess mMapDownload;

	private OfflineMapsManager(Context context){
		mContext = context;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

	}

	/**
	 * True only when at least one level is UPDATED and none is NOT_UPDATED; NOT_AVAIBLE levels are
	 * ignored, so OUTSIDE updated with the other two not installed gives true, and nothing
	 * installed gives false.
	 */
	public boolean hasMapsUpToDate(){
		boolean hasUpdated = false;
		boolean hasNotUpdated = false;	

		for(ZoomLevel zoomLevel: ZoomLevel.values()){
			switch (getMapStatus(zoomLevel)) {
			case NOT_UPDATED:
				hasNotUpdated = true;
				break;
			case UPDATED:
				hasUpdated = true;
				break;
			default:
				break;
			}
		}

		return hasUpdated & !hasNotUpdated;
	}

	private int getMapVersion(ZoomLevel zoomLevel){
		// Key is the prefix plus the level name, e.g. "OfflineMapsVersionMEDIUM"; a missing key
		// reads as 0, which getMapStatus treats as not installed.
		return mPrefs.getInt(DOWNLOAD_VERSION_KEY+zoomLevel.name(), 0);
	}

	public boolean isStartDialogEnabled(){ 
		return mPrefs.getBoolean(DISPLAY_AT_START_KEY, true);
	}

	public void setInitialDialogEnabled(boolean enabled){
		mPrefs.edit().putBoolean(DISPLAY_AT_START_KEY, enabled).commit();
	}

	private void setDownloadVersion(int version, ZoomLevel zoomLevel){
		mPrefs.edit().putInt(DOWNLOAD_VERSION_KEY+zoomLevel.name(), version).commit();
	}

	/**
	 * Only one process runs at a time: while one is running, the new request is dropped and its
	 * progress dialog dismissed; otherwise the finished process is replaced by a new one, whose
	 * constructor shows the dialog.
	 */
	public void downloadMap(List<ZoomLevel> zoomLevels, ProgressDialog progressDialog, boolean isToastEnabled){
		if(mMapDownload != null && mMapDownload.isRunning()){
			if(progressDialog != null)
				progressDialog.dismiss();
			return;
		}
		mMapDownload = new MapDownloadProcess(zoomLevels,progressDialog, isToastEnabled);
		mMapDownload.run();
	}

	public static interface OnDownloadDialogListener{
		void onDownloadMapsClick(List<ZoomLevel> zoomLevels);
	}

	public void createDownloadDialog(Activity activity, final OnDownloadDialogListener listener){
		createDownloadDialog(activity, listener, false);
	}

	/**
	 * Levels that are not UPDATED are preselected, but only for the first two positions, so DETAIL
	 * always starts unchecked. E.g. OUTSIDE not installed (size 10), MEDIUM updated (20), DETAIL
	 * (30) preselects OUTSIDE only and shows a size of 10.
	 */
	public void createDownloadDialog(Activity activity, final OnDownloadDialogListener listener, boolean hideNoShowAgain){
		AlertDialog dialog;
		View view = View.inflate(activity, R.layout.offline_maps_dowload_dialog, null);

		final Resources res = mContext.getResources();

		// These arrays are captured by the listeners below: zoomLevelsValues is the checked state
		// given to setMultiChoiceItems, is updated on each click and is read by the positive
		// button.
		final MapStatus[] statuss = new MapStatus[fMapsOrder.length];
		final boolean[] zoomLevelsValues = new boolean[fMapsOrder.length];
		final int[] mapSizes = new int[fMapsOrder.length];
		int size = 0;

		for(int pos = 0; pos< fMapsOrder.length; pos++){
			statuss[pos] = getMapStatus(fMapsOrder[pos]);
			mapSizes[pos] = getMapSize(fMapsOrder[pos]);

			if(pos < 2 && statuss[pos] != MapStatus.UPDATED){
				zoomLevelsValues[pos] = true;
				size += mapSizes[pos];
			} else {
				zoomLevelsValues[pos] = false;
			}
		}

		((TextView)view.findViewById(R.id.tDownloadSize)).setText(res.getString(R.string.downloadSize, Util.formatFilesize(size)));

		// Hiding the checkbox leaves it unchecked, so the button handlers then always enable the
		// start dialog.
		if(hideNoShowAgain){
			view.findViewById(R.id.cNoShowAgain).setVisibility(View.GONE);
		}

		final CharSequence[] items = new CharSequence[]{
				res.getString(R.string.zoomLevelOut),
				res.getString(R.string.zoomLevelMedium),
				res.getString(R.string.zoomLevelDetail)

		};

		dialog = new AlertDialog.Builder(activity)
		.setTitle(res.getString(R.string.offlineMapsQuestion))
		.setView(view)
		.setCancelable(true)
		.setMultiChoiceItems(items, zoomLevelsValues, new DialogInterface.OnMultiChoiceClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int pos, boolean isChecked) {
				// The total is summed again over every checked row rather than adjusted by the
				// clicked one, so it always matches the current selection.
				TextView tDownloadSize = (TextView)((AlertDialog)dialog).findViewById(R.id.tDownloadSize);

				zoomLevelsValues[pos] = isChecked;
				int size = 0;
				for(int sizePos=0; sizePos<mapSizes.length; sizePos++){
					if(zoomLevelsValues[sizePos]){
						size += mapSizes[sizePos];
					}
				}

				tDownloadSize.setText(res.getString(R.string.downloadSize, Util.formatFilesize(size)));
			}

		})
		.setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				// A checked "no show again" box disables the start dialog and an unchecked one
				// enables it; this handler and the negative one both apply it, while dismissing
				// with back leaves the preference unchanged.
				CheckBox chbox = (CheckBox)((AlertDialog)dialog).findViewById(R.id.cNoShowAgain);

				OfflineMapsManager.this.setInitialDialogEnabled(!chbox.isChecked());

				List<ZoomLevel> zoomLevelList = new ArrayList<ZoomLevel>();

				if(zoomLevelsValues[0]){
					zoomLevelList.add(ZoomLevel.OUTSIDE);
				}
				if(zoomLevelsValues[1]){
					zoomLevelList.add(ZoomLevel.MEDIUM);
				}
				if(zoomLevelsValues[2]){
					zoomLevelList.add(ZoomLevel.DETAIL);
				}

				// The dialog is closed before the listener runs, and the listener is not called
				// when no level is selected.
				dialog.cancel();

				if(zoomLevelList.size() > 0){
					listener.onDownloadMapsClick(zoomLevelList);
				}
			}
		})
		.setNegativeButton(res.getString(R.string.no), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				CheckBox chbox = (CheckBox)((AlertDialog)dialog).findViewById(R.id.cNoShowAgain);

				OfflineMapsManager.this.setInitialDialogEnabled(!chbox.isChecked());

				dialog.cancel();
			}
		})
		.create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				AlertDialog dialogAlert = (AlertDialog)dialog;
				// Rows are taken by position from the list view; a row not laid out when the dialog
				// is shown is only checked.
				for(int pos=0; pos<fMapsOrder.length; pos++){
					// Status is read again here, so rows reflect versions stored since the sizes
					// were computed. UPDATED rows are checked and made inert; NOT_UPDATED rows get
					// an update label in smaller gray text.
					MapStatus mapStatus = getMapStatus(fMapsOrder[pos]);
					if(mapStatus == MapStatus.UPDATED){
						View child = dialogAlert.getListView().getChildAt(pos);
						dialogAlert.getListView().setItemChecked(pos, true);
						if(child == null)
							continue;
						child.setEnabled(false);
						child.setClickable(false);
						child.setFocusable(false);
						child.setFocusableInTouchMode(false);
						child.setOnClickListener(null);
					} else if (mapStatus == MapStatus.NOT_UPDATED){
						CharSequence textChar = items[pos];
						String update = res.getString(R.string.update);
						CharSequence finalStr = textChar + " " + update;
						finalStr = Util.spanMatchingText(finalStr, update, new ForegroundColorSpan(res.getColor(com.branero.aboutus.R.color.grayMedium)));
						finalStr = Util.spanMatchingText(finalStr, update, new RelativeSizeSpan(0.7f));
						items[pos] = finalStr;
					}
				}
				// The rows show the items array, so they are built again to show the update labels.
				dialogAlert.getListView().invalidateViews();
			}
		});

		dialog.show();
	}

	/**
	 * A stored version of 0 means not installed. Any other value is compared with the version in
	 * the current update data; a level the update data no longer lists counts as updated.
	 */
	public MapStatus getMapStatus(ZoomLevel zoomLevel){
		// Reads the stored version and the update data on every call, so a version written by
		// onUnzipped is seen at once.
		int currentVersion = getMapVersion(zoomLevel);
		OfflineMapData mapData = getMapUpdateData(zoomLevel);
		if (currentVersion == 0)
			return MapStatus.NOT_AVAIBLE;
		else if (mapData != null && currentVersion < mapData.getVersion())
			return MapStatus.NOT_UPDATED;
		else
			return MapStatus.UPDATED;
	}

	/**
	 * Returns the first update entry whose name equals the level name, or null when none does;
	 * getMapSize then reports 0.
	 */
	private OfflineMapData getMapUpdateData(ZoomLevel zoomLevel){
		for(OfflineMapData mapData: UpdatesManager.getInstance().getCurrentUpdates().getOfflineMapData()){
			if(zoomLevel.name().equals(mapData.getName())){
				return mapData;
			}
		}
		return null;
	}

	private int getMapSize(ZoomLevel zoomLevel){
		OfflineMapData data = getMapUpdateData(zoomLevel);
		if(data == null)
			return 0;
		return data.getSize();
	}

	/**
	 * Matches the stored ordinal string against each value; a missing or unmatched value falls
	 * back to USE_ALWAYS, e.g. "2" gives USE_OFFLINE.
	 */
	public MapPreference getGoogleMapPreference(){
		String val =  mPrefs.getString(GOOGLE_MAPS_USAGE, null);
		for(MapPreference pref: MapPreference.values()){
			if((""+pref.ordinal()).equals(val)){
				return pref;
			}
		}
		return MapPreference.USE_ALWAYS;
	}

	public MapPreference getOfflineMapPreference(){
		String val =  mPrefs.getString(OFFLINE_MAPS_USAGE, null);
		for(MapPreference pref: MapPreference.values()){
			if((""+pref.ordinal()).equals(val)){
				return pref;
			}
		}
		// Unlike the Google map preference, a missing value here means USE_OFFLINE.
		return MapPreference.USE_OFFLINE;
	}

	/**
	 * Removes the whole tiles cache directory and then sets every level's version to 0, so each
	 * level reports NOT_AVAIBLE afterwards.
	 */
	public void deleteMaps(){
		File mapsDir = CacheUtils.getDiskCacheDir(mContext, CacheUtils.CacheEnvironments.TILES);
		if(mapsDir.exists()){
			delete(mapsDir);
		}

		for(ZoomLevel zoomLevel: fMapsOrder){
			setDownloadVersion(0, zoomLevel);
		}
	}

	/**
	 * Depth-first: children are removed before their directory, since a directory must be empty to
	 * be deleted; listFiles gives null for a plain file, which ends the recursion.
	 */
	private static void delete(File file){
		File[] children = file.listFiles();
		if(children != null){
			for(File child: children) delete(child);
		}
		file.delete();
	}

	/**
	 * Tracks one batch of downloads: progress and download state are keyed by url, unzip state by
	 * zip file name. Every callback is synchronized on the process, so updates from the downloader
	 * and the unzipper do not interleave.
	 */
	private class MapDownloadProcess implements FileDownloader.OnDowloadListener, ZipUtil.OnUnzipListener{
		private final static String DEBUG_TAG = "MapDownloadProcess";
		private Map<String, Double> mCurrentProgress = new HashMap<String, Double>();
		private Map<String, Boolean> mCompletedFiles = new HashMap<String, Boolean>();
		private Map<String, Boolean> mDownloadedFiles = new HashMap<String, Boolean>();
		private ProgressDialog mProgressDialog;
		private boolean mIsToastEnabled;
		private List<ZoomLevel> mZoomLevels;
		private String mInstallMessage;
		/**
		 * Set in run and cleared on a download or unzip error or once every zip is unpacked;
		 * downloadMap checks it to refuse a second batch.
		 */
		private boolean isRunning;

		public MapDownloadProcess(List<ZoomLevel> zoomLevels, ProgressDialog progressDialog, boolean isToastEnabled){
			mProgressDialog = progressDialog;
			mIsToastEnabled = isToastEnabled;
			mZoomLevels = zoomLevels;
			mInstallMessage = mContext.getResources().getString(R.string.installingMaps);

			if(mProgressDialog != null){
				mProgressDialog.setTitle(mContext.getResources().getString(R.string.installingMaps));
				mProgressDialog.setProgress(0);
				mProgressDialog.setMax(100);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.show();
			}
		}

		public synchronized boolean isRunning(){ return isRunning; }

		/**
		 * All three maps get an entry for a level before its request starts, so the completion
		 * checks wait for every requested level. A stale zip with the same name is deleted first,
		 * and the expected size from the update data is passed along.
		 */
		public synchronized void run(){
			isRunning = true;

			String downloadPath = CacheUtils.getDiskCacheDir(mContext, CacheUtils.CacheEnvironments.DOWNLOADS).getAbsolutePath();
			for(ZoomLevel zoomLevel: mZoomLevels){
				String fileName = String.format(MAPS_ZIP_NAME, zoomLevel.name());
				String url = null;
				for(OfflineMapData mapInfo: UpdatesManager.getInstance().getCurrentUpdates().getOfflineMapData()){
					if(zoomLevel.name().equals(mapInfo.getName())){
						url = mapInfo.getUrl();	
					}
				}
				if(url == null){
					throw new RuntimeException("Not found url for "+zoomLevel);
				}

				File file = new File(downloadPath + "/" + fileName);

				if(file.exists()){
					file.delete();
				}

				mCurrentProgress.put(url, 0.0);
				mCompletedFiles.put(fileName, false);
				mDownloadedFiles.put(url, false);

				FileDownloader.getInstance().downloadFile(url, downloadPath, fileName, this, getMapSize(zoomLevel));
			}
		}

		@Override
		public synchronized void onDownloadSuccessful(String url, String downloadPath) {
			// Results arriving after an error has stopped the process are ignored.
			if(!isRunning)
				return;
			mDownloadedFiles.put(url, true);
			boolean fileDownload = true;
			for(Boolean isDownload: mDownloadedFiles.values()){
				fileDownload &= isDownload;
			}

			// The install message appears only once every url has downloaded, though each zip is
			// unpacked as soon as it arrives.
			if(fileDownload && mProgressDialog != null && mProgressDialog.isShowing()){
				mProgressDialog.setMessage(mInstallMessage);
			}

			String unzipFolder = CacheUtils.getDiskCacheDir(mContext, CacheUtils.CacheEnvironments.TILES).getAbsolutePath();
			ZipUtil.getInstance().unzip(downloadPath, unzipFolder, this);
		}

		@Override
		public synchronized void onDownloadError(String url) {
			if(!isRunning)
				return;
			isRunning = false;

			if(mProgressDialog != null && mProgressDialog.isShowing())
				mProgressDialog.dismiss();

			if(mIsToastEnabled)
				Toast.makeText(mContext, mContext.getResources().getString(R.string.errDownload), Toast.LENGTH_SHORT).show();

		}

		@Override
		public synchronized void onDownloadProgressUpdate(String url, double progressUpdate) {
			Log.d(DEBUG_TAG, "Progress "+progressUpdate+" url "+url);
			// Each file's share is scaled to 90 divided by the level count, so two levels at
			// progress 0.5 each give 22.5 + 22.5 = 45; all files at 1 reach 90 of the 100 maximum,
			// and the dialog is dismissed when unpacking ends.
			mCurrentProgress.put(url, 90*progressUpdate/mZoomLevels.size());

			if(mProgressDialog != null && mProgressDialog.isShowing()){
				double totalProgress = 0;
				for(Double progress: mCurrentProgress.values()){
					totalProgress += progress;
				}
				mProgressDialog.setProgress((int)totalProgress);
			}
		}

		@Override
		public synchronized void onUnzipped(String zipFile) {
			// The zip name is mapped back to its level, whose current update version is stored as
			// installed before the zip is deleted.
			ZoomLevel zoomLevel;
			File file = new File(zipFile);
			if(file.getName().equals(String.format(MAPS_ZIP_NAME, ZoomLevel.OUTSIDE))){
				zoomLevel = ZoomLevel.OUTSIDE;
			} else if(file.getName().equals(String.format(MAPS_ZIP_NAME, ZoomLevel.MEDIUM))){
				zoomLevel = ZoomLevel.MEDIUM;
			} else if(file.getName().equals(String.format(MAPS_ZIP_NAME, ZoomLevel.DETAIL))){
				zoomLevel = ZoomLevel.DETAIL;
			} else {
				throw new RuntimeException("Unknow zoom level in zipfile "+file.getName());
			} 
			setDownloadVersion(getMapUpdateData(zoomLevel).getVersion(), zoomLevel);

			mCompletedFiles.put(file.getName(), true);
			file.delete();
			boolean unzippedMaps = true;
			for(Boolean finished: mCompletedFiles.values()){
				unzippedMaps &= finished;
			}


			// Finishes only when every requested zip has been unpacked, then dismisses the dialog,
			// shows the toast if enabled and frees the manager for a new download.
			if(unzippedMaps){
				if(mProgressDialog != null && mProgressDialog.isShowing()){
					mProgressDialog.dismiss();
				}
				if(mIsToastEnabled)
					Toast.makeText(mContext, mContext.getResources().getString(R.string.mapsInstalled), Toast.LENGTH_SHORT).show();
				isRunning = false;
			} 
		}

		@Override
		public synchronized void onUnzipError(String zipFile) {
			// Stops the process on any unpack failure; downloads that finish later are then
			// ignored by onDownloadSuccessful.
			isRunning = false;
			if(mProgressDialog != null && mProgressDialog.isShowing())
				mProgressDialog.dismiss();

			if(mIsToastEnabled)
				Toast.makeText(mContext, mContext.getResources().getString(R.string.errInstall), Toast.LENGTH_SHORT).show();
		}
	}
}
