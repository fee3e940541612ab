/*
 * Copies a drawable resource to a JPEG under locker/image on external storage and returns its file
 * Uri. An existing file of the same name is reused as a cache keyed by resource id. On any failure
 * it deletes the file it created and returns null.
 */
package com.zenroro.live.lockscreen.saveuriImage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Wallpaper {


    public static Uri getSavedUri(Activity act, int resId) {
        // Resource id 42 maps to file_42.jpg, so each resource is written at most once while its
        // file exists.
        String fileName = "file_"+resId+".jpg";
        File created = null;

        try {

            File f = new File(Environment.getExternalStorageDirectory().toString() + "/locker/image/");
            if (!f.exists()) {
                // If mkdirs fails, createNewFile or the stream throws later, and the catch returns
                // null.
                f.mkdirs();
            }
            f = new File(f, fileName);

            if (f.exists()) {
                return Uri.fromFile(f);
            }

            // decodeResource returns null for a resource it cannot decode; b.compress then throws,
            // and the catch handles it.
            Bitmap b = BitmapFactory.decodeResource(act.getResources(), resId);
            f.createNewFile();
            // Set only after this call creates the file, so the catch never deletes a file that
            // existed before.
            created = f;
            FileOutputStream fos = new FileOutputStream(f);
            try {
                // Quality 100 is the JPEG maximum. A false result is turned into an exception so
                // the partial file is removed.
                if (!b.compress(Bitmap.CompressFormat.JPEG, 100, fos))
                    throw new IOException("JPEG not written: " + f);
                fos.flush();
            } finally {
                fos.close();
            }
            return Uri.fromFile(f);
        } catch (Throwable th) {
            th.printStackTrace();
            // An empty or cut-short file would be reused as the cached image by the next call.
            if (created != null)
                created.delete();
        }
        return null;
    }
}
