/*
 * Runs the sign-in screen: it reads domain, username and password and calls the login service on a
 * background thread. When the reply already carries a session token, it stores the token and hands
 * the fetched organization list to Globals.performLoginWithOrgList. Otherwise the reply is a
 * two-factor challenge whose fields are kept in instance state, and the user is asked for a
 * one-time code or can switch to a recovery key dialog. performVerifyOTP sends either one, trades
 * the resulting tfaSession plus the saved loginSession for a session token, and follows the same
 * organization path. Network calls run on plain threads, and dialogs and toasts are posted back
 * with runOnUiThread.
 */
package com.welsavik.bizphone.app.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.welsavik.bizphone.R;
import com.welsavik.bizphone.core.Globals;
import com.welsavik.bizphone.core.HoiioApiService;
import com.welsavik.bizphone.core.UserSettings;
import com.welsavik.bizphone.sdk.api.APIResponse;
import com.welsavik.bizphone.util.PermissionUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends Activity {
    /**
     * When the challenge type equals this value, the prompt is built with a masked email, and the
     * typed code is sent prefixed with sanitizedCode and a dash.
     */
    private static final String OTP_TYPE_SYS = "SYSTEM_GENERATED";

    @InjectView(R.id.textViewCopyRight) protected TextView textViewCopyRight;
    @InjectView(R.id.txtDomain) protected TextView txtDomain;
    @InjectView(R.id.txtPassword) protected TextView txtPassword;
    @InjectView(R.id.txtUsername) protected TextView txtUsername;
    /**
     * Counts failed verifications since the last challenge. The dialog is offered again after the
     * first and second failure, and the third ends the attempt with a login-failed toast.
     */
    int otpRetryCount = 0;

    /**
     * Challenge state that the login thread writes before the OTP dialog opens, read by
     * showOTPInputScreen and performVerifyOTP; a new challenge overwrites all of it.
     */
    String sanitizedCode = "";
    String otpId = "";
    String otpType = "";
    String otpEmail = "";
    String loginSession = "";
    String otpMsg = "";

    /**
     * Also called with a null view from the password field's Done key; the view argument is not
     * read.
     */
    @OnClick(R.id.btnSignInEmail)
    public void performLoginNow(View view){
        // Hiding the keyboard is best effort; a failure is logged and the login still goes ahead.
        try {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(txtPassword.getWindowToken(), 0);
        }catch(Exception ex){
            Globals.writeExceptionMsg(ex);
        }

        final String loginDomain = txtDomain.getText().toString();
        final String loginPassword = txtPassword.getText().toString();
        final String loginUsername = txtUsername.getText().toString();

        // All three fields must be non-empty; nothing is trimmed, so a single space counts as
        // filled.
        if(loginDomain.length() == 0 || loginPassword.length() == 0 || loginUsername.length() == 0){
            Globals.showToastMessage(this, this.getString(R.string.msg_login_missing));
            return;
        }

        // This progress dialog is dismissed on every path below, success or failure, from the UI
        // thread.
        final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.str_loading), getString(R.string.str_plswait));

        new Thread() {
            public void run() {
                try {
                    APIResponse userLoginResponse = HoiioApiService.login(loginUsername, loginPassword, loginDomain);
                    final JSONObject resJsonObj = new JSONObject(userLoginResponse.getRawData());

                    // The form is cleared once the reply parses as JSON, whichever branch follows;
                    // a network or parse failure leaves the typed values in place.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            txtUsername.setText("");
                            txtPassword.setText("");
                            txtDomain.setText("");
                        }
                    });

                    // A sessionToken in the first reply means no second factor is needed.
                    if(resJsonObj.has("sessionToken")) {
                        Globals.writeLogMsg("OTP not required, selecting org now");
                        // OTP is not required, select orgs now
                        String sessionToken = resJsonObj.getString("sessionToken");
                        UserSettings.currentUserSettings().setSessionToken(sessionToken);

                        APIResponse resOrgList = HoiioApiService.getOrganizationList();
                        final JSONArray resOrgJson = new JSONArray(resOrgList.getRawData());

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                Globals.performLoginWithOrgList(LoginActivity.this, resOrgJson);
                            }
                        });
                    }else{
                        Globals.writeLogMsg("Prompting for OTP");
                        // Phase 1 of 2FA done
                        otpRetryCount = 0;
                        // getString throws if any of these keys is absent, which lands in the
                        // catch below as a failed login.
                        sanitizedCode = resJsonObj.getString("sanitizedCode");
                        otpId = resJsonObj.getString("otpId");
                        otpType = resJsonObj.getString("type");
                        otpEmail = resJsonObj.getString("email");
                        loginSession = resJsonObj.getString("loginSession");

                        if(otpType.equals(OTP_TYPE_SYS)){
                            // Replaces the first five characters with four asterisks, so
                            // "abcdefgh" becomes "****fgh". Math.min keeps a value shorter than
                            // five from throwing and leaves just "****".
                            String hiddenEmail = "****"+otpEmail.substring(Math.min(5, otpEmail.length()));
                            otpMsg = String.format(LoginActivity.this.getString(R.string.msg_enter_otp1), hiddenEmail);
                        }else{
                            otpMsg = LoginActivity.this.getString(R.string.msg_enter_otp2);
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                showOTPInputScreen();
                            }
                        });
                    }
                }
                catch (final Exception e) {
                    // Any failure, whether network, JSON or a missing key, dismisses the progress
                    // dialog and shows the generic failure toast; the inner catch silences any
                    // error raised while doing that.
                    Globals.writeLogMsg("Login error: "+e.toString());
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                progressDialog.dismiss();
                                Globals.showToastMessage(LoginActivity.this, getString(R.string.msg_error_login_failed));
                            } catch (Exception ex2) {
                            }
                        }
                    });

                }
            }
        }.start();
    }

    private void showOTPInputScreen(){
        LayoutInflater li = getLayoutInflater();
        View layout = li.inflate(R.layout.otp_edit_text, null);
        TextView txtOtpCodePrefix = ((TextView)layout.findViewById(R.id.otpCodePrefix));
        // The fixed prefix is shown beside the input, so the user types only the part after the
        // dash.
        txtOtpCodePrefix.setText(sanitizedCode+"-");
        final EditText txtOtpVal = (EditText) layout.findViewById(R.id.otpCodeVal);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The negative button submits the code and the positive one switches to the recovery key
        // dialog; an empty entry only closes the dialog, without a request.
        builder.setTitle(getString(R.string.app_name))
                .setView(layout)
                .setMessage(otpMsg)
                .setCancelable(true)
                .setNegativeButton(getString(R.string.txt_login_continue),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String otpVal = txtOtpVal.getText().toString().trim();
                                if(otpVal.length() > 0) {
                                    performVerifyOTP(otpVal, false);
                                }
                            }
                        })
                .setPositiveButton(getString(R.string.txt_login_via_recovery), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showRecoveryKeyInputScreen();
                    }
                });
        final AlertDialog dialog = builder.create();
        // The keyboard is raised only once the dialog is showing, so the input can take focus.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                showKeyboard(txtOtpVal);
            }
        });
        dialog.show();

        txtOtpVal.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v , final int actionId, final KeyEvent event) {
                boolean handled = false;
                // Done on the keyboard acts like the continue button, but the dialog has to be
                // dismissed by hand because an editor action does not close it.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    dialog.dismiss();
                    String otpVal = txtOtpVal.getText().toString().trim();
                    if(otpVal.length() > 0) {
                        performVerifyOTP(otpVal, false);
                    }
                    handled = true;
                }
                return handled;

            }
        });
    }

    /**
     * Makes the field focusable, focuses it and asks for the soft keyboard; a null field is
     * ignored.
     */
    public void showKeyboard(EditText editTextId){
        if (editTextId != null) {
            editTextId.setFocusable(true);
            editTextId.setFocusableInTouchMode(true);
            editTextId.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) editTextId.getContext().getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(editTextId, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * isUsingRecoveryKey decides which slot of verifyOTP carries the user's input; the other slot
     * is sent as an empty string.
     */
    private void performVerifyOTP(final String otpVal, final boolean isUsingRecoveryKey){
        final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.str_loading), getString(R.string.str_plswait));
        new Thread() {
            public void run() {
                try {
                    Globals.writeLogMsg("Verifying OTP");
                    APIResponse userLoginResponse;

                    if(isUsingRecoveryKey){
                        userLoginResponse = HoiioApiService.verifyOTP(otpId, "", otpType, otpVal);
                    }else{
                        // Example: sanitizedCode "AB" with typed "1234" sends "AB-1234" for the
                        // system type, and "1234" alone for any other type.
                        String otpString = (otpType.equals(OTP_TYPE_SYS) ? (sanitizedCode+"-"+otpVal) : otpVal);
                        userLoginResponse = HoiioApiService.verifyOTP(otpId, otpString, otpType, "");
                    }

                    JSONObject jsonObject = new JSONObject(userLoginResponse.getRawData());
                    // The verification reply's tfaSession, together with loginSession from the
                    // first login step, yields the final session token.
                    userLoginResponse = HoiioApiService.login(jsonObject.getString("tfaSession"), loginSession);
                    jsonObject = new JSONObject(userLoginResponse.getRawData());

                    Globals.writeLogMsg("OTP OK, selecting org now");
                    String sessionToken = jsonObject.getString("sessionToken");
                    UserSettings.currentUserSettings().setSessionToken(sessionToken);

                    APIResponse resOrgList = HoiioApiService.getOrganizationList();
                    final JSONArray resOrgJson = new JSONArray(resOrgList.getRawData());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            Globals.performLoginWithOrgList(LoginActivity.this, resOrgJson);
                        }
                    });
                }
                catch (final Exception ex) {
                    // Every exception counts as a failed attempt, including a network or JSON
                    // error, not only a rejected code.
                    otpRetryCount++;
                    Globals.writeLogMsg("OTP verification error: "+ex.toString());
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();
                            // Reopens the same kind of dialog the user just submitted from, so the
                            // choice between code and recovery key carries over to the retry.
                            if(otpRetryCount < 3) {
                                if(isUsingRecoveryKey) {
                                    showRecoveryKeyInputScreen();
                                }else{
                                    showOTPInputScreen();
                                }
                                Globals.showToastMessage(LoginActivity.this, getString(R.string.msg_invalid_otp_recovery));

                            }else{
                                Globals.showToastMessage(LoginActivity.this, getString(R.string.msg_error_login_failed));
                            }
                        }
                    });
                }
            }
        }.start();
    }

    private void showRecoveryKeyInputScreen(){
        // The recovery key field is built in code instead of inflated, as a single plain text line
        // with no background.
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setMaxLines(1);
        input.setBackgroundColor(Color.TRANSPARENT);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Button roles match the OTP dialog: negative submits the key and positive goes back to
        // the code prompt. Unlike that dialog, no show listener raises the keyboard here.
        builder.setTitle(getString(R.string.app_name))
                .setView(input)
                .setMessage(getString(R.string.msg_enter_recovery))
                .setCancelable(true)
                .setNegativeButton(getString(R.string.txt_login_continue),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String recoveryKey = input.getText().toString().trim();
                            if (recoveryKey.length() > 0) {
                                performVerifyOTP(recoveryKey, true);
                            }
                        }
                    })
        .setPositiveButton(getString(R.string.txt_login_via_otp), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showOTPInputScreen();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();

        input.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v , final int actionId, final KeyEvent event) {
                boolean handled = false;
                // Same Done handling as the OTP field, with the input sent as a recovery key.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    dialog.dismiss();
                    String recoveryKey = input.getText().toString().trim();
                    if (recoveryKey.length() > 0) {
                        performVerifyOTP(recoveryKey,true);
                    }
                    handled = true;
                }
                return handled;
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android accepts window features only before the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.hoiiologin_login_activity);
        // Injection needs the content view already set, because the injector looks the views up in
        // it.
        ButterKnife.inject(this);

        // FLAG_SECURE keeps this window out of screenshots and non-secure displays while
        // credentials are on screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        textViewCopyRight.setText(String.format(getString(R.string.app_copyright), Globals.getAppVersion()));

        // A launch carrying a "uri" extra is forwarded at once to LoginProgressActivity as
        // "login_url", and this activity stays beneath it.
        String loginUrl = getIntent().getStringExtra("uri");
        if(loginUrl != null){
            Intent intent = new Intent(LoginActivity.this, LoginProgressActivity.class);
            intent.putExtra("login_url", loginUrl);
            LoginActivity.this.startActivity(intent);
        }

        Globals.checkRootNativeInput(this);

        // Runtime permissions exist only from API 23; 1239 is the request code passed with them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionUtils.requestPermissions(this, 1239,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.USE_SIP,
                    Manifest.permission.GET_ACCOUNTS,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        Globals.showOverlayPermissionPrompt(this);

        // Done on the password field submits the form like the sign-in button, passing a null
        // view.
        txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v , final int actionId, final KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    performLoginNow(null);
                    handled = true;
                }
                return handled;

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the whole task to the background before the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            return super.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


}
