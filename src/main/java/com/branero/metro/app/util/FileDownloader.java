/*
 * Downloads a URL to a file on a background thread and reports progress, success or failure to a
 * listener on the main thread. The single instance must be set up with init before getInstance;
 * later init calls are ignored. Each downloadFile call starts its own thread, so several downloads
 * can run at once.
 */
package com.branero.metro.app.util;

import android.content.Context;

import com.branero.metro.appUtil.MainThreadRunner;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloader {
	private Context mContext;
	
	private static FileDownloader instance;

	private FileDownloader(Context context) {
		mContext= context;
	}

	public static synchronized void init(Context context){
		if(instance!=null)return;
		
		instance = new FileDownloader(context);
	}
	
	public static synchronized FileDownloader getInstance(){
		if(instance == null){
			throw new ExceptionInInitializerError("Class must be initialized");
		}
		return instance;
	}
	
	/**
	 * Without an estimate, a missing content length leaves the length at -1, so reported progress
	 * is negative.
	 */
	public void downloadFile(final String url, final String path, final String filename, final OnDowloadListener listener){
		downloadFile(url, path, filename, listener, -1);
	}
	
	public void downloadFile(final String url, final String path, final String filename, final OnDowloadListener listener, final int stimatedLength){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				InputStream input = null;
				OutputStream output = null;
				try {
					URL srcUrl= new URL(url);
					URLConnection con= srcUrl.openConnection();
					// This connection only supplies the content length; the bytes come from a
					// second request opened by openStream below.
					con.connect();
					int length= con.getContentLength();
					length= length <0 ? stimatedLength : length;

					
			        input = new BufferedInputStream(srcUrl.openStream());

			        File f= new File(path);
			        // Creates missing parent folders; an existing file of the same name is
			        // overwritten.
			        if(!f.isDirectory()){
			        	f.mkdirs();
			        }
			        
			        output = new FileOutputStream(path+"/"+filename);

			        byte data[] = new byte[1024];
			        long total = 0;
			        int count;
			        
			        while ((count = input.read(data)) != -1) {
			            total += count;
						// Progress is a fraction of the expected length, published before each
						// chunk is written: 512 of 2048 bytes gives 0.25.
						publishProgress(listener, url, (total*1.0)/length);
			            output.write(data, 0, count);
			        }

			        output.flush();
			        output.close();
			        input.close();
			        
					publishSuccess(listener, url, path+"/"+filename);
				} catch (Exception e) {
					e.printStackTrace();
					publishError(listener, url);
				} finally {
					// Closing again does nothing, so this only matters when a step above failed.
					try {
						if (output != null) output.close();
						if (input != null) input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
			}
		}).start();
	}

	/**
	 * All three publishers do nothing for a null listener, so callers may pass null to download
	 * without callbacks.
	 */
	private void publishError(final OnDowloadListener listener, final String url) {
		if(listener==null)return;
		
		MainThreadRunner.runInMainThread(mContext, new Runnable() {
			
			@Override
			public void run() {
				listener.onDownloadError(url);
			}
		});
	}

	private void publishProgress(final OnDowloadListener listener, final String url, final double progress) {
		if(listener==null)return;
		
		MainThreadRunner.runInMainThread(mContext, new Runnable() {
			
			@Override
			public void run() {
				listener.onDownloadProgressUpdate(url, progress);
			}
		});
	}
	
	private void publishSuccess(final OnDowloadListener listener, final String url, final String filePath) {
		if(listener==null)return;
		
		MainThreadRunner.runInMainThread(mContext, new Runnable() {
			
			@Override
			public void run() {
				listener.onDownloadSuccessful(url, filePath);
			}
		});
	}

	/**
	 * Progress is the fraction computed in downloadFile, and the success path is the directory and
	 * file name joined by a slash.
	 */
	public interface OnDowloadListener {
		public void onDownloadProgressUpdate(String url, double progress);
		public void onDownloadSuccessful(String url, String filePath);
		public void onDownloadError(String url);
	}
}
