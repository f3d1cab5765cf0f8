/*
 * Runs the full-screen call screen for one SIP call plus an optional second, standby call, used
 * either for call waiting or for a three-way conference. The sipEvents receiver turns SIP events
 * into state: the first call id seen becomes the active call, and any other id is treated as the
 * standby call. updateCallUIStatus then drives the active call's screen from ringing through
 * connected to hang-up. Button handlers send answer, reject, hold, mute, keypad, transfer and
 * add-participant commands through SipCommands using the active or standby id, and swaps exchange
 * ids, names and flags both here and in Globals. Timers and worker threads limit ringing to 45
 * seconds, wait for an answered call to appear and tell the server about answers and rejections;
 * onDestroy stops them, restores audio routing and writes the call history entry.
 */
package com.welsavik.bizphone.app.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.ButterKnife;

import com.welsavik.bizphone.R;
import com.welsavik.bizphone.app.phonebook.AccountsController;
import com.welsavik.bizphone.app.phonebook.ui.MultiSelectionActivity;
import com.welsavik.bizphone.core.Constants;
import com.welsavik.bizphone.core.Globals;
import com.welsavik.bizphone.core.HoiioApiService;
import com.welsavik.bizphone.core.UserSettings;
import com.welsavik.bizphone.core.account.HoiioAccount;
import com.welsavik.bizphone.sdk.other.PhoneNumber;
import com.welsavik.siplib.BroadcastHandler.BroadcastEventReceiver;
import com.welsavik.siplib.BroadcastHandler.NetworkStateReceiver;
import com.welsavik.siplib.SipCommands;
import com.welsavik.siplib.SipService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.pjsip_inv_state;

/**
 * The activity is itself the sensor listener registered in onResume and the network listener added
 * to NetworkStateReceiver in onCreate. Its static flags and Globals fields outlive each instance,
 * so onCreate resets the ones it depends on before a new call starts.
 */
