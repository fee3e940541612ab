/*
 * Checks that a boot-completed broadcast starts both services: the screen and call watcher first,
 * then LiveLockServices.
 */
package com.zenroro.live.lockscreen.lockservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class BootCompleteReceiverTest {

    @Test
    public void bootStartsTheWatcherThenTheLockService() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The receiver runs on the main looper, so it must be idled before the started services
        // are read.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowApplication started = shadowOf(app);
        // getNextStartedService hands back starts one at a time in the order they were made, so
        // these two checks also pin the order.
        assertEquals(ScreenCallRecieverServices.class.getName(),
                started.getNextStartedService().getComponent().getClassName());
        assertEquals(LiveLockServices.class.getName(),
                started.getNextStartedService().getComponent().getClassName());
    }
}
