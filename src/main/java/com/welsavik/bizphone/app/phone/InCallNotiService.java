/*
 * Runs as a started service that, from API 26 on, puts itself in the foreground with a
 * notification whose text is the contactName extra of the starting intent. Each start recreates
 * the channel, rebuilds the notification and calls startForeground; the service cannot be bound.
 */
package com.welsavik.bizphone.app.phone;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.welsavik.bizphone.R;

public class InCallNotiService extends Service {
    public static final String CHANNEL_ID = "BizPhoneForegroundServiceChannel";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // NotificationChannel exists only from API 26; below that nothing is posted and the
        // service runs as a plain started service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String callingChannelId = "bizphone_calling";
            NotificationChannel mChannel = new NotificationChannel(callingChannelId, "BizPhone", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists keeps its current importance and user
            // settings, so repeating this on every start changes nothing there.
            mNotificationManager.createNotificationChannel(mChannel);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, callingChannelId)
                    .setSmallIcon(R.drawable.app_icon_noti)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(intent.getStringExtra("contactName"));
            // Id 1 is reused, so a later start replaces the notification instead of adding
            // another.
            startForeground(1, mBuilder.build());
        }

        // If the process is killed, the system does not recreate the service until it is started
        // again.
        return START_NOT_STICKY;
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
