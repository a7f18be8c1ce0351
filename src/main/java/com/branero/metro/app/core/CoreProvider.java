/*
 * Builds the single shared Net object over a database file in the app's files directory. init must
 * run first. It copies the bundled asset when no database is recorded or the stored version is
 * below the model constant, moves in a downloaded copy when ScheduleManager reports one, and
 * otherwise keeps the file in place. It then opens Net on that path, and getInstance throws an
 * Error until init has run.
 */
package com.branero.metro.app.core;

import android.content.Context;

import com.branero.metro.app.util.CacheUtils;
import com.branero.metro.app.util.ScheduleManager;
import com.branero.metro.interfaces.Net;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CoreProvider {

    /**
     * Set only by init; each further init call replaces it with a new Net.
     */
    private  static Net instance = null;

    /**
     * Stored in ScheduleManager after the bundled asset is copied, together with the model value
     * below.
     */
    private static final int CURRENT_DATABASE_VERSION = 2;
    private static final int CURRENT_DATABASE_MODEL = 1;
    private static final String DB_NAME = "db.db";


    public static void init(Context context){

        instance = CoreProvider.getNativeNet(context);

    }

    public static Net getInstance() {

        if(instance ==null){
            throw new Error("Class must be initialized");
        }

        return CoreProvider.instance;

    }


    private static Net getNativeNet(Context context){
        File f =null;
        try{
            //ask if exist meta information

            if (!ScheduleManager.getInstance().hasDatabase() ||
                ScheduleManager.getInstance().getCurrentVersion() <CURRENT_DATABASE_MODEL) {
                InputStream is = context.getAssets().open(DB_NAME);
                 f = new File(context.getFilesDir(),DB_NAME);
                // Copied beside it and renamed when whole, so a failed copy leaves the old file.
                File copy = new File(f.getPath() + ".copy");
                copyFile(is, new FileOutputStream(copy));
                if (!copy.renameTo(f)) throw new IOException("Cannot replace " + f);

                // Both values are stored only after the rename has succeeded.
                ScheduleManager.getInstance().setDatabaseVersion(CURRENT_DATABASE_VERSION);
                ScheduleManager.getInstance().setDatabaseModel(CURRENT_DATABASE_MODEL);
            }else{
                if (ScheduleManager.getInstance().needDownloadCopy()) {
                    // The downloaded file is looked for in the downloads disk cache, under the
                    // same name as the bundled asset.
                    String path = CacheUtils.getDiskCacheDir(context, CacheUtils.CacheEnvironments.DOWNLOADS).getAbsolutePath() + File.separator + DB_NAME;
                    FileInputStream is = new FileInputStream(path);
                    f = new File(context.getFilesDir(),DB_NAME);
                    File copy = new File(f.getPath() + ".copy");
                    copyFile(is, new FileOutputStream(copy));
                    if (!copy.renameTo(f)) throw new IOException("Cannot replace " + f);
                    // Marked done only after the rename, so the flag stays set when any step above
                    // throws.
                    ScheduleManager.getInstance().downloadedDatabaseCopySuccessfull();

                    //Delete downloaded version already copied
                    File fileInDownload = new File(path);
                    fileInDownload.delete();
                }else{
                    f = new File(context.getFilesDir(),DB_NAME);
                }


            }
        }catch(IOException e){
            e.printStackTrace();
            // The database already in place is opened; a pending copy is tried again next start.
            f = new File(context.getFilesDir(),DB_NAME);
        }
        // f is set on every path, the catch included, so Net always gets the same files-directory
        // path.
        return new com.branero.metro.corecpp.core.Net(f.getAbsolutePath());

    }



    /**
     * Copies in 1024-byte chunks until end of stream, then closes both streams, also on failure.
     */
    private static void copyFile(InputStream in, OutputStream out)
            throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        try {
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }

}
