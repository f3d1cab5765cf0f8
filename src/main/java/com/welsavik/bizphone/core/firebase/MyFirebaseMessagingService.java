/*
 * Handles every FCM push once login has completed: it clears shown notifications, wakes the screen
 * and CPU for ten seconds, disables the keyguard and then reads the data payload. The data carries
 * notificationData (JSON with status, reason, txnUuid and callerID), eventTime and orgUuid. Pushes
 * for another org are dropped, and a hangup for the ringing transaction closes the call UI or
 * shows a missed-call notification. A new call re-registers SIP, then opens InCallActivity or,
 * when the app is in the background on Android 10 and later, posts a ringing notification. Call
 * state is shared with the call screen through static Globals fields such as incomingCallTxnUuid,
 * lastIncomingCallTimeStamp and hasWrittenTempMissedEntry.
 */
package com.welsavik.bizphone.core.firebase;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;

import com.welsavik.bizphone.R;
import com.welsavik.bizphone.app.phone.InCallActivity;
import com.welsavik.bizphone.core.Constants;
import com.welsavik.bizphone.core.Globals;
import com.welsavik.bizphone.core.UserSettings;
import com.welsavik.bizphone.sdk.other.PhoneNumber;
import com.welsavik.siplib.SipService;
import com.welsavik.siplib.pjsip.PjSipAccount;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

