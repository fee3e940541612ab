/*
 * Keeps one TitliView and puts it into or takes it out of a full-screen overlay window as the host
 * service calls in. show and hide keep mShown and the static LiveLockServices.isStarted in step
 * with whether the view is attached. onLiveLockStart and onLiveLockStop check mShown, so a
 * repeated start does not add the view a second time. A release on the drop goes through
 * onLiveLockStop(true), which takes the window down before telling the service of the unlock.
 */
package com.zenroro.live.lockscreen.livelocker;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.WindowManager;

import com.zenroro.live.lockscreen.lockerview.TitliView;
import com.zenroro.live.lockscreen.lockservice.LiveLockServices;

/**
 * Shows TitliView in a full-screen overlay window; releasing the drop on it unlocks.
 */
public class LiveLockScreenImpl implements LiveLockScreen {

    private final LiveLockServices.ILockerService mLockerService;
    private final WindowManager mWindowManager;
    private final TitliView mLockView;
    /**
     * True only between a successful addView in show and the removeView in hide; the start and
     * stop callbacks read it to decide whether to attach or detach.
     */
    private boolean mShown = false;

    public LiveLockScreenImpl(LiveLockServices.ILockerService lockerService) {
        mLockerService = lockerService;
        Context context = lockerService.getContext();
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mLockView = new TitliView(context);
        mLockView.setOnUnlockListener(new TitliView.IOnUnlockListener() {
            @Override
            public void onDropFinish() {
                // An unlock from the view always notifies the service, unlike a stop the service
                // asks for itself.
                onLiveLockStop(true);
            }
        });
    }

    @Override
    public void show() {
        // From API 26 on, an app overlay window has to use TYPE_APPLICATION_OVERLAY; older
        // releases get TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, type,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                PixelFormat.TRANSLUCENT);
        mWindowManager.addView(mLockView, params);
        mShown = true;
        // Set only after addView returns, so a failed add leaves the shared flag false.
        LiveLockServices.isStarted = true;
    }

    @Override
    public void hide() {
        mWindowManager.removeView(mLockView);
        mShown = false;
        LiveLockServices.isStarted = false;
    }

    @Override
    public void onLiveLockScreenOn() {
        mLockView.resume();
    }

    @Override
    public void onLiveLockScreenOff() {
        mLockView.pause();
    }

    @Override
    public void onLiveLockStart(Intent intent) {
        if (!mShown) {
            show();
        }
    }

    @Override
    public void onLiveLockStop(boolean notifyUnlock) {
        if (mShown) {
            hide();
        }
        // Runs whether or not the view was showing, so the service hears of the unlock even after
        // an earlier hide.
        if (notifyUnlock) {
            mLockerService.onUnlock();
        }
    }
}
