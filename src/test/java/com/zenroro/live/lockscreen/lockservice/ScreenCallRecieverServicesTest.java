/*
 * Runs the ScreenCallRecieverServices watcher under Robolectric and checks how it reacts to
 * screen, call and its own ENABLE and DISABLE broadcasts. The watcher either starts
 * LiveLockServices or sends it actions that begin with LOCKER. Each test gets a fresh watcher
 * whose start-up service starts are cleared. sentActions drains the recorded broadcasts, so each
 * check sees only what came after the last one. lockServiceRunning makes the activity manager list
 * LiveLockServices as running, which switches the watcher from starting the service to
 * broadcasting to it.
 */
package com.zenroro.live.lockscreen.lockservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.zenroro.live.lockscreen.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenCallRecieverServicesTest {
    private static final String LOCKER = "com.zenroro.live.lockscreen.LockerService.";
    private static final String WATCHER = "com.zenroro.live.lockscreen.ScreenRecieverService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ScreenCallRecieverServices> watcher;

    @Before
    public void createWatcher() {
        watcher = Robolectric.buildService(ScreenCallRecieverServices.class).create().startCommand(0, 1);
        // Drops any service start made while the watcher came up, so getNextStartedService sees
        // only starts caused by the test.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void destroyWatcher() {
        watcher.destroy();
    }

    @Test
    public void keepsTheKeyguardOffWhileRunningWithItsNotification() {
        // While the watcher runs, the keyguard stays disabled and the watcher sits in the
        // foreground under notification id 1222, with the app name and a fixed text.
        assertFalse(keyguardEnabled());
        Notification notification = shadowOf(watcher.get()).getLastForegroundNotification();
        assertEquals(1222, shadowOf(watcher.get()).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.app_name),
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Lockscreen is Running", notification.extras.getString(Notification.EXTRA_TEXT));

        // After destroy the keyguard is enabled again, and neither a screen event nor a ringing
        // call produces a lock-service broadcast.
        watcher.destroy();
        assertTrue(keyguardEnabled());
        send(Intent.ACTION_SCREEN_ON);
        setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(sentActions().isEmpty());
    }

    @Test
    public void screenOffReachesARunningLockServiceOrStartsIt() {
        // With no LiveLockServices listed as running, screen off starts the service and sends
        // nothing to it.
        send(Intent.ACTION_SCREEN_OFF);
        assertEquals(LiveLockServices.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(sentActions().isEmpty());

        lockServiceRunning();
        send(Intent.ACTION_SCREEN_OFF);
        send(Intent.ACTION_SCREEN_ON);
        // Once the service is listed as running, nothing more is started and both screen events
        // are forwarded in the order they came.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(List.of(LOCKER + "SCREEN_OFF", LOCKER + "SCREEN_ON"), sentActions());
    }

    @Test
    public void disableStopsTheWatcherAndEnableTurnsItBackOn() {
        lockServiceRunning();
        // DISABLE makes the watcher stop itself and ignore screen off; ENABLE makes it forward
        // screen off again.
        send(WATCHER + "DISABLE");
        assertTrue(shadowOf(watcher.get()).isStoppedBySelf());
        send(Intent.ACTION_SCREEN_OFF);
        assertTrue(sentActions().isEmpty());

        send(WATCHER + "ENABLE");
        send(Intent.ACTION_SCREEN_OFF);
        assertEquals(List.of(LOCKER + "SCREEN_OFF"), sentActions());
    }

    @Test
    public void aRingingCallHidesTheLockUntilItEnds() {
        lockServiceRunning();
        // A ringing call sends HIDE, a screen off during the call sends nothing, and going idle
        // sends SHOW.
        setCallState(TelephonyManager.CALL_STATE_RINGING);
        send(Intent.ACTION_SCREEN_OFF);
        setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(List.of(LOCKER + "HIDE", LOCKER + "SHOW"), sentActions());
    }

    @Test
    public void anOutgoingCallKeepsScreenOffFromLocking() {
        // During an off-hook call, screen off neither starts the service nor broadcasts, and the
        // later idle sends nothing either.
        setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        send(Intent.ACTION_SCREEN_OFF);
        setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(sentActions().isEmpty());
    }

    private boolean keyguardEnabled() {
        KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // The shadow of a keyguard lock reports whether the keyguard is currently enabled.
        return shadowOf(km.newKeyguardLock("test")).isEnabled();
    }

    private void lockServiceRunning() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, LiveLockServices.class);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(Collections.singletonList(info));
    }

    private void setCallState(int state) {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Idling the main looper delivers the new call state to the watcher's listener before the
        // test reads any broadcasts.
        shadowOf(tm).setCallState(state, "123");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The lock-service broadcasts sent since the last look. */
    private List<String> sentActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Broadcasts without the LOCKER prefix, such as the screen events the test sends, are
            // left out.
            if (intent.getAction().startsWith(LOCKER)) {
                actions.add(intent.getAction());
            }
        }
        // Clearing here is what makes each call return only the broadcasts sent since the previous
        // one.
        shadowOf(app).clearBroadcastIntents();
        return actions;
    }
}
