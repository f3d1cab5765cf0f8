/*
 * Stand-in for the SIP library's broadcast receivers (the library can't be had): SIP events from
 * the stand-in engine (SipService), and the device's connectivity changes.
 */
package com.welsavik.siplib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class BroadcastHandler {

    /** Receives the engine's events, on the main thread; override the callbacks wanted. */
    public static class BroadcastEventReceiver extends BroadcastReceiver {

        public void register(Context context) {
            IntentFilter filter = new IntentFilter(SipService.ACTION_EVENT);
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(this, filter);
            }
        }

        public void unregister(Context context) {
            context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String accountID = intent.getStringExtra("accountID");
            int callID = intent.getIntExtra("callID", -1);
            switch (intent.getStringExtra("type")) {
                case "registration":
                    onRegistration(accountID, intent.getIntExtra("code", 0));
                    break;
                case "callState":
                    onCallState(accountID, callID, intent.getIntExtra("callState", 0),
                            intent.getLongExtra("connectTimestamp", 0), intent.getBooleanExtra("isLocalHold", false), false);
                    break;
                case "incoming":
                    onIncomingCall(accountID, callID, intent.getStringExtra("remoteUri"));
                    break;
                case "outgoing":
                    onOutgoingCall(accountID, callID, intent.getStringExtra("number"));
                    break;
            }
        }

        public void onRegistration(String accountID, int registrationStateCode) {
        }

        public void onCallState(String accountID, int callID, int callState, long connectTimestamp,
                                boolean isLocalHold, boolean isLocalMute) {
        }

        public void onIncomingCall(String accountID, int callID, String remoteUri) {
        }

        public void onOutgoingCall(String accountID, int callID, String number) {
        }
    }

    /** Registered by the app for CONNECTIVITY_ACTION; tells its listeners whether a network is up. */
    public static class NetworkStateReceiver extends BroadcastReceiver {
        private final List<NetworkStateReceiverListener> listeners = new ArrayList<>();

        public interface NetworkStateReceiverListener {
            void networkAvailable();

            void networkUnavailable();
        }

        public void addListener(NetworkStateReceiverListener listener) {
            listeners.add(listener);
        }

        public void removeListener(NetworkStateReceiverListener listener) {
            listeners.remove(listener);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();
            boolean available = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
                    && info != null && info.isConnected();
            for (NetworkStateReceiverListener listener : new ArrayList<>(listeners)) {
                if (available) {
                    listener.networkAvailable();
                } else {
                    listener.networkUnavailable();
                }
            }
        }
    }
}
