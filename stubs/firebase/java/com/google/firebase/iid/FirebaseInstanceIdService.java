/*
 * Stand-in for Firebase's instance-ID service (the push service can't be had): started with action
 * com.google.firebase.INSTANCE_ID_EVENT, as the push service does when the token has changed
 * (FirebaseInstanceId.setToken), it calls onTokenRefresh on the main thread.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.firebase.INSTANCE_ID_EVENT".equals(intent.getAction())) {
            onTokenRefresh();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
