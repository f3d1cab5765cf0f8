/*
 * Stand-in for Firebase's messaging service (the push service can't be had). The push service hands
 * a message over by starting the app's subclass with action com.google.firebase.MESSAGING_EVENT and
 * the message as String extras: each data key under its own name, the sender under "from", and the
 * notification's texts under "gcm.notification.title" and "gcm.notification.body". onStartCommand
 * turns them into a RemoteMessage and calls onMessageReceived at once, on the main thread, then
 * stops the service as the push service does once its messages are handled.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
