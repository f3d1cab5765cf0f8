/*
 * Shows a login progress screen and runs the sign-in on a background thread. The login source is
 * one of three: a scanned login URL, a session token plus org id handed over from a webview, or an
 * email and code. onCreate installs a fresh shared handler in Globals whose messages set the
 * progress bar to msg.what, then calls performLogin. The worker thread resolves a session token
 * and org id, clears cached call history and passes both to Globals.proceedToLoginWithInfo. Any
 * failure is mapped to a toast message and closes the screen.
 */
package com.welsavik.bizphone.app.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.welsavik.bizphone.R;
import com.welsavik.bizphone.core.Globals;
import com.welsavik.bizphone.core.HoiioApiService;
import com.welsavik.bizphone.core.UserSettings;
import com.welsavik.bizphone.sdk.api.APIResponse;

import org.json.JSONObject;

public class LoginProgressActivity extends Activity {

    ProgressBar loginProgress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.hoiiologin_login_progress_activity);
        // Must follow setContentView so the progress bar exists in the layout when it is bound.
        ButterKnife.inject(this);
		// FLAG_SECURE keeps this screen out of screenshots and the recent-apps preview.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		
		// Drops pending messages of a handler left from an earlier instance before it is replaced,
		// so stale progress values are not delivered to this screen.
		if (Globals.loginProgressHandler != null){
			Globals.loginProgressHandler.removeCallbacksAndMessages(null);
		}

		Globals.loginProgressHandler = new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The message's what field is used directly as the bar's progress value.
						loginProgress.setProgress(msg.what);
					}
				});
			}
		};

		
		performLogin();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override 
	public void onBackPressed(){
		
	}
	
	public void performLogin(){
		Globals.setLoginProgress(0);
		
		final Intent intent = getIntent();
		final String loginEmail = intent.getStringExtra("login_email");
		final String loginCode = intent.getStringExtra("login_code");
		final String loginURL = intent.getStringExtra("login_url");
		final String sessionToken = intent.getStringExtra("session_token");
		final String orgUuid = intent.getStringExtra("org_uuid");

		try {
			Thread loginThread = new Thread() {
				@Override
				public void run() {
					try{
						Globals.setLoginProgress(5);
						
//						Set when the session token and org were already obtained via the webview.
						boolean isLoggedInViaWebview = false;
						
						APIResponse rs = null;
						
						String resultSessionToken = "", resultOrgUuid = "";
						
						String deviceUID = "";
						
						if (loginURL != null){
							Globals.writeLogMsg("Logging with URL");
							
							// The URL's deviceToken query parameter is sent for confirmation and
							// its deviceUuid parameter becomes the stored device UID.
							Uri QRUri = Uri.parse(loginURL);
							
							String deviceToken = QRUri.getQueryParameter("deviceToken");
							deviceUID = QRUri.getQueryParameter("deviceUuid");

							rs = HoiioApiService.confirmDeviceWithToken(deviceToken);
							
						}else if(sessionToken != null && orgUuid != null){
							isLoggedInViaWebview = true;
							
							Globals.writeLogMsg("Logging via webview with org_uuid " + orgUuid);
							
							resultSessionToken = sessionToken;
							resultOrgUuid = orgUuid;
						}else{
							Globals.writeLogMsg("Logging with email " + loginEmail);
							
							rs = HoiioApiService.confirmDeviceWithEmailAndPin(loginEmail, loginCode);
						}
						
						// Runs on every path, so the webview and email paths store the blank
						// initial value set above rather than keeping any earlier UID.
						UserSettings.currentUserSettings().setDeviceUID(deviceUID);
						
						Globals.setLoginProgress(20);
						
						// Both API paths must return JSON holding sessionToken and orgUuid; a
						// missing key throws and lands in the catch below.
						if (!isLoggedInViaWebview){
//							Confirm valid details are returned
							JSONObject data = new JSONObject(rs.getRawData());
							resultSessionToken = data.getString("sessionToken");
							resultOrgUuid = data.getString("orgUuid");
						}
						
						// Cached call history and the company avatar are cleared before handing
						// over, so nothing cached under a previous login carries over.
						Globals.latestCallHistoryStatusList.clear();
						Globals.latestCallHistoryDateList.clear();
						Globals.latestCallHistoryNumberList.clear();
						Globals.latestCallHistoryDurationList.clear();
						Globals.lastFetchedCallHistoryAPI = 0L;
						Globals.clearCallHistory();
						Globals.companyAvatarDrawable = null;
						
						Globals.proceedToLoginWithInfo(resultSessionToken, resultOrgUuid, LoginProgressActivity.this);
					}
					catch (final Exception ex) {
						Globals.writeLogMsg(ex.getMessage());
						
						runOnUiThread(new Runnable() {
	
							@Override
							public void run() {
								// The error code is read from the cause's message, and
								// String.valueOf turns a null message into the text "null", which
								// matches no code. For example "auth.deviceTokenExpired" gives
								// login_failed2, any other "auth." code gives login_failed, and
								// anything else, or no cause, keeps the no-internet text.
								Exception innerEx = (Exception) ex.getCause();

								String errorMsg = getString(R.string.error_no_internet);

								if (innerEx != null) {
									String innerMessage = String.valueOf(innerEx.getMessage());
									if (innerMessage.equals("auth.deviceTokenHasBeenClaimed")
											|| innerMessage.equals("auth.deviceTokenExpired")) {
										errorMsg = getString(R.string.msg_error_login_failed2);
									} else if (innerMessage.startsWith("auth.")) {
										errorMsg = getString(R.string.msg_error_login_failed);
									}
								}

								Globals.showToastMessage(LoginProgressActivity.this, errorMsg);
								LoginProgressActivity.this.finish();
							}
						});
					}
				}
			};
			
			loginThread.start();
		}
		catch (Exception ex) {
			Globals.writeLogMsg(ex.getMessage());
			Globals.showToastMessage(Globals.getHoiioPhoneActivity(), getString(R.string.error_generic));		
			finish();
		}		
	}
}
