/*
 * Tracks which schedule database is installed and which has been downloaded but not yet copied, as
 * model and version integers in default shared preferences, and runs the download. Comparing the
 * saved values with the database data from UpdatesManager decides whether new data or a new model
 * is needed. createDownloadDialog asks the user, then DownloadThread fetches the file into the
 * downloads cache directory and records it as pending. Once the caller has copied it in,
 * downloadedDatabaseCopySuccessfull promotes the pending pair to saved. init must run before
 * getInstance.
 */
package com.branero.metro.app.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.branero.metro.app.connections.updates.DatabaseData;
import com.branero.metroapp.R;

public class ScheduleManager {

	/**
	 * SAVED_* describe the installed database; DOWNLOADED_* describe a fetched file waiting to be
	 * copied, with -1 meaning none.
	 */
	public static final String SAVED_VERSION = "ScheduleSavedVersion";
	public static final String SAVED_MODEL = "ScheduleSavedModel";
	public static final String DOWNLOADED_VERSION = "ScheduleDownloadedVersion";
	public static final String DOWNLOADED_MODEL = "ScheduleDownloadedModel";
	private SharedPreferences mPrefs;
	private Context mContext;

	private static ScheduleManager sInstance;

	public static synchronized ScheduleManager getInstance(){
		if (sInstance==null) throw new ExceptionInInitializerError("" +
																	   "Class ScheduleManager is singleton and must be initialized");
		return sInstance;
	}

	/**
	 * Replaces any earlier instance on each call.
	 */
	public static synchronized void init(Context context){
		sInstance = new ScheduleManager(context);
	}
	private ScheduleManager(Context context){
		this.mContext=context;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}


	/**
	 * With nothing saved the version reads as 0, so any remote version above 0 asks for an update.
	 */
	public boolean isUpdateNeeded(){
		return getCurrentVersion()<UpdatesManager.getInstance().getCurrentUpdates().getDatabaseData().getVersion();
	}

	/**
	 * A higher remote model means the stored database's model is behind, not just its data.
	 */
	public boolean isObsolete(){
		return getCurrentModel()<UpdatesManager.getInstance().getCurrentUpdates().getDatabaseData().getModel();
	}

	public void setDatabaseVersion(int version){
		// commit writes synchronously, so the value is on disk when this returns.
		mPrefs.edit().putInt(SAVED_VERSION, version).commit();
	}

	public void setDatabaseModel(int model){
		mPrefs.edit().putInt(SAVED_MODEL, model).commit();
	}

	public void createDownloadDialog(final Context context, final OnSchedulesUpdateListener listener){
		final DatabaseData databaseData = UpdatesManager.getInstance().getCurrentUpdates().getDatabaseData();
		new AlertDialog.Builder(context)
				 .setMessage(context.getResources().getString(R.string.newSchedulesAvaible, Util.formatFilesize(databaseData.getSize())))
				 .setPositiveButton(R.string.downloadNow, new DialogInterface.OnClickListener() {
					 @Override
					 public void onClick(DialogInterface dialog, int which) {
						 // The progress dialog shows at once; the download's callbacks update and
						 // dismiss it.
						 new DownloadThread(databaseData, new ProgressDialog(context), listener).start();
					 }
				 })
				 .setNegativeButton(R.string.later, null)
				 .show();

	}

	public void setDownloadedModelAndVersion(int model, int version){
		mPrefs.edit().
			  putInt(DOWNLOADED_MODEL, model).
			  putInt(DOWNLOADED_VERSION, version).
			  commit();
	}

	/**
	 * True only while a downloaded file is pending; the default -1 and the reset value -1 both
	 * read as none.
	 */
	public boolean needDownloadCopy(){
		return mPrefs.getInt(DOWNLOADED_MODEL, -1)>0;
	}

	/**
	 * A saved model of 0, the default, counts as no installed database.
	 */
	public boolean hasDatabase(){
		return mPrefs.getInt(SAVED_MODEL,0)>0;
	}

	/**
	 * Moves the pending model and version to the saved keys and clears the pending ones in one
	 * commit, so needDownloadCopy turns false.
	 */
	public void downloadedDatabaseCopySuccessfull(){
		int model = mPrefs.getInt(DOWNLOADED_MODEL, -1);
		int version = mPrefs.getInt(DOWNLOADED_VERSION, -1);
		mPrefs.edit().
			  putInt(SAVED_MODEL, model).
			  putInt(SAVED_VERSION, version).

			  putInt(DOWNLOADED_MODEL, -1).
			  putInt(DOWNLOADED_VERSION, -1).commit();
	}

	public int getCurrentVersion(){
		return mPrefs.getInt(SAVED_VERSION,0);
	}
	public int getCurrentModel(){
		return mPrefs.getInt(SAVED_MODEL, 0);
	}

	public interface OnSchedulesUpdateListener {
		public void onSchedulesDownloaded();
	}

	private class DownloadThread extends Thread implements FileDownloader.OnDowloadListener{

		private DatabaseData mDatabaseData;
		private OnSchedulesUpdateListener mListener;
		private ProgressDialog mProgressDialog;

		/**
		 * Built on the caller's thread, so the progress dialog is set up and shown before the
		 * thread starts.
		 */
		public DownloadThread(DatabaseData databaseData, ProgressDialog progressDialog,
							  OnSchedulesUpdateListener listener) {
			mDatabaseData = databaseData;
			mListener=listener;
			mProgressDialog=progressDialog;
			if (mProgressDialog!=null) {
				mProgressDialog.setTitle(mContext.getResources().getString(R.string.downloadingSchedules));
				mProgressDialog.setProgress(0);
				mProgressDialog.setMax(100);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.show();
			}
		}

		@Override
		public void run() {

			// The file always lands as db.db in the downloads cache directory; results come back
			// through the callbacks below.
			FileDownloader.getInstance().downloadFile(mDatabaseData.getUrl(),
					CacheUtils.getDiskCacheDir(mContext, CacheUtils.CacheEnvironments.DOWNLOADS).getAbsolutePath(),"db.db",this);

			super.run();
		}

		@Override
		public void onDownloadSuccessful(String url, String downloadedFileName) {
			if (mProgressDialog!=null && mProgressDialog.isShowing())  mProgressDialog.dismiss();
			// Only records the file as pending; the saved version changes after the copy step
			// reports success.
			sInstance.setDownloadedModelAndVersion(mDatabaseData.getModel(), mDatabaseData.getVersion());
			mListener.onSchedulesDownloaded();
		}

		@Override
		public void onDownloadError(String url) {
			if (mProgressDialog!=null && mProgressDialog.isShowing())  mProgressDialog.dismiss();
			Toast.makeText(mContext, R.string.errDownload, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onDownloadProgressUpdate(String url, double progress) {
			// Progress arrives as a fraction from 0 to 1 and is scaled to the dialog's 0 to 100
			// range, so 0.42 shows 42.
			if (mProgressDialog!=null && mProgressDialog.isShowing())  mProgressDialog.setProgress((int)(progress*100));
		}
	}
}
