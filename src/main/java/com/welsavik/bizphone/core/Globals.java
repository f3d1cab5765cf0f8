/*
 * Holds the app's process-wide state and helpers as static members, used from activities, services
 * and worker threads alike. A launch goes through onAppLaunch: with a completed login it starts
 * the SIP service, registers the push token and opens the main screen; otherwise it opens the
 * login screen. A login runs in this order: performLoginWithOrgList asks for an organization and
 * hands off to LoginProgressActivity, then proceedToLoginWithInfo stores identity data and calls
 * loginWithAccountIndex on the UI thread. loginWithAccountIndex runs the account requests on its
 * own thread, writes SIP and voicemail settings through updateBizPhoneAccountDetails, and then,
 * back on the UI thread, sets the login flag and starts SIP. Screens register Handler fields here
 * to receive progress and refresh messages, and nearly every helper reports through writeLogMsg,
 * which appends to a file on external storage only while debug mode is on.
 */
package com.welsavik.bizphone.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.welsavik.bizphone.R;
import com.welsavik.bizphone.app.phone.InCallActivity;
import com.welsavik.bizphone.app.phonebook.AccountsController;
import com.welsavik.bizphone.app.settings.LoginActivity;
import com.welsavik.bizphone.app.settings.LoginProgressActivity;
import com.welsavik.bizphone.core.account.HoiioAccount;
import com.welsavik.bizphone.core.account.HoiioAccountDb;
import com.welsavik.bizphone.sdk.api.APIResponse;
import com.welsavik.bizphone.sdk.other.Country;
import com.welsavik.bizphone.sdk.other.CountryUtility;
import com.welsavik.bizphone.sdk.other.PhoneNumber;
import com.welsavik.siplib.Model.SipAccount;
import com.welsavik.siplib.SipCommands;
import com.welsavik.siplib.SipService;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has only static members and is never instantiated in the shown code, so every field is one
 * shared copy for the whole process.
 */
public class Globals {

    /**
     * The four latestCallHistory lists are parallel: index i in each list describes the same call,
     * and addTemporaryCallHistoryEntry appends to all four together so their sizes stay equal.
     */
    public static ArrayList<String> latestCallHistoryNumberList = new ArrayList<>(); // To show most recent ones during call before call history is written to disk
    public static  ArrayList<Constants.CallLogStatus> latestCallHistoryStatusList = new ArrayList<>(); // To show most recent ones during call before call history is written to disk
    public static  ArrayList<Long> latestCallHistoryDateList = new ArrayList<>(); // To show most recent ones during call before call history is written to disk
    public static  ArrayList<Long> latestCallHistoryDurationList = new ArrayList<>(); // To show most recent ones during call before call history is written to disk
    public static long lastFetchedCallHistoryAPI = 0;

    public static BroadcastReceiver scoReceiver = null;
    public static boolean isScoConnected = false;

    public static String activeIncomingCallCallerID = "";
    public static String standbyIncomingCallCallerID = "";
    public static boolean hasWrittenTempMissedEntry = false;
    public static String incomingCallTxnUuid = "";
    public static boolean isCurrentCallIncoming = false;
    public static boolean isStandbyCallIncoming = false;
    public static boolean shouldIgnoreMissedCallHistory = false;

    /**
     * Filled by sendPushRegistrationToServer and read by removePushToken; an empty or null value
     * means no token was obtained, and removePushToken then does nothing.
     */
    public static String firebaseToken = "";
    public static long lastIncomingCallTimeStamp = 0;

    /**
     * Set through setHoiioPhoneActivity and passed by onReceiveUri as the context for starting a
     * call; it stays null until a screen stores itself here.
     */
    private static HoiioPhoneActivity mActivity = null;

    /**
     * The 30-second timer in scheduleLoadingDialog acts only while this is non-null, so dismissing
     * the dialog and setting this to null before then stops the timeout toast from appearing.
     */
    public static ProgressDialog loadingDialog = null;
    /**
     * The Handler fields are set by the screens that want the matching messages; null means nobody
     * is listening, and senders such as setLoginProgress check for that before posting.
     */
    public static Handler backPressedHandler = null;
    public static Handler incomingCallEndedHandler = null;
    /**
     * Each EXTRA_MESSAGE constant is a Message.what code paired with the handler declared next to
     * it; loginWithAccountIndex sends EXTRA_MESSAGE_REFRESH_CALL_HISTORY this way.
     */
    public static final int EXTRA_MESSAGE_INCOMING_ENDED = 34945;
    /**
     * Receives one message per login stage, with the percentage carried as Message.what: 40 in
     * proceedToLoginWithInfo, then 60, 70, 90 and 100 in loginWithAccountIndex.
     */
    public static Handler loginProgressHandler = null;
    public static Handler refreshCallHistoryHandler = null;
    public static final int EXTRA_MESSAGE_REFRESH_CALL_HISTORY = 34952;
    public static Handler destNumberSelectionHandler = null;
    public static Handler transferDestCancelHandler = null;
    public static final int EXTRA_MESSAGE_TRANSFER_DEST_CANCEL = 34960;
    public static String lastSelectedMultiNum = "";
    public static final int EXTRA_MESSAGE_DEST_NUM_SELECTED = 34969;
    public static Handler countryCodeChangeHandler = null;
    public static final int EXTRA_MESSAGE_COUNTRY_CODE_CHANGE = 30583;
    public static String lastSelectedCountryCode = "";
    public static String lastCalledContactName = "";
    public static String lastCalledContactNumber = "";

    /**
     * Filled by downloadAccountAvatarsForResources; when a URL is missing or its download fails
     * the field keeps its earlier value, which is null on a fresh start.
     */
    public static Drawable profileAvatarDrawable = null;
    public static Drawable companyAvatarDrawable = null;

    public static ArrayList<String> allSuggestedNumbers = new ArrayList<>();
    public static ArrayList<JSONObject> allSuggestions = new ArrayList<>();

    //Rounded icon sizes
    public static int dialpadCallBtnWidth = 0;
    /**
     * These sizes stay 0 until initDefaultUIVars runs and fills them from the drawable resources.
     */
    public static int dialpadCallBtnHeight = 0;
    public static int dialpadDigitBtnHeight = 0;
    public static int dialpadDigitBtnWidth = 0;
    public static int endCallBtnWidth = 0;
    public static int endCallBtnHeight = 0;

    public static Handler loginLoadingHandler = null;
    public static Handler loginDoneHandler = null;
    public static HashMap<String, ArrayList<String>> numberForContactNames = new HashMap<>();

    /**
     * Helpers that take no Context parameter use this, which delegates to the application-wide
     * context instead of an activity.
     */
    public static Context getContext() {
        return HoiioApplication.getSharedApplicationContext();
    }

    /**
     * Returns null when no application context is available yet; getContactDisplayNameByNumber
     * then throws inside its own try and returns an empty string.
     */
    public static ContentResolver getContentResolver(){
        if( getContext() != null )
            return getContext().getContentResolver();
        else
            return null;
    }

    public static HoiioPhoneActivity getHoiioPhoneActivity() {
        return mActivity;
    }

    public static void setHoiioPhoneActivity(HoiioPhoneActivity activity) {
        mActivity = activity;
    }

