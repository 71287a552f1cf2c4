/*
 * A service holds this object and calls send. The Handler given to the constructor decides which
 * thread onReceiveResult runs on, and the current Receiver, if there is one, gets the call.
 */
package com.bramerix.mobileinspect.app.mi.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * A ResultReceiver whose listener can be set and dropped, so a service's answer reaches the
 * screen that is there now and nothing once it is gone.
 */
public class DetachableResultReceiver extends ResultReceiver {

    private Receiver mReceiver;

    public DetachableResultReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        // Pass null to detach. Results that arrive while detached are dropped, not queued.
        mReceiver = receiver;
    }

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (mReceiver != null) {
            mReceiver.onReceiveResult(resultCode, resultData);
        }
    }
}
