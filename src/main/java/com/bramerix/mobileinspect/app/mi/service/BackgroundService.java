/*
 * Each start of the service starts the PeriodicTaskReceiver heartbeat again, handing it this
 * service and its application.
 */
package com.bramerix.mobileinspect.app.mi.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.receivers.PeriodicTaskReceiver;

/**
 * Background work started with the app: it starts PeriodicTaskReceiver's heartbeat, which checks
 * for a pending user agreement.
 */
public class BackgroundService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new PeriodicTaskReceiver().restartPeriodicTaskHeartBeat(this, (Mi) getApplication());
        // START_STICKY has Android recreate the service after killing it, which runs
        // onStartCommand and restarts the heartbeat.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
