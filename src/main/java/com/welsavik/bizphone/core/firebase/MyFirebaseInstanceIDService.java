/*
 * Runs the FCM token-refresh service, which on Android 8.0 and later creates a notification
 * channel and keeps itself in the foreground with an empty notification. Each token refresh
 * forwards the push registration to the server, but only after login has completed. When the app's
 * task is removed, the service schedules its own restart one second later. Errors in the
 * foreground setup and in the restart scheduling are logged through Globals instead of being
 * thrown.
 */
package com.welsavik.bizphone.core.firebase;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.welsavik.bizphone.core.Globals;
import com.welsavik.bizphone.core.UserSettings;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Service for handling FCM token refresh event.
 */

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Notification channels and foreground notifications exist only from API 26 (O), so
            // older releases skip this block.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String NOTIFICATION_CHANNEL_ID = "bizphone_startup";
                String channelName = "BizPhone";
                NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Creating a channel whose ID already exists does not add a second one, so
                // repeated onCreate calls are harmless.
                manager.createNotificationChannel(chan);

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
                Notification notification = notificationBuilder.setContentTitle("").setContentText("").build();
                // startForeground needs a non-zero ID; the notification itself has an empty title
                // and text.
                startForeground(1, notification);
            }

        } catch (Exception e) {
            Globals.writeExceptionMsg(e);
        }
    }

    /**
     * Called if InstanceID token is updated. Sends the push registration to
     * the server once login has completed.
     */
    @Override
    public void onTokenRefresh() {
        // A refresh that arrives before login completes is dropped by this method.
        if (UserSettings.getLoginCompleted()) {
            Globals.sendPushRegistrationToServer();
        }
    }

    /**
     * Re-create service if it gets killed
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Globals.writeLogMsg("MyFirebaseInstanceIDService onTaskRemoved. Restarting services");
        try {
            Intent restartService = new Intent(getApplicationContext(),
                    MyFirebaseInstanceIDService.class);
            // FLAG_ONE_SHOT lets the PendingIntent fire only once, so each task removal schedules
            // a single restart.
            PendingIntent restartServicePI = PendingIntent.getService(
                    getApplicationContext(), 1001, restartService,
                    PendingIntent.FLAG_ONE_SHOT);

            //Restart the service once it has been killed
            AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);
            // ELAPSED_REALTIME counts time since boot and does not wake the device, so the restart
            // runs one second later, or at the next wake if the device is asleep.
            alarmService.set(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + 1000L, restartServicePI);
        } catch (Exception e) {
            Globals.writeExceptionMsg(e);
        }
    }
}
