/*
 * Keeps the system keyguard disabled while it runs and decides when the live lock service should
 * show or hide its lock screen. A screen-off broadcast starts LiveLockServices if it is not
 * running, or sends it SCREEN_OFF if it is. This is skipped after a DISABLE broadcast or during a
 * call. Screen-on is forwarded as SCREEN_ON. A phone state listener tracks ringing calls in
 * isOnCall, sending HIDE when a call rings and SHOW when the phone goes idle after one. From
 * Android N on it runs in the foreground, and onDestroy unregisters everything and re-enables the
 * keyguard.
 */
package com.zenroro.live.lockscreen.lockservice;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zenroro.live.lockscreen.R;

public class ScreenCallRecieverServices extends Service {
    /**
     * Set by ENABLE and cleared by DISABLE; while false, screen-off is ignored. DISABLE also stops
     * the service, and the next onCreate sets it back to true.
     */
    private boolean enabled = true;
    private TelephonyManager mTelephoneManager;
    private PhoneListener mPhoneListener;
    private BroadcastReceiver mBroadcastReceiver;
    private KeyguardManager mKeyguardManager;
    private KeyguardManager.KeyguardLock mLock;
    /**
     * Set only when a call rings. An outgoing call goes straight to offhook without ringing, which
     * is why onPhoneScreenOff also checks getCallState.
     */
    private boolean isOnCall = false;
    private static Object mCallStateLock = new Object();

    @Override
    public void onCreate() {
        super.onCreate();
        mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        mLock = mKeyguardManager.newKeyguardLock("LIVE_LOCK_KEYGAURD");
        // The keyguard stays disabled through this lock object until onDestroy calls
        // reenableKeyguard.
        mLock.disableKeyguard();
        enabled = true;

        mTelephoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mPhoneListener = new PhoneListener();
        // The telephony service then calls PhoneListener.onCallStateChanged on each call state
        // change, until onDestroy removes it with LISTEN_NONE.
        mTelephoneManager.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        final IntentFilter filters = new IntentFilter();
        filters.addAction(Intent.ACTION_SCREEN_OFF);
        filters.addAction(Intent.ACTION_SCREEN_ON);
        filters.addAction("com.zenroro.live.lockscreen.ScreenRecieverService.DISABLE");
        filters.addAction("com.zenroro.live.lockscreen.ScreenRecieverService.ENABLE");

        mBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String act = intent.getAction();
                if (act.endsWith("com.zenroro.live.lockscreen.ScreenRecieverService.ENABLE")) {
                    enabled = true;
                } else if (act.contains("com.zenroro.live.lockscreen.ScreenRecieverService.DISABLE")) {
                    enabled = false;
                    // Stopping the service leads to onDestroy, which unregisters this receiver and
                    // restores the keyguard.
                    stopSelf();
                } else if (act.equals(Intent.ACTION_SCREEN_ON)) {
                    sendBroadcast(new Intent("com.zenroro.live.lockscreen.LockerService.SCREEN_ON").setPackage(context.getPackageName()));
                } else if (act.equals(Intent.ACTION_SCREEN_OFF)) {
                    if (!enabled) {
                        return;

                    }

                    onPhoneScreenOff(context);

                }


            }
        };
        // Before Android 13 the manifest's signature permission keeps other apps' ENABLE and
        // DISABLE out; the system's SCREEN_OFF and SCREEN_ON still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadcastReceiver, filters, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, filters, "com.zenroro.live.lockscreen.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        // A service launched by startForegroundService must call startForeground soon after
        // starting, and this call does so from within onCreate.
        initForegroundNotification();
    }

    private void initForegroundNotification() {
        try {
            // Below Android N no notification is posted and the service runs as a plain started
            // service.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;
            Notification.Builder builder;
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "lockscreen_service";
                // The channel is created once; later calls reuse it.
                if (nm.getNotificationChannel(channelId) == null) {
                    nm.createNotificationChannel(new NotificationChannel(channelId, "Lockscreen avoid kill", NotificationManager.IMPORTANCE_MIN));
                }
                builder = new Notification.Builder(this, channelId);
            } else {
                builder = new Notification.Builder(this);
                // Before O the priority is set on the builder; from O on, the channel's
                // IMPORTANCE_MIN applies instead.
                builder.setPriority(Notification.PRIORITY_MAX);
            }
            builder.setContentTitle(this.getString(R.string.app_name)).
                    setContentText("Lockscreen is Running").setSmallIcon(R.drawable.ic_launcher);
            // 1222 is the notification id, and posting again under the same id replaces this
            // notification.
            startForeground(1222, builder.build());
        } catch (Exception e) {
            // If building or posting fails, on O and later the service stops itself, since start()
            // launches it there with startForegroundService and it could not enter the foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopSelf();
            }
        }
    }

    public static void start(Context context) {
        try {
            Intent intent = new Intent(context, ScreenCallRecieverServices.class);
            // From O on, startForegroundService is used; it obliges the service to call
            // startForeground, which initForegroundNotification does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);

            }
        } catch (Exception e) {

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        if (mPhoneListener != null) {
            mTelephoneManager.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
            mPhoneListener = null;
        }

        if (mLock != null) {
            mLock.reenableKeyguard();
        }
        super.onDestroy();
    }

    class PhoneListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            // mCallStateLock is static, so call state handling is serialised across all instances.
            synchronized (mCallStateLock) {
                onCallStates(state);
            }
        }
    }


    /**
     * Returns true when a running service has cls's class name. Otherwise it starts cls and
     * returns false, so true means the service was already running and can take a broadcast.
     */
    boolean checkAndStartService(Class<?> cls) {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : am.getRunningServices(Integer.MAX_VALUE)) {
            if (cls.getName().equals(service.service.getClassName())) {

                return true;
            }
        }
        try {
            // A start failure is swallowed, and the result is still false.
            startService(new Intent(this, cls));
        } catch (Exception ex) {

        }

        return false;
    }


    private void onCallStates(int state) {
        // Idle after a ringing call sends SHOW. Idle without a ringing call first, such as after
        // an outgoing call, sends nothing; either way the flag is cleared.
        if (state == TelephonyManager.CALL_STATE_IDLE) {
            if (isOnCall) {

                sendBroadcast(new Intent("com.zenroro.live.lockscreen.LockerService.SHOW").setPackage(getPackageName()));
            }
            isOnCall = false;

        } else if (state == TelephonyManager.CALL_STATE_RINGING) {
            // Ringing hides the lock screen and marks the call. Offhook is not handled here, so
            // answering keeps isOnCall true until idle.
            isOnCall = true;
            sendBroadcast(new Intent("com.zenroro.live.lockscreen.LockerService.HIDE").setPackage(getPackageName()));
        }
    }

    private void onPhoneScreenOff(Context context) {
        // Example: during an outgoing call isOnCall is false but getCallState returns OFFHOOK, so
        // nothing happens.
        if (!isOnCall && (mTelephoneManager.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK)) {

            // When the service had to be started, no SCREEN_OFF is sent; its fresh start reaches
            // onLiveLockStart through onStartCommand instead.
            if(checkAndStartService(LiveLockServices.class) ) {
                sendBroadcast(new Intent("com.zenroro.live.lockscreen.LockerService.SCREEN_OFF").setPackage(context.getPackageName()));
            }

        }
    }



}
