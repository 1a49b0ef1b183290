/*
 * Handles the alarm broadcasts set up by AkzNotify. It ignores a null intent, any other action,
 * and ids outside 1..20 (a missing extra reads as -1), then passes a valid id to AkzNotify.fire()
 * to show the notification.
 */
package com.meldator.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarm calinca gelen yayini alir; gecerli bir kimlik icin bildirimi gosterir.
 */
public class AkzNotifyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !AkzNotify.ACTION_FIRE.equals(intent.getAction())) {
            return;
        }
        int id = intent.getIntExtra(AkzNotify.EXTRA_ID, -1);
        if (id < AkzNotify.MIN_ID || id > AkzNotify.MAX_ID) {
            return;
        }
        AkzNotify.fire(context, id);
    }
}
