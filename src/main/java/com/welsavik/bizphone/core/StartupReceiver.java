/*
 * Starts both Firebase services when the device finishes booting, and logs every broadcast it
 * receives. Each start has its own try block, so if the first start fails it is logged and the
 * second is still attempted.
 */
package com.welsavik.bizphone.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.welsavik.bizphone.core.firebase.MyFirebaseInstanceIDService;
import com.welsavik.bizphone.core.firebase.MyFirebaseMessagingService;

public class StartupReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Globals.writeLogMsg("StartupReceiver onReceive intent=" + intent.getAction());
		
		if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
			Globals.writeLogMsg("StartupReceiver starting services");
			
			try {
				// startForegroundService is required for these starts from Android O (API 26) on;
				// older releases use startService.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					context.startForegroundService(new Intent(context, MyFirebaseInstanceIDService.class));
				} else {
					context.startService(new Intent(context, MyFirebaseInstanceIDService.class));
				}
			} catch (Exception e) {
				Globals.writeExceptionMsg(e);
			}
			
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					context.startForegroundService(new Intent(context, MyFirebaseMessagingService.class));
				} else {
					context.startService(new Intent(context, MyFirebaseMessagingService.class));
				}
			} catch (Exception e) {
				Globals.writeExceptionMsg(e);
			}
		}
	}
}
