package com.branero.metro.app.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class ImageUtils {

    /**
     * Looks up the file path of a picked image through the media store DATA column; the cursor is
     * closed before returning, also when the read fails.
     */
    public static String getImagePathFromPickIntent(Context context, Intent imageReturnedIntent) {
        Uri selectedImage = imageReturnedIntent.getData();
        String[] filePathColumn = { MediaStore.Images.Media.DATA };

        Cursor cursor = context.getContentResolver().query(selectedImage,
                filePathColumn, null, null, null);
        String picturePath;
        try {
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            picturePath = cursor.getString(columnIndex);
        } finally {
            cursor.close();
        }
        return picturePath;
    }

}