    /**
     * With inJustDecodeBounds set, decodeResource loads no pixels and fills only outWidth and
     * outHeight, so the three resources are measured without allocating bitmaps.
     */
    public static void initDefaultUIVars(Resources res) {

        //Get rounded bar icon height and width information
        final BitmapFactory.Options callBtn = new BitmapFactory.Options();
        callBtn.inJustDecodeBounds = true;
        final BitmapFactory.Options digitBtn = new BitmapFactory.Options();
        digitBtn.inJustDecodeBounds = true;
        final BitmapFactory.Options endBtn = new BitmapFactory.Options();
        endBtn.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, R.drawable.call_normal, callBtn);
        BitmapFactory.decodeResource(res, R.drawable.pad_0_normal, digitBtn);
        BitmapFactory.decodeResource(res, R.drawable.end_normal, endBtn);
        dialpadCallBtnHeight = callBtn.outHeight;
        dialpadCallBtnWidth = callBtn.outWidth;
        dialpadDigitBtnWidth = digitBtn.outWidth;
        dialpadDigitBtnHeight = digitBtn.outHeight;
        endCallBtnWidth = endBtn.outWidth;
        endCallBtnHeight = endBtn.outHeight;
    }

    /**
     * Shows the "initiating call" progress dialog and starts a 30-second timer; if the dialog is
     * still recorded when the timer fires, it is dismissed and a no-internet toast is shown. new
     * Handler() binds to the calling thread's Looper, so this must be called on a thread that has
     * one, such as the UI thread.
     */
    public static void scheduleLoadingDialog(final Context context) {

        // If show throws, for example on a context that cannot host a dialog, loadingDialog keeps
        // its previous value and the timer below is still scheduled.
        try {
            loadingDialog = ProgressDialog.show(context, null, context.getString(R.string.msg_initiate_call_msg));
        }
        catch (Exception ex) {
            writeExceptionMsg(ex);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // An empty catch follows, so a dismiss or toast that fails after the screen is
                // gone is silently ignored.
                if( loadingDialog != null ) {
                    try {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                        showToastMessage(context, context.getString(R.string.error_no_internet));
                    }
                    catch (Exception ex) { }
                }
            }
        }, 30000);
    }

    /**
     * The login flag is the only switch: a completed login starts SIP first, then sends the push
     * token, then opens the main screen; anything else goes to the login screen.
     */
    public static void onAppLaunch() {

        if( UserSettings.getLoginCompleted() ) {
            //Already logged in
            Globals.startSipService();
            sendPushRegistrationToServer();
            gotoMainScreen(null);
        }
        else
            gotoStartScreen(null);
    }

    /**
     * Builds two lists in step from the organization JSON, names for the dialog and uuids for the
     * login, so the dialog's clicked index selects the matching uuid. Every field of an
     * organization is read before either list is appended, so an entry that lacks
     * billingInfo.name, uuid or isPartner throws, is logged and adds to neither list, which keeps
     * the two lists aligned.
     */
    public static void performLoginWithOrgList(final Context context, JSONArray organizations) {

        //List organizations and let user to select
        ArrayList<String> myOrgNames = new ArrayList<>();
        final ArrayList<String> myOrgUuids = new ArrayList<>();
        for (int i=0; i<organizations.length(); ++i){
            try {
                JSONObject anOrg = organizations.getJSONObject(i);
                String organizationName = anOrg.getJSONObject("billingInfo").getString("name");
                String organizationUuid = anOrg.getString("uuid");

                // getBoolean throws when isPartner is absent, which skips the organization through
                // the catch below; partner organizations are logged and left out of the choice.
                boolean isPartner = anOrg.getBoolean("isPartner");
                if( isPartner )
                    writeLogMsg("Ignoring partner org: " + organizationName);
                else {
                    myOrgNames.add(organizationName);
                    myOrgUuids.add(organizationUuid);
                }
            }
            catch (Exception ex) {
                writeExceptionMsg(ex);
            }
        }

        writeLogMsg("Total organizations: " + myOrgNames.size());

        // With no usable organization the user gets a toast and no dialog, and the login goes no
        // further from here.
        if (myOrgNames.size() > 0) {
            final String[] myOrgNameArray = myOrgNames.toArray(new String[myOrgNames.size()]);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The dialog is not cancelable, so choosing an organization is the only way to close
            // it.
            builder.setCancelable(false).setTitle(context.getString(R.string.txt_login_select_org)).setItems(myOrgNameArray, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                        String orgUuid = myOrgUuids.get(which);
                        String sessionToken = UserSettings.currentUserSettings().getSessionToken();

                        Globals.writeLogMsg("Login using " + myOrgNameArray[which] + ". Uuid = " + orgUuid);

                    // LoginProgressActivity receives the stored session token and the chosen
                    // organization uuid as the session_token and org_uuid extras.
                    Intent loginIntent = new Intent(context, LoginProgressActivity.class);
                    loginIntent.putExtra("session_token", sessionToken);
                    loginIntent.putExtra("org_uuid", orgUuid);

                    context.startActivity(loginIntent);
                }
            });

            AlertDialog dialog1 = builder.create();
            dialog1.show();
        } else {
            Globals.writeLogMsg("No active BizPhone organizations");
            Globals.showToastMessage(context, context.getString(R.string.msg_login_no_org));
        }
    }

    /**
     * Makes the identity and account-list requests on the calling thread, stores the mobile number
     * and session in UserSettings, finds the requested account's index among the active accounts,
     * and finally posts loginWithAccountIndex to the UI thread. Throws when the identity response
     * is not JSON or lacks mobileNumber, and then no settings are written.
     */
    public static void proceedToLoginWithInfo(String sessionToken, String accountUuid, Activity activity) throws Exception {

        final APIResponse identityInfoResp = HoiioApiService.getAccountIdentities(sessionToken);

        JSONObject identityInfo = new JSONObject(identityInfoResp.getRawData());
        String mobileNumber = identityInfo.getString("mobileNumber");
        // The org.json getString call returns a JSON null as the text "null", so that text, an
        // empty value, or something like " NULL " is all normalized to "" before being stored as
        // the current mobile.
        if( mobileNumber == null || mobileNumber.length() == 0 || mobileNumber.toLowerCase().trim().equals("null") ) mobileNumber = "";

        writeLogMsg("User identified. Mobile is: " + mobileNumber);

        String deviceUID = UserSettings.currentUserSettings().getDeviceUUID();
        UserSettings.setCurrentMobile(mobileNumber);
        UserSettings.currentUserSettings().setSessionToken(sessionToken);
        UserSettings.currentUserSettings().setDeviceUID(deviceUID);

        // This is the first progress report of the login; loginWithAccountIndex continues from 60.
        setLoginProgress(40);

        // This response goes to loginWithAccountIndex, which passes it to updateAccountDetails,
        // where its countryCode field chooses the country code.
        final APIResponse profileResp = HoiioApiService.getAccountIdentities(UserSettings.currentUserSettings().getSessionToken());

        // The account list is fetched before HoiioAccountDb.getAllActive is read on the next line.
        AccountsController.fetchAccountList(accountUuid);

        List<HoiioAccount> availableAccounts = HoiioAccountDb.getAllActive();
        // index stays 0 when no active account has the requested uuid, so the first active account
        // is used; if several match, the last match wins.
        int index = 0;
        for (int i=0; i<availableAccounts.size(); ++i) {
            HoiioAccount anAcc = availableAccounts.get(i);
            if( anAcc.getUuid().equals(accountUuid) ) {
                index = i;
                writeLogMsg("Using account " + accountUuid + " to login. Account name is: " + anAcc.getName());
            }
        }

        // Get user profile photo from getAccountIdentities().
        try {
            String userProfilePhotoUrl = identityInfo.getString("photoUrl");
            if (userProfilePhotoUrl.length() > 0) {
                UserSettings.currentUserSettings().setProfilePhoto(userProfilePhotoUrl);
            } else {
                UserSettings.currentUserSettings().setProfilePhoto("");
            }
        } catch (Exception e) {
            writeLogMsg("Error getting personal avatar failed: " + e.toString());
        }

        // Final copies are needed because the anonymous Runnable captures them; it runs
        // loginWithAccountIndex on the UI thread, which then starts its own worker thread.
        final int selectedAccountIndex = index;
        final String fMobileNumber = mobileNumber;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loginWithAccountIndex(activity, selectedAccountIndex, fMobileNumber, profileResp, false);
            }
        });
    }

    /**
     * Downloads the profile photo and then the company logo, one blocking network read each, so it
     * must run off the UI thread; loginWithAccountIndex calls it from its worker thread. The two
     * parts have separate try blocks, so a failure in the first still lets the second run, and
     * catching Throwable also covers errors raised while decoding the image.
     */
    public static void downloadAccountAvatarsForResources(Resources res) {

        // Download your own profile photo, then the company avatar.
        try {
            String myProfileURL = UserSettings.currentUserSettings().getProfilePhotoURL();
            // The text "null" is treated like an absent URL, the same way JSON nulls are handled
            // elsewhere in this class.
            if( myProfileURL != null && myProfileURL.length() > 0 && !myProfileURL.equals("null")) {
                writeLogMsg("Downloading profile avatar: " + myProfileURL);

                URL profileURL = new URL(myProfileURL);
                InputStream profileStream = profileURL.openConnection().getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(profileStream);
                profileStream.close();
                profileAvatarDrawable = new BitmapDrawable(res, bitmap);
                writeLogMsg("Finished downloading profile avatar.");
            } else {
                writeLogMsg("No profile avatar found.");
            }
        } catch (Throwable ex) {
            writeLogMsg("Error downloading profile avatar: " + ex.getMessage());
        }

        try {
            // When there is no current account, the call throws and the catch below logs it as a
            // failed company avatar.
            String myCompanyProfileAvatarUrl = AccountsController.getCurrentAccount().getLogoUrl();
            if( myCompanyProfileAvatarUrl != null && myCompanyProfileAvatarUrl.length() > 0 && !myCompanyProfileAvatarUrl.equals("null")) {
                writeLogMsg("Downloading company avatar: " + myCompanyProfileAvatarUrl);

                URL url = new URL(myCompanyProfileAvatarUrl);
                InputStream companyStream = url.openConnection().getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(companyStream);
                companyStream.close();
                companyAvatarDrawable = new BitmapDrawable(res, bitmap);
                writeLogMsg("Finished downloading company avatar");
            } else {
                writeLogMsg("No company avatar found.");
            }
        } catch (Throwable ex) {
            writeLogMsg("Error downloading company avatar: " + ex.getMessage());
        }
    }

    /**
     * Takes everything after the last slash of the URI as the number to dial; for a URI whose text
     * ends in /12345, the number is 12345. A call is placed only when logged in, when the number
     * validates, and when no call is active or ringing.
     */
    public static void onReceiveUri(Uri uri) {
        String uriString = uri.toString();
        writeLogMsg("Received URI: " + uriString);
        try {
            if( UserSettings.getLoginCompleted()) {
                int slashIndex = uriString.lastIndexOf("/");
                // lastIndexOf returns -1 when there is no slash, which is the invalid-URI case.
                if( slashIndex >= 0 ) {
                    String phoneNumber = uriString.substring(slashIndex + 1).trim();
                    PhoneNumber pn = new PhoneNumber(phoneNumber);
                    if(pn.isValidNumber()){
                        if(!InCallActivity.isOnCall && !InCallActivity.shouldPlayRingTone) {
                            writeLogMsg("Calling: " + phoneNumber);
                            lastCalledContactNumber = phoneNumber;
                            lastCalledContactName = Globals.getContactDisplayNameByNumber(phoneNumber);
                            // getContactDisplayNameByNumber returns "?" when no contact matches,
                            // and that marker is not kept as a name.
                            if (lastCalledContactName.equals("?")) lastCalledContactName = "";

                            showSIPCallingUIToNumber(getHoiioPhoneActivity(), pn);
                        }else{
                            writeLogMsg("Cannot make call. Another call is in progress");
                        }
                    }
                    else{
                        writeLogMsg("Invalid phone number: " + phoneNumber);
                    }
                }
                else
                    writeLogMsg("Invalid custom URI");
            }
            else
                writeLogMsg("Not logged in. Unable to make call.");
        }
        catch (Exception ex) {
            writeLogMsg("Error handling custom URI: " + ex.toString());
        }
    }

    /**
     * Resets the country code, caller number and calling method to their defaults first, so any
     * failure later in the method leaves those defaults in place. The country then comes from the
     * response's two-letter countryCode, or from the caller number when the code is not
     * recognized; for example, a response without countryCode throws in the getString call, which
     * leaves callFrom set but the country code at its default.
     */
    public static void updateAccountDetails(String callFrom, APIResponse response) {

        try {

            // Default values for calling.
            UserSettings.currentUserSettings().setCountryCode("65"); //Fixed for now
            UserSettings.currentUserSettings().setCallFrom("");
            UserSettings.currentUserSettings().setCallingMethod((byte) 6);

            JSONObject resp = new JSONObject(response.getRawData());

            if (callFrom != null && callFrom.length() > 0) {
                UserSettings.currentUserSettings().setCallFrom(callFrom);

                //Auto detect country code from the server, falling back to the number
                Country myCountry = CountryUtility.getCountryFromAbbrev2(resp.getString("countryCode"));
                if (myCountry == null) {
                    myCountry = CountryUtility.getCountryFromNumber(callFrom);
                }
                if (myCountry != null)
                    UserSettings.currentUserSettings().setCountryCode(myCountry.getCc());
            }
        }
        catch (Exception ex) {
            writeLogMsg("updateAccountDetails error: " + ex.getMessage());
        }
    }

    /**
     * Copies the account JSON into UserSettings and, when routingCfg is given, the voicemail
     * settings into the user preferences. Throws on a missing required key (featureCodes, sipInfo
     * with domain, serverPort, stunServer, username, password and debugMode,
     * callRecordingCfg.outgoing.isActive, or complianceCfg.action); settings written before the
     * throw stay written, while the preference edits are committed only at the end and are lost on
     * a throw.
     */
    public static void updateBizPhoneAccountDetails(Context context, String accountInfoJson, String routingCfg) throws Exception {

        UserSettings currentSettings = UserSettings.currentUserSettings();
        JSONObject accountInfoObj = new JSONObject(accountInfoJson);

        // Check the server version that the client is connecting to.
        String serverVersion = accountInfoObj.has("serverVersion") ? accountInfoObj.getString("serverVersion") : "";
        // Only the value "v2", in any letter case, selects V2; a missing serverVersion counts as
        // not V2.
        boolean isV2 = serverVersion.toLowerCase().equals("v2");
        UserSettings.currentUserSettings().setIsOnV2(isV2);

        writeLogMsg("Server version=" + serverVersion + ". V2=" + isV2);

        JSONArray featureCodesArray = accountInfoObj.getJSONArray("featureCodes");

        //Get feature codes
        String callTransferCode = "";
        String cancelTransferCode = "";
        // Labels other than the two transfer labels are ignored; when a label appears more than
        // once, the last code wins, and a label that never appears leaves its code as "".
        for (int i=0; i<featureCodesArray.length(); ++i) {
            JSONObject featureCode = featureCodesArray.getJSONObject(i);
            String code = featureCode.getString("code");
            String label = featureCode.getString("label");

            if (label.equals("attended_transfer"))
                callTransferCode = code;
            else if (label.equals("cancel_transfer"))
                cancelTransferCode = code;
        }

        currentSettings.setCallTransferCode(callTransferCode);
        currentSettings.setCancelCallTransferCode(cancelTransferCode);

        //Get SIP info
        JSONObject sipInfo = accountInfoObj.getJSONObject("sipInfo");

        String sipDomain = sipInfo.getString("domain");
        long sipPort = sipInfo.getLong("serverPort");
        String stunServer = sipInfo.getString("stunServer");
        String sipProtocol = sipInfo.has("protocol") ? sipInfo.getString("protocol") : "";

        currentSettings.setSipDomain(sipDomain);
        currentSettings.setSipPort(sipPort);
        currentSettings.setStunServer(stunServer);
        // TLS is enabled only when protocol is exactly the lowercase text "tls"; a missing
        // protocol means not TLS.
        currentSettings.setSipIsTls(sipProtocol.equals("tls"));
        currentSettings.setSipUsername(sipInfo.getString("username"));
        currentSettings.setSipPassword(sipInfo.getString("password"));
        currentSettings.setDebugMode(sipInfo.getBoolean("debugMode"));

        // Get user fullname from server
        // Will return blank if not using BizPhone
        String fullname = accountInfoObj.has("extensionLabel") ? accountInfoObj.getString("extensionLabel") : "";
        UserSettings.currentUserSettings().setFullname(fullname);

        // Will return blank if not using BizPhone. Will be a decimal
        // number, but parse as string for now.
        String sipExtension = accountInfoObj.has("extensionKey") ? accountInfoObj.getString("extensionKey") : "";
        currentSettings.setMySipExtension(sipExtension);

        // Get caller ID from server
        //"callerId" : "private",
        String callerId_raw = accountInfoObj.has("callerId") ? accountInfoObj.getString("callerId") : "private";
        // A JSON null comes back from getString as "null", so null, empty and missing values all
        // become "private".
        String callerId = callerId_raw == null || callerId_raw.length() == 0 || callerId_raw.equals("null") ? "private" : callerId_raw;
        currentSettings.setCallerId(callerId);

        // Get call recording info from server
        //"callRecordingCfg" : { "outgoing" : { "isActive" : true }, "incoming" : { "isActive" : false } },
        boolean isCallRecordingEnabled = accountInfoObj.getJSONObject("callRecordingCfg").getJSONObject("outgoing").getBoolean("isActive");
        currentSettings.setCallRecording(isCallRecordingEnabled);

        // Get call compliance action from server
        //"complianceCfg" : { "action" : "allow" },
        String complianceAction = accountInfoObj.getJSONObject("complianceCfg").getString("action");
        // The stored value is the index of complianceAction within Constants.BB_DNC_OPTIONS, and
        // the same index is saved as both the blacklist status and the DNC status.
        byte complianceActionByte = (byte) 0;   // Defaults to the first option when not found
        for(byte i = 0; i< Constants.BB_DNC_OPTIONS.length; i++){
            if( Constants.BB_DNC_OPTIONS[i].equals(complianceAction)) {
                complianceActionByte = i;
                break;
            }
        }
        currentSettings.setBlacklistStatus(complianceActionByte);
        currentSettings.setDncStatus(complianceActionByte);

        //Get voicemail settings. Skipped if there is no routing config
        SharedPreferences.Editor prefsEditor = UserSettings.currentUserSettings().getUserPreferences().edit();

        // Without a routing config the block below is skipped, and the commit at the end then
        // writes an edit with no changes.
        if( routingCfg != null ) {
            JSONObject routingCfgObj = new JSONObject(routingCfg);

            JSONArray planArray = routingCfgObj.getJSONArray("forwardType");
            // Collecting into a HashSet drops duplicate forwardType values and their order before
            // they are saved as a string set.
            Set<String> routingPlanArray = new HashSet<>();
            for (int i = 0; i < planArray.length(); ++i) {
                String planValue = planArray.getString(i);
                routingPlanArray.add(planValue);
            }

            prefsEditor.putStringSet(context.getString(R.string.settings_ring_mode_key1), routingPlanArray);

            JSONObject mailboxCfg = routingCfgObj.getJSONObject("offlineCfg");
            String offlineAction = mailboxCfg.has("action") ? mailboxCfg.getString("action") : "";
            String offlineEmail = mailboxCfg.has("emailTo") ? mailboxCfg.getString("emailTo") : "";
            String offlineForwardTo = mailboxCfg.has("forwardTo") ? mailboxCfg.getString("forwardTo") : "";
            // A forwardTo of "null" in any letter case, with or without surrounding spaces, is
            // stored as "".
            if (offlineForwardTo.toUpperCase().trim().equals("NULL")) offlineForwardTo = "";
            String offlineSMS = mailboxCfg.has("smsTo") ? mailboxCfg.getString("smsTo") : "";
            // Missing mailbox keys fall back to empty text, false for SMS notification, and the
            // string "60" for ring time.
            String offlineRingTime = mailboxCfg.has("ringTime") ? mailboxCfg.getString("ringTime") : "60";
            boolean offlineNotifyViaSMS = mailboxCfg.has("notifyViaSms") ? mailboxCfg.getBoolean("notifyViaSms") : false;
            String offlineMailboxMessage = mailboxCfg.has("playMsg") ? mailboxCfg.getString("playMsg") : "";

            prefsEditor.putString(context.getString(R.string.settings_mailbox_action_key), offlineAction);

            prefsEditor.putString(context.getString(R.string.settings_mailbox_email_key), offlineEmail);
            prefsEditor.putString(context.getString(R.string.settings_mailbox_forward_key), offlineForwardTo);
            prefsEditor.putString(context.getString(R.string.settings_mailbox_sms_key), offlineSMS);
            prefsEditor.putString(context.getString(R.string.settings_mailbox_elapsed_time_key), offlineRingTime);
            prefsEditor.putBoolean(context.getString(R.string.settings_mailbox_sms_notify_key), offlineNotifyViaSMS);
            prefsEditor.putString(context.getString(R.string.settings_mailbox_message_key), offlineMailboxMessage);
        }

        // commit writes synchronously and returns only after the preferences have been saved.
        prefsEditor.commit();
    }

    /**
     * The account id and session token are read on the calling thread before the request thread
     * starts, so logout can clear the settings right after calling this without changing the
     * values that request uses.
     */
    public static void removePushToken() {

        if( firebaseToken != null && firebaseToken.length() > 0 ) {
            final String accountId = AccountsController.getCurrentAccount().getAccountId();
            final String sessionToken = UserSettings.currentUserSettings().getSessionToken();

            Thread removePushTokenThread = new Thread() {
                @Override
                public void run() {
                    try {
                        HoiioApiService.removeDevicePushToken(Globals.firebaseToken, accountId, sessionToken);
                    }
                    catch (Exception ex) {
                        Globals.writeLogMsg("Error calling remove push token API: " + ex.getMessage());
                    }
                }
            };

            removePushTokenThread.start();
        }
    }

    /**
     * Always removes the push token, stops the SIP service, clears the login flag and opens the
     * login screen. Only when callAPI is true does it also send the logout request and erase the
     * stored settings; loginWithAccountIndex passes false when switching accounts, so the settings
     * it just wrote for the new account survive.
     */
    public static void logout(boolean callAPI) {

        Globals.removePushToken();
        Globals.stopSipService();

        if( callAPI ) {
            final String accountId = AccountsController.getCurrentAccount().getAccountId();
            final String sessionToken = UserSettings.currentUserSettings().getSessionToken();
            final String deviceId = UserSettings.currentUserSettings().getDeviceUUID();

            Thread logoutThread = new Thread() {
                @Override
                public void run() {
                    try {
                        HoiioApiService.logoutFromAccount(accountId, sessionToken, deviceId);
                    }
                    catch (Exception ex) {
                        Globals.writeLogMsg("Error calling logout API: " + ex.getMessage());
                    }
                }
            };

            logoutThread.start();

            // The request thread already holds its own copies of the id, token and device id, so
            // clearing the settings here does not affect it.
            UserSettings.currentUserSettings().clearAllSettings();
            UserSettings.clearCurrentMobile();
            UserSettings.setPushRegistrationId("");
        }

        UserSettings.setLoginCompleted(false);

        Globals.gotoStartScreen(null);
    }

    public static String getDeviceID(){
        TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    /**
     * Falls back to "1.0" when the package information cannot be read.
     */
    public static String getAppVersion() {
        try {
            Context myContext = Globals.getContext();
            PackageManager myManager = myContext.getPackageManager();
            PackageInfo myInfo = myManager.getPackageInfo(myContext.getPackageName(), 0);
            String version = myInfo.versionName;
            return version;
        } catch (Exception e) {
            writeLogMsg("Failed: " + e.getMessage());
            return "1.0";
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
     * context rather than from an activity; a null uri simply sets no data.
     */
    public static void gotoMainScreen(Uri uri) {

        Intent loginIntent = new Intent(getContext(), HoiioPhoneActivity.class);
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        loginIntent.setData(uri);
        getContext().startActivity(loginIntent);
    }

    /**
     * The URI is passed as a string extra named "uri" only when it is non-null.
     */
    private static void gotoStartScreen(Uri uri) {
        Intent loginIntent = new Intent(getContext(), LoginActivity.class);
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if( uri != null ) {
            loginIntent.putExtra("uri", uri.toString());
        }
        getContext().startActivity(loginIntent);
    }

    /**
     * Returns false when the device has no Bluetooth adapter, and true only while the headset
     * profile reports a connected state.
     */
    public static boolean isBluetoothHeadsetConnected() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter != null
                && (mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED);
    }

    /**
     * A null argument is not a valid email address; any other value must match the platform's
     * email pattern in full.
     */
    public static boolean isValidEmail(CharSequence target) {
        if (target == null)
            return false;
        else
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }


    //============================== NEW CONVENIENCE APIs =========================================

    public static void setLoginProgress(int progressPercent) {

        // Message.obtain(handler, what, obj) carries the percentage as Message.what; when no
        // handler is registered, the update is dropped.
        if( loginProgressHandler != null ) {
            Message msg = Message.obtain(loginProgressHandler, progressPercent, null);
            msg.sendToTarget();
        }
    }

    /**
     * Must be called on the UI thread, because it posts with new Handler() and runOnUiThread. It
     * clears the login flag, applies the call defaults, then runs the account info, extension
     * list, routing config, settings and avatar steps on a worker thread before returning to the
     * UI thread. On an account switch, logout(false) first tears down the old session and, 500 ms
     * later, the main screen, welcome toast, login flag, push registration and SIP start follow; a
     * normal login does the same without the delay. Any exception clears the stored login and
     * returns to the login screen.
     */
    public static void loginWithAccountIndex(final Activity context, int accountIndex, String mobileNumber, APIResponse response, final boolean isChangeAccount) {

        UserSettings.setLoginCompleted(false);
        updateAccountDetails(mobileNumber, response);

        // accountIndex is the position in the current list of active accounts, which
        // proceedToLoginWithInfo computed from the same list.
        final HoiioAccount currentAccount = HoiioAccountDb.getAllActive().get(accountIndex);

        setLoginProgress(60);

        Thread initThread = new Thread() {

            @Override
            public void run() {

                try {

                    // The account type chooses the variant of the info request: "bizphone" for
                    // non-legacy accounts and "legacy" otherwise.
                    APIResponse accountInfoResp = HoiioApiService.getBizPhoneAccountInfo(currentAccount.getOrgId(), !currentAccount.getIsLegacy() ? "bizphone" : "legacy");

                    setLoginProgress(70);

                    //Get extension list for bizphone user, then the routing cfg.
                    if( !currentAccount.getIsLegacy() ) {
                        APIResponse bbExtensionListResp = HoiioApiService.getExtensionList(currentAccount.getOrgId());
                        UserSettings.currentUserSettings().setExtensionListJson(bbExtensionListResp.getRawData());
                    }
                    APIResponse routingCfgResp = HoiioApiService.getBizPhoneRoutingConfig(currentAccount.getOrgId());

                    // Init the SIP config
                    updateBizPhoneAccountDetails(context, accountInfoResp.getRawData(), routingCfgResp != null ? routingCfgResp.getRawData() : null);

                    setLoginProgress(90);

                    UserSettings.currentUserSettings().setCurrentAccountId(currentAccount.getAccountId());

                    // The avatar downloads block this worker thread, which is why they happen here
                    // before the switch back to the UI thread.
                    Globals.downloadAccountAvatarsForResources(context.getResources());

                    UserSettings.currentUserSettings().setHasShownLoginWelcome(false);
                    setLoginProgress(100);

                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // On an account switch, logout(false) stops SIP, removes the push
                            // token and opens the login screen while keeping the settings just
                            // stored, and the delayed block then brings the main screen back.
                            if (isChangeAccount) {
                                Globals.logout(false);

                                // Cooldown before starting new activity
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        Globals.gotoMainScreen(null);

                                        String loginMsg;
                                        if( !currentAccount.getIsLegacy() ) {
                                            String extension = UserSettings.currentUserSettings().getMySipExtension();
                                            String fullName = UserSettings.currentUserSettings().getFullName();

                                            // The msg_login_ok format receives the account name,
                                            // the full name and the extension, in that order.
                                            loginMsg = String.format(context.getString(R.string.msg_login_ok), currentAccount.getName(), fullName, extension);
                                        } else
                                            loginMsg = context.getString(R.string.msg_login_ok3);
                                        Globals.showToastMessage(context, loginMsg);

                                        UserSettings.setLoginCompleted(true);
                                        Globals.sendPushRegistrationToServer();
                                        Globals.startSipService();
                                    }
                                }, 500);
                            }
                            else {
                                UserSettings.setLoginCompleted(true);
                                Globals.sendPushRegistrationToServer();
                                Globals.gotoMainScreen(null);
                                Globals.startSipService();
                            }

                            // Begin updating history after changing account
                            if (Globals.refreshCallHistoryHandler != null) {
                                try {
                                    writeLogMsg("Account changed. Updating call history in a while.");
                                    Message msg = Message.obtain(refreshCallHistoryHandler, EXTRA_MESSAGE_REFRESH_CALL_HISTORY, null);
                                    msg.sendToTarget();
                                } catch (Exception e) {
                                    writeLogMsg("Error updating call history: " + e.getMessage());
                                }
                            }
                        }
                    });
                }
                catch (final Exception ex) {

                    // Only a first login clears the settings here on the worker thread; the UI
                    // block below then clears them, the push id and the login flag in every case,
                    // so a failed account switch also ends on the login screen.
                    if (!isChangeAccount) {
                        UserSettings.currentUserSettings().clearAllSettings();
                        UserSettings.clearCurrentMobile();
                    }

                    Globals.writeLogMsg("loginWithAccountIndex error: " + ex.getMessage());
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null or empty exception message is shown as the generic error text
                            // by showToastMessage.
                            Globals.showToastMessage(context, ex.getMessage());
                            UserSettings.currentUserSettings().clearAllSettings();
                            UserSettings.clearCurrentMobile();
                            UserSettings.setPushRegistrationId("");
                            UserSettings.setLoginCompleted(false);
                            Globals.gotoStartScreen(null);
                        }
                    });
                }
            }
        };

        initThread.start();
    }

    /**
     * A null or empty message is replaced by the generic error string, so a toast is always shown
     * with some text.
     */
    public static void showToastMessage(Context context, String message) {
        if (message == null || message.length() == 0)
            message = context.getString(R.string.error_generic);
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Rebuilds a map of extension keys to labels from the stored extension list JSON on every call
     * and looks up dest_ext by exact text. For the list
     * [{"extensionKey":101,"extensionLabel":"Front desk"}], toString turns the numeric key into
     * "101", so the call with "101" returns "Front desk". Returns "" when nothing matches or the
     * stored JSON is missing or invalid; with duplicate keys, the last entry wins.
     */
    public static String getExtensionDisplayNameByNumber(String dest_ext) {

        String displayName = "";

        try{
            // Build the extension dictionary
            HashMap<String, String> extensionHashMap = new HashMap<>();
            String extensionListJson = UserSettings.currentUserSettings().getExtensionListJson();

            JSONObject rawData = new JSONObject(extensionListJson);
            JSONArray extensionList = rawData.getJSONArray("list");

            for (int i = 0; i < extensionList.length(); i++) {
                JSONObject anExtension = (JSONObject) extensionList.get(i);
                extensionHashMap.put(anExtension.get("extensionKey").toString(), anExtension.get("extensionLabel").toString());
            }

            // Check if the phone parameter is a key in the dictionary
            if(extensionHashMap.containsKey(dest_ext))
                displayName = extensionHashMap.get(dest_ext);
        }
        catch (Exception ex) {
            Globals.writeExceptionMsg(ex);
        }


        return displayName;
    }

    /**
     * Returns the display name of the first matching contact, "?" when the lookup finds no row,
     * and "" when the lookup throws. Callers tell these cases apart by checking for "?" and for an
     * empty result.
     */
    public static String getContactDisplayNameByNumber(String phoneNumber){

        try {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            String name = "?";
            // The cursor is closed in the finally block even when reading the name throws.
            Cursor contactLookup = getContentResolver().query(uri, new String[]{BaseColumns._ID, ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);

            try {
                if (contactLookup != null && contactLookup.getCount() > 0) {
                    contactLookup.moveToNext();
                    name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                }
            } finally {
                if (contactLookup != null) {
                    contactLookup.close();
                }
            }
            return name;
        }catch(Exception e){
            writeLogMsg("getContactDisplayNameByNumber fails: " + e.toString());
        }
        return "";
    }

    /**
     * Request code passed with the overlay settings screen so the result can be matched when the
     * activity receives it.
     */
    private static int PERMISSIONS_REQUEST_SYSTEM_ALERT_WINDOW = 0x1111;
    /**
     * Before Android M the overlay permission is granted at install, so canOverlay stays true
     * there and no prompt appears; on M and later, a failing check counts as not allowed and the
     * user is prompted. The only button opens the system overlay settings for this package.
     */
    public static void showOverlayPermissionPrompt(final Activity context) {

        boolean canOverlay = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                canOverlay = Settings.canDrawOverlays(context);
            } catch (Exception ex) {
                Globals.writeExceptionMsg(ex);
                canOverlay = false;
            }
        }

        if( !canOverlay) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(context.getString(R.string.msg_overlay_permission));
            builder.setTitle(context.getString(R.string.app_name));
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    Globals.writeLogMsg("Requesting user for overlay permissions to display incoming calls");
                    Intent intent = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + context.getPackageName()));

                        context.startActivityForResult(intent, PERMISSIONS_REQUEST_SYSTEM_ALERT_WINDOW);
                    }
                }
            });
            AlertDialog dialog1 = builder.create();
            dialog1.show();
        }
    }

    /**
     * The empty OK listener is enough, because pressing an AlertDialog button dismisses the
     * dialog; with cancel turned off, OK is the only way to close it.
     */
    public static void showInfoPrompt(Context context, String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog dialog1 = builder.create();
        dialog1.show();
    }

    public static void showInfoPromptWithAppTitle(Context context, String message) {
        Globals.showInfoPrompt(context, context.getString(R.string.app_name), message);
    }

    /**
     * Obtains the current Firebase token on the calling thread and stores it in firebaseToken even
     * when it is empty, so removePushToken later sees the same value. A null or empty token is not
     * sent. The upload runs on its own thread and reads the organization id only when it runs.
     */
    public static void sendPushRegistrationToServer() {

        try {
            Globals.firebaseToken = FirebaseInstanceId.getInstance().getToken();

            if(Globals.firebaseToken == null || Globals.firebaseToken.length() == 0) {
                Globals.writeLogMsg("Ignoring empty push token. Do not send to server.");
                return;
            }

            writeLogMsg("FireBase push token obtained.");

            Thread apiThread = new Thread() {
                @Override
                public void run() {
                    try {
                        HoiioApiService.addDevicePushToken(AccountsController.getCurrentAccount().getOrgId(), Globals.firebaseToken);
                        Globals.writeLogMsg("Push token successfully sent to server!");
                    }
                    catch (Exception innerEx) {
                        Globals.writeLogMsg("Error sending push token to server: " + innerEx.getMessage());
                    }
                }
            };

            apiThread.start();
        }
        catch (Exception ex) {
            Globals.writeLogMsg("sendPushRegistrationToServer error: " + ex.getMessage());
        }
    }

    /**
     * Cancels every notification this app has posted, including call notifications; failures are
     * only logged.
     */
    public static void cancelAllNotifications(Context context) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }
        catch (Exception ex) {
            Globals.writeExceptionMsg(ex);
        }
    }

    /**
     * The overloads below each fill in defaults and pass on: clear-top and one-shot flags with
     * auto cancel, then no ongoing state, no extra flags and the app icon, then the default
     * notification sound with no actions.
     */
    public static void showNotification(Context context, String messageToDisplay) {
        showNotification(context, messageToDisplay, Intent.FLAG_ACTIVITY_CLEAR_TOP, PendingIntent.FLAG_ONE_SHOT, true);
    }

    public static void showNotification(Context context, String messageToDisplay, int intentFlags, int pendingIntentFlags, Boolean autoCancel) {
        showNotification(context, messageToDisplay, intentFlags, pendingIntentFlags, autoCancel, false, 0, R.drawable.app_icon);
    }

    /**
     * For an ongoing call, the PendingIntent wraps an Intent with no target component instead of
     * one that opens HoiioPhoneActivity. Request code 0 is always used for
     * PendingIntent.getActivity.
     */
    public static void showNotification(Context context, String messageToDisplay, int intentFlags, int pendingIntentFlags, Boolean autoCancel, Boolean onGoingCall, int notificationFlag, int icon) {
        Intent intent;

        if (onGoingCall) {
            intent = new Intent();
        }
        else
        {
            intent = new Intent(context, HoiioPhoneActivity.class);
        }

        intent.addFlags(intentFlags);

        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, pendingIntentFlags);

        showNotification(context, messageToDisplay, autoCancel, onGoingCall, notificationFlag, icon, pIntent, false);
    }

    public static void showNotification(Context context, String messageToDisplay, Boolean autoCancel, Boolean onGoingCall, int notificationFlag, int icon, PendingIntent pIntent, boolean incomingCall) {
        showNotification(context, messageToDisplay, autoCancel, onGoingCall, notificationFlag, icon, pIntent, incomingCall, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), false, null, null);
    }

    /**
     * On Android O and later the sound belongs to a notification channel, so a channel is created
     * for each ringtone; earlier versions set the sound on the builder instead. Incoming calls get
     * a full-screen intent and reject and accept actions, and on O and later they time out after
     * 60 s. Every notification is posted under id 0, so each one replaces the previous one.
     */
    public static void showNotification(Context context,
                                        String messageToDisplay,
                                        Boolean autoCancel,
                                        Boolean onGoingCall,
                                        int notificationFlag,
                                        int icon,
                                        PendingIntent pIntent,
                                        boolean incomingCall,
                                        Uri ringtoneUri,
                                        boolean mustRingAndVibrate,
                                        PendingIntent rejectIntent,
                                        PendingIntent acceptIntent) {

        Notification.Builder builder;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            AudioAttributes att = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            // One channel per ringtone, since a channel's sound cannot be changed after creation
            String id = context.getString(R.string.noti_channel_id) + "_" + getMd5(ringtoneUri.toString());
            CharSequence name = context.getString(R.string.noti_channel_name) + "_" + getMd5(ringtoneUri.toString());// The user-visible name of the channel.
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel;
            mChannel = new NotificationChannel(id, name, importance);
            mChannel.setSound(ringtoneUri, att);

            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            mNotificationManager.createNotificationChannel(mChannel);

            // Create a notification and set the notification channel.
            builder = new Notification.Builder(context, id)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon))
                    .setSmallIcon(R.drawable.app_icon_noti)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(messageToDisplay)
                    .setAutoCancel(autoCancel)
                    .setOngoing(onGoingCall)
                    .setCategory(Notification.CATEGORY_CALL);

            // setTimeoutAfter exists only on the channel-based builder, so the 60-second removal
            // applies only on Android O and later.
            if(incomingCall)
                builder.setTimeoutAfter(60000L);

        }else{
            builder = new Notification.Builder(context)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon))
                    .setSmallIcon(R.drawable.app_icon_noti)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(messageToDisplay)
                    .setAutoCancel(autoCancel)
                    .setOngoing(onGoingCall)
                    .setCategory(Notification.CATEGORY_CALL)
                    .setSound(ringtoneUri);
        }

        // An incoming call uses pIntent as a full-screen intent; every other notification uses it
        // as the tap action.
        if(incomingCall) {
            builder.setFullScreenIntent(pIntent, true);
        }else{
            builder.setContentIntent(pIntent);
        }

        if(incomingCall) {
            builder.addAction(R.drawable.app_icon, context.getString(R.string.btn_reject_call), rejectIntent); //Reject call
            builder.addAction(R.drawable.app_icon, context.getString(R.string.btn_answer_call), acceptIntent); //Accept call
        }

        final Notification notification = builder.build();
        // notificationFlag is ORed into the built flags, so a caller can add flags such as
        // FLAG_INSISTENT on top of those the builder sets.
        notification.flags |= notificationFlag;

        mNotificationManager.notify(0, notification);
    }

    /**
     * The name is taken from the device contact first, then from the extension list, and is
     * otherwise left empty. The status is stored as its enum ordinal, so reordering
     * Constants.CallLogStatus would change the meaning of entries already saved.
     */
    public static JSONObject getCallHistoryEntryObject(long dateLong, String dest_no, Constants.CallLogStatus status, long durationInSec, String callTxnId) {

        JSONObject callHistoryEntry = new JSONObject();
        try {
            String contactName = Globals.getContactDisplayNameByNumber(dest_no);
            String extensionName = Globals.getExtensionDisplayNameByNumber(dest_no);

            if (contactName.length() > 0 && !contactName.equals("?"))
                callHistoryEntry.put("name", contactName);
            else if (extensionName.length() > 0 && !extensionName.equals("?"))
                callHistoryEntry.put("name", extensionName);
            else
                callHistoryEntry.put("name", "");

            callHistoryEntry.put("number", dest_no);
            callHistoryEntry.put("status", status.ordinal());
            callHistoryEntry.put("date", dateLong);
            callHistoryEntry.put("duration", durationInSec);
            callHistoryEntry.put("txnUuid", callTxnId);
        }
        catch (Exception ex) {
            Globals.writeExceptionMsg(ex);
        }
        return callHistoryEntry;
    }

    /**
     * Appends to the four parallel lists in one step, which keeps index i pointing to the same
     * call in all of them.
     */
    public static void addTemporaryCallHistoryEntry(long dateLong, String dest_no, Constants.CallLogStatus status, long durationInSec) {
        latestCallHistoryDateList.add(dateLong);
        latestCallHistoryStatusList.add(status);
        latestCallHistoryNumberList.add(dest_no);
        latestCallHistoryDurationList.add(durationInSec);
    }

    /**
     * Strips everything but digits and '+' from the number, so "+1 (234) 567" is saved as
     * "+1234567", then appends the entry to the stored JSON array. Errors are only logged, and the
     * entry is then not saved.
     */
    public static void addPermanentCallHistoryEntry(long dateLong, String dest_no, Constants.CallLogStatus status, long durationInSec, String callTxnId) {

        try {
            dest_no = dest_no.replaceAll("[^0-9+]", "");
            String callHistoryJsonStr = UserSettings.currentUserSettings().getCallHistoryJson();
            JSONArray callHistoryJSONArray = new JSONArray();
            // An empty stored string means no history yet, so a new array is used.
            if( callHistoryJsonStr.length() > 0 )
                callHistoryJSONArray = new JSONArray(callHistoryJsonStr);

            JSONObject callHistoryEntry = getCallHistoryEntryObject(dateLong, dest_no, status, durationInSec, callTxnId);
            callHistoryJSONArray.put(callHistoryEntry);

            //Clean up records older than 30 days once there are more than 500
            if (callHistoryJSONArray.length() > 500) {

                // 86400 × 30 × 1000 = 2,592,000,000 ms, which is more than the int maximum of
                // 2,147,483,647; the L suffix makes the product a long so it does not overflow.
                final long MILLI_OF_30_DAYS = 86400L * 30 * 1000;
                long currentDateLong = System.currentTimeMillis();

                // The loop walks backwards because remove(i) shifts the later elements down; going
                // from the end, no element that has not been checked yet moves.
                for (int i=callHistoryJSONArray.length()-1; i>=0; --i) {

                    JSONObject entry = callHistoryJSONArray.getJSONObject(i);
                    long entryDateLong = entry.getLong("date");
                    if (currentDateLong - entryDateLong > MILLI_OF_30_DAYS)
                        callHistoryJSONArray.remove(i);
                }
            }

            UserSettings.currentUserSettings().setCallHistoryJson(callHistoryJSONArray.toString());
        }
        catch (Exception ex) {
            Globals.writeLogMsg("Add call history error: " + ex.toString());
        }
    }

    public static void clearCallHistory() {
        try {
            JSONArray callHistories = new JSONArray();
            // An empty JSON array, whose text is "[]", replaces the whole stored history.
            UserSettings.currentUserSettings().setCallHistoryJson(callHistories.toString());
        }
        catch (Exception ex) {
            Globals.writeLogMsg("Clear call history error: " + ex.toString());
        }
    }

    /**
     * Set to true only after both the service start and the account setup succeed, and back to
     * false after a successful stop.
     */
    public static boolean isSipServiceStarted = false;

    /**
     * Builds a new SipAccount from the current settings on every call, so changes written by
     * updateBizPhoneAccountDetails take effect on the next service start.
     */
    public static SipAccount getSipAccount() {
        UserSettings currentSettings = UserSettings.currentUserSettings();
        return new SipAccount().setUsername(currentSettings.getSipUsername())
                .setPassword(currentSettings.getSipPassword()).setHost(currentSettings.getSipDomain())
                .setPort(currentSettings.getSipPort()).setTransport(currentSettings.getSipTransport())
                .setStunServer(currentSettings.getStunServer());
    }

    /**
     * The service is started before the account is set; if either step throws, the failure is
     * logged and isSipServiceStarted keeps its earlier value.
     */
    public static void startSipService() {

        try{
            writeLogMsg("Starting PJSIP service");
            SipCommands.startService(Globals.getContext());

            SipAccount sipAcc = Globals.getSipAccount();

            SipCommands.setAccount(Globals.getContext(), sipAcc);
            writeLogMsg("PJSIP service started");

            isSipServiceStarted = true;
        }
        catch (Exception ex) {
            writeLogMsg("Error starting PJSIP service: " + ex.toString());
        }
    }

    public static void stopSipService() {

        try {
            writeLogMsg("Stopping PJSIP service");
            SipCommands.stopService(Globals.getContext());
            writeLogMsg("PJSIP service stopped");
            isSipServiceStarted = false;
        }
        catch (Exception ex) {
            writeLogMsg("Error stopping PJSIP service: " + ex.toString());
        }
    }

    /**
     * Rejects invalid numbers with a toast. Otherwise it clears old notifications, shows the
     * loading dialog, and after 100 ms restarts the SIP service, so the account is rebuilt from
     * the current settings, before opening InCallActivity with the number in the "num_to_dial"
     * extra. new Handler() binds to the calling thread's Looper, so this must run on a thread that
     * has one.
     */
    public static void showSIPCallingUIToNumber(final Context context, final PhoneNumber destNum) {

        if( !destNum.isValidNumber()){
            showToastMessage(context, context.getString(R.string.error_phone_number_invalid));
            return;
        }

        // Remove all possible existing notifications Just in case
        Globals.cancelAllNotifications(context);

        try {

            writeLogMsg("Calling number via SIP: " + destNum.toString());

            try {
                Globals.scheduleLoadingDialog(context);
            }
            catch (Exception ex) {
                Globals.writeExceptionMsg(ex);
            }

            // Cooldown before starting new activity
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Globals.stopSipService();
                        Globals.startSipService();

                        Intent callIntent = new Intent(Globals.getContext(), InCallActivity.class);
                        callIntent.putExtra("num_to_dial", destNum.toString());
                        context.startActivity(callIntent);
                    }
                    catch (Exception ex) {
                        Globals.writeLogMsg("Error making call: " + ex.getMessage());
                    }
                }
            }, 100);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when a running process whose name equals the app's package has foreground
     * importance. It logs the name of every process checked before the match, and a null process
     * list counts as not in the foreground.
     */
    public static boolean isAppOnForeground(Context context) {

        ActivityManager activityManager = (ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE );

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            writeLogMsg("No running processes. Check app permission.");
            return false;
        }
        final String packageName = context.getApplicationContext().getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {

            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                writeLogMsg("App is running.");
                return true;
            }

            writeLogMsg(appProcess.processName);
        }
        writeLogMsg("App is not running.");
        return false;
    }

    /**
     * Returns the lowercase hex MD5 of the string's default-charset bytes: 32 characters, with
     * each byte padded to two digits, so a byte of value 10 becomes "0a". Returns "" if hashing
     * fails.
     */
    public static final String getMd5(String s) {

        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    //====================================================== LOG RELATED ========================================================================

    public static void writeExceptionMsg(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        String sStackTrace = sw.toString(); // stack trace as a string
        Globals.writeLogMsg( sStackTrace );
    }

    /**
     * The log folder sits at the root of external storage and is shared by the log, logcat and zip
     * helpers.
     */
    public static String getLogPath() {
        return Environment.getExternalStorageDirectory().toString() + "/BizPhoneAndroidLog";
    }

    /**
     * Deletes files in the log folder last modified more than eight days ago and renames the
     * current app or SIP log once it passes 1,000,000 bytes, so the next write starts a new file
     * while the renamed one ages out later. Errors go only to Log, not to the log file, and a
     * missing folder makes listFiles return null, which the outer catch handles.
     */
    public static void cleanUpLogFolder() {

        try {
            // Check and try to clean up the shared log folder
            String theFolder = getLogPath();
            File dir = new File(theFolder);
            // EIGHT_DAYS is measured in seconds: 86400 × 8 = 691,200.
            final long EIGHT_DAYS = 86400 * 8;
            final long MIN_BIG_FILE_SIZE = 1000000;        // 1 MB
            for (File aFile : dir.listFiles()) {
                String aFileName = aFile.getName();
                String aFullPath = theFolder + "/" + aFileName;

                try {
                    File logFile = new File(aFullPath);
                    Date lastModDate = new Date(logFile.lastModified());
                    long currentDate = System.currentTimeMillis();
                    // For example, a file changed nine days ago gives 777,600 seconds, which is
                    // more than 691,200, so it is deleted.
                    long diffInSeconds = (currentDate - lastModDate.getTime()) / 1000;
                    long fileSize = logFile.length();
                    if (diffInSeconds > EIGHT_DAYS) {

                        boolean ret = logFile.delete();
                        if (!ret) {
                            // Failed to delete file
                            Log.e("BizPhoneAndroid", "Cannot delete old log file: " + aFullPath);
                        }
                    }
                    else {
                        // If the filesize if really too big, change it to a new name
                        if( (aFileName.equals("BizPhoneAppLog.txt") || aFileName.equals("BizPhoneSipLog.txt")) && fileSize > MIN_BIG_FILE_SIZE ) {

                            // The new name puts the current time in milliseconds in front, such as
                            // <millis>_BizPhoneAppLog.txt, so it no longer matches the two current
                            // log names and is not renamed again.
                            String newFileName = currentDate + "_" + aFileName;
                            boolean ret = logFile.renameTo(new File(theFolder, newFileName));
                            if (!ret) {
                                // Failed to rename file
                                Log.e("BizPhoneAndroid", "Cannot rename big current log file to " + newFileName);
                            }
                        }
                    }
                }
                catch (Exception innerEx) {
                    Log.e("BizPhoneAndroid", "Error checking log file folder: " + innerEx.toString());
                }
            }
        }
        catch (Exception outerEx) {
            Log.e("BizPhoneAndroid", "Error cleaning up log folder: " + outerEx.getMessage());
        }
    }

    /**
     * Registers the calling thread, under its own name, with the SIP library endpoint through
     * libRegisterThread; any failure, including a missing endpoint, is only logged.
     */
    public static void registerPJSIPThread() {
        try {
            writeLogMsg("Registering PJSIP thread: " + Thread.currentThread().getName());
            SipService.mEndpoint.libRegisterThread(Thread.currentThread().getName());
        }
        catch (Exception ex) {
            writeLogMsg("Registering PJSIP thread error: " + ex.toString());
        }
    }

    /**
     * Writes a timestamped line, tagged with the calling method's name, to the app log file and to
     * Logcat. When debug mode is off it returns before writing either one; when the settings
     * cannot be read it writes anyway. The file is opened in append mode and closed for every
     * message, and lines end with \r\n.
     */
    public static void writeLogMsg(String logMsg) {

        String callingMethod = "";
        try {
            // Stack index 3 is taken to be the caller of writeLogMsg, past the frames for
            // getStackTrace and this method; if that lookup fails, the line is written without a
            // method name.
            callingMethod = Thread.currentThread().getStackTrace()[3].getMethodName();
        }
        catch (Exception ex){
            Log.e("BizPhoneAndroid", "Cannot get calling method");
            ex.printStackTrace();
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        Date now = new Date();
        String strDate = sdf.format(now);

        String textToPrint = "";

        if( callingMethod != null && callingMethod.length() > 0 )
            textToPrint = strDate + " - " + callingMethod + ": " + logMsg;
        else
            textToPrint = strDate + ": " + logMsg;

        boolean willWriteLog = true;

        try {
            willWriteLog = UserSettings.currentUserSettings().isDebugModeEnabled();
        }
        catch (Exception ex) { willWriteLog = true; }

        if( !willWriteLog )
            return;

        try {
            File root = new File(Environment.getExternalStorageDirectory(), "BizPhoneAndroidLog");

            if (!root.exists()) {
                Log.v("BizPhoneAndroid", "Creating log directory");
                // A folder that cannot be created is only reported, and the FileWriter below then
                // fails into the catch.
                if (!root.mkdirs()) {
                    Log.e("BizPhoneAndroid", "Cannot create log directory");
                }
            }
            File logFile = new File(root, "BizPhoneAppLog.txt");

            FileWriter writer = new FileWriter(logFile, true);
            writer.append(textToPrint + "\r\n");

            writer.flush();
            writer.close();
        }
        catch (Exception e) {
            Log.e("BizPhoneAndroid", "Error writing to log file");
            e.printStackTrace();
        }
        Log.v("BizPhoneAndroid", textToPrint);
    }

    /**
     * Zips one file or a whole folder into toLocation and returns false on any exception. A single
     * file becomes one entry named by its last path component. For a folder, entry names are cut
     * after the parent's path length, so /x/logs/a.txt with parent "/x" (length 2) becomes
     * "/logs/a.txt", which keeps the folder name.
     */
    public static boolean zipFileAtPath(String sourcePath, String toLocation) {
        final int BUFFER = 2048;

        File sourceFile = new File(sourcePath);
        try {
            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(toLocation);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            if (sourceFile.isDirectory()) {
                zipSubFolder(out, sourceFile, sourceFile.getParent().length());
            } else {
                byte data[] = new byte[BUFFER];
                FileInputStream fi = new FileInputStream(sourcePath);
                origin = new BufferedInputStream(fi, BUFFER);

                ZipEntry entry = new ZipEntry(getLastPathComponent(sourcePath));
                entry.setTime(sourceFile.lastModified()); // to keep modification time after unzipping
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Recurses through the folders, passing the same basePathLength down, so every entry name
     * stays relative to the top folder's parent; an IOException propagates to zipFileAtPath, which
     * returns false.
     */
    private static void zipSubFolder(ZipOutputStream out, File folder, int basePathLength) throws IOException {

        final int BUFFER = 2048;

        File[] fileList = folder.listFiles();
        BufferedInputStream origin = null;
        for (File file : fileList) {
            writeLogMsg("Zipping: " + file.getAbsolutePath());
            if (file.isDirectory()) {
                zipSubFolder(out, file, basePathLength);
            } else {
                byte data[] = new byte[BUFFER];
                String unmodifiedFilePath = file.getPath();
                String relativePath = unmodifiedFilePath
                        .substring(basePathLength);
                FileInputStream fi = new FileInputStream(unmodifiedFilePath);
                origin = new BufferedInputStream(fi, BUFFER);
                ZipEntry entry = new ZipEntry(relativePath);
                entry.setTime(file.lastModified()); // to keep modification time after unzipping
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }
        }
    }

    /**
     * Splits on '/' and returns the last segment: "a/b/c.txt" gives "c.txt", a trailing slash is
     * dropped so "a/" gives "a", and "/" splits into no segments and gives "".
     */
    public static String getLastPathComponent(String filePath) {
        String[] segments = filePath.split("/");
        if (segments.length == 0)
            return "";
        String lastPathComponent = segments[segments.length - 1];
        return lastPathComponent;
    }

    /**
     * Logs the build, app version, account and both preference stores, each in its own try so a
     * failure in one section does not stop the later ones. Like all writeLogMsg output, it reaches
     * the file only in debug mode.
     */
    public static void printDeviceInfo() {

        writeLogMsg("Printing device information");

        //Print app, device and OS version
        try {
            writeLogMsg("Manufacturer: " + Build.MANUFACTURER);
            writeLogMsg("Model: " + Build.MODEL);
            writeLogMsg("Release version: " + Build.VERSION.RELEASE);
            writeLogMsg("SDK version: " + Build.VERSION.SDK_INT);
            writeLogMsg("Hardware: " + Build.HARDWARE);
            writeLogMsg("Board: " + Build.BOARD);
            writeLogMsg("Bootloader: " + Build.BOOTLOADER);
            writeLogMsg("Brand: " + Build.BRAND);
            writeLogMsg("Device: " + Build.DEVICE);
            writeLogMsg("Display: " + Build.DISPLAY);
            writeLogMsg("Fingerprint: " + Build.FINGERPRINT);
            writeLogMsg("Host: " + Build.HOST);
            writeLogMsg("ID: " + Build.ID);
            writeLogMsg("Product: " + Build.PRODUCT);
            writeLogMsg("Tags: " + Build.TAGS);
            writeLogMsg("Type: " + Build.TYPE);
            writeLogMsg("User: " + Build.USER);
        }
        catch (Exception ex) {
            writeLogMsg("Failed to get device info: " + ex.toString());
        }
        writeLogMsg("App version: " + getAppVersion());

        try {
            writeLogMsg("Account ID: " + AccountsController.getCurrentAccount().getAccountId());
            writeLogMsg("Org ID: " + AccountsController.getCurrentAccount().getOrgId());
            writeLogMsg("Org Name: " + AccountsController.getCurrentAccount().getName());
        }
        catch (Exception ex) {
            writeLogMsg("Failed to get account info: " + ex.toString());
        }

        writeLogMsg("Shared preferences data:");
        try {
            // String preference values are logged only as their length through
            // describePreferenceValue; each key has its own try, so one bad value skips only that
            // key.
            Map<String, ?> mySharedPrefs = UserSettings.mSharedPrefs.getAll();
            for (Map.Entry<String, ?> entry : mySharedPrefs.entrySet()) {
                try {
                    writeLogMsg(entry.getKey() + ": " + describePreferenceValue(entry.getValue()));
                }
                catch (Exception ex) {
                    writeLogMsg("Failed to get shared preferences key: " + ex.toString());
                }
            }
        }
        catch (Exception ex) {
            writeLogMsg("Failed to get shared preferences data: " + ex.toString());
        }


        writeLogMsg("User preferences data:");
        try {
            Map<String, ?> userPreferencesData = UserSettings.currentUserSettings().mUserPrefs.getAll();
            for (Map.Entry<String, ?> entry : userPreferencesData.entrySet()) {
                try {
                    writeLogMsg(entry.getKey() + ": " + describePreferenceValue(entry.getValue()));
                }
                catch (Exception ex) {
                    writeLogMsg("Failed to get user preferences key: " + ex.toString());
                }
            }
        }
        catch (Exception ex) {
            writeLogMsg("Failed to get user preferences data: " + ex.toString());
        }
    }

    /**
     * Reduces a String to its length, so "abc" gives "(3 characters)", while other types such as
     * Boolean, numbers or string sets use toString; a null value throws, and the caller's per-key
     * catch handles it.
     */
    private static String describePreferenceValue(Object value) {
        if (value instanceof String)
            return "(" + ((String) value).length() + " characters)";
        return value.toString();
    }

    /**
     * logcat -d dumps the current buffer and exits, so the read loop ends; the whole output is
     * held in memory and then written to logcat.txt in the log folder, replacing any earlier copy.
     */
    public static void getLogCatCopy() {

        // Download logcat of current device and write it to file
        try {
            writeLogMsg("Downloading logcat from devices");
            Process process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            StringBuilder log=new StringBuilder();
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line + "\r\n");
            }
            bufferedReader.close();
            process.destroy();

            File root = new File(Environment.getExternalStorageDirectory(), "BizPhoneAndroidLog");
            File logcatFile = new File(root, "logcat.txt");
            if( logcatFile.exists() ) {
                if( logcatFile.delete() == false )
                    writeLogMsg("Cannot delete existing log cat file");
            }
            FileWriter writer = new FileWriter(logcatFile);
            writer.append(log.toString());

            writer.flush();
            writer.close();
            writeLogMsg("Downloading logcat completed. Size: " + log.length());
        }
        catch (Exception e) {
            writeLogMsg("Error getting logcat: " + e.toString());
        }
    }

    //============================ APP SECURITY ===========================================

    public static boolean isDeviceRooted() {
        boolean isRooted = checkRootMethod1() || checkRootMethod2() || checkRootMethod3();
        return isRooted;
    }

    /**
     * Builds signed with test keys carry "test-keys" in Build.TAGS.
     */
    private static boolean checkRootMethod1() {
        // get from build info
        String buildTags = Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    /**
     * Returns true as soon as any of the listed su or Superuser paths exists.
     */
    private static boolean checkRootMethod2() {
        try {
            String[] paths = { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                    "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
            for (String path : paths) {
                if (new File(path).exists()) return true;
            }
        }
        catch (Exception ex) {
            writeExceptionMsg(ex);
        }
        return false;
    }

    /**
     * Runs which su and counts any output line as a found su binary; if the command cannot run,
     * the Throwable catch returns false, and the process is destroyed in every case.
     */
    private static boolean checkRootMethod3() {

        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[] { "/system/xbin/which", "su" });
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (in.readLine() != null) return true;
            else return false;
        } catch (Throwable t) {
            return false;
        } finally {
            try {
                if (process != null)
                    process.destroy();
            }
            catch(Exception ex) {
                writeExceptionMsg(ex);
            }
        }
    }

    /**
     * Finds the default input method among the enabled ones and returns true when its application
     * is not a system app. When the default is not in the enabled list, or any lookup throws, the
     * result is false.
     */
    public static boolean isUsingCustomInputMethod(Context context) {

        try {
            InputMethodManager im = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            List<InputMethodInfo> mInputMethodProperties = im.getEnabledInputMethodList();

            final int N = mInputMethodProperties.size();
            for (int i = 0; i < N; i++) {
                InputMethodInfo imi = mInputMethodProperties.get(i);
                if (imi.getId().equals(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD))) {
                    if ((imi.getServiceInfo().applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) return true;
                }
            }
        }
        catch(Exception ex) {
            writeExceptionMsg(ex);
        }
        return false;
    }

    /**
     * Each check shows its own prompt, so a rooted device with a non-system keyboard gets two
     * dialogs.
     */
    public static void checkRootNativeInput(Context context) {

        if(Globals.isDeviceRooted()) {
            // This device is rooted. Prompt a warning.
            Globals.writeLogMsg("Rooted device detected.");
            Globals.showInfoPrompt(context, context.getString(R.string.msg_sec_warn_title), context.getString(R.string.msg_root_warn));
        }
        if( Globals.isUsingCustomInputMethod(context)) {
            // IME is detected to be not the original one.
            Globals.writeLogMsg("Non-native input detected.");
            Globals.showInfoPrompt(context, context.getString(R.string.msg_sec_warn_title), context.getString(R.string.msg_native_kb_warn));
        }
    }

    /**
     * Hiding uses GONE, so the view also gives up its layout space; a missing widget id makes
     * findViewById return null, and the exception is logged.
     */
    public static void setViewVisibility(Activity activity, int widgetId, boolean isVisible) {

        try {
            activity.findViewById(widgetId).setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
        catch (Exception ex) {
            Globals.writeExceptionMsg(ex);
        }
    }

    public static boolean isValidIPAddress(String ip) {
        String PATTERN = "^((0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)\\.){3}(0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)$";

        return ip.matches(PATTERN);
    }
}
