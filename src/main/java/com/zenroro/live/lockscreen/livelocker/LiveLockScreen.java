package com.zenroro.live.lockscreen.livelocker;

import android.content.Intent;

/**
 * The lock screen that LiveLockServices hosts and drives from its broadcasts.
 */
public interface LiveLockScreen {

    void show();

    void hide();

    void onLiveLockScreenOn();

    void onLiveLockScreenOff();

    /**
     * Called on every start command; the intent is null after a sticky restart.
     */
    void onLiveLockStart(Intent intent);

    /**
     * Takes the lock screen down; with notifyUnlock the service is told of the unlock.
     */
    void onLiveLockStop(boolean notifyUnlock);
}
