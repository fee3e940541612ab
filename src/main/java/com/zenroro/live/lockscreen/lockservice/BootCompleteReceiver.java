/*
 * Restarts both lock services on each broadcast it receives: first the screen and call watcher
 * through its own start helper, then the live lock service.
 */
package com.zenroro.live.lockscreen.lockservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ScreenCallRecieverServices.start(context);
        context.startService(new Intent(context, LiveLockServices.class));

    }

}