public class InCallActivity extends Activity implements SensorEventListener,
        NetworkStateReceiver.NetworkStateReceiverListener {

    // related state and UI variables
    private static String sipAccountID;
    /**
     * Static, so the value outlives this instance. onCreate sets it false and the CONFIRMED state
     * sets it true. The vibration loop, the 45 s reject timer, the call-ended handler, endCall and
     * writeCallHistoryRecord all read it to tell answered calls from unanswered ones.
     */
    public static boolean isCallAnswered;
    /**
     * True from the first ringing or calling event until the main call ends with no waiting call,
     * or until onDestroy. delayedQuit hangs up only while it is still true, and networkAvailable
     * re-invites only while it is true.
     */
    public static boolean isOnCall;
    /**
     * Keeps the ringtone looping from its completion listener and keeps the vibration thread
     * running. A main-call disconnect that finds it still true closes the screen at once instead
     * of waiting for delayedQuit.
     */
    public static boolean shouldPlayRingTone;

    /**
     * Wall-clock ms taken when the screen opened; writeCallHistoryRecord subtracts it from the end
     * time to get the logged duration. switchCallWaiting swaps it with standbyCallStartTime
     * whenever the two calls change places.
     */
    private static long activeCallStartTime;
    /**
     * Wall-clock ms at which the current waiting call was first reported. It only matters once
     * switchCallWaiting swaps it into activeCallStartTime.
     */
    private static long standbyCallStartTime;
    /**
     * Speakerphone and BTSP state found when the screen opened. onDestroy writes these back to the
     * AudioManager after the call, so routing changes made during the call do not persist.
     */
    boolean isDeviceSpeakerOn = false;
    boolean isDeviceBTSPOn = false;
    /**
     * Flipped only by toggleSpeaker, which passes the new value to setSpeakerOn.
     */
    boolean isSpeakerOn = false;
    boolean isMuteOn = false;
    /**
     * Set after a transfer DTMF sequence is sent and cleared when a cancel sequence succeeds or
     * the main call ends. While it is true, showCallOptions offers a new destination or a cancel
     * instead of its normal menu.
     */
    boolean isTransferOn = false;
    /**
     * Records which picker opened the shared selection screen. The result handler installed in
     * onCreate routes the chosen number to addParticipantNum when it is true and to transferToNum
     * when it is false.
     */
    boolean isSelectingNumFor3Way = false;
    boolean isHoldOn = false; // enable or disable Hold call
    boolean isKeypadOn = false; // the keypad or dialpad
    /**
     * The first keypad tap clears the state label, so the digits sent during the call build up
     * there instead of after the call state text.
     */
    boolean hasSentDtmf = false;
    /**
     * True only when the reject button passed a non-null view. writeCallHistoryRecord writes a
     * missed entry only in that case.
     */
    boolean isUserReject = false;
    /**
     * Derived from a screen height over 1200 pixels. switchCallWaiting uses it to decide whether
     * an outgoing call shows the settings panel.
     */
    private boolean showInCallSettings = false;
    /**
     * The dialogs are kept so that hanging up can dismiss whichever one is still open. Each
     * reference is set back to null after it is dismissed or after one of its items is chosen.
     */
    private AlertDialog dialogCallOptions = null;
    private AlertDialog dialogAddParticipant = null;
    private AlertDialog dialogParticipantDest = null;
    private AlertDialog dialogTransferCall = null;
    private AlertDialog dialogTransferDest = null;
    /**
     * Prevents the proximity listener from being registered twice between onResume and onPause.
     */
    private boolean proximitySensorTracked = false;
    /**
     * Each scheduling method clears its handler's pending callbacks and then recreates it, so only
     * the latest delay is live. onDestroy clears all four handlers, so nothing fires after the
     * screen is gone.
     */
    private Handler handlerDelayQuit;
    private Handler handlerDelayRejectCall;
    private Handler handlerRejectCallNow;
    private Handler handlerDelayAnswerCall;
    /**
     * Incoming caller id from the launching intent. A null or empty value means the screen was
     * opened for an outgoing call.
     */
    private String callerID = "";

    // ringing tone
    private MediaPlayer ringMediaPlayer = null;

    // call waiting tone
    private MediaPlayer callWaitingMediaPlayer = null;

    // call end tone
    private MediaPlayer callEndMediaPlayer = null;

    // connecting tone
    private MediaPlayer connectingMediaPlayer = null;
    /**
     * Keeps the connecting tone restarting from its completion listener until stopConnectingSound
     * clears it.
     */
    private boolean shouldPlayConnectingSound = false;

    // background worker threads
    private Thread threadWaitIncomingCall = null;
    /**
     * These worker threads exit when interrupted during a sleep, because the resulting exception
     * makes their loops break. onDestroy, endCall and the reject paths interrupt them and drop the
     * references.
     */
    private Thread threadNotifyServerOnCallAnswer = null;
    private Thread threadRejectAPICall = null;

    // SIP 相关变量
    private boolean isSipConnected = false;
    /**
     * True when the active call was announced as ringing. The accept loop in answerIncomingCall
     * fires only when this and isOnCall are both true, and the EARLY state re-enables registration
     * only for calls where it is false.
     */
    private boolean isActiveCallIncoming = false;
    /**
     * Remote SIP URI of the ringing active call. onCreate parses it to find the caller's number.
     */
    private String activeIncomingRemoteUri;

    // active and standby call details
    private String standbyCallerNum = "";
    /**
     * Name and number of the second call. The name stays empty when neither contacts nor
     * extensions know the number, and the displays then fall back to the number.
     */
    private String standbyCallerName = "";
    /**
     * Copy of the main call's label, taken before a waiting call or a conference overwrote
     * inCallNumber, so the label can be restored afterwards.
     */
    private String activeCallerNum = "";
    private String activeCallerName = "";
    /**
     * Both ids are -1 when there is no such call. onCallState uses activeSipCallId < 0 to adopt
     * the first call it sees as the active call.
     */
    private int activeSipCallId = -1;
    private int standbySipCallId = -1;
    /**
     * Last state reported for the active call, stored after the screen has been updated for it.
     */
    private int activeSipCallState = 0;
    /**
     * False while the waiting call is still ringing. It decides whether the waiting-call buttons
     * decline or hang up, which images they show, and whether switching answers the standby call
     * or just un-holds it.
     */
    private boolean hasAnsweredWaitingCall = false;
    /**
     * Maps a call id to SystemClock.elapsedRealtime at its first CONFIRMED state. Switching back
     * to a held call therefore resumes its timer from its first connection instead of from zero.
     */
    HashMap<Integer, Long> callConnectedTimeStamps = new HashMap<>();
    private KeyguardManager keyguardManager;
    private KeyguardManager.KeyguardLock keyguardLock;
    /**
     * Turns the screen off when the proximity sensor is covered. When it stays null, onResume
     * registers the sensor listener instead.
     */
    private PowerManager.WakeLock proximityWakeLock;
    /**
     * Receive SIP call state changes
     */
    private BroadcastEventReceiver sipEvents = new BroadcastEventReceiver() {
        // Handles both spontaneous registration events and the replies to the status queries sent
        // from onResume and from the answer thread. Status 200 (SIP OK) marks the account as
        // registered, which the server notification loop in answerIncomingCall waits for.
        @Override
        public void onRegistration(String accountID, int statusCode) {
            sipAccountID = accountID;

            if (statusCode == 200) {
                isSipConnected = true;
            } else {
                Globals.writeLogMsg("SIP is not registered yet");
                isSipConnected = false;
            }
        }

        @Override
        public void onCallState(String accountID, int callID, int callState,
                                long connectTimestamp, boolean isLocalHold, boolean isLocalMute) {
            Globals.writeLogMsg("onCallState accountID=" + accountID
                    + " callID=" + callID + " callStateCode=" + callState
                    + " connectTimestamp=" + connectTimestamp
                    + " isLocalHold=" + isLocalHold + " isLocalMute="
                    + isLocalMute);

            // While no active call exists, the first call id reported is adopted as the active
            // call. Every later event for that id goes to updateCallUIStatus, and any other id is
            // handled below as the standby call.
            if (activeSipCallId < 0 || activeSipCallId == callID) {
                // active call
                activeSipCallId = callID;
                updateCallUIStatus(callState);
                // The state is stored after the screen update, so updateCallUIStatus sees the
                // previous value while it runs.
                activeSipCallState = callState;
            } else {
                // A standby call that disconnects is either the conference partner hanging up or a
                // waiting call that ended before it was taken. Both cases log the call and drop
                // the standby id.
                if (callState == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                    long endTime = System.currentTimeMillis();
                    if (get3WayConfEnabled()) {
                        // standby call ended, remote participant hung up
                        Globals.writeLogMsg("Conference disconnected from "
                                + standbyCallerNum + ". Talking to "
                                + activeCallerNum);

                        // update call display
                        in_call_state.setText(getString(R.string.call_state_confirmed));
                        inCallName.setText(activeCallerName.length() > 0 ? activeCallerName : activeCallerNum);
                        inCallNumber
                                .setText(activeCallerName.length() > 0 ? activeCallerNum
                                        : "");
                        // Leaving conference mode also re-enables the dial pad.
                        set3WayConfEnabled(false);
                        // Logged as outgoing with zero duration, because the conference partner
                        // was dialled from this screen.
                        Globals.addTemporaryCallHistoryEntry(
                                endTime,
                                standbyCallerNum,
                                Constants.CallLogStatus.StatusOutgoing, 0);
                    } else {
                        Globals.writeLogMsg("Call waiting ended for ID: " + callID);
                        toggleCallWaitingDisplay(false);
                        // A waiting call that ends this way is logged as missed, its tone is
                        // stopped and the main call's label comes back.
                        Globals.addTemporaryCallHistoryEntry(endTime,
                                standbyCallerNum,
                                Constants.CallLogStatus.StatusMissed, 0);
                        stopCallWaitingSound();
                        inCallNumber.setText(activeCallerNum);
                    }
                    // Clearing the id returns onIncomingCall, endCall and the hang-up handling to
                    // their single-call behaviour.
                    standbySipCallId = -1;
                } else {
                    if (get3WayConfEnabled()) {
                        // Once the dialled participant answers, its audio is bridged with the main
                        // call to form the conference.
                        if (callState == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                            Globals.writeLogMsg("Conference talking to "
                                    + activeCallerNum + " and "
                                    + standbyCallerNum);
                            inCallNumber.setText(String.format(
                                    getString(R.string.txt_conference_talking),
                                    standbyCallerName.length() > 0 ? standbyCallerName
                                            : standbyCallerNum));
                            SipCommands.bridgeCall(Globals.getContext(),
                                    sipAccountID, activeSipCallId,
                                    standbySipCallId);
                        }
                    } else {
                        // remember the waiting call
                        Globals.writeLogMsg("Another call is waiting with  ID: " + callID);
                        // The id is remembered so the answer and reject buttons and
                        // switchCallWaiting can act on the waiting call.
                        standbySipCallId = callID;
                        standbyCallStartTime = System.currentTimeMillis();

                    }
                }
            }

        }

        @Override
        public void onIncomingCall(String accountID, int ringingCallID,
                                   String ringingRemoteUri) {
            Globals.writeLogMsg("onIncomingCall accountID=" + accountID
                    + " callID=" + ringingCallID + " remoteUri="
                    + ringingRemoteUri);
            // Any new incoming call clears the conference flag before the screen decides how to
            // show it.
            set3WayConfEnabled(false);

            // A second call that arrives while another call is active is shown as call waiting.
            // Otherwise the call becomes the ringing active call.
            if (activeSipCallId >= 0 && activeSipCallId != ringingCallID) {
                // another call comes in while a call is active
                standbyCallerNum = getString(R.string.phone_unknown);
                standbyCallerName = "";
                Globals.isStandbyCallIncoming = true;
                try {
                    // The number is the text between the first ':' and the first '@', with a
                    // leading '+' removed: for example sip:+1234@pbx gives 1234. Without an '@'
                    // the number keeps the phone_unknown text and the name stays empty.
                    int start_ind = ringingRemoteUri.indexOf(":");
                    if (start_ind >= 0) {
                        ringingRemoteUri = ringingRemoteUri.substring(
                                start_ind + 1).trim();
                        if (ringingRemoteUri.startsWith("+")) {
                            // discard the leading '+'
                            ringingRemoteUri = ringingRemoteUri.substring(1);
                        }
                    }
                    int end_ind = ringingRemoteUri.indexOf("@");
                    if (end_ind >= 0) {
                        standbyCallerNum = ringingRemoteUri.substring(0,
                                end_ind);
                        // Contacts are searched first, then extensions. A result of "?" means not
                        // found and becomes an empty name.
                        standbyCallerName = Globals
                                .getContactDisplayNameByNumber(standbyCallerNum);
                        if (standbyCallerName.equals("?")) {
                            standbyCallerName = Globals
                                    .getExtensionDisplayNameByNumber(standbyCallerNum);
                        }
                        if (standbyCallerName.equals("?")) {
                            standbyCallerName = "";
                        }
                    }
                } catch (Exception ex) {
                    Globals.writeLogMsg("Error getting remote call info: "
                            + ex.toString());
                }
                // Kept globally so a later swap can make it the active incoming caller id.
                Globals.standbyIncomingCallCallerID = standbyCallerNum;
                // The main call's label is saved before it is overwritten, so rejectCallWaiting
                // can put it back.
                activeCallerNum = inCallNumber.getText().toString();
                if (standbyCallerName.length() > 0) {
                    inCallNumber.setText(standbyCallerName + " "
                            + getString(R.string.call_waiting_ringing));
                } else {
                    inCallNumber.setText(standbyCallerNum + " "
                            + getString(R.string.call_waiting_ringing));
                }
                // show call waiting layout and allow user to reject or hangup
                // the call waiting incoming call
                Globals.writeLogMsg("Show call waiting dialog");
                // A newly arrived waiting call always starts as unanswered, so the buttons first
                // offer decline or switch.
                hasAnsweredWaitingCall = false;
                toggleCallWaitingDisplay(true);

                // play call waiting sound
                if (!shouldPlayRingTone) {
                    // The waiting tone starts only when no ringtone is playing.
                    startCallWaitingSound();
                }
            } else {
                // call ringing
                Globals.writeLogMsg("Show ringing dialog");
                // The ringing call is recorded as the active call. The accept loop in
                // answerIncomingCall checks these flags and accepts this id.
                activeSipCallId = ringingCallID;
                activeIncomingRemoteUri = ringingRemoteUri;
                isActiveCallIncoming = true;
                Globals.isCurrentCallIncoming = true;
                isOnCall = true;
            }

        }

        @Override
        public void onOutgoingCall(String accountID, int callID, String number) {
            Globals.writeLogMsg("onOutgoingCall accountID=" + accountID
                    + " callID=" + callID + " number=" + number);
            // In conference mode the outgoing call just placed by addParticipantNum is the new
            // participant, so it is stored as the standby call. This depends on addParticipantNum
            // turning conference mode on before it calls makeCall.
            if (get3WayConfEnabled()) {
                // update call display
                standbySipCallId = callID;
                standbyCallerNum = number;
                standbyCallerName = "";
                Globals.isStandbyCallIncoming = false;
                try {
                    standbyCallerName = Globals
                            .getContactDisplayNameByNumber(standbyCallerNum);
                    if (standbyCallerName.equals("?")) {
                        standbyCallerName = Globals
                                .getExtensionDisplayNameByNumber(standbyCallerNum);
                    }
                    if (standbyCallerName.equals("?")) {
                        standbyCallerName = "";
                    }
                } catch (Exception e2) {
                    Globals.writeLogMsg("Error getting remote call info: "
                            + e2.toString());
                }
                inCallNumber.setText(String.format(
                        getString(R.string.txt_conference_calling),
                        standbyCallerName.length() > 0 ? standbyCallerName
                                : standbyCallerNum));
                Globals.writeLogMsg("Conference talking to " + activeCallerNum
                        + ", calling " + standbyCallerName + " ("
                        + standbyCallerNum + ") callID=" + standbySipCallId);
            } else {
                // Outside a conference the outgoing call is the main call, so the active call is
                // marked as not incoming.
                isActiveCallIncoming = false;
            }
        }

    };
    /**
     * Audio focus listener used when requesting focus to stop other apps' audio
     */
    private AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        // Focus changes are ignored. The same listener object is passed to requestAudioFocus in
        // onCreate and to abandonAudioFocus in onDestroy, which lets the focus be given back.
        @Override
        public void onAudioFocusChange(int focusChange) {
        }

    };

    /**
     * Created and registered in onCreate, removed and unregistered in onDestroy.
     */
    private NetworkStateReceiver networkStateReceiver;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private PowerManager powerManager;
    /**
     * Wall-clock ms at which an incoming call first connected, and zero until then. onDestroy
     * shows a missed-call notification while it is still zero or less.
     */
    private long incomingCallAnswered;
    /**
     * Wall-clock ms of the last connect, hold release, call switch or network re-invite. The
     * chronometer tick listener also moves it forward once more than 25 s have passed.
     */
    private long lastReinviteUpdate = 0;
    /**
     * Conference flag, read through get3WayConfEnabled and changed through set3WayConfEnabled,
     * which also disables the dial pad.
     */
    boolean is3WayEnabled = false;
    /**
     * These views are null until ButterKnife.inject in onCreate binds them from the in_call_screen
     * layout.
     */
    TextView inCallNumber;
    TextView inCallName;
    TextView in_call_state;
    TextView textViewRecSettings;
    TextView textViewCallFwdSettings;
    TextView textViewDNDSettings;
    TextView textViewDNCSettings;
    Chronometer in_call_elapsed_time;
    RelativeLayout inCallControls;
    RelativeLayout incomingCallControls;
    RelativeLayout in_call_settings_panel;
    RelativeLayout inCallNumPad;
    RelativeLayout call_info_panel;
    ImageButton muteButton;
    TextView muteButtonText;
    ImageButton speakerButton;
    TextView speakerButtonText;
    ImageButton holdButton;
    TextView holdButtonText;
    ImageButton clearCallButton;
    TextView clearCallButtonText;
    ImageButton transferButton;
    TextView transferButtonText;
    ImageButton dialpadButton;
    TextView dialpadButtonText;
    ImageButton inCallBtnZero;
    ImageButton rejectCallWaitingButton;
    ImageButton answerCallWaitingButton;

    /**
     * Builds the screen and decides the call direction from the intent: num_to_dial places an
     * outgoing call, caller_id marks an incoming one, and via_noti with reject_call answers or
     * rejects straight from a notification. It also installs two global handlers, one that closes
     * an unanswered call when other code reports that it ended, and one that receives a transfer
     * or participant number picked on another screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hide title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // prevent screenshots of the call screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        // The static flags outlive earlier instances, so they are reset before this call starts.
        is3WayEnabled = false;
        isUserReject = false;
        isCallAnswered = false;
        // The re-invite clock starts with the screen.
        lastReinviteUpdate = System.currentTimeMillis();


        // request audio focus to stop other apps' audio
        try {
            // Speaker and BTSP state are read before anything changes them, so onDestroy can
            // restore them.
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);

            // 记录原有的扬声器/蓝牙状态
            isDeviceBTSPOn = am.isBluetoothScoOn();
            isDeviceSpeakerOn = am.isSpeakerphoneOn();

            // Requesting permanent focus on the music stream asks other apps to stop their audio.
            // A refusal is only logged and the call goes on.
            int result = am.requestAudioFocus(focusChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Globals.writeLogMsg("Finished stopping other app's audio");
            } else {
                Globals.writeLogMsg("Error stopping other app's audio. Code = " + result);
            }
        } catch (Exception e) {
            Globals.writeLogMsg("Cannot stop other app's audio: " + e.toString());
        }

        // register SIP events
        try {
            // The receivers are registered before the outgoing call is placed further down, so the
            // SIP events for that call reach this screen.
            this.sipEvents.register(this);
            this.networkStateReceiver = new NetworkStateReceiver();
            networkStateReceiver.addListener(this);
            registerReceiver(networkStateReceiver, new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Exception e) {
            Globals.writeExceptionMsg(e);
        }

        // The window flags are set before the layout is loaded and again in onStart.
        unlockScreen();

        // This start time is the base of the duration written by writeCallHistoryRecord.
        activeCallStartTime = System.currentTimeMillis();

        // cancel all notifications
        Globals.cancelAllNotifications(InCallActivity.this);

        // get outgoing ringing party phone number, if any
        final String numToDial = getIntent().getStringExtra("num_to_dial");
        try {
            // load UI defaults
            if (Globals.dialpadCallBtnWidth == 0) {
                // The shared UI sizes are loaded only once; a zero call button width means they
                // have not been loaded yet.
                Globals.initDefaultUIVars(getResources());
            }

            // load layout
            setContentView(R.layout.in_call_screen);
            // The view fields are bound here; every view access below depends on this call.
            ButterKnife.inject(this);

            // update UI sizes
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int screenWidth = metrics.widthPixels;
            // For example, a 1280-pixel-high screen turns the in-call settings panel on and a
            // 1200-pixel one does not.
            showInCallSettings = metrics.heightPixels > 1200;

            // set keypad buttons size
            for (int i = 0; i < inCallNumPad.getChildCount(); i++) {
                View v = inCallNumPad.getChildAt(i);
                if (v instanceof ImageButton) {
                    // Set the proper dimensions for the button
                    LayoutParams params = v.getLayoutParams();
                    // Each digit button takes a third of the screen width and keeps the ratio of
                    // the stored button size. With a 1080-pixel screen and a stored size of 300 by
                    // 200, the button becomes 360 by 1080*200/300/3 = 240 pixels; multiplying
                    // before dividing keeps the integer result exact.
                    params.width = screenWidth / 3;
                    params.height = screenWidth * Globals.dialpadDigitBtnHeight
                            / Globals.dialpadDigitBtnWidth / 3;
                    v.setLayoutParams(params);

                    // handle keypad digits tapping
                    v.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The digit to send comes from the tapped button's tag.
                            sendDtmf(v);

                        }
                    });
                }
            }

            // set call info panel buttons size
            int width = (int) (screenWidth / 3 * 0.6);
            // The control buttons get 60% of a third of the width, with the integer division done
            // first: 1080 gives 360*0.6 = 216, and 1000 gives 333*0.6 = 199.8, which is cut to
            // 199. The height then keeps the stored end-call button ratio.
            int height = width * Globals.endCallBtnHeight
                    / Globals.endCallBtnWidth;

            // Every button in the two-row panel gets the same size, so the rows line up.
            ImageButton [] buttons = {muteButton, dialpadButton, speakerButton, clearCallButton, transferButton, holdButton};
            // set params for each button in the 2 row panel
            for(ImageButton button: buttons){
                LayoutParams btnParam = button.getLayoutParams();
                btnParam.width = width;
                btnParam.height = height;
                button.setLayoutParams(btnParam);
            }

            // set params for each TextView in the panel
            TextView [] tv_buttons = {muteButtonText, dialpadButtonText, speakerButtonText, transferButtonText, holdButtonText};
            for(TextView textView: tv_buttons){
                LayoutParams viewParams = textView.getLayoutParams();
                viewParams.width = width;
                textView.setLayoutParams(viewParams);
            }

            // adjust keypad container height
            int nLines = 4; // number of keypad digit rows
            // Four rows of digit buttons at the height computed above. With the same 1080, 300 and
            // 200 figures this is 1080*200*4/300/3 = 960 pixels, which is four rows of 240.
            int keypadHeight = screenWidth
                    * Globals.dialpadDigitBtnHeight * nLines
                    / Globals.dialpadDigitBtnWidth / 3;
            LayoutParams keypadParams = inCallNumPad.getLayoutParams();
            keypadParams.height = keypadHeight;
            inCallNumPad.setLayoutParams(keypadParams);

            // adjust call info panel size
            LayoutParams infoPanelParams = inCallControls.getLayoutParams();
            // Two button rows plus room for six label heights. With 216-pixel buttons and 40-pixel
            // labels this is 432 + 240 = 672 pixels, which setNumpadVisible uses when it moves the
            // panel.
            infoPanelParams.height = 2 * height + clearCallButtonText.getLayoutParams().height * 6;
            inCallControls.setLayoutParams(infoPanelParams);

            // hide inCallNumPad by default
            setNumpadVisible(false);

            // show current call settings
            updateCallSettings();

            // get call status: incoming (to answer) or outgoing (ringing)
            callerID = getIntent().getStringExtra("caller_id");
            // A notification can open this screen to answer or reject directly; reject_call
            // chooses between the two.
            boolean viaNotification = getIntent().getBooleanExtra("via_noti",
                    false);  // 表示是否使用通知进入InCallActivity
            boolean rejectCall = getIntent().getBooleanExtra("reject_call",
                    false);

            // An outgoing call is placed only when the intent carries a number, using the global
            // SIP account's id URI as the caller.
            if (numToDial != null && numToDial.length() > 0) {
                // user has started a call, so we establish SIP connection
                String userSipID = Globals.getSipAccount().getIdUri();
                Globals.writeLogMsg("Sending SIP invite for " + numToDial
                        + " using: " + userSipID);
                SipCommands.makeCall(Globals.getContext(), userSipID,
                        numToDial);
            }
            // incoming call caller id
            if (callerID != null && callerID.length() > 0) {
                // incoming call
                Globals.isCurrentCallIncoming = true;
                // Both directions start with missed-call history enabled.
                Globals.shouldIgnoreMissedCallHistory = false;
                // Zero marks the incoming call as not yet answered until
                // updateCallConnectedTimestamps sets the time.
                incomingCallAnswered = 0;
            } else {
                // outgoing
                Globals.isCurrentCallIncoming = false;
                Globals.shouldIgnoreMissedCallHistory = false;
            }

            // show incoming call controls
            if (Globals.isCurrentCallIncoming) {

                // default setting
                setSpeakerOn(true);

                // update global vars
                Globals.lastCalledContactNumber = callerID;
                // Contacts are searched only for numbers longer than four characters. Shorter
                // numbers are treated like extensions and are resolved from the extension list
                // further down.
                Globals.lastCalledContactName = "";
                if (!callerID.equals(getString(R.string.phone_unknown))) {
                    // known number
                    if (callerID.length() > 4) {
                        Globals.lastCalledContactName = Globals
                                .getContactDisplayNameByNumber(callerID);
                        if (Globals.lastCalledContactName.equals("?")) {

                            Globals.lastCalledContactName = "";
                        }
                    } else {
                        Globals.lastCalledContactName = "";
                    }
                }

                // play ringtone
                stopRingingSound();
                // Any earlier player is stopped first so only one ringtone plays. The flag can be
                // set after starting, because the completion listener reads it only when each pass
                // of the tone ends.
                startRingingSound();
                shouldPlayRingTone = true;

                // if call automatically rejected in 45 sec, remove this
                // activity
                delayedRejectCall();
                // The incoming label is shown before the notification branch below may replace it.
                in_call_state.setText(getString(R.string.call_state_incoming));

                // 判断是否从通知中直接点击接听或拒接
                if (viaNotification) {
                    // From a notification, the call is answered or rejected 100 ms later, once the
                    // activity is showing, and only the in-call controls are visible.
                    if (rejectCall) {
                        rejectCallNow();
                    } else {
                        delayedAnswerCall(); // 若使用通知进入InCallActivity，连接传入电话
                    }

                    // 点击传入电话通知，因只显示正在通话界面，所以settings panel不显示
                    in_call_settings_panel.setVisibility(View.GONE);
                    // 点击传入电话通知，直接接听，只显示正在通话界面， 传入通话panel不显示
                    incomingCallControls.setVisibility(View.GONE);
                    inCallControls.setVisibility(View.VISIBLE);

                } else {
                    // display incoming call controls
                    in_call_settings_panel.setVisibility(View.GONE);
                    // Opened normally, the screen shows the answer and reject controls and hides
                    // the in-call controls until the user answers.
                    incomingCallControls.setVisibility(View.VISIBLE);
                    inCallControls.setVisibility(View.GONE);

                }
            } else {
                // outgoing call, show ordinary in-call controls

                incomingCallControls.setVisibility(View.GONE);
                inCallControls.setVisibility(View.VISIBLE);
                // Outgoing calls have no local ringtone.
                shouldPlayRingTone = false;
            }

            try {
                // get caller phone number and name
                if (activeIncomingRemoteUri != null) {

                    // Only a URI with ':' before '@' is parsed. The text between them, minus a
                    // leading '+', is compared with the last called number (also without '+'), and
                    // replaces it when the two differ, which also refreshes the contact name.
                    int s_pos = activeIncomingRemoteUri.indexOf(":");
                    int e_pos = activeIncomingRemoteUri.indexOf("@");
                    if (s_pos >= 0 && e_pos >= s_pos) {

                        String ringingRemotePhone = activeIncomingRemoteUri
                                .substring(s_pos + 1, e_pos).trim();
                        if (ringingRemotePhone.startsWith("+")) {
                            ringingRemotePhone = ringingRemotePhone
                                    .substring(1);
                        }

                        // get caller details
                        String lastCalledContactPhone = Globals.lastCalledContactNumber;
                        if (lastCalledContactPhone.startsWith("+")) {
                            lastCalledContactPhone = lastCalledContactPhone
                                    .substring(1);
                        }
                        if (!lastCalledContactPhone
                                .equals(ringingRemotePhone)) {
                            Globals.lastCalledContactNumber = ringingRemotePhone;
                            if (ringingRemotePhone.length() > 4) {
                                Globals.lastCalledContactName = Globals
                                        .getContactDisplayNameByNumber(ringingRemotePhone);
                                if (Globals.lastCalledContactName.equals("?")) {
                                    Globals.lastCalledContactName = "";
                                }
                            } else {
                                Globals.lastCalledContactName = "";
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Globals.writeLogMsg("Error getting remote call info: "
                        + ex.toString());
            }

            // Call
            String callerName = Globals.lastCalledContactName;
            String callerPhone = Globals.lastCalledContactNumber;
            // A missing name or a number of four characters or fewer leads to a lookup in the
            // extension list.
            if (callerName.length() == 0 || callerPhone.length() <= 4) {
                // get caller name from extensions
                try {
                    HashMap<String, String> hashExtNames = new HashMap<>();
                    String jsonExtensions = UserSettings.currentUserSettings()
                            .getExtensionListJson();
                    // The extension JSON holds a "list" array whose objects map extensionKey (the
                    // number) to extensionLabel (the name). A parse or lookup failure is only
                    // logged and leaves the name as it was.
                    JSONObject reader = new JSONObject(jsonExtensions);
                    JSONArray jsonArr = reader.getJSONArray("list");
                    for (int i = 0; i < jsonArr.length(); i++) {
                        JSONObject jsonObj = (JSONObject) jsonArr.get(i);
                        hashExtNames.put(jsonObj.get("extensionKey")
                                .toString(), jsonObj.get("extensionLabel")
                                .toString());
                    }
                    if (hashExtNames.containsKey(callerPhone)) {
                        callerName = hashExtNames.get(callerPhone);
                    }
                } catch (Exception e) {
                    Globals.writeExceptionMsg(e);
                }
            }

            // With a name, the name is the large label and the number sits below it. Without one,
            // the number becomes the large label and the small label is cleared.
            if (callerName != null && callerName.length() > 0) { // 若有，显示名称姓名和号码
                inCallName.setText(callerName);
                inCallNumber.setText(callerPhone);

            } else { // 则只显示号码
                inCallName.setText(callerPhone);
                inCallNumber.setText("");
            }

            // init call duration chronometer
            in_call_elapsed_time.setVisibility(View.GONE);

            // get proximity sensor references for turning off screen
            this.powerManager = ((PowerManager) getSystemService(POWER_SERVICE));
            // These references serve onStart and onResume. A device without a proximity sensor
            // leaves proximitySensor null, which turns off both the wake lock and the sensor
            // listener.
            this.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            this.proximitySensor = this.sensorManager
                    .getDefaultSensor(Sensor.TYPE_PROXIMITY);

        } catch (Exception e) {
            // A failure anywhere in the layout block is only logged, and the handler and Bluetooth
            // setup below still run.
            Globals.writeLogMsg("Error loading incall activity: "
                    + e.getMessage());
        }

        // close the screen when the unanswered incoming call has ended
        if (Globals.incomingCallEndedHandler != null) {
            // Messages still pending for an earlier screen's handler are dropped before the
            // handler is replaced.
            Globals.incomingCallEndedHandler.removeCallbacksAndMessages(null);
        }
        // Any message posted to this global handler closes the screen by rejecting the call, but
        // only if it was never answered. The reject runs with a null view, so it does not count as
        // a user reject in the call history.
        Globals.incomingCallEndedHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // close activity since the call has ended
                        if (!isCallAnswered) {
                            rejectIncomingCall(null);
                        }
                    }
                });
            }
        };

        // track bluetooth headset connection state
        if (Globals.scoReceiver == null) {
            // The receiver is created once and kept globally; each onCreate registers it and
            // onDestroy unregisters it. It records whether SCO audio is connected, which
            // setSpeakerOn checks before routing audio to the headset.
            Globals.scoReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A missing extra reads as -1, which matches none of the states and leaves the
                    // flag unchanged.
                    int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                    if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                        Globals.isScoConnected = true;
                    } else if (state == AudioManager.SCO_AUDIO_STATE_ERROR) {
                        // Both an error and a disconnect mark SCO as down; any other state leaves
                        // the previous value.
                        Globals.isScoConnected = false;
                    } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                        Globals.isScoConnected = false;
                    }
                    Globals.writeLogMsg("Bluetooth SCO state = " + state + ". Connected = " + Globals.isScoConnected);
                }
            };
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        registerReceiver(Globals.scoReceiver, intentFilter);

        // enable bluetooth headset if one is connected
        try {
            // When a headset is already connected, communication mode and SCO are started so call
            // audio can go to it. The receiver above then reports when SCO is up.
            if (Globals.isBluetoothHeadsetConnected()) {
                Globals.writeLogMsg("Starting bluetooth headset");

                // bluetooth headset is connected, so enable SCO
                AudioManager am = (AudioManager) Globals.getContext().getSystemService(
                        Context.AUDIO_SERVICE);
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                am.startBluetoothSco();

            } else {
                // bluetooth headset is not connected
                Globals.writeLogMsg("No bluetooth headset found");
            }
        } catch (Exception ex) {
            Globals.writeLogMsg("Error with bluetooth connection: " + ex.toString());
        }

        // hide call-connected only controls
        setCallConnectedControls(false);

        // show call transfer/call participant destination contact picker
        if (Globals.destNumberSelectionHandler != null) {
            // As with the call-ended handler, messages pending for an older screen are dropped
            // first.
            Globals.destNumberSelectionHandler.removeCallbacksAndMessages(null);
        }
        // Receives the result of the selection screen opened by the transfer and participant
        // pickers. The picked text is left in Globals.lastSelectedMultiNum, and
        // isSelectingNumFor3Way decides where the number goes.
        Globals.destNumberSelectionHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == Globals.EXTRA_MESSAGE_DEST_NUM_SELECTED) { // user selected a call transfer destination
                    // This takes the text inside the last pair of parentheses, for example "Sales
                    // (1234)" gives "1234". Without that pair, the whole selection is used as the
                    // number.
                    int openParenPos = Globals.lastSelectedMultiNum.lastIndexOf("(");
                    int closeParenPos = Globals.lastSelectedMultiNum.lastIndexOf(")");
                    if (closeParenPos >= openParenPos && openParenPos >= 0) {
                        Globals.lastSelectedMultiNum = Globals.lastSelectedMultiNum
                                .substring(openParenPos + 1, closeParenPos);
                        if (isSelectingNumFor3Way) {
                            addParticipantNum(Globals.lastSelectedMultiNum);
                        } else {
                            transferToNum(Globals.lastSelectedMultiNum);
                        }
                    } else {
                        if (isSelectingNumFor3Way) {
                            addParticipantNum(Globals.lastSelectedMultiNum);
                        } else {
                            transferToNum(Globals.lastSelectedMultiNum);
                        }
                    }
                }
            }
        };

        // hide call waiting controls
        toggleCallWaitingDisplay(false);

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Show the call screen over the lock screen and keep the screen on.
     */
    private void unlockScreen() {

        try {
            // Called from both onCreate and onStart, so the flags are in place whenever the window
            // shows again. A failure is only logged.
            this.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

        } catch (Exception e) {
            Globals.writeExceptionMsg(e);
        }

    }

    /**
     * Every start disables the keyguard and acquires a proximity wake lock, and onStop re-enables
     * the keyguard and releases the lock, so the pair repeats each time the screen is shown and
     * hidden.
     */
    @Override
    protected void onStart() {
        super.onStart();
        unlockScreen();

        try {
            // disable lock screen
            if (keyguardManager == null) {
                // The keyguard objects are created once per activity and reused on later starts.
                keyguardManager = (KeyguardManager) this
                        .getSystemService(Context.KEYGUARD_SERVICE);
                keyguardLock = keyguardManager
                        .newKeyguardLock("inCallKeyguard");
            }
            keyguardLock.disableKeyguard();
        } catch (Exception e2) {
            Globals.writeExceptionMsg(e2);
        }

        // turn dialer wake on/off during call based on proximity sensor
        if (this.proximitySensor != null && this.powerManager != null) {
            try {
                // When the platform reports the proximity level as supported, the public API
                // creates the lock. Otherwise, reflection reads the supported-flags method and the
                // constant's value and checks the bit before creating the lock.
                if (this.powerManager
                        .isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                    this.proximityWakeLock = this.powerManager.newWakeLock(
                            PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                            "com.welsavik.csipsimple.CallProximity");
                    // Not reference counted, so a single release frees the lock however many times
                    // acquire has run.
                    proximityWakeLock.setReferenceCounted(false);
                } else {

                    Method getSupportedFlag = this.powerManager.getClass()
                            .getDeclaredMethod("getSupportedWakeLockFlags");
                    int flags = (Integer) getSupportedFlag
                            .invoke(this.powerManager);
                    Globals.writeLogMsg(">>> Flags supported : "
                            + flags);
                    int PROXIMITY_SCREEN_OFF_WAKE_LOCK = Integer.class
                            .cast(PowerManager.class.getDeclaredField(
                                    "PROXIMITY_SCREEN_OFF_WAKE_LOCK")
                                    .get(null));
                    if ((flags & PROXIMITY_SCREEN_OFF_WAKE_LOCK) != 0) {
                        Globals.writeLogMsg(">>> We can use native screen locker !!");
                        proximityWakeLock = this.powerManager
                                .newWakeLock(
                                        PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                                        "com.welsavik.csipsimple.CallProximity");
                        proximityWakeLock.setReferenceCounted(false);
                    }
                }
                // If neither path created a lock, this call throws and the catch below only logs.
                this.proximityWakeLock.acquire();
            } catch (Exception e) {
                Globals.writeLogMsg("Impossible to get power manager supported wake lock flags");
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks for the current registration status so onRegistration can refresh isSipConnected.
        SipCommands.getRegistrationStatus(this, Globals.getSipAccount().getIdUri());
        try {
            // dismiss loading dialog
            if (Globals.loadingDialog != null) {
                try {
                    // A loading dialog left open by the screen that started the call is closed
                    // here, and a failure while closing it is ignored.
                    Globals.loadingDialog.dismiss();
                    Globals.loadingDialog = null;
                } catch (Exception e) {
                    ;
                }
            }

            // The sensor listener is registered only when no proximity wake lock exists and it is
            // not already registered.
            if (this.proximitySensor != null && this.proximityWakeLock == null
                    && !this.proximitySensorTracked) {
                Globals.writeLogMsg("Register sensor");
                this.sensorManager.registerListener(this, this.proximitySensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
                this.proximitySensorTracked = true;
            }
        } catch (Exception e) {
            Globals.writeLogMsg("InCallActivity onResume Error: " + e.getMessage());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregistered on every pause, so onResume can register it again.
        if (this.proximitySensor != null && this.proximitySensorTracked) {
            this.proximitySensorTracked = false;
            this.sensorManager.unregisterListener(this);
        }
    }

    /**
     * Call Waiting
     */
    // play call waiting notification sound
    private void startCallWaitingSound() {
        // A new player is created for each call-waiting tone and restarted from its completion
        // listener, so the tone repeats until stopCallWaitingSound stops it. A failed restart also
        // stops it.
        this.callWaitingMediaPlayer = MediaPlayer.create(this,
                R.raw.call_waiting);
        this.callWaitingMediaPlayer
                .setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.callWaitingMediaPlayer.setVolume(1, 1);
        this.callWaitingMediaPlayer
                .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        try {
                            callWaitingMediaPlayer.start();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            stopCallWaitingSound();
                        }
                    }
                });
        this.callWaitingMediaPlayer.start();
    }

    // call end notification sound
    private void playCallEndSound() {
        // play a sound
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any end tone still playing is stopped before a new player replaces it.
                if (callEndMediaPlayer != null) {
                    callEndMediaPlayer.stop();
                }
                callEndMediaPlayer = MediaPlayer.create(InCallActivity.this,
                        R.raw.call_end);
                callEndMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                callEndMediaPlayer.setVolume(1, 1);
                callEndMediaPlayer.start();
            }

        });
    }

    // stop call waiting notification sound
    private void stopCallWaitingSound() {
        // runOnUiThread runs at once on the UI thread and posts from any other thread, so the stop
        // methods can be called from the SIP receiver, timers and worker code alike.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (callWaitingMediaPlayer != null) {
                    callWaitingMediaPlayer.stop();
                }
            }

        });
    }

    // 根据系统音量模式播放不同铃声
    private void startRingingSound() {
        // Normal ringer mode plays the looping ringtone, vibrate mode starts a vibration thread,
        // and any other ringer mode plays nothing.
        AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {

            this.ringMediaPlayer = MediaPlayer.create(this, R.raw.ringing);
            this.ringMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.ringMediaPlayer
                    .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // The tone restarts after each pass only while ringing is still
                            // wanted, so clearing the flag ends the loop after the current pass.
                            if (shouldPlayRingTone) {
                                ringMediaPlayer.start();
                            }
                        }
                    });

            // set the player to full volume and play the ringtone
            try {
                Globals.writeLogMsg("Using maximum ring volume");
                this.ringMediaPlayer.setVolume(1, 1);
            } catch (Exception e) {
                Globals.writeExceptionMsg(e);
            }
            this.ringMediaPlayer.start();
        } else if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            new Thread() {
                @Override
                public void run() {
                    // Pulses until ringing stops or the call is answered: a 500 ms one-shot on API
                    // 26 and later, a 1000 ms vibration before that, then a 1.5 s sleep, so a new
                    // pulse starts about every 1.5 s.
                    while (shouldPlayRingTone && !isCallAnswered) {
                        try {
                            Vibrator vibrator = (Vibrator) InCallActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                            } else {
                                vibrator.vibrate(1000);
                            }
                            Thread.sleep(1500);
                        } catch (Exception e) {
                            Globals.writeExceptionMsg(e);
                        }
                    }
                }
            }.start();
        }
    }

    private void stopRingingSound() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ringMediaPlayer != null) {
                    ringMediaPlayer.stop();
                    // The flag is cleared together with the player stop, which also ends the
                    // ringtone's completion loop.
                    shouldPlayRingTone = false;
                }
            }

        });
    }

    private void stopConnectingSound() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (connectingMediaPlayer != null) {
                    connectingMediaPlayer.stop();
                    shouldPlayConnectingSound = false;
                }
            }

        });
    }

    /**
     * Tears down what onCreate and the call set up: the notification service, the receivers, the
     * call flags, audio focus, handlers, sounds and audio routing. It then posts the missed-call
     * notification, writes the call history entry and interrupts the worker threads.
     */
    @Override
    protected void onDestroy() {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The ongoing-call notification service is only started on API 26 and later, so it
                // is only stopped there.
                stopService(new Intent(this, InCallNotiService.class));
            }
        } catch (Exception e) {
            Globals.writeLogMsg("Error stopping InCallNotiService: "
                    + e.toString());
        }

        try {

            // Unregistering first stops further SIP and network events from reaching a screen that
            // is closing.
            this.sipEvents.unregister(this);

            // stop listening to network connectivity changes (e.g. WIFI vs. 3G/EDGE/GPRS)
            this.networkStateReceiver.removeListener(this);
            unregisterReceiver(networkStateReceiver);
        } catch (Exception e) {
            Globals.writeExceptionMsg(e);
        }

        // hide call transfer controls
        setCallConnectedControls(false);

        // Cleared so a later screen does not find a stale call or ringing state.
        isOnCall = false;
        shouldPlayRingTone = false;

        // give the audio focus taken in onCreate back to other apps
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(focusChangeListener);

        // hide transfer destination picker
        if (Globals.destNumberSelectionHandler != null) {
            Globals.destNumberSelectionHandler.removeCallbacksAndMessages(null);
        }

        // unregister bluetooth connection receiver
        unregisterReceiver(Globals.scoReceiver);

        // release proximity sensor
        if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
            // Released only if still held, since onStop may already have released it.
            proximityWakeLock.release();
        }

        // remove call exit handler
        if (handlerDelayQuit != null) {
            // Pending quit, reject and answer callbacks are dropped, so none of them runs on a
            // destroyed screen.
            handlerDelayQuit.removeCallbacksAndMessages(null);
        }

        // remove delayed call reject
        if (handlerDelayRejectCall != null) {
            handlerDelayRejectCall.removeCallbacksAndMessages(null);
        }

        // remove call reject
        if (handlerRejectCallNow != null) {
            handlerRejectCallNow.removeCallbacksAndMessages(null);
        }

        // remove delayed call answer
        if (handlerDelayAnswerCall != null) {
            handlerDelayAnswerCall.removeCallbacksAndMessages(null);
        }

        // remove hide missed incoming call timer, if any
        if (Globals.incomingCallEndedHandler != null) {
            Globals.incomingCallEndedHandler.removeCallbacksAndMessages(null);
        }

        // stop playing any sounds
        stopRingingSound();
        stopConnectingSound();
        stopCallWaitingSound();

        // reset audio settings in case, they have been modified
        resetAudioSettings();

        // return initial speaker/bluetooth headset settings.
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            // Restored after the mode reset so speaker and BTSP return to the state onCreate
            // recorded.
            am.setSpeakerphoneOn(isDeviceSpeakerOn);
            am.setBluetoothScoOn(isDeviceBTSPOn);
        } catch (Exception ex) {
            Globals.writeLogMsg("Error resetting speaker status: " + ex.toString());
        }

        // show notification if there was a missed call from the other party
        if (Globals.isCurrentCallIncoming) {
            try {
                // Shown only for an incoming call that never connected (incomingCallAnswered still
                // zero) while missed history is not being ignored.
                if (incomingCallAnswered <= 0 && !Globals.shouldIgnoreMissedCallHistory) {
                    String phone;
                    // The number comes from callerID, or from the global active incoming caller id
                    // when the intent had none. With a known name the prompt argument reads like
                    // "Sales (1234)", otherwise just "1234".
                    if (callerID != null) {
                        phone = callerID;
                    } else {
                        phone = Globals.activeIncomingCallCallerID;
                    }

                    // get caller name
                    String phoneDispName = Globals.getContactDisplayNameByNumber(phone);
                    if (phoneDispName.equals("?")) {
                        phoneDispName = Globals.getExtensionDisplayNameByNumber(phone);
                    }
                    if (phoneDispName.equals("?")) {
                        phoneDispName = "";
                    }
                    if (phoneDispName.length() > 0) {
                        phoneDispName = String.format("%s (%s)",
                                phoneDispName,
                                phone);
                    } else {
                        phoneDispName = phone;
                    }

                    // notify user
                    String msg = String.format(
                            getString(R.string.missed_call_prompt),
                            phoneDispName);
                    // Other notifications are cleared first, so the missed-call notice is the only
                    // one left.
                    Globals.cancelAllNotifications(this);
                    Globals.showNotification(this, msg);
                }
            } catch (Exception e) {
                Globals.writeExceptionMsg(e);
            }
        }

        // write to call history
        writeCallHistoryRecord();

        // update Call History tab
        if (Globals.refreshCallHistoryHandler != null) {
            try {
                Globals.writeLogMsg("Call ended. " +
                        "Updating call history in a while.");
                // When a call history screen has registered its handler, it is told to reload.
                Message.obtain(Globals.refreshCallHistoryHandler,
                        Globals.EXTRA_MESSAGE_REFRESH_CALL_HISTORY, null).sendToTarget();
            } catch (Exception e) {
                Globals.writeLogMsg("Error updating call history: " + e.getMessage());
            }
        }
        // The ids go back to -1 so nothing left over treats the old calls as live.
        activeSipCallId = -1;
        standbySipCallId = -1;
        activeSipCallState = 0;

        // Interrupting makes each worker thread's sleep throw, which ends its loop.
        if (threadRejectAPICall != null) {
            threadRejectAPICall.interrupt();
            threadRejectAPICall = null;
        }

        if (threadWaitIncomingCall != null) {
            threadWaitIncomingCall.interrupt();
            threadWaitIncomingCall = null;
        }

        if (threadNotifyServerOnCallAnswer != null) {
            threadNotifyServerOnCallAnswer.interrupt();
            threadNotifyServerOnCallAnswer = null;
        }

        super.onDestroy();
    }

    /**
     * Maps the direction and answer state to a status: an incoming answered call is Answered,
     * incoming unanswered is Missed, outgoing answered is Outgoing and outgoing unanswered is
     * Failed.
     */
    private void writeCallHistoryRecord() {
        long unixTStamp = System.currentTimeMillis();
        Constants.CallLogStatus callLogStatus = Constants.CallLogStatus.StatusFailed;
        if (Globals.isCurrentCallIncoming) {
            if (isCallAnswered) {
                callLogStatus = Constants.CallLogStatus.StatusAnswered;
            } else {
                callLogStatus = Constants.CallLogStatus.StatusMissed;
            }
        } else {
            if (isCallAnswered) {
                callLogStatus = Constants.CallLogStatus.StatusOutgoing;
            } else {
                callLogStatus = Constants.CallLogStatus.StatusFailed;
            }
        }
        // The duration in ms runs from activeCallStartTime, so it counts from when the screen
        // opened or the call was swapped in, not from the moment of connection.
        long duration = unixTStamp - activeCallStartTime;
        // Every status except Missed is written. Missed is written only when the user rejected the
        // call and no missed entry has been written yet, so an unanswered call that times out or
        // ends remotely adds no entry here. Any write sets the flag, which updateCallUIStatus
        // clears before a waiting call takes over.
        if ((isUserReject && !Globals.hasWrittenTempMissedEntry)
                || callLogStatus != Constants.CallLogStatus.StatusMissed) {
            // first time or a successful call, write log entry
            Globals.addTemporaryCallHistoryEntry(unixTStamp, Globals.lastCalledContactNumber,
                    callLogStatus, duration);
            Globals.hasWrittenTempMissedEntry = true;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent replaces the stored one so later getIntent calls see its extras. onCreate
        // does not run again, so nothing reads them here.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // enable lock screen again, disabled in onStart
        if (keyguardLock != null) {
            // Undoes the disableKeyguard from onStart.
            keyguardLock.reenableKeyguard();
        }

        // 释放 proximity sensor
        if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
            // The wake lock is released whenever the screen stops, and onStart takes a new one.
            proximityWakeLock.release();
        }
    }

    /**
     * UI Controls
     */
    // show when a call has been put on hold, and another call has come in
    private void toggleCallWaitingDisplay(boolean showWaiting) {
        // The null checks skip the update when the buttons are not bound. While the waiting call
        // rings the buttons show hang-up and switch images; once it has been answered they show
        // reject and accept images.
        if (rejectCallWaitingButton != null) {
            rejectCallWaitingButton.setVisibility(showWaiting ? View.VISIBLE
                    : View.GONE);
            rejectCallWaitingButton.setBackgroundResource(hasAnsweredWaitingCall ? R.drawable.call_reject_waiting
                    : R.drawable.call_hangup_waiting);
        }

        if (answerCallWaitingButton != null) {
            answerCallWaitingButton.setBackgroundResource(hasAnsweredWaitingCall ? R.drawable.call_accept_button
                    : R.drawable.call_switch_waiting);
            answerCallWaitingButton.setVisibility(showWaiting ? View.VISIBLE
                    : View.GONE);
        }

    }

    /**
     * Update the screen for a state change of the active call
     *
     * @param callState
     */
    private synchronized void updateCallUIStatus(int callState) {
        // Synchronized, so overlapping state reports are handled one at a time. Each ringing or
        // connecting state hides the waiting controls and marks the call as not answered;
        // CONFIRMED shows the connected controls and the timer; NULL or DISCONNECTED either
        // promotes the standby call or closes the screen.
        if (callState == pjsip_inv_state.PJSIP_INV_STATE_INCOMING) {
            // incoming ringing call notification
            toggleCallWaitingDisplay(false); // hide call waiting elements

            // initial call handler
            in_call_state.setText(getString(R.string.call_state_incoming));
            isCallAnswered = false;
            isOnCall = true;

        } else if (callState == pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
            // remote phone ringing
            toggleCallWaitingDisplay(false); // hide call waiting elements
            setCallConnectedControls(false);

            // re-enable registration for outgoing calls
            if (!isActiveCallIncoming) {
                // Registration is switched off on hang-up and on rejection; an outgoing call
                // switches it back on once the far end rings.
                toggleRegistration(true);
            }
            in_call_state.setText(getString(R.string.call_state_early));
            isCallAnswered = false;
            isOnCall = true;

        } else if (callState == pjsip_inv_state.PJSIP_INV_STATE_CALLING) {
            // outgoing call started
            toggleCallWaitingDisplay(false); // hide call waiting elements
            setCallConnectedControls(false);
            // A call that is just being dialled starts on the earpiece.
            setSpeakerOn(false);
            in_call_state.setText(getString(R.string.call_state_calling));
            isCallAnswered = false;
            isOnCall = true;

        } else if (callState == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {
            // just answered call
            setCallConnectedControls(false);

            // show connecting/waiting label
            in_call_state.setText(getString(R.string.call_state_connecting));
            // The call is not counted as answered until CONFIRMED.
            isCallAnswered = false;
            isOnCall = true;


        } else if (callState == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            setCallConnectedControls(true);
            in_call_state.setText(getString(R.string.call_state_confirmed));
            // From here on the call counts as answered for the history record, the reject timer
            // and endCall.
            isCallAnswered = true;
            isOnCall = true;
            // The re-invite clock restarts at connection.
            lastReinviteUpdate = System.currentTimeMillis();

            // remember time of connected call, ms
            updateCallConnectedTimestamps();

            // start the ongoing call notification service
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // On API 26 and later a foreground service shows an ongoing-call
                            // notification with the displayed name; onDestroy stops it.
                            Intent svc = new Intent(InCallActivity.this, InCallNotiService.class);
                            svc.putExtra("contactName", inCallName.getText().toString());
                            ContextCompat.startForegroundService(InCallActivity.this, svc);
                        }
                    } catch (Exception e) {
                        Globals.writeLogMsg("Error starting InCallNotiService: " +
                                e.toString());
                    }
                }
            });

            // stop all sounds
            stopConnectingSound();
            stopCallWaitingSound();

            // stop these sounds again after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopConnectingSound();
                    stopCallWaitingSound();

                    // 当有蓝牙设备接入时，通过蓝牙播放音频
                    if (Globals.isCurrentCallIncoming && Globals.isBluetoothHeadsetConnected()) {
                        setSpeakerOn(false);
                    }
                }
            }, 500);
        } else if (callState == pjsip_inv_state.PJSIP_INV_STATE_NULL
                || callState == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) { // hang up
            // A standby call still exists. The ended main call is logged first, and the flag is
            // cleared so the promoted call can write its own entry later.
            if (standbySipCallId >= 0) { // call waiting
                writeCallHistoryRecord();
                Globals.hasWrittenTempMissedEntry = false;
                // check if in a conference call
                if (get3WayConfEnabled()) {
                    // main call left, now talking to standby call
                    Globals.writeLogMsg("Main call ended. Now talking to: "
                            + standbyCallerNum);
                    // The standby name is looked up only if it was not found earlier.
                    if (standbyCallerName.length() == 0) {
                        standbyCallerName = Globals
                                .getContactDisplayNameByNumber(standbyCallerNum);
                        if (standbyCallerName.equals("?")) {
                            standbyCallerName = Globals
                                    .getExtensionDisplayNameByNumber(standbyCallerNum);
                        }
                        if (standbyCallerName.equals("?")) {
                            standbyCallerName = "";
                        }
                    }
                    inCallName
                            .setText(standbyCallerName.length() > 0 ? standbyCallerName
                                    : standbyCallerNum);
                    inCallNumber.setText(standbyCallerNum);

                    in_call_state.setText(getString(R.string.call_state_confirmed));
                    // The standby call becomes the only call: its id, caller id, direction, number
                    // and name move into the active slots, and the standby slots are emptied.
                    activeSipCallId = standbySipCallId;
                    Globals.activeIncomingCallCallerID = Globals.standbyIncomingCallCallerID;
                    Globals.isCurrentCallIncoming = Globals.isStandbyCallIncoming;
                    Globals.lastCalledContactNumber = standbyCallerNum;
                    Globals.lastCalledContactName = standbyCallerName;

                    standbyCallerName = "";
                    standbyCallerNum = "";
                    standbySipCallId = -1;
                    Globals.standbyIncomingCallCallerID = "";
                    Globals.isStandbyCallIncoming = false;
                    // Leaving conference mode re-enables the dial pad for the remaining call.
                    set3WayConfEnabled(false);
                } else {
                    Globals.writeLogMsg("Main call ended. "
                            + "Switch to waiting incoming call");
                    // not in a conference, switch call waiting elements
                    switchCallWaiting(false);
                }

            } else {
                // hang up
                Globals.writeLogMsg("Main call ended. No waiting call");

                // close call waiting elements
                toggleCallWaitingDisplay(false);
                // With no call left, a pending transfer no longer applies.
                isTransferOn = false;
                isOnCall = false;

                // Registration is switched off so that no new call arrives while the screen
                // closes.
                toggleRegistration(false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // turn speaker on
                        setSpeakerOn(true);

                        // The mode is reset after setSpeakerOn, which had switched to
                        // communication mode, and the button image is then set to disabled.
                        resetAudioSettings();
                        speakerButton.setBackground(getResources()
                                .getDrawable(
                                        R.drawable.call_speaker_disabled));

                        // hide the transfer destination picker, if any
                        if (dialogTransferCall != null) {
                            try {
                                dialogTransferCall.dismiss();
                                dialogTransferCall = null;
                            } catch (Exception e) {
                                Globals.writeExceptionMsg(e);
                            }
                        }

                        // hide transfer option selection dialog, if any
                        if (dialogCallOptions != null) {
                            try {
                                dialogCallOptions.dismiss();
                                dialogCallOptions = null;
                            } catch (Exception e) {
                                Globals.writeExceptionMsg(e);
                            }
                        }

                        // hide 3-way call participant picker, if any
                        if (dialogAddParticipant != null) {
                            try {
                                dialogAddParticipant.dismiss();
                                dialogAddParticipant = null;
                            } catch (Exception e) {
                                Globals.writeExceptionMsg(e);
                            }
                        }

                        // hide transfer and participant number input
                        // dialogs, if any
                        if (dialogTransferDest != null) {
                            try {
                                dialogTransferDest.dismiss();
                                dialogTransferDest = null;
                            } catch (Exception e) {
                                Globals.writeExceptionMsg(e);
                            }
                        }
                        if (dialogParticipantDest != null) {
                            try {
                                dialogParticipantDest.dismiss();
                                dialogParticipantDest = null;
                            } catch (Exception e) {
                                Globals.writeExceptionMsg(e);
                            }
                        }


                        // If a transfer destination screen has registered its handler, it is told
                        // to close.
                        if (Globals.transferDestCancelHandler != null) {
                            Message.obtain(
                                    Globals.transferDestCancelHandler,
                                    Globals.EXTRA_MESSAGE_TRANSFER_DEST_CANCEL, null)
                                    .sendToTarget();
                        }

                    }
                });

                // change UI elements
                setCallConnectedControls(false);

                // cancel any notifications
                try {

                    Globals.cancelAllNotifications(this);
                } catch (Exception e) {
                    ;
                }


                // Connecting and waiting tones stop in both branches below.
                stopConnectingSound();
                stopCallWaitingSound();

                // still ringing: end the call and close right away
                if (shouldPlayRingTone) {
                    // A disconnect while the ringtone still plays means an unanswered incoming
                    // call has ended, so it is hung up and the screen closes at once.
                    hangUpCurrentCall();
                    stopRingingSound();
                    finish();
                } else {
                    // Otherwise the screen shows disconnected with a stopped red timer, and
                    // delayedQuit closes it 500 ms later.
                    in_call_state.setText(getString(R.string.call_state_disconnected));
                    in_call_elapsed_time.stop();
                    in_call_elapsed_time.setTextColor(Color.RED);

                    delayedQuit(true);  // 延迟退出
                }

            }
        }
    }

    /**
     * Finds the account in SipService.sActiveSipAccounts by the global account's id URI. A missing
     * account throws inside the try and is only logged, leaving registration unchanged.
     */
    private static void toggleRegistration(boolean hasRegistration) {
        try {
            Globals.writeLogMsg("Toggle SIP account registration. Enabled = "
                    + hasRegistration);
            SipService.sActiveSipAccounts.get(Globals.getSipAccount().getIdUri())
                    .setRegistration(hasRegistration);

        } catch (Exception e) {
            Globals.writeLogMsg("Error toggling SIP account registration: "
                    + e.toString());
        }
    }

    public void hangUpCurrentCall() {
        // PJSIP requires threads that call its API to be registered with it, and these methods run
        // from dialogs, handlers and timers.
        Globals.registerPJSIPThread();
        try {
            SipCommands.hangUpCall(Globals.getContext(), sipAccountID,
                    activeSipCallId);
        } catch (Exception e) {
            Globals.writeExceptionMsg(e);
        }
    }

    public void hangUpStandbyCall() {
        Globals.registerPJSIPThread();
        try {
            // Uses the standby id, so with no standby call the command gets -1.
            SipCommands.hangUpCall(Globals.getContext(), sipAccountID,
                    standbySipCallId);
        } catch (Exception e) {
            Globals.writeExceptionMsg(e);
        }
    }

    /**
     * The 100 ms delay lets the activity draw before the call is answered; calling this again
     * replaces a pending answer.
     */
    private void delayedAnswerCall() {
        if (handlerDelayAnswerCall != null) {
            handlerDelayAnswerCall.removeCallbacksAndMessages(null);
        }
        handlerDelayAnswerCall = new Handler();

        // let InCallActivity show first before accepting call
        handlerDelayAnswerCall.postDelayed(new Runnable() {
            @Override
            public void run() {
                answerIncomingCall(null);
            }
        }, 100);
    }

    /**
     * Rejects 100 ms later for the same reason, with a null view, so the call is not counted as a
     * user reject.
     */
    private void rejectCallNow() {
        if (handlerRejectCallNow != null) {
            handlerRejectCallNow.removeCallbacksAndMessages(null);
        }
        handlerRejectCallNow = new Handler();

        // let InCallActivity show first
        handlerRejectCallNow.postDelayed(new Runnable() {
            @Override
            public void run() {
                rejectIncomingCall(null);
            }
        }, 100);
    }

    // delayed call reject after 45 sec
    private void delayedRejectCall() {
        // if call not answered after timeout, call server to reject
        if (this.handlerDelayRejectCall != null) {
            this.handlerDelayRejectCall.removeCallbacksAndMessages(null);
        }
        this.handlerDelayRejectCall = new Handler();

        // The transaction id is captured now. 45 s later the timer acts only if the same incoming
        // call is still current and unanswered, so an older timer cannot reject a newer call.
        final String incomingTxnUuid = Globals.incomingCallTxnUuid;
        this.handlerDelayRejectCall.postDelayed(new Runnable() {
            @Override
            public void run() {

                boolean isOnV2 = UserSettings.currentUserSettings()
                        .getIsOnV2();
                if (!isCallAnswered // an incoming call that have not answered
                        && Globals.isCurrentCallIncoming
                        && Globals.incomingCallTxnUuid
                        .equals(incomingTxnUuid)) {

                    // The server is told about the rejection on a worker thread unless V2 is set.
                    if (!isOnV2) {
                        new Thread() {
                            @Override
                            public void run() {
                                notifyServerOnRejectCall(Globals
                                        .incomingCallTxnUuid);
                            }
                        }.start();
                    }

                    stopRingingSound();
                    stopConnectingSound();
                    stopCallWaitingSound();
                    resetAudioSettings();

                    // user hasn't responded to call in 45 sec. remove
                    // activity so not consume user resources
                    finish();

                    if (threadWaitIncomingCall != null) {
                        threadWaitIncomingCall.interrupt();
                        threadWaitIncomingCall = null;
                    }
                }
            }
        }, 45000);
    }

    /**
     * Closes the screen 500 ms later; with endCurrentCall it first hangs up if isOnCall is still
     * true. A new call to this method replaces any pending quit.
     */
    private void delayedQuit(final boolean endCurrentCall) {
        if (handlerDelayQuit != null) {
            handlerDelayQuit.removeCallbacksAndMessages(null);
        }
        handlerDelayQuit = new Handler();

        handlerDelayQuit.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (endCurrentCall && isOnCall) {
                    hangUpCurrentCall();
                }
                stopRingingSound();
                stopConnectingSound();
                stopCallWaitingSound();
                resetAudioSettings();
                finish();
            }
        }, 500);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The call, search and volume-up and volume-down key releases are consumed here, so the
        // default handling does not get them; the end-call key is passed to the in-call controls
        // panel.
        switch (keyCode) {
            case KeyEvent.KEYCODE_CALL:
                // call key
                return true;
            case KeyEvent.KEYCODE_ENDCALL:
			    return inCallControls.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_SEARCH:
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    private void setNumpadVisible(boolean visible) {
        // Showing the keypad lifts the call controls with a bottom margin of keypad height minus
        // controls height plus one button and three label heights. With a keypad of 960, controls
        // of 672, a 216 button and 40 labels, the margin is 960 - 672 + 336 = 624. Hiding it sets
        // the margin back to zero.
        inCallNumPad.setVisibility(visible ? View.VISIBLE : View.GONE);

        // adjust the call info panels
        int deltaY = clearCallButton.getLayoutParams().height + clearCallButtonText.getLayoutParams().height * 3;
        int newMargin = inCallNumPad.getLayoutParams().height - inCallControls.getLayoutParams().height + deltaY;

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)inCallControls.getLayoutParams();
        if(visible) {
            layoutParams.setMargins(0, 0, 0, newMargin);
        } else {
            layoutParams.setMargins(0, 0, 0, 0);
        }
        inCallControls.setLayoutParams(layoutParams);
    }

    // Shows/hides the transfer, dialpad and hold buttons with their labels
    public void setCallConnectedControls(boolean isConnected) {
        // Only these three buttons depend on a connected call; mute, speaker and end stay visible.
        int visibility = isConnected ? View.VISIBLE : View.GONE;

        transferButton.setVisibility(visibility);
        transferButtonText.setVisibility(visibility);

        dialpadButton.setVisibility(visibility);
        dialpadButtonText.setVisibility(visibility);

        holdButton.setVisibility(visibility);
        holdButtonText.setVisibility(visibility);
    }

    /**
     * reject the waiting call, or hang it up if it was already answered
     */
    public void rejectCallWaiting(View v) {
        // A still-ringing waiting call is declined, and an answered one is hung up; either way its
        // SIP events finish the cleanup in onCallState.
        try {
            if (!hasAnsweredWaitingCall) {
                // reject waiting call
                Globals.writeLogMsg("Rejecting waiting call with ID: "
                        + standbySipCallId);
                SipCommands.declineIncomingCall(Globals.getContext(), sipAccountID,
                        standbySipCallId);
            } else {
                // hangup currently running waiting call
                Globals.writeLogMsg("Hanging up waiting call with ID: "
                        + standbySipCallId);
                Globals.registerPJSIPThread();
                SipCommands.hangUpCall(Globals.getContext(), sipAccountID,
                        standbySipCallId);
            }
        } catch (Exception e) {
            Globals.writeExceptionMsg(e);
        }

        // The main call's saved label comes back and the waiting controls hide.
        inCallNumber.setText(activeCallerNum);
        toggleCallWaitingDisplay(false);
    }

    /**
     * The chronometer base is set so the display counts from the call's first connection. Example:
     * a call first connected at elapsed 10,000 ms and shown again at 75,500 ms gives 65 s, so the
     * base is now minus 65,000 and the display reads 01:05; on first connection the difference is
     * 0 and it starts at 00:00.
     */
    private void updateCallConnectedTimestamps() {
        long elapsedConnectedTime = 0;
        long elapsedTime = SystemClock.elapsedRealtime(); // ms
        // remember time of connected call, ms
        if (!callConnectedTimeStamps.containsKey(activeSipCallId)) {
            // The first CONFIRMED for an id sets its timestamp; later ones, after a hold or swap,
            // keep it.
            callConnectedTimeStamps.put(activeSipCallId, elapsedTime);
        }
        Long connectedTimestamp = callConnectedTimeStamps
                .get(activeSipCallId);
        if (connectedTimestamp != null) {
            elapsedConnectedTime = connectedTimestamp;
        }

        // show call duration since the call was first connected, in whole seconds
        long durationSec = (elapsedTime - elapsedConnectedTime) / 1000;
        Globals.writeLogMsg("Call ID: " + activeSipCallId
                + " connected at: "
                + elapsedConnectedTime);
        in_call_elapsed_time.setBase(SystemClock.elapsedRealtime()
                - (durationSec * 1000));
        in_call_elapsed_time.setVisibility(View.VISIBLE);
        in_call_elapsed_time.start();
        in_call_elapsed_time.setTextColor(Color.GREEN);

            // Each tick moves lastReinviteUpdate forward once more than 25 s have passed since it
            // was last set.
            in_call_elapsed_time
                    .setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                        @Override
                        public void onChronometerTick(Chronometer ch) {
                            long ts = System.currentTimeMillis();

                            long dur = (ts - lastReinviteUpdate) / 1000;
                            if (dur > 25) {
                                lastReinviteUpdate = ts;
                            }
                        }
                    });

        // Marks the incoming call as answered, so onDestroy posts no missed-call notification.
        if (Globals.isCurrentCallIncoming) {
            incomingCallAnswered = System.currentTimeMillis();
        }
    }

    /**
     * swap main call and standby(waiting) call
     *
     * @param shouldHoldMainCall
     */
    private void switchCallWaiting(boolean shouldHoldMainCall) {

        // ensure un-hold
        isHoldOn = false;
        // Two modes: with shouldHoldMainCall the user takes the waiting call, so the main call is
        // held and the two calls swap places; without it the main call has ended and the standby
        // call becomes the only call. Hold is cleared first because the new front call starts
        // un-held unless a branch below says otherwise.
        holdButton.setBackground(getResources().getDrawable(R.drawable.call_hold_disabled));

        // reset timer
        lastReinviteUpdate = System.currentTimeMillis();

        // update call display
        if (shouldHoldMainCall) {
            // The main call's shown name is saved so its on-hold label can be built.
            activeCallerName = inCallName.getText().toString();
            inCallNumber.setText(activeCallerName + " "
                    + getString(R.string.call_waiting_hold));
        } else {
            inCallNumber.setText(standbyCallerNum);
        }
        // The standby name is looked up only if it is still empty, and the large label shows the
        // name or falls back to the number.
        if (standbyCallerName.length() == 0) {
            standbyCallerName = Globals
                    .getContactDisplayNameByNumber(standbyCallerNum);
            if (standbyCallerName.equals("?")) {
                standbyCallerName = Globals
                        .getExtensionDisplayNameByNumber(standbyCallerNum);
            }
            if (standbyCallerName.equals("?")) {
                standbyCallerName = "";
            }
        }
        inCallName.setText(standbyCallerName.length() > 0 ? standbyCallerName
                : standbyCallerNum);

        // hold main call
        boolean handled = true;
        // The main call is held before the standby call is answered or un-held, so only one call
        // is live at a time.
        if (shouldHoldMainCall) {
            try {
                SipCommands.setCallHold(Globals.getContext(), sipAccountID, activeSipCallId,
                        true);
            } catch (Exception ex) {
                Globals.writeLogMsg("Error setting call waiting hold: "
                        + ex.toString());
            }
        }

        try {
            if (hasAnsweredWaitingCall) {
                // unhold standby call
                in_call_state.setText(getString(R.string.call_state_confirmed));
                // An already answered standby call was on hold, so it is un-held when the user
                // switches to it.
                if (shouldHoldMainCall) {
                    SipCommands.setCallHold(Globals.getContext(), sipAccountID,
                            standbySipCallId, false);
                } else {
                    // main call ended, the remaining call stays on hold
                    isHoldOn = true;
                    // The main call ended while the standby call was held, so it stays held, the
                    // button shows that, and the end tone marks the other party leaving.
                    holdButton.setBackgroundResource(R.drawable.call_hold_enabled);
                    playCallEndSound();
                }
            } else {
                // answer waiting call
                if (shouldHoldMainCall) {
                    // A waiting call still ringing is accepted, and from now on the buttons treat
                    // it as answered.
                    in_call_state.setText(getString(R.string.call_state_connecting));
                    SipCommands.acceptIncomingCall(Globals.getContext(), sipAccountID,
                            standbySipCallId);
                    hasAnsweredWaitingCall = true;
                } else {
                    // The main call ended while the waiting call still rings: the screen goes back
                    // to the incoming-call controls with the ringtone on the speaker, and handled
                    // is cleared so no connected timer starts.
                    in_call_state.setText(getString(R.string.call_state_confirmed));
                    inCallControls.setVisibility(View.GONE);
                    incomingCallControls.setVisibility(View.VISIBLE);
                    in_call_state.setText(getString(R.string.call_state_early));
                    isCallAnswered = false;
                    isOnCall = true;
                    in_call_elapsed_time.stop();
                    in_call_elapsed_time.setVisibility(View.GONE);
                    shouldPlayRingTone = true;
                    setSpeakerOn(true);
                    stopCallWaitingSound();
                    startRingingSound();
                    handled = false;
                }
            }
        } catch (Exception ex) {
            // A failed SIP command also skips the timer update below.
            handled = false;
            Globals.writeLogMsg("Error answering call waiting: "
                    + ex.toString());
        }

        // swap main and standby call IDs
        if (shouldHoldMainCall) {
            // switch standby and active call IDs
            int temp = standbySipCallId;
            // Everything that describes a call is swapped together: ids, names and numbers (the
            // main call's live in Globals.lastCalledContact*), direction, incoming caller ids and
            // start times. Hold, hang-up and the history record then act on the call now in front.
            standbySipCallId = activeSipCallId;
            activeSipCallId = temp;
            String tempStr = standbyCallerName;
            standbyCallerName = Globals.lastCalledContactName;
            Globals.lastCalledContactName = tempStr;
            tempStr = standbyCallerNum;
            standbyCallerNum = Globals.lastCalledContactNumber;
            Globals.lastCalledContactNumber = tempStr;
            boolean temp2 = Globals.isCurrentCallIncoming;
            Globals.isCurrentCallIncoming = Globals.isStandbyCallIncoming;
            Globals.isStandbyCallIncoming = temp2;
            tempStr = Globals.standbyIncomingCallCallerID;
            Globals.standbyIncomingCallCallerID = Globals.activeIncomingCallCallerID;
            Globals.activeIncomingCallCallerID = tempStr;

            // update start time
            long start = activeCallStartTime;
            activeCallStartTime = standbyCallStartTime;
            standbyCallStartTime = start;
        } else {
            // make standby call the active call
            activeSipCallId = standbySipCallId;
            // The standby call is promoted into the active slots and the standby slots are
            // emptied, as in the conference case of updateCallUIStatus.
            Globals.activeIncomingCallCallerID = Globals.standbyIncomingCallCallerID;
            Globals.isCurrentCallIncoming = Globals.isStandbyCallIncoming;
            Globals.lastCalledContactNumber = standbyCallerNum;
            Globals.lastCalledContactName = standbyCallerName;

            standbyCallerName = "";
            standbyCallerNum = "";
            standbySipCallId = -1;
            Globals.standbyIncomingCallCallerID = "";
            Globals.isStandbyCallIncoming = false;
        }

        // update controls
        toggleCallWaitingDisplay(shouldHoldMainCall);
        // Only a call that is actually connected gets its timer started or resumed.
        if (handled) {
            updateCallConnectedTimestamps();
        }

        // update options panel
        if (Globals.isCurrentCallIncoming) {
            // Incoming calls never show the settings panel; outgoing ones show it on tall screens.
            in_call_settings_panel.setVisibility(View.GONE);

        } else {
            in_call_settings_panel
                    .setVisibility(showInCallSettings ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 接听waiting call
     */
    public void answerCallWaiting(View v) {
        // answer waiting call
        Globals.writeLogMsg("Accepting waiting call with ID: "
                + standbySipCallId);
        // Swaps to the waiting call, holding the current one.
        switchCallWaiting(true);

        // stop call waiting sound
        stopCallWaitingSound();
    }

    /**
     * reject a ring incoming call
     */
    public void rejectIncomingCall(View v) {
        Globals.writeLogMsg("Rejecting incoming calls");
        // A null view comes from timers, notifications and the call-ended handler, so only button
        // taps count as user rejects in writeCallHistoryRecord.
        isUserReject = v != null; // control missed call

        // ensure that no new incoming calls will be received
        toggleRegistration(false);

        // stop waiting for the incoming call
        if (threadWaitIncomingCall != null) {
            // Stops an accept loop started by answerIncomingCall, so it cannot accept the call
            // being rejected.
            threadWaitIncomingCall.interrupt();
            threadWaitIncomingCall = null;
        }

        // hangup the call
        in_call_state.setText(getString(R.string.call_state_disconnecting));
        try {
            // Declines the active call id, which is -1 if no ringing call was ever recorded.
            SipCommands.declineIncomingCall(Globals.getContext(), sipAccountID, activeSipCallId);
        } catch (Exception e) {
            Globals.writeExceptionMsg(e);
        }

        // stop all sounds
        stopConnectingSound();
        stopRingingSound();
        stopCallWaitingSound();

        // notify the server of the rejected call when not on V2
        boolean isOnV2 = UserSettings.currentUserSettings().getIsOnV2();
        // Unless V2 is set, the server is told about the rejection from a worker thread, because
        // it is a network call.
        if (!isOnV2) {
            threadRejectAPICall = new Thread() {
                @Override
                public void run() {
                    notifyServerOnRejectCall(Globals.incomingCallTxnUuid);
                }
            };
            threadRejectAPICall.start();
        }

        resetAudioSettings();
        // finish leads to onDestroy, which does the remaining cleanup and the missed-call
        // handling.
        finish();
    }

    /**
     * A blocking network call, so the code here starts it only on worker threads. A null
     * transaction id skips it, and any failure is only logged.
     */
    public static void notifyServerOnRejectCall(String incomingCallTxnUuid) {
        try {
            if (incomingCallTxnUuid != null) {
                Globals.writeLogMsg("Notify server to reject SIP incoming call!");

                HoiioAccount hoiioAccount = AccountsController
                        .getCurrentAccount();
                UserSettings us = UserSettings.currentUserSettings();
                HoiioApiService.notifyServerOnIncomingCall(
                        hoiioAccount.getOrgId(), us.getSipUsername(),
                        us.getSipDomain(), us.getMySipExtension(),
                        incomingCallTxnUuid, "reject");
                Globals.writeLogMsg("Successfully notify server to reject SIP incoming call!");
            }
        } catch (Exception e) {
            Globals.writeExceptionMsg(e);
        }
    }

    /**
     * answer the ring incoming call
     */
    public void answerIncomingCall(View v) {
        // update UI
        inCallControls.setVisibility(View.VISIBLE);
        // The screen switches to the in-call controls at once, before the call is accepted.
        incomingCallControls.setVisibility(View.GONE);
        in_call_state.setText(getString(R.string.call_state_connecting));

        stopRingingSound();
        stopConnectingSound();
        stopCallWaitingSound();
        // Answered calls start on the earpiece, or on the headset when SCO is up.
        setSpeakerOn(false);

        // play connecting sound
        this.connectingMediaPlayer = MediaPlayer.create(this,
                R.raw.connecting);
        this.connectingMediaPlayer
                .setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.connectingMediaPlayer
                .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (shouldPlayConnectingSound) {
                            connectingMediaPlayer.start();
                        }
                    }
                });
        try {
            // ensure max volume
            Globals.writeLogMsg("Using maximum ring volume");
            this.connectingMediaPlayer.setVolume(1, 1);
        } catch (Exception e) {
            Globals.writeExceptionMsg(e);
        }
        // The connecting tone loops until the call confirms, when updateCallUIStatus stops it, or
        // until the screen closes. The flag is set after start because it is read only when each
        // pass ends.
        this.connectingMediaPlayer.start();
        shouldPlayConnectingSound = true;

        // wait for call to establish
        try {
            this.threadWaitIncomingCall = new Thread() {
                @Override
                public void run() {
                    // Polls every 250 ms for up to 180 attempts, 45 s in all. A ringing call found
                    // in SipService is adopted as the active call, and the call is accepted as
                    // soon as it is known to be incoming, which onIncomingCall may already have
                    // set before the first poll. Any exception, including the interrupt from
                    // endCall or onDestroy during the sleep, ends the loop.
                    final int attempts = 180; // 45 sec
                    for (int i = 0; i < attempts; i++) {
                        try {
                            // check if we didn't get the call info yet
                            String userSipID = Globals.getSipAccount().getIdUri();
                            Globals.writeLogMsg("Finding incoming call. Attempt #" + i
                                    + ". Account: " + userSipID);
                            Globals.registerPJSIPThread(); // make sure this thread is registered
                            CallInfo ringingInfo = SipService.getRingingIncomingCallInfo(userSipID);
                            if (ringingInfo != null) {
                                int ringingCallID = ringingInfo.getId();

                                String ringingRemoteUri = ringingInfo.getRemoteUri();
                                Globals.writeLogMsg("ringingRemoteUri="
                                        + ringingRemoteUri + " ringingCallID="
                                        + ringingCallID);
                                activeSipCallId = ringingCallID;
                                activeIncomingRemoteUri = ringingRemoteUri;
                                isActiveCallIncoming = true;
                                isOnCall = true;
                            }

                            if (isActiveCallIncoming && isOnCall) {
                                // we found the incoming call, accept
                                Globals.writeLogMsg("Found incoming call");
                                SipCommands.acceptIncomingCall(Globals.getContext(),
                                        sipAccountID,
                                        activeSipCallId);
                                break;
                            }

                            sleep(250); // 0.25 sec
                        } catch (Exception e) {
                            Globals.writeExceptionMsg(e);
                            break;
                        }
                    }
                }
            };
            this.threadWaitIncomingCall.start();

        } catch (Exception e) {
            Globals.writeExceptionMsg(e);
        }

        // notify the server to accept this incoming call when not on V2
        boolean isOnV2 = UserSettings.currentUserSettings().getIsOnV2();
        if (!isOnV2) {
            this.threadNotifyServerOnCallAnswer = new Thread() {

                @Override
                public void run() {
                    // Up to 60 attempts 250 ms apart, about 15 s. Each pass asks for the
                    // registration status and reads isSipConnected, which onRegistration sets from
                    // the reply; once the account is registered, the server is told it can send
                    // the incoming call, and the label changes to establishing.
                    int attemptsLeft = 60;
                    while (attemptsLeft > 0) {
                        try {
                            // get SIP registration status, because we need to
                            // get the right new callID
                            SipCommands.getRegistrationStatus(InCallActivity.this,
                                    Globals.getSipAccount()
                                            .getIdUri());
                            Globals.writeLogMsg("Waiting for SIP registration. Attempt: #"
                                    + (60 - attemptsLeft));

                            if (isSipConnected) {
                                // notify server to expect incoming call
                                try {
                                    Globals.writeLogMsg("Account is registered. Notify server to receive SIP incoming call!");

                                    HoiioAccount hoiioAccount = AccountsController
                                            .getCurrentAccount();
                                    UserSettings us = UserSettings.currentUserSettings();

                                    HoiioApiService.notifyServerOnIncomingCall(
                                            hoiioAccount.getOrgId(),
                                            us.getSipUsername(),
                                            us.getSipDomain(),
                                            us.getMySipExtension(),
                                            Globals.incomingCallTxnUuid,
                                            "registered");
                                    Globals.writeLogMsg("Successfully notify server for SIP incoming call!");

                                    // update call status
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            in_call_state
                                                    .setText(getString(R.string.call_state_establishing));
                                        }
                                    });
                                } catch (Exception e) {
                                    Globals.writeExceptionMsg(e);
                                }
                                // end loop
                                break;
                            } else {
                                Globals.writeLogMsg("SIP account not registered yet");
                                sleep(250); // 0.25 sec
                                attemptsLeft--;
                            }
                        } catch (Exception e) {
                            Globals.writeExceptionMsg(e);
                            break;
                        }
                    }
                }
            };
            this.threadNotifyServerOnCallAnswer.start();
        }
    }

    /**
     * hold active call
     */
    public void toggleHold(View v) {
        // toggle hold status
        isHoldOn = !isHoldOn;

        // The button image follows the new hold state before the SIP command is sent.
        holdButton.setBackground(getResources().getDrawable(isHoldOn ? R.drawable.call_hold_enabled : R.drawable.call_hold_disabled));

        // toggle call hold
        try {
            // Hold applies to the active call and, in a conference, to the standby call too.
            SipCommands.setCallHold(Globals.getContext(), sipAccountID, activeSipCallId, isHoldOn);
            if (is3WayEnabled) {
                SipCommands.setCallHold(Globals.getContext(), sipAccountID, standbySipCallId, isHoldOn);
                if (!isHoldOn) {
                    // After both conference calls are un-held, the audio bridge is rebuilt 2 s
                    // later if the call is still answered and active.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isCallAnswered && isOnCall) {
                                Globals.writeLogMsg("Call unheld, rebridging audio between "
                                        + activeCallerNum + " and " + standbyCallerNum);
                                inCallNumber.setText(String.format(
                                        getString(R.string.txt_conference_talking),
                                        standbyCallerName.length() > 0 ? standbyCallerName
                                                : standbyCallerNum));
                                SipCommands.bridgeCall(Globals.getContext(),
                                        sipAccountID, activeSipCallId,
                                        standbySipCallId);
                            }
                        }
                    }, 2000);
                }
            }
            // A hold release restarts the re-invite clock.
            if (!isHoldOn) {
                lastReinviteUpdate = System.currentTimeMillis();
            }
        } catch (Exception ex) {
            Globals.writeLogMsg("Error setting call hold: " + ex.toString());
        }
    }

    /**
     * show where to pick the call transfer destination from
     * (extensions / phone contacts / keypad)
     */
    public void showInitialTransferOptions() {
        // Option 0 falls through to option 1's code, which uses which to choose between extensions
        // and phone contacts; option 2 asks for a number on a keypad dialog. Listed entries go to
        // the selection screen as a sorted JSON array of strings in item_list, and the choice
        // comes back through the handler set up in onCreate.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.tx_select_dest))
                .setItems(
                        getResources().getStringArray(
                                R.array.tx_select_dest_options1),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case 0:
                                        // select transfer destination from extensions
                                    case 1:
                                        // select transfer destination from extensions or
                                        // phone contacts
                                        try {
                                            // get an ordered list
                                            JSONArray items = new JSONArray();
                                            ArrayList<String> itemList = new ArrayList<String>();

                                            // get selection list
                                            if (which == 0) {
                                                // use extensions
                                                String jsonExtensions = UserSettings
                                                        .currentUserSettings()
                                                        .getExtensionListJson();
                                                JSONObject reader = new JSONObject(
                                                        jsonExtensions);
                                                JSONArray jsonArr = reader
                                                        .getJSONArray("list");
                                                for (int i = 0; i < jsonArr
                                                        .length(); i++) {
                                                    JSONObject jsonObj = (JSONObject) jsonArr
                                                            .get(i);
                                                    String extNum = jsonObj
                                                            .get("extensionKey")
                                                            .toString();
                                                    String extName = jsonObj
                                                            .get("extensionLabel")
                                                            .toString();
                                                    // Entries read "name (number)", or just the number
                                                    // when the label is empty, and entries with neither
                                                    // are skipped. The result handler later takes the
                                                    // number from the last pair of parentheses.
                                                    if (extName.length() > 0) {
                                                        itemList.add(extName
                                                                + " ("
                                                                + extNum
                                                                + ")");
                                                    } else if (extNum.length() > 0) {
                                                        itemList.add(extNum);
                                                    }
                                                }
                                            } else {
                                                // use device phone book
                                                for (Map.Entry<String, ArrayList<String>> entry : Globals.numberForContactNames
                                                        .entrySet()) {
                                                    // Keyed by contact name, so a name with several
                                                    // numbers produces one entry per number.
                                                    String contactName = entry.getKey();
                                                    ArrayList<String> numbers = Globals.numberForContactNames
                                                            .get(contactName);
                                                    for (int i = 0; i < numbers
                                                            .size(); i++) {
                                                        String number = numbers
                                                                .get(i);
                                                        if (contactName.length() > 0) {
                                                            itemList.add(contactName
                                                                    + " ("
                                                                    + number
                                                                    + ")");
                                                        } else if (number.length() > 0) {
                                                            itemList.add(number);
                                                        }
                                                    }
                                                }
                                            }
                                            // Sorting as plain strings orders "name (number)"
                                            // entries by name.
                                            Collections.sort(itemList);

                                            // convert to JSON array
                                            for (int i = 0; i < itemList.size(); i++) {
                                                items.put(itemList.get(i));
                                            }

                                            // show call transfer destination picker
                                            isSelectingNumFor3Way = false;
                                            // The selection screen reports back through
                                            // Globals.destNumberSelectionHandler instead of
                                            // through an activity result.
                                            Intent intent = new Intent(
                                                    InCallActivity.this,
                                                    MultiSelectionActivity.class);
                                            intent.putExtra("item_list",
                                                    items.toString());
                                            startActivity(intent);
                                            dialogTransferCall = null;
                                        } catch (Exception e) {
                                            Globals.writeExceptionMsg(e);
                                        }
                                        break;
                                    case 2:
                                        // select transfer destination from keypad
                                        if (dialogTransferDest != null) {
                                            try {
                                                dialogTransferDest.dismiss();
                                                dialogTransferDest = null;
                                            } catch (Exception e) {
                                                Globals.writeExceptionMsg(e);
                                            }
                                        }

                                        // Set up the input
                                        final EditText input = new EditText(InCallActivity.this);
                                        // 允许输入*和#号
                                        input.setSingleLine(true);
                                        // The phone input type lets * and # be typed as well as
                                        // digits.
                                        input.setInputType(InputType.TYPE_CLASS_PHONE);
                                        input.setMaxLines(1);

                                        dialogTransferDest = new AlertDialog.Builder(
                                                InCallActivity.this)
                                                .setTitle(getString(R.string.txt_phone))
                                                .setView(input)
                                                .setCancelable(false)
                                                .setPositiveButton(
                                                        getString(R.string.btn_ok),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int which) {
                                                                String phone = input.getText().toString()
                                                                        .trim();
                                                                PhoneNumber pn = new PhoneNumber(phone);
                                                                // An invalid number only shows a toast; the dialog
                                                                // still closes.
                                                                if (!pn.isValidNumber()) {
                                                                    Globals.showToastMessage(InCallActivity.this,
                                                                            getString(R.string.error_phone_number_invalid));
                                                                } else {
                                                                    transferToNum(phone);
                                                                }
                                                            }
                                                        })
                                                .setNegativeButton(
                                                        getString(R.string.btn_cancel),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int which) {
                                                            }
                                                        }).show();
                                        // Choosing an option closes the options dialog, so its
                                        // reference is dropped.
                                        dialogTransferCall = null;
                                        break;
                                    default:
                                        dialogTransferCall = null;
                                        break;
                                }
                            }
                        });
        dialogTransferCall = builder.create();
        dialogTransferCall.show();
    }

    /**
     * show where to pick the conference participant from
     */
    public void showAddParticipantDialog() {
        // Same three choices and list building as the transfer picker, but the selection is
        // flagged for a conference participant, so the handler in onCreate calls
        // addParticipantNum.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.txt_select_participant))
                .setItems(
                        getResources().getStringArray(
                                R.array.tx_select_dest_options1),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case 0:
                                        // select participant from extensions
                                    case 1:
                                        // select participant from extensions or
                                        // phone contacts
                                        try {
                                            // get an ordered list
                                            JSONArray items = new JSONArray();
                                            ArrayList<String> itemList = new ArrayList<String>();

                                            // get selection list
                                            if (which == 0) {
                                                // use extensions
                                                String jsonExtensions = UserSettings
                                                        .currentUserSettings()
                                                        .getExtensionListJson();
                                                JSONObject reader = new JSONObject(
                                                        jsonExtensions);
                                                JSONArray jsonArr = reader
                                                        .getJSONArray("list");
                                                for (int i = 0; i < jsonArr
                                                        .length(); i++) {
                                                    JSONObject jsonObj = (JSONObject) jsonArr
                                                            .get(i);
                                                    String extNum = jsonObj
                                                            .get("extensionKey")
                                                            .toString();
                                                    String extName = jsonObj
                                                            .get("extensionLabel")
                                                            .toString();
                                                    if (extName.length() > 0) {
                                                        itemList.add(extName
                                                                + " ("
                                                                + extNum
                                                                + ")");
                                                    } else if (extNum.length() > 0) {
                                                        itemList.add(extNum);
                                                    }
                                                }
                                            } else {
                                                // use device phone book
                                                for (Map.Entry<String, ArrayList<String>> entry : Globals.numberForContactNames
                                                        .entrySet()) {
                                                    String contactName = entry.getKey();
                                                    ArrayList<String> numbers = Globals.numberForContactNames
                                                            .get(contactName);
                                                    for (int i = 0; i < numbers
                                                            .size(); i++) {
                                                        String number = numbers
                                                                .get(i);
                                                        if (contactName.length() > 0) {
                                                            itemList.add(contactName
                                                                    + " ("
                                                                    + number
                                                                    + ")");
                                                        } else if (number.length() > 0) {
                                                            itemList.add(number);
                                                        }
                                                    }
                                                }
                                            }
                                            Collections.sort(itemList);

                                            // convert to JSON array
                                            for (int i = 0; i < itemList.size(); i++) {
                                                items.put(itemList.get(i));
                                            }

                                            // show participant picker
                                            isSelectingNumFor3Way = true;
                                            Intent intent = new Intent(
                                                    InCallActivity.this,
                                                    MultiSelectionActivity.class);
                                            intent.putExtra("item_list",
                                                    items.toString());
                                            startActivity(intent);
                                            dialogAddParticipant = null;
                                        } catch (Exception e) {
                                            Globals.writeExceptionMsg(e);
                                        }
                                        break;
                                    case 2:
                                        // enter participant number on keypad
                                        if (dialogParticipantDest != null) {
                                            try {
                                                dialogParticipantDest.dismiss();
                                                dialogParticipantDest = null;
                                            } catch (Exception e) {
                                                Globals.writeExceptionMsg(e);
                                            }
                                        }

                                        // Set up the input
                                        final EditText input = new EditText(
                                                InCallActivity.this);
                                        // 允许输入*和#号
                                        input.setSingleLine(true);
                                        input.setInputType(InputType.TYPE_CLASS_PHONE);
                                        input.setMaxLines(1);

                                        dialogParticipantDest = new AlertDialog.Builder(
                                                InCallActivity.this)
                                                .setTitle(
                                                        getString(R.string.txt_phone))
                                                .setView(input)
                                                .setCancelable(false)
                                                .setPositiveButton(
                                                        getString(R.string.btn_ok),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int which) {
                                                                String phone = input
                                                                        .getText()
                                                                        .toString()
                                                                        .trim();
                                                                PhoneNumber pn = new PhoneNumber(
                                                                        phone);
                                                                if (!pn.isValidNumber()) {
                                                                    Globals.showToastMessage(
                                                                            InCallActivity.this,
                                                                            getString(R.string.error_phone_number_invalid));

                                                                } else {
                                                                    addParticipantNum(phone);
                                                                }
                                                            }
                                                        })
                                                .setNegativeButton(
                                                        getString(R.string.btn_cancel),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int which) {
                                                            }
                                                        }).show();
                                        // Choosing an option closes the options dialog, so its
                                        // reference is dropped.
                                        dialogAddParticipant = null;
                                        break;
                                    default:
                                        dialogAddParticipant = null;
                                        break;
                                }
                            }
                        });
        dialogAddParticipant = builder.create();
        dialogAddParticipant.show();
    }

    public void addParticipantNum(String num) {
        // The number already in the main call and the user's own extension are refused with a
        // toast.
        if (num.equals(Globals.lastCalledContactNumber)
                || num.equals(UserSettings.currentUserSettings()
                .getMySipExtension())) {
            Globals.showToastMessage(this,
                    getString(R.string.msg_already_in_call));
        } else {
            // ensure 3-way call is enabled
            set3WayConfEnabled(true);

            // update call display
            activeCallerNum = Globals.lastCalledContactNumber;
            // The main caller's details are saved here because the label switches to the
            // conference text.
            activeCallerName = Globals
                    .getContactDisplayNameByNumber(activeCallerNum);
            if (activeCallerName.equals("?")) {
                activeCallerName = Globals
                        .getExtensionDisplayNameByNumber(activeCallerNum);
            }
            if (activeCallerName.equals("?")) {
                activeCallerName = "";
            }
            in_call_state.setText(getString(R.string.txt_conference));

            // make a new call to the 2nd participant
            String userSipID = Globals.getSipAccount().getIdUri();
            Globals.writeLogMsg("Adding 2nd call participant "
                    + num + " using: " + userSipID);
            // Conference mode was turned on first, so the outgoing event for this call files it as
            // the standby call.
            SipCommands.makeCall(Globals.getContext(),
                    userSipID, num);

        }

    }

    public void transferToNum(String num) {
        // Same guard as addParticipantNum: the current party and the user's own extension cannot
        // be transfer targets.
        if (num.equals(Globals.lastCalledContactNumber)
                || num.equals(UserSettings.currentUserSettings()
                .getMySipExtension())) {
            Globals.showToastMessage(this,
                    getString(R.string.msg_already_in_call));
        } else {
            try {
                // send call transfer code, with any leading '+' removed
                String dialNum = num.startsWith("+") ? num.substring(1) : num;
                String tf_code = UserSettings.currentUserSettings()
                        .getCallTransferCode() + dialNum + "#";
                Globals.writeLogMsg("Sending call transfer DTMF: " + tf_code);
                sendDtmfDigits(tf_code, activeSipCallId);

                String msg = String.format(
                        getString(R.string.call_transfer_ok),
                        inCallName.getText(), num);
                Globals.showToastMessage(this, msg);
                // From now on showCallOptions offers a new destination or a cancel.
                isTransferOn = true;
            } catch (Exception e) {
                Globals.writeLogMsg("Error sending DTMF: " + e.toString());
                Globals.showToastMessage(this,
                        getString(R.string.error_generic));
            }
        }
    }

    // show call transfer options
    public void showCallOptions(View v) {
        // An open keypad is closed first by toggling it.
        if (isKeypadOn) {
            showNumpad(v); // if the keypad(dial pad) showed, and we click
            // on another section, required to hide the keypad(dial pad) also.
        }

        if (dialogTransferCall != null) {
            try {
                dialogTransferCall.dismiss();
                dialogTransferCall = null;
            } catch (Exception e) {
                Globals.writeExceptionMsg(e);
            }
        }

        // Without a pending transfer, the menu depends on the call layout; with one, the menu
        // offers a new destination or a cancel.
        if (!isTransferOn) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (!get3WayConfEnabled()) {
                // A visible waiting-call button means a second call is pending, so only transfer
                // is offered at 0. Otherwise menu1 offers add participant at 0 and transfer at 1.
                if(rejectCallWaitingButton.getVisibility() != View.GONE) {
                    builder.setTitle(getString(R.string.tx_select_option))
                            .setItems(getResources().getStringArray(R.array.call_options_menu2),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case 0:
                                                    // select transfer destination
                                                    showInitialTransferOptions();
                                                    dialogCallOptions = null;
                                                    break;
                                                default:
                                                    dialogCallOptions = null;
                                                    break;
                                            }
                                        }
                                    });
                } else {
                    builder.setTitle(getString(R.string.tx_select_option))
                            .setItems(
                                    getResources().getStringArray(
                                            R.array.call_options_menu1),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            switch (which) {
                                                case 0:
                                                    // add call participant
                                                    showAddParticipantDialog();
                                                    dialogCallOptions = null;
                                                    break;
                                                case 1:
                                                    // select transfer destination
                                                    showInitialTransferOptions();
                                                    dialogCallOptions = null;
                                                    break;
                                                default:
                                                    dialogCallOptions = null;
                                                    break;
                                            }
                                        }
                                    });
                }

            } else {
                // show call participant removal options
                ArrayList<String> menuOpts = new ArrayList<String>();
                // In a conference, item 0 removes the main party, item 1 removes the standby party
                // and item 2 goes back; each label uses the name when known, otherwise the number.
                String opt = getString(R.string.mnu_conf_remove_party);
                if (activeCallerName != null && activeCallerName.length() > 0) {
                    menuOpts.add(String.format(opt, activeCallerName));
                } else {
                    menuOpts.add(String.format(opt, activeCallerNum));
                }

                opt = getString(R.string.mnu_conf_remove_party);
                if (standbyCallerName != null
                        && standbyCallerName.length() > 0) {
                    menuOpts.add(String.format(opt, standbyCallerName));
                } else {
                    menuOpts.add(String.format(opt, standbyCallerNum));
                }

                menuOpts.add(getString(R.string.mnu_conf_back));
                builder.setTitle(getString(R.string.mnu_conf_options));
                builder.setItems(menuOpts.toArray(new String[0]),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        // hang up main call
                                        Globals.writeLogMsg("Hangup main call ID: "
                                                + activeSipCallId + " for "
                                                + activeCallerName);
                                        inCallNumber
                                                .setText(String
                                                        .format(getString(R.string.txt_conference_leaving),
                                                                activeCallerName));
                                        // Hanging up the main call leads to the DISCONNECTED
                                        // handling in updateCallUIStatus, which promotes the
                                        // standby party.
                                        hangUpCurrentCall();
                                        dialogCallOptions = null;
                                        break;
                                    case 1:
                                        // hang up standby call
                                        Globals.writeLogMsg("Hangup standby call ID: "
                                                + standbySipCallId + " for "
                                                + standbyCallerName);
                                        inCallNumber
                                                .setText(String
                                                        .format(getString(R.string.txt_conference_leaving),
                                                                standbyCallerName));
                                        // Hanging up the standby call leads to its DISCONNECTED
                                        // event in onCallState, which leaves conference mode.
                                        hangUpStandbyCall();
                                        dialogCallOptions = null;
                                        break;
                                    default:
                                        dialogCallOptions = null;
                                        break;
                                }
                            }
                        });
            }
            // The options dialog is kept so a hang-up can dismiss it.
            dialogCallOptions = builder.create();
            dialogCallOptions.show();
        } else {
            // cancel transfer or select a new number
            Globals.writeLogMsg("Show dialog for transferring calls or cancelling transfer");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Item 0 picks a new destination; item 1 sends the configured cancel code as DTMF on
            // the active call.
            builder.setTitle(getString(R.string.tx_select_option))
                    .setItems(
                            getResources().getStringArray(
                                    R.array.tx_select_dest_options2),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    switch (which) {
                                        case 0:
                                            // select new call transfer destination
                                            showInitialTransferOptions();
                                            dialogTransferCall = null;
                                            break;
                                        case 1:
                                            // cancel current call transfer
                                            Globals.writeLogMsg("Cancel current call transfer");
                                            try {
                                                String cxl_code = UserSettings
                                                        .currentUserSettings()
                                                        .getCancelCallTransferCode();
                                                Globals.writeLogMsg("Sending call transfer cancel DTMF: "
                                                        + cxl_code);
                                                sendDtmfDigits(cxl_code,
                                                        activeSipCallId);

                                                String msg = getString(R.string.call_transfer_canceled);
                                                Globals.showToastMessage(InCallActivity.this,
                                                        msg);
                                                // Cleared only when the cancel DTMF was sent without
                                                // an exception.
                                                isTransferOn = false;
                                            } catch (Exception e) {
                                                Globals.writeLogMsg("Error sending DTMF: "
                                                        + e.toString());
                                                Globals.showToastMessage(InCallActivity.this,
                                                        getString(R.string.error_generic));
                                            }
                                            dialogTransferCall = null;
                                            break;
                                        default:
                                            dialogTransferCall = null;
                                            break;
                                    }
                                }
                            });
            dialogTransferCall = builder.create();
            dialogTransferCall.show();
        }
    }

    public void toggleMute(View v) {
        // toggle mute status
        isMuteOn = !isMuteOn;

        // The button image follows the new mute state.
        muteButton.setBackground(getResources().getDrawable(isMuteOn ? R.drawable.call_mute_enabled : R.drawable.call_mute_disabled));

        setMicMuted(isMuteOn);
    }

    // try to mute/unmute the mic even in bluetooth mode.
    private void setMicMuted(boolean bMuted) {
        // The current mode is saved, communication mode is set for the mute call, and the saved
        // mode is then restored.
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        int nAudioMode = am.getMode();
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        am.setMicrophoneMute(bMuted);
        am.setMode(nAudioMode);
    }

    public void showNumpad(View v) {
        // toggle keypad visibility
        isKeypadOn = !isKeypadOn;
        // The button is a toggle, so a second tap hides the keypad again.
        setNumpadVisible(isKeypadOn);

        dialpadButton.setBackground(getResources().getDrawable(isKeypadOn ? R.drawable.call_keypad_enabled : R.drawable.call_keypad_disabled));
    }

    // global method to reset the audio settings
    public static void resetAudioSettings() {
        // reset audio settings to normal
        Globals.writeLogMsg("Setting AudioManager.MODE_NORMAL");
        // Uses the application context, so it can run from static code and after this activity has
        // finished. A mode that did not change is only logged.
        AudioManager m_amAudioManager = (AudioManager) Globals.getContext()
                .getSystemService(Context.AUDIO_SERVICE);
        m_amAudioManager.setMode(AudioManager.MODE_NORMAL);
        if (m_amAudioManager.getMode() != AudioManager.MODE_NORMAL) {
            Globals.writeLogMsg("Failure to set audio mode to MODE_NORMAL");
        }
    }

    // toggle speaker-earpiece or bluetooth handset
    private void setSpeakerOn(boolean hasSpeakerOn) {
        // update the speaker button background
        speakerButton.setBackground(getResources().getDrawable(hasSpeakerOn ? R.drawable.call_speaker_enabled : R.drawable.call_speaker_disabled));

        try {
            // switch between SPEAKER and EARPIECE
            AudioManager am = (AudioManager) Globals.getContext().getSystemService(
                    AUDIO_SERVICE);

            // Communication mode is set before routing. With a Bluetooth headset, routing changes
            // only once SCO is connected, and until then only the button image changes; without
            // one, the speakerphone follows hasSpeakerOn and SCO is switched off.
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (Globals.isBluetoothHeadsetConnected()) {
                // The SCO flag comes from the receiver registered in onCreate.
                if (Globals.isScoConnected) {
                    // a bluetooth headset is connected, so use the correct routing
                    am.startBluetoothSco();
                    if (hasSpeakerOn) {
                        Globals.writeLogMsg("Not using bluetooth headset but speakerphone.");
                        am.setSpeakerphoneOn(true);
                        am.setBluetoothScoOn(false);

                    } else {
                        Globals.writeLogMsg("Using bluetooth headset.");
                        am.setSpeakerphoneOn(false);
                        am.setBluetoothScoOn(true);
                    }
                } else {
                    // a bluetooth headset connected, but SCO is not connected yet
                    Globals.writeLogMsg("Waiting for bluetooth headset to be connected");
                }
            } else {
                // bluetooth headset not connected, so use the default speaker/earpiece
                Globals.writeLogMsg("No bluetooth. Using speakerphone: " + hasSpeakerOn);
                am.setSpeakerphoneOn(hasSpeakerOn);
                am.setBluetoothScoOn(false);
            }

        } catch (Exception ex) {
            Globals.writeLogMsg("Error switching speaker/earpiece: " + ex.toString());
        }
    }

    // toggle speaker
    public void toggleSpeaker(View v) {
        // The value passed on is the toggled field.
        isSpeakerOn = !isSpeakerOn;

        setSpeakerOn(isSpeakerOn);
    }

    // hang up and request server to free call resources
    public void endCall(View v) {
        Globals.writeLogMsg("User ends call");
        // Unless V2 is set, an incoming call that was never answered is reported to the server as
        // rejected from a worker thread.
        boolean isOnV2 = UserSettings.currentUserSettings().getIsOnV2();
        // notify the server of an unanswered incoming call when not on V2
        if (Globals.isCurrentCallIncoming && !isCallAnswered && !isOnV2) {
            threadRejectAPICall = new Thread() {
                @Override
                public void run() {
                    notifyServerOnRejectCall(Globals.incomingCallTxnUuid);
                }
            };
            threadRejectAPICall.start();
        }

        // stop waiting for the incoming call
		if (threadWaitIncomingCall != null) {
            // Stops an accept loop started by answerIncomingCall.
            threadWaitIncomingCall.interrupt();
            threadWaitIncomingCall = null;
        }
        in_call_state.setText(getString(R.string.call_state_disconnecting));

        // stop all sounds playing for incoming call
        stopConnectingSound();
        stopCallWaitingSound();

        // if outgoing call (e.g. before remote answers), instead of hangup, turn off SIP service
        if (!Globals.isCurrentCallIncoming && !isCallAnswered
                && isOnCall) {
            // An outgoing call not yet answered is ended by stopping the SIP service instead of
            // hanging up.
            Globals.stopSipService();
        } else {
            // In a conference the standby call is hung up as well.
            hangUpCurrentCall();
            if (get3WayConfEnabled()) {
                hangUpStandbyCall();
            }
        }

        // reset audio
        resetAudioSettings();

        // exit after some time
        if (get3WayConfEnabled() || standbySipCallId < 0) {
            // The screen closes here only in a conference or with no standby call. With a waiting
            // call pending it stays open, and the main call's disconnect event then switches to
            // the waiting call.
            delayedQuit(false);
        }
    }

    public void sendDtmf(View v) {
        // Runs only on the first tap of this screen.
        if (!hasSentDtmf) {
            // clear the call state label and prepare for DTMF
            in_call_state.setText("");
            hasSentDtmf = true;
        }

        // The button's tag holds the digit text: taps on 1, 2 and # make the label read 12#. A
        // failed send shows its message as a toast.
        String digits = v.getTag()
                .toString();
        String stateText = in_call_state.getText()
                .toString();
        in_call_state.setText(stateText + digits);

        try {
            sendDtmfDigits(digits, activeSipCallId);
        } catch (Exception e) {
            Globals.showToastMessage(this, e.getMessage());
        }
    }

    private void sendDtmfDigits(String digits, int callID) {
        // Digits always go through the SIP account that last reported registration.
        SipCommands.sendDTMF(Globals.getContext(), sipAccountID, callID, digits);
    }

    protected void updateCallSettings() {
        // The DNC status is used directly as an index into dnc_status_options, so it must lie
        // within that array; the forwarding and DND labels come from HomeScreenFragment's static
        // switches.
        int dncStatus = UserSettings.currentUserSettings().getDncStatus();

        textViewDNCSettings.setText(getResources().getStringArray(R.array.dnc_status_options)[dncStatus]);

        boolean isEnabled = UserSettings.currentUserSettings().getCallRecording();
        textViewRecSettings.setText(isEnabled ? getString(R.string.txt_enabled) : getString(R.string.txt_disabled));

        textViewCallFwdSettings.setText(HomeScreenFragment.switchCallForwardingOn ? R.string.txt_enabled : R.string.txt_disabled);
        textViewDNDSettings.setText(HomeScreenFragment.switchDNDOn ? R.string.txt_enabled : R.string.txt_disabled);

    }

    // reinvite call when network changes
    @Override
    public void networkAvailable() {

        try {
            // Only an answered call is re-invited after a network change; the standby call is
            // added when its id is above zero.
            if (isOnCall && activeSipCallId >= 0 && isCallAnswered) {
                Globals.writeLogMsg("Network changed. Reinviting SIP ...");
                SipCommands.setCallReinviteUpdate(Globals.getContext(), sipAccountID, activeSipCallId);
                if (standbySipCallId > 0) {
                    SipCommands.setCallReinviteUpdate(Globals.getContext(), sipAccountID, standbySipCallId);
                }
                lastReinviteUpdate = System.currentTimeMillis();
            } else {
                Globals.writeLogMsg("Network changed. No connected calls yet.");
            }
        } catch (Exception ex) {
            Globals.writeLogMsg("Error reinviting call upon network changes: " + ex.toString());
        }
    }

    private void set3WayConfEnabled(boolean is3WayConfEnabled) {
        is3WayEnabled = is3WayConfEnabled;
        // The dial pad is disabled while a conference is on and enabled again when it ends.
        dialpadButton.setEnabled(!is3WayConfEnabled);
    }

    private boolean get3WayConfEnabled() {
        return is3WayEnabled;
    }

    @Override
    public void networkUnavailable() {
        Globals.writeLogMsg("Network disconnected");
    }

    @Override
    public void onBackPressed() {
        // do nothing.
    }

}
