/*
 * Hosts a LiveLockScreenImpl and drives it from broadcasts sent within this app. onCreate builds
 * the lock screen and registers a receiver that maps the SHOW, HIDE, SCREEN_ON and SCREEN_OFF
 * actions onto its methods. onStartCommand passes every start intent to onLiveLockStart, creating
 * the lock screen first if it is null. The lock screen calls back through ILockerService, whose
 * onUnlock stops this service. onDestroy then stops the lock screen, clears isStarted and
 * unregisters the receiver.
 */
package com.zenroro.live.lockscreen.lockservice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.zenroro.live.lockscreen.livelocker.LiveLockScreen;
import com.zenroro.live.lockscreen.livelocker.LiveLockScreenImpl;

public class LiveLockServices extends Service {
    /**
     * Static, so it is shared across the process. SHOW is ignored while it is true and HIDE while
     * it is false, and onDestroy resets it to false.
     */
    public static boolean isStarted = false;

    private LiveLockScreen mLiveLock;

    private BroadcastReceiver mBroadcastReceiver;

    /**
     * used to interact with the LiveLockScreen instance
     */
    public interface ILockerService {

        public void onUnlock();

        public Context getContext();
    }

    /**
     * Handed to LiveLockScreenImpl so the lock screen can end this service on unlock and use the
     * application context rather than the service's own.
     */
    private final ILockerService mLockerService = new ILockerService() {

        @Override
        public void onUnlock() {
            LiveLockServices.this.stopSelf();
        }

        @Override
        public Context getContext() {
            return getApplicationContext();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mLiveLock = new LiveLockScreenImpl(mLockerService);
        final IntentFilter filters = new IntentFilter();
        filters.addAction("com.zenroro.live.lockscreen.LockerService.HIDE");
        filters.addAction("com.zenroro.live.lockscreen.LockerService.SHOW");
        filters.addAction("com.zenroro.live.lockscreen.LockerService.SCREEN_ON");
        filters.addAction("com.zenroro.live.lockscreen.LockerService.SCREEN_OFF");
        mBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // mLiveLock is null after onDestroy, so a broadcast that arrives late does
                // nothing.
                if (mLiveLock != null) {
                    String act = intent.getAction();
                    if (act.equals("com.zenroro.live.lockscreen.LockerService.SHOW")) {
                        if (!isStarted) {
                            mLiveLock.show();
                        }
                    } else if (act.equals("com.zenroro.live.lockscreen.LockerService.HIDE")) {
                        if (isStarted) {
                            mLiveLock.hide();
                        }
                    } else if (act.equals("com.zenroro.live.lockscreen.LockerService.SCREEN_ON")) {
                        if (mLiveLock != null) {
                            mLiveLock.onLiveLockScreenOn();
                        }
                    } else if (act.equals("com.zenroro.live.lockscreen.LockerService.SCREEN_OFF")) {
                        if (mLiveLock != null) {
                            mLiveLock.onLiveLockScreenOff();
                        } else {
                            if (mLiveLock == null) {
                                mLiveLock = new LiveLockScreenImpl(mLockerService);
                                mLiveLock.onLiveLockStart(intent);
                            }
                        }
                    }
                }
            }
        };
        // The export flag exists from Android 13; NOT_EXPORTED limits delivery to broadcasts from
        // this app. Before it, the manifest's signature permission does the same.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadcastReceiver, filters, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, filters, "com.zenroro.live.lockscreen.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mLiveLock == null) {
            mLiveLock = new LiveLockScreenImpl(mLockerService);
        }
        // Every start command goes to the lock screen, including the null intent that the system
        // may pass when it recreates a START_STICKY service.
        mLiveLock.onLiveLockStart(intent);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        isStarted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Passing true also removes any foreground notification.
            stopForeground(true);
        }

        // The lock screen is stopped and nulled before the receiver is unregistered, so a
        // broadcast arriving in between hits the null check in onReceive instead of a stopped lock
        // screen.
        if (mLiveLock != null) {
            mLiveLock.onLiveLockStop(false);
            mLiveLock = null;
        }
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
