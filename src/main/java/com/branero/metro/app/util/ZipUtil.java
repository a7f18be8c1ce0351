/*
 * Extracts a zip archive into a directory on a background thread and reports the result through
 * OnUnzipListener on the main thread. The class is a singleton: the first init stores the context,
 * and getInstance fails until init has run. unzip starts a thread that runs unpackZip, which
 * streams each entry to disk after entryFile has checked that the entry resolves inside the target
 * directory. publishSuccess and publishError post the callback through MainThreadRunner using the
 * stored context, and do nothing when the listener is null.
 */
package com.branero.metro.app.util;

import android.content.Context;

import com.branero.metro.appUtil.MainThreadRunner;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

	private static final String DEBUG_TAG = "ZipUtil";

	private static ZipUtil instance;

	private Context mContext;

	private ZipUtil(Context ctx) {
		mContext = ctx;
	}

	public static synchronized void init(Context ctx) {
		// Later calls are ignored, so the first context is kept.
		if (instance != null)
			return;

		instance = new ZipUtil(ctx);
	}

	public static ZipUtil getInstance() {
		if (instance == null) {
			throw new ExceptionInInitializerError("Class must be initialized");
		}

		return instance;
	}

	/**
	 * Returns at once, and each call starts its own thread, so several unzips can run at the same
	 * time.
	 */
	public void unzip(final String zipFile, final String location, final OnUnzipListener listener) {
		Thread task = new Thread(new Runnable() {

			@Override
			public void run() {
				String path = location;
				// Entry paths are joined by plain concatenation, so "/data/x" plus "a.txt" would
				// become "/data/xa.txt" without the added slash.
				if(!path.endsWith("/"))
				{
					path+="/";
				}
				boolean success = unpackZip(path, zipFile);

				if(success){
					publishSuccess(listener, zipFile);
				}else{
					publishError(listener, zipFile);
				}
			}
		});

		task.start();
	}

	private boolean unpackZip(String path, String zipname) {
		InputStream is;
		ZipInputStream zis = null;
		FileOutputStream fout = null;
		try {
			String filename;
			is = new FileInputStream(zipname);
			zis = new ZipInputStream(new BufferedInputStream(is));
			ZipEntry ze;
			byte[] buffer = new byte[1024];
			int count;

			while ((ze = zis.getNextEntry()) != null) {
				filename = ze.getName();

				// Need to create directories if not exists, or
				// it will generate an Exception...
				File file = entryFile(path, filename);
				// Directory entries only create the directory. For a file entry the parent is
				// created too, because an archive need not list a directory before its files.
				if (ze.isDirectory()) {
					file.mkdirs();
					continue;
				} else {
					File dir = new File(file.getParent());
					if (!dir.exists()) {
						dir.mkdirs();
					}
				}

				// Any file already at that path is overwritten.
				fout = new FileOutputStream(file);

				while ((count = zis.read(buffer)) != -1) {
					fout.write(buffer, 0, count);
				}

				fout.close();
				zis.closeEntry();
			}

			zis.close();
		} catch (IOException e) {
			e.printStackTrace();
			// Any IOException, including an entry rejected by entryFile, stops extraction. Files
			// written so far are left in place, and the listener gets onUnzipError.
			return false;
		} finally {
			// Closing again does nothing, so this only matters when a step above failed.
			try {
				if (fout != null)
					fout.close();
				if (zis != null)
					zis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return true;
	}

	/**
	 * Canonical paths resolve ".." and links. For example, path "/data/out/" with name "../x"
	 * resolves to "/data/x", which lacks the prefix "/data/out/", so it throws.
	 */
	private static File entryFile(String path, String name) throws IOException {
		String base = new File(path).getCanonicalPath();
		// The separator keeps a sibling such as "/data/outside" from matching base "/data/out".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		File file = new File(path + name);
		String target = file.getCanonicalPath();
		if (!target.equals(base) && !target.startsWith(prefix)) {
			throw new IOException("Zip entry outside target directory: " + name);
		}
		return file;
	}


	private void publishSuccess(final OnUnzipListener listener, final String zipFile) {
		if (listener == null)
			return;

		// Posting to the main thread lets the listener touch the UI directly.
		MainThreadRunner.runInMainThread(mContext, new Runnable() {

			@Override
			public void run() {
				listener.onUnzipped(zipFile);
			}
		});

	}
	
	private void publishError(final OnUnzipListener listener, final String zipFile) {
		if (listener == null)
			return;

		MainThreadRunner.runInMainThread(mContext, new Runnable() {

			@Override
			public void run() {
				listener.onUnzipError(zipFile);
			}
		});
		
	}
	

	public interface OnUnzipListener {
		public void onUnzipped(String file);
		public void onUnzipError(String file);
	}

}
