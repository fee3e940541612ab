/*
 * Checks Wallpaper.getSavedUri. The first call writes the drawable to locker/image/file_<id>.jpg
 * under external storage and returns that file's URI. A second call returns the same URI without
 * rewriting the file, and an unknown id gives null each time.
 */
package com.zenroro.live.lockscreen.saveuriImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;

import com.zenroro.live.lockscreen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {

    @Test
    public void savesTheDrawableOnceAsJpegAndReusesIt() throws IOException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File file = new File(Environment.getExternalStorageDirectory(),
                "locker/image/file_" + R.drawable.bg1 + ".jpg");

        assertEquals(Uri.fromFile(file), Wallpaper.getSavedUri(activity, R.drawable.bg1));
        try (FileInputStream in = new FileInputStream(file)) {
            // 0xFF 0xD8 is the JPEG start-of-image marker, so the file was written as JPEG.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
        // The modification time is set to 1000 so that a rewrite by the next call would show up as
        // a changed time.
        assertTrue(file.setLastModified(1000));
        assertEquals(Uri.fromFile(file), Wallpaper.getSavedUri(activity, R.drawable.bg1));
        assertEquals(1000, file.lastModified());

        // A bad id leaves no file behind that a second call would take for the image.
        assertNull(Wallpaper.getSavedUri(activity, R.drawable.bg1 + 0x1000));
        assertNull(Wallpaper.getSavedUri(activity, R.drawable.bg1 + 0x1000));
    }
}
