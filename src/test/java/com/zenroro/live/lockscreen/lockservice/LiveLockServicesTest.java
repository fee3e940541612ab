/*
 * Drives LiveLockServices under Robolectric and reads the views the window manager holds to see
 * the lock screen come and go. One test follows start commands and the service's SHOW, HIDE,
 * SCREEN_OFF and SCREEN_ON broadcasts. The other unlocks by releasing inside the drop and checks
 * that the service stops itself. It borrows TitliViewTest's surface, drawing and touch helpers.
 */
package com.zenroro.live.lockscreen.lockservice;

import static com.zenroro.live.lockscreen.lockerview.TitliViewTest.createSurface;
import static com.zenroro.live.lockscreen.lockerview.TitliViewTest.drawn;
import static com.zenroro.live.lockscreen.lockerview.TitliViewTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.zenroro.live.lockscreen.lockerview.TitliView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveLockServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startShowsTheLockAndBroadcastsDriveIt() {
        ServiceController<LiveLockServices> service =
                Robolectric.buildService(LiveLockServices.class).create().startCommand(0, 1);
        // The first start command adds the TitliView as the only window.
        TitliView lockView = (TitliView) windows().get(0);
        assertTrue(LiveLockServices.isStarted);
        // A second start while the lock is showing must not add another window.
        service.startCommand(0, 2);
        assertEquals(1, windows().size());

        send("HIDE");
        assertTrue(windows().isEmpty());
        assertFalse(LiveLockServices.isStarted);
        send("SHOW");
        assertEquals(List.of(lockView), windows());

        // After SCREEN_OFF the top-left pixel comes out as 0, so no background is drawn there;
        // SCREEN_ON brings the background back.
        createSurface(lockView);
        send("SCREEN_OFF");
        assertEquals(0, drawn(lockView).getPixel(0, 0));
        send("SCREEN_ON");
        assertNotEquals(0, drawn(lockView).getPixel(0, 0));
        // Ends the surface the host's way before the service itself is destroyed.
        lockView.surfaceDestroyed(lockView.getHolder());
        service.destroy();
    }

    @Test
    public void releasingTheDropUnlocksAndStopsTheService() {
        ServiceController<LiveLockServices> service =
                Robolectric.buildService(LiveLockServices.class).create().startCommand(0, 1);
        TitliView lockView = (TitliView) windows().get(0);
        // At rest the 40px drop spans 112..152 by 300..340, so the press at 125,315 lands inside
        // it; the release at 10,10 is outside the pressed drop and leaves the window up.
        drawn(lockView);
        touch(lockView, MotionEvent.ACTION_DOWN, 125, 315);
        touch(lockView, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(1, windows().size());
        // This release falls inside the pressed drop at 108..148 by 292..332, so the view reports
        // the unlock.
        touch(lockView, MotionEvent.ACTION_UP, 125, 315);

        assertTrue(windows().isEmpty());
        // The unlock reaches the service, which stops itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // Once the service is destroyed, the shared flag stays false and no window is left.
        assertFalse(LiveLockServices.isStarted);
        assertTrue(windows().isEmpty());
    }

    private List<View> windows() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    private void send(String action) {
        // Every lock-service action shares this prefix; setPackage keeps delivery to this app.
        app.sendBroadcast(new Intent("com.zenroro.live.lockscreen.LockerService." + action)
                .setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