/**
 * Service to handle incoming push messages.
 */

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Kept across pushes so the same lock is reused and onDestroy can re-enable the keyguard it
     * disabled.
     */
    private KeyguardManager.KeyguardLock keyguardLock;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Globals.writeLogMsg("Push received from: " + remoteMessage.getFrom());

        // Returns before any notification is cancelled or the screen is woken.
        if (!UserSettings.getLoginCompleted()) {
            Globals.writeLogMsg("Ignoring push event. Not logged in yet");
            return;
        }

        try {
            // Clears earlier missed-call or incoming-call notifications before this push decides
            // what to show.
            Globals.cancelAllNotifications(this);
        } catch (Exception e) {
            Globals.writeExceptionMsg(e);
        }

        //notification payload is only shown when there is no data payload or it could not be parsed
        boolean shouldIgnoreDataPayload = true;

        try {
            // Each wake step has its own try, so a failure in one still lets the following ones
            // run.
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            //add enough flags to make sure screen turns on
            try {
                // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on, and
                // ON_AFTER_RELEASE keeps it lit briefly after release.
                PowerManager.WakeLock wl = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE), "MH24_SCREENLOCK");
                // The 10000 ms timeout releases the lock on its own; no explicit release call is
                // made.
                wl.acquire(10000);
            } catch (Exception e) {
                Globals.writeExceptionMsg(e);
            }
            try {
                // The partial lock keeps the CPU running for the same ten seconds even if the
                // screen lock was refused.
                PowerManager.WakeLock wl_cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MH24_SCREENLOCK");
                wl_cpu.acquire(10000);
            } catch (Exception e) {
                Globals.writeExceptionMsg(e);
            }
            try {
                Intent intent = new Intent(Intent.ACTION_POWER_CONNECTED);
                Globals.getContext().sendBroadcast(intent);
            } catch (Exception e) {
                Globals.writeExceptionMsg(e);
            }
            try {
                Context context = Globals.getContext();
                DevicePolicyManager deviceman = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName name = new ComponentName(context, DeviceAdminReceiver.class);
                if (!deviceman.isAdminActive(name)) {
                    deviceman.removeActiveAdmin(name);
                }
            } catch (Exception e) {
                Globals.writeExceptionMsg(e);
            }
        } catch (Exception e) {
            Globals.writeExceptionMsg(e);
        }


        try {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            // The lock is created once per service instance, and disableKeyguard runs on every
            // push, while re-enabling happens only in onDestroy.
            if (keyguardLock == null) keyguardLock = keyguardManager.newKeyguardLock("inCallKeyguard");
            keyguardLock.disableKeyguard();
        } catch (Exception e) {
            Globals.writeExceptionMsg(e);
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> messageData = remoteMessage.getData();
            Globals.writeLogMsg("Push Message data payload: " + messageData);

            try {
                // A malformed notificationData or a non-numeric eventTime throws here; the outer
                // catch then lets the notification payload be shown.
                JSONObject pushData = new JSONObject(remoteMessage.getData().get("notificationData"));

                long eventTime = Long.valueOf(remoteMessage.getData().get("eventTime"));
                String orgUuid = remoteMessage.getData().get("orgUuid");

                String currentAccountId = UserSettings.currentUserSettings().getCurrentAccountId();
                // A push for another org returns with shouldIgnoreDataPayload still true, so its
                // notification payload is not shown either.
                if (!orgUuid.equals(currentAccountId)) {
                    //ignore push from different org
                    Globals.writeLogMsg("Ignoring push from different org: " +
                            orgUuid + ". Expected: " + currentAccountId);
                    return;
                }

                // Absent keys default to an empty string, so the equals checks below never receive
                // null.
                String status = pushData.has("status") ? pushData.getString("status") : "";
                String reason = pushData.has("reason") ? pushData.getString("reason") : "";

                String txnUuid = pushData.has("txnUuid") ? pushData.getString("txnUuid") : "";

                // Only a hangup whose txnUuid matches the ringing call is handled;
                // incomingCallTxnUuid is set further down when a call push is accepted.
                if (status.equals("hangup") && Globals.incomingCallTxnUuid != null &&
                        txnUuid.equals(Globals.incomingCallTxnUuid)) {
                    //caller hangup
                    //close incoming call UI

                    Globals.writeLogMsg("Closing incoming call UI as we receive call hangup event for txn: " + txnUuid);

                    if (reason.equals("another_callee_picked_up")) {
                        Globals.writeLogMsg("Call ends because it was picked up somewhere else. Do not create missed call history entry.");
                        // This flag suppresses both the local missed entry and, below, the
                        // missed-call notification.
                        Globals.shouldIgnoreMissedCallHistory = true;

                        Globals.cancelAllNotifications(MyFirebaseMessagingService.this);
                    } else {
                        //not picked up anywhere else. normal hangup flow. create local missed call history
                        if (txnUuid.length() > 0 && txnUuid.equals(Globals.incomingCallTxnUuid) && Globals.hasWrittenTempMissedEntry == false) {
                            Globals.writeLogMsg("Adding local missed call entry");
                            Globals.addTemporaryCallHistoryEntry(System.currentTimeMillis(),
                                    Globals.activeIncomingCallCallerID, Constants.CallLogStatus.StatusMissed, 0);
                            //to prevent duplicates
                            Globals.hasWrittenTempMissedEntry = true;
                        }
                    }

                    // SDK_INT above P means Android 10 or later; there, a background app announced
                    // the call as a notification instead of InCallActivity, so this service owns
                    // the missed-call prompt.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && !Globals.isAppOnForeground(this)) {
                        //show via notification, handle missed call here
                        if (!Globals.shouldIgnoreMissedCallHistory) {
                            Globals.writeLogMsg("Incoming call was shown via notification, we handle here");
                            Globals.cancelAllNotifications(this);

                            String contactDisplayName = Globals.getContactDisplayNameByNumber(Globals.activeIncomingCallCallerID);
                            // A lookup that finds no name returns "?". Contacts are tried first,
                            // then extensions, and no match leaves the bare number; for example, a
                            // name Ann for caller 1001 gives "Ann (1001)".
                            if (contactDisplayName.equals("?")) {
                                contactDisplayName = Globals.getExtensionDisplayNameByNumber(Globals.activeIncomingCallCallerID);
                            }
                            if (contactDisplayName.equals("?")) {
                                contactDisplayName = "";
                            }

                            String callerDisplayName = Globals.activeIncomingCallCallerID;
                            if (contactDisplayName.length() > 0) {
                                callerDisplayName = String.format("%s (%s)", contactDisplayName, Globals.activeIncomingCallCallerID);
                            }

                            String message = String.format(getString(R.string.missed_call_prompt), callerDisplayName);
                            Globals.showNotification(this, message);
                        } else {
                            Globals.writeLogMsg("Incoming call was shown via notification, but hanged up elsewhere, no need to handle");
                        }
                    } else {
                        //let InCallActivity handles this case
                        if (Globals.incomingCallEndedHandler != null) {
                            Globals.writeLogMsg("Incoming call was shown via InCallActivity, we let it handle");
                            // Tells the waiting call screen that the caller hung up; if no handler
                            // is set, nothing is sent.
                            Message msg = Message.obtain(Globals.incomingCallEndedHandler,
                                    Globals.EXTRA_MESSAGE_INCOMING_ENDED, null);
                            msg.sendToTarget();
                        }
                    }
                    // Returning here keeps shouldIgnoreDataPayload true, so a notification payload
                    // on the hangup push is not shown.
                    return;
                }

                // A hangup for any other transaction must not fall through into the new-call flow
                // below.
                if (status.equals("hangup")) {
                    Globals.writeLogMsg("Ignoring hangup push for another call: " + txnUuid);
                    return;
                }

                // Only the first concurrent call is announced; pushes that arrive while a call is
                // active or ringing are dropped.
                if (InCallActivity.isOnCall || InCallActivity.shouldPlayRingTone) {
                    Globals.writeLogMsg(" Ignoring push logic for 2nd concurrent calls onwards");
                    return;
                }

                //refresh sip service pjsip account, re-register PBX
                try {
                    if (UserSettings.currentUserSettings().getIsOnV2()) {
                        //don't need to refresh SIP service, just refresh account
                        PjSipAccount acc = SipService.sActiveSipAccounts.get(Globals.getSipAccount().getIdUri());
                        // The stack is started when the service flag is off or the account is not
                        // yet in sActiveSipAccounts. The two-second sleep gives the start time to
                        // add the account before it is looked up again.
                        boolean shouldStartSipStack = (!Globals.isSipServiceStarted || acc == null);
                        if (shouldStartSipStack) {
                            Globals.writeLogMsg("Sip service not started. Starting now");
                            try {
                                Globals.startSipService();
                            } catch (Exception e) {
                                Globals.writeLogMsg("Error starting SIP service: " + e.toString());
                            }

                            try {
                                Thread.sleep(2000);
                            } catch (Exception e) {
                                Globals.writeExceptionMsg(e);
                            }
                            acc = SipService.sActiveSipAccounts.get(Globals.getSipAccount().getIdUri());
                        }

                        Globals.writeLogMsg("Registering account");
                        // PJSIP accepts calls only from threads registered with it, hence the
                        // registration just before setRegistration.
                        Globals.registerPJSIPThread();
                        acc.setRegistration(true);

                    } else {
                        // Without V2, a full stop and start of the SIP service is used to
                        // re-register with the PBX.
                        Globals.stopSipService();
                        Globals.startSipService();
                    }


                } catch (Exception e) {
                    // A SIP failure is only logged; the incoming-call UI is still shown below.
                    Globals.writeLogMsg("Error re-registering SIP account: " + e.toString());
                }

                // getString throws if callerID is missing, and the outer catch then falls back to
                // the notification payload.
                String callerID = pushData.getString("callerID");
                // The raw value is stored before the empty case is replaced by the unknown label,
                // so a later hangup uses the ID exactly as pushed.
                Globals.activeIncomingCallCallerID = callerID;
                if (callerID.length() == 0) {
                    callerID = getString(R.string.phone_unknown);
                }

                long nowTimeStamp = System.currentTimeMillis();

                // Pushes within 5000 ms of the last accepted call are treated as repeats; for
                // example, one arriving 3000 ms later returns here with incomingCallTxnUuid
                // unchanged.
                if (nowTimeStamp - Globals.lastIncomingCallTimeStamp < 5000) {
                    //duplicate incoming call notification. ignore to prevent duplicates
                    Globals.writeLogMsg("Ignoring potentially duplicate incoming call notification.");
                    return;
                }
                // These three fields are updated together only for an accepted call, so the hangup
                // branch above matches this transaction and may write one new missed entry.
                Globals.lastIncomingCallTimeStamp = nowTimeStamp;
                Globals.hasWrittenTempMissedEntry = false;
                Globals.incomingCallTxnUuid = txnUuid;
                Globals.writeLogMsg("Globals.incomingCallTxnUuid = " + Globals.incomingCallTxnUuid);

                // Integer division truncates, so an event 125400 ms old gives 125 seconds; that is
                // past the 120-second cutoff, and the call is reported as missed instead of
                // ringing.
                long timeSinceEvent = (System.currentTimeMillis() - eventTime) / 1000; //seconds

                if (timeSinceEvent > 120) { //120 seconds
                    Globals.writeLogMsg("Incoming call push notification is old. Consider as missed call.");
                    String contactDisplayName = Globals.getContactDisplayNameByNumber(callerID);
                    if (contactDisplayName.equals("?")) {
                        contactDisplayName = Globals.getExtensionDisplayNameByNumber(callerID);
                    }
                    if (contactDisplayName.equals("?")) {
                        contactDisplayName = "";
                    }

                    String callerDisplayName = callerID;
                    if (contactDisplayName.length() > 0) {
                        callerDisplayName = String.format("%s (%s)", contactDisplayName, callerID);
                    }

                    Globals.cancelAllNotifications(this);
                    String message = String.format(getString(R.string.missed_call_prompt), callerDisplayName);
                    Globals.cancelAllNotifications(this);
                    Globals.showNotification(this, message);
                    return;
                }

                try {
                    PhoneNumber callerIDPhone = new PhoneNumber(callerID);
                    // When validation fails for a number with a leading plus, the plus is dropped;
                    // for example, "+1001" becomes "1001".
                    if (!callerIDPhone.isValidNumber()) {
                        //try without +
                        if (callerID.startsWith("+")) {
                            callerID = callerID.substring(1);
                        }
                    }

                    Globals.writeLogMsg("Show full screen incoming call dialog: " + callerID);
                    Intent intent = new Intent(this, InCallActivity.class);
                    intent.setAction(getString(R.string.btn_answer_call));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("caller_id", callerID);
                    // With via_noti and reject_call both false, this base intent is the
                    // full-screen ringing path.
                    intent.putExtra("via_noti", false); //incoming call UI
                    intent.putExtra("reject_call", false); //accept call
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && !Globals.isAppOnForeground(this)) {
                        //app not in front may not start activities: show via notification, whose actions answer or reject
                        Intent answer = new Intent(intent).putExtra("via_noti", true);
                        // The answer intent copies the base with via_noti true, and the reject
                        // intent copies the answer with reject_call true, so all three carry the
                        // same caller_id.
                        Intent reject = new Intent(answer).putExtra("reject_call", true);
                        // Request codes 0, 1 and 2 keep the three PendingIntents distinct, and
                        // FLAG_UPDATE_CURRENT refreshes their extras when a later call reuses
                        // them.
                        Globals.showNotification(this, getString(R.string.call_state_incoming) + ": " + callerID, true, false, 0, R.drawable.app_icon,
                                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT), true,
                                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), true,
                                PendingIntent.getActivity(this, 1, reject, PendingIntent.FLAG_UPDATE_CURRENT),
                                PendingIntent.getActivity(this, 2, answer, PendingIntent.FLAG_UPDATE_CURRENT));
                    } else {
                        // In the foreground, or before Android 10, the activity is started
                        // directly.
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    // A failure here is only logged, and shouldIgnoreDataPayload stays true.
                    Globals.writeLogMsg("Error parsing incoming call data: " + e.getMessage());
                }

            } catch (Exception e) {
                // Any error reading the payload lets the notification payload below be shown
                // instead.
                shouldIgnoreDataPayload = false;
                Globals.writeLogMsg("Error parsing incoming call data: " + e.getMessage());
            }
        } else {
            // With no data payload, the notification payload, if present, is shown.
            shouldIgnoreDataPayload = false;
        }

        // Check if message contains a notification payload
        if (remoteMessage.getNotification() != null) {
            String notiBody = remoteMessage.getNotification().getBody();
            String notiTitle = remoteMessage.getNotification().getTitle();

            // The body is shown only when the data path did not handle the push and the body is
            // non-empty; the title is logged but never displayed.
            if (!shouldIgnoreDataPayload && notiBody != null && notiBody.length() > 0) {
                Globals.writeLogMsg("Push Message Notification Body: " + notiBody + ". Title: " + notiTitle);
                Globals.cancelAllNotifications(this);
                Globals.showNotification(this, notiBody);
            }
        }
    }

    /**
     * The call screen disables the keyguard with its own lock, so this one is released once the
     * service has handled its pushes.
     */
    @Override
    public void onDestroy() {
        // The lock is null when no push reached the keyguard step, for example when every push
        // arrived before login.
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
        }
        super.onDestroy();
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
                    MyFirebaseMessagingService.class);
            // This uses the same request code as the token service, but the target class differs,
            // so the two PendingIntents do not replace each other.
            PendingIntent restartServicePI = PendingIntent.getService(
                    getApplicationContext(), 1001, restartService,
                    PendingIntent.FLAG_ONE_SHOT);

            //Restart the service once it has been killed
            AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);
            // As with the token service, ELAPSED_REALTIME does not wake the device; the restart
            // runs about one second later, or at the next wake.
            alarmService.set(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + 1000L, restartServicePI);
        } catch (Exception e) {
            Globals.writeExceptionMsg(e);
        }
    }
}
