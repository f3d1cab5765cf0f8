/*
 * Keeps settings in two SharedPreferences files. An app-level file holds the logged-in mobile,
 * login flag, push registration id and SIM serial; a per-user file named after the mobile holds
 * everything else. currentUserSettings lazily builds one cached instance for the stored mobile, or
 * for the placeholder when none is stored. setCurrentMobile and clearCurrentMobile drop that
 * cache, so the next call opens the file for the new mobile. Setters write with commit(), which
 * blocks until stored, and return its success flag; bytes are stored as decimal strings, the port
 * as a long and flags as booleans.
 */
package com.welsavik.bizphone.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class UserSettings {
	public static final String NOTIF_ACCOUNT_CHANGED = "UserSettings.Account.Notif";
	public static final String NOTIF_CALLER_ID_CHANGED = "UserSettings.CallerId.Notif";

	/*
	 * Used when no mobile is logged in
	 */
	public static final String PLACEHOLDER_MOBILE = "+0000000000";

	/**
	 * Name of the app-level file, and the prefix of every per-user file name.
	 */
	private static final String PREFS_NAME 				= "com.welsavik.bizphone_preferences";

	private static final String LOGIN_COMPLETED 		= "login_completed";
	private static final String PUSH_REGISTRATION_ID 	= "push_registration_id";
	private static final String LOGGED_IN_MOBILE 		= "un";

	private static final String SESSION_TOKEN 			= "session_token";
	private static final String DEVICE_UUID 			= "device_uuid";
	private static final String HAS_SHOWN_LOGIN_WELCOME = "has_shown_login_welcome";
	private static final String SIM_SN 					= "simSN"; //sim card serial number

	private static final String IS_ON_V2 				= "is_on_v2";
	private static final String HAS_CALLED_BEFORE 		= "has_called_before";
	private static final String PROFILE_PHOTO 			= "profile_photo";
	private static final String CALL_RECORDING 			= "call_recording";
	private static final String CALL_FROM 				= "call_from";
	private static final String EXTENSION_LIST 			= "extension_list";
	private static final String RECENT_LIST 			= "bizphone_call_history_list";
	private static final String CALLER_ID 				= "caller_id_value";
	private static final String COUNTRY_CODE 			= "dialing_prefix";
	private static final String FULL_NAME 				= "full_name";

	
	private static final String DNC_STATUS 				= "dnc_status";
	private static final String BLACKLIST_STATUS 		= "blacklist_status";
	private static final String CALL_TRANSFER_CODE 		= "call_tx_code";
	private static final String CALL_TRANSFER_CANCEL_CODE 		= "call_tx_cancel_code";
	private static final String SELECTED_ACCOUNT 		= "selected_account";
	private static final String CALL_METHOD 			= "call_method";
	private static final String CALL_FORWARDING_ENABLED = "call_forwarding_enabled";
	private static final String DEBUG_MODE = "debug_mode";

	// SIP attributes
	private static final String SIP_USERNAME 			= "sip.username";
	private static final String SIP_PASSWORD 			= "sip.password";
	private static final String SIP_DOMAIN 				= "sip.domain";
	private static final String SIP_MY_EXTENSION 		= "sip.my_extension";
	private static final String SIP_PORT 				= "sip.port";
	private static final String SIP_TLS 				= "sip.tls";
	private static final String STUN_SERVER 			= "stun_server";
	
	/**
	 * App-level preferences, opened on first use by getAppLevelPreference and reused afterwards.
	 */
	public static SharedPreferences mSharedPrefs = null;
	
	private final String mPreferenceName;
	/**
	 * Per-user file for mMobile; every instance getter and setter below reads and writes only this
	 * file.
	 */
	public final SharedPreferences mUserPrefs;
	private final String mMobile;
	
	/**
	 * Cached instance, guarded by the UserSettings.class monitor, which the static synchronized
	 * methods also hold.
	 */
	private static UserSettings currentUserSettings = null;
	
	private UserSettings(String mobile) {
		mMobile = mobile;
		// The mobile must be non-null, and every '+' is dropped. For example, "+6512345678" gives
		// "com.welsavik.bizphone_preferences.6512345678", and the placeholder gives
		// "com.welsavik.bizphone_preferences.0000000000".
		mPreferenceName = PREFS_NAME + "." + mobile.replace("+", "");
		// MODE_PRIVATE restricts the file to this app.
		mUserPrefs = Globals.getContext().getSharedPreferences(mPreferenceName, Context.MODE_PRIVATE);
	}
	
	public static UserSettings currentUserSettings() {
		synchronized (UserSettings.class) {
			if (currentUserSettings == null) {
				String mobile = UserSettings.currentLoggedInMobile();
				// TextUtils.isEmpty treats an empty stored mobile like a missing one, so both fall
				// back to the placeholder file.
				if (!TextUtils.isEmpty(mobile)) {
					currentUserSettings = new UserSettings(mobile);
				} else {
					// if there's no logged in mobile (not logged in), the placeholder mobile is used
					currentUserSettings = new UserSettings(PLACEHOLDER_MOBILE);
				}
			}
			return currentUserSettings;
		}
	}

	public SharedPreferences getUserPreferences() {
		return this.mUserPrefs;
	}
	
	public static SharedPreferences getAppLevelPreference() {
		// Context.getSharedPreferences returns one shared object per file name, so this lazy open
		// yields the same preferences whenever it runs.
		if (mSharedPrefs == null) {
			mSharedPrefs = Globals.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		}
		return mSharedPrefs;
	}
	
	public String getPreferenceName() {
		return mPreferenceName;
	}

	@Override
	public String toString() {
		// Renders every key and value currently in the per-user file.
		return mUserPrefs.getAll().toString();
	}
	
	public static String currentLoggedInMobile() {
		// when there's no logged in mobile, return null instead of placeholder mobile
		return getAppLevelProperty(LOGGED_IN_MOBILE, null);
	}
	
	public static synchronized void clearCurrentMobile() {
		// Editor.putString with null removes the key, so currentLoggedInMobile then returns null.
		// Dropping the cache makes the next currentUserSettings call rebuild, which here gives the
		// placeholder instance.
		setAppLevelProperty(LOGGED_IN_MOBILE, null);
		currentUserSettings = null;
	}
	
	public String getRepresentativeMobile() {
		// Never empty: returns the stored mobile, or the placeholder when it is null or empty. For
		// the placeholder instance this returns "+0000000000" while getMobile returns "".
		if (mMobile != null && mMobile.length() > 0) {
			return mMobile;
		}
			return PLACEHOLDER_MOBILE;
	}
	
	public String getMobile() {
		// empty when no real mobile is set
		if (mMobile == null || mMobile.length() <= 0 || mMobile.equals(PLACEHOLDER_MOBILE)) {
			return "";
		} else {
			return mMobile;
		}
	}
	
	public static synchronized void setCurrentMobile(String mobile) {
		// setting a new mobile should first clear the old one
		clearCurrentMobile();
		setAppLevelProperty(LOGGED_IN_MOBILE, mobile);
	}
	
	/* Global User Settings -- BEGIN */
	public static boolean getLoginCompleted() {
		// Stored as a string. Boolean.valueOf is true only for "true" in any letter case, so a
		// missing key or any other text reads as false.
		String loginCompletedStr = getAppLevelProperty(LOGIN_COMPLETED, "false");
		return Boolean.valueOf(loginCompletedStr);
	}
	
	public static boolean setLoginCompleted(boolean loginCompleted) {
		return setAppLevelProperty(LOGIN_COMPLETED, String.valueOf(loginCompleted));
	}
	
	public static void setPushRegistrationId(String registrationId) {
		setAppLevelProperty(PUSH_REGISTRATION_ID, registrationId);
	}
	
	public static String getPushRegistrationId() {
		return getAppLevelProperty(PUSH_REGISTRATION_ID, null);
	}
	
	private static String getAppLevelProperty(String propertyName, String defaultValue) {
		// Reads the app-level file, not the per-user one.
		return getAppLevelPreference().getString(propertyName, defaultValue);
	}
	
	private static boolean setAppLevelProperty(String propertyName, String propertyValue) {
		// Writes to the app-level file; commit() is synchronous and returns whether the write
		// succeeded, and a null value removes the key.
		return getAppLevelPreference().edit().putString(propertyName, propertyValue).commit();
	}
	
	public static String getSimSerialNumber() {
		return getAppLevelProperty(SIM_SN, null);
	}
	
	public static boolean setSimSerialNumber(String serialNumber) {
		return setAppLevelProperty(SIM_SN, serialNumber);
	}

	/* Global User Settings -- END */
	
	/* Per-user Settings -- BEGIN */
	public void setSessionToken(String sessionToken) {
		setString(SESSION_TOKEN, sessionToken);
	}
	
	public String getSessionToken() {
		return getString(SESSION_TOKEN, null);
	}
	
	public void setDeviceUID(String deviceUID) {
		setString(DEVICE_UUID, deviceUID);
	}
	
	public String getDeviceUUID() {
		return getString(DEVICE_UUID, null);
	}
	
	public boolean hasShownLoginWelcome() {
		return getBoolean(HAS_SHOWN_LOGIN_WELCOME, false);
	}
	
	public boolean setHasShownLoginWelcome(boolean hasShownLoginWelcome) {
		return setBoolean(HAS_SHOWN_LOGIN_WELCOME, hasShownLoginWelcome);
	}

	public boolean isDebugModeEnabled() {
		return getBoolean(DEBUG_MODE, false);
	}

	public boolean setDebugMode(boolean debugMode) {
		return setBoolean(DEBUG_MODE, debugMode);
	}
	
	public byte getDncStatus() {
		// Defaults to 0 when nothing has been stored; read back through getByte.
		return getByte(DNC_STATUS, (byte) 0);
	}
	
	public boolean setDncStatus(byte dncStatus) {
		return setByte(DNC_STATUS, dncStatus);
	}
	
	public boolean getIsOnV2() {
		return getBoolean(IS_ON_V2, false);
	}
	
	public boolean setIsOnV2(boolean isOnV2) {
		return setBoolean(IS_ON_V2, isOnV2);
	}

	public boolean getHasCalledBefore() {
		return getBoolean(HAS_CALLED_BEFORE, false);
	}
	
	public boolean setHasCalledBefore(boolean hasCalledBefore) {
		return setBoolean(HAS_CALLED_BEFORE, hasCalledBefore);
	}
	
	public String getProfilePhotoURL() {
		return getString(PROFILE_PHOTO, null);
	}
	
	public boolean setProfilePhoto(String photoUri) {
		return setString(PROFILE_PHOTO, photoUri);
	}

	public byte getBlacklistStatus() {
		return getByte(BLACKLIST_STATUS, (byte) 0);
	}
	
	public boolean setBlacklistStatus(byte blacklistStatus) {
		return setByte(BLACKLIST_STATUS, blacklistStatus);
	}
	
	public boolean getCallRecording() {
		return getBoolean(CALL_RECORDING, false);
	}
	
	public boolean setCallRecording(boolean callRecording) {
		return setBoolean(CALL_RECORDING, callRecording);
	}
	
	public boolean setCallFrom(String callFrom) {
		return setString(CALL_FROM, callFrom);
	}
	
	public String getCallFrom() {
		return getString(CALL_FROM, null);
	}
	
	public byte getCallingMethod() {
		// Defaults to 6 when nothing has been stored.
		return getByte(CALL_METHOD, (byte) 6);
	}
	
	public boolean setCallingMethod(byte callMethod) {
		return setByte(CALL_METHOD, callMethod);
	}
	
	public String getCountryCode() {
		return getString(COUNTRY_CODE, "");
	}
	
	public boolean setCountryCode(String countryCode) {
		return setString(COUNTRY_CODE, countryCode);
	}

	public String getFullName() {
		return getString(FULL_NAME, "");
	}

	public boolean setFullname(String fullName) {
		return setString(FULL_NAME, fullName);
	}
	
	public String getExtensionListJson() {
		return getString(EXTENSION_LIST, "");
	}
	
	public boolean setExtensionListJson(String jsonString) {
		return setString(EXTENSION_LIST, jsonString);
	}
	
	public String getCallHistoryJson() {
		return getString(RECENT_LIST, "");
	}
	
	public boolean setCallHistoryJson(String jsonString) {
		return setString(RECENT_LIST, jsonString);
	}
	
	public String getCallerId() {
		return getString(CALLER_ID, "");
	}
	
	public boolean setCallerId(String callerId) {
		return setString(CALLER_ID, callerId);
	}
	
	/*
	 * Can return null if no account has been selected
	 */
	public String getCurrentAccountId() {
		return getString(SELECTED_ACCOUNT, null);
	}
	
	public boolean setCurrentAccountId(String accountId) {
		// Skips the write when the value is unchanged, and TextUtils.equals counts two nulls as
		// equal. Returns false when the commit fails.
		if (TextUtils.equals(accountId, getCurrentAccountId())) {
			return true;
		}

		return setString(SELECTED_ACCOUNT, accountId);
	}
	
	public String getCallTransferCode() {
		return getString(CALL_TRANSFER_CODE, null);
	}
	
	public boolean setCallTransferCode(String callTransferCode) {
		return setString(CALL_TRANSFER_CODE, callTransferCode);
	}
	
	public String getCancelCallTransferCode() {
		return getString(CALL_TRANSFER_CANCEL_CODE, null);
	}
	
	public boolean setCancelCallTransferCode(String cancelCallTransferCode) {
		return setString(CALL_TRANSFER_CANCEL_CODE, cancelCallTransferCode);
	}
	
	public String getSipDomain() {
		return getString(SIP_DOMAIN, "sip.provider.example");
	}

	public boolean setSipDomain(String sipDomain) {
		return setString(SIP_DOMAIN, sipDomain);
	}

	public long getSipPort() {
		// Stored with putLong, so it is read back as a long; defaults to 5060 when unset.
		return getLong(SIP_PORT, 5060);
	}

	public boolean setSipPort(long sipPort) {
		return  setLong(SIP_PORT, sipPort);
	}

	public boolean getSipIsTls() {
		return getBoolean(SIP_TLS, false);
	}

	public boolean setSipIsTls(boolean sipIsTls) {
		return setBoolean(SIP_TLS, sipIsTls);
	}

	public String getSipTransport() {
		// Derived from the TLS flag: "tls" when set, otherwise "tcp", which is also the result
		// when nothing is stored.
		boolean isTls = getSipIsTls();
		return isTls ? "tls" : "tcp";
	}

	public String getFormattedSipAddr() {
		String domain = getSipDomain();
		boolean isIpAddr = Globals.isValidIPAddress(domain);
		if (!isIpAddr) {
			// show only the host name part of the domain
			String[] domainValues = domain.split("\\.");
			if (domainValues.length >= 2) {
				if (!domainValues[0].equals("www")) {
					domain = domainValues[0];
				} else {
					domain = domainValues[1];
				}
			}
		}
		return String.format("%s@%s:%d%s", getSipUsername(), domain, getSipPort(), getSipIsTls() ? " (TLS)" : "");
	}

	public String getStunServer() {
		return getString(STUN_SERVER, "stun.provider.example");
	}

	public boolean setStunServer(String stunServer) {
		return setString(STUN_SERVER, stunServer);
	}

	public String getSipUsername() {
		return getString(SIP_USERNAME, null);
	}

	public boolean setSipUsername(String sipUsername) {
		return setString(SIP_USERNAME, sipUsername);
	}

	public String getSipPassword() {
		return getString(SIP_PASSWORD, null);
	}

	public boolean setSipPassword(String sipPassword) {
		return  setString(SIP_PASSWORD, sipPassword);
	}

	public String getMySipExtension() {
		return getString(SIP_MY_EXTENSION, null);
	}

	public boolean setMySipExtension(String extension) {
		return setString(SIP_MY_EXTENSION, extension);
	}
	
	/* helper functions */
	private String getString(String key, String defaultValue) {
	    // The helpers below all work on mUserPrefs; every setter commits synchronously and returns
	    // the commit result.
	    return this.mUserPrefs.getString(key, defaultValue);
    }
	
	private boolean setString(String key, String value) {
	    SharedPreferences.Editor editor = this.mUserPrefs.edit();
	    editor.putString(key, value);
	    return editor.commit();
    }
	
	private boolean getBoolean(String key, boolean defaultValue) {
		return this.mUserPrefs.getBoolean(key, defaultValue);
	}
	
	private boolean setBoolean(String key, boolean value) {
		SharedPreferences.Editor editor = this.mUserPrefs.edit();
		editor.putBoolean(key, value);
		return editor.commit();
	}
	
	private byte getByte(String key, byte defaultValue) {
		// Bytes are kept as decimal strings: "6" reads back as 6 and a missing key gives the
		// default. Text that is not a whole number in -128..127 throws NumberFormatException.
		String stringValue = this.mUserPrefs.getString(key, null);
		if (stringValue == null) {
			return defaultValue;
		}
		return new Byte(stringValue).byteValue();
	}
	
	private boolean setByte(String key, byte value) {
		SharedPreferences.Editor editor = this.mUserPrefs.edit();
		editor.putString(key, String.valueOf(value));
		return editor.commit();
	}
	
	private long getLong(String key, long defaultValue) {
		// Reads with getLong, so the key must have been written by setLong; a value stored as
		// another type would fail the read.
		return this.mUserPrefs.getLong(key, defaultValue);
	}

	private boolean setLong(String key, long value) {
		SharedPreferences.Editor editor = this.mUserPrefs.edit();
		editor.putLong(key, value);
		return editor.commit();
	}
	
	private float getFloat(String key, float defaultValue) {
	    return this.mUserPrefs.getFloat(key, defaultValue);
    }
	
	private boolean setFloat(String key, float value) {
	    SharedPreferences.Editor editor = this.mUserPrefs.edit();
	    editor.putFloat(key, value);
	    return editor.commit();
    }
	
	/* Per-user Settings -- END */

    public void clearAllSettings() {
		// The app-level file is cleared only if it has already been opened in this process, while
		// this instance's per-user file is always cleared. The cached instance and its mobile are
		// kept.
		if (mSharedPrefs != null) {
			mSharedPrefs.edit().clear().commit();
		}

		if (mUserPrefs != null) {
			mUserPrefs.edit().clear().commit();
		}
    }
}
