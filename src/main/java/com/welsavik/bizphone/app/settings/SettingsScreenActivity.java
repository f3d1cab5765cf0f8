/*
 * Shows the signed-in account's settings as a list and saves changes made through row dialogs and
 * switches, locally or on the server. refreshSettingsDisplay rebuilds every row from UserSettings
 * and the user's SharedPreferences. It also rewrites the ring-mode flag fields that the switch
 * listeners change and that saveRingModesSettings reads. Server changes run on a new background
 * thread behind a ProgressDialog, then post back to the UI thread to dismiss it, refresh the list
 * and show a toast. saveVoiceMailSettings and saveRingModesSettings write preferences only after
 * the server response parses, so the redraw after a save shows what was actually stored.
 */
package com.welsavik.bizphone.app.settings;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.welsavik.bizphone.R;
import com.welsavik.bizphone.app.phonebook.AccountsController;
import com.welsavik.bizphone.app.phonebook.ui.CallerIDSelectionActivity;
import com.welsavik.bizphone.core.Constants;
import com.welsavik.bizphone.core.Globals;
import com.welsavik.bizphone.core.HoiioApiService;
import com.welsavik.bizphone.core.UserSettings;
import com.welsavik.bizphone.core.account.HoiioAccount;
import com.welsavik.bizphone.sdk.api.APIResponse;
import com.welsavik.bizphone.sdk.other.PhoneNumber;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A ListActivity whose rows are SettingsElement objects. Clicks are dispatched by comparing a
 * row's displayed name with string resources, and switch rows carry the listener fields declared
 * further down.
 */
public class SettingsScreenActivity extends ListActivity {

    /**
     * Replaced by a new adapter on every refreshSettingsDisplay call rather than updated in place.
     */
    private SettingsScreenItemAdapter mAdapter;

    /**
     * Shared state between the UI thread and save threads. refreshSettingsDisplay derives the four
     * ring flags from the stored ring-mode set, then derives the DND and call-forwarding flags
     * from those four. Listeners overwrite them, and saveRingModesSettings turns only the four
     * ring flags into the set it sends; the forwarding and DND flags are never sent directly.
     */
    private boolean switchRingIpPhoneOn = false, switchRingPhoneNumberOn = false, switchRingOtherExtOn = false,
            switchRingAppOn = false,
            switchCallForwardingOn = false, switchNotifyViaSMS = false, switchDNDOn = false;
    /**
     * First visible row index, written by the scroll listener from setupListView, so a rebuilt
     * list can be scrolled back to where the user was.
     */
    private int lastItemPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before getListView is used in setupListView and
        // refreshSettingsDisplay.
        setContentView(R.layout.settings_list_screen);

        ButterKnife.inject(this);

        final ActionBar actionBar = getActionBar();
        // DISPLAY_SHOW_CUSTOM alone shows only the custom view, with no title or home area.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.action_bar_settings);

        // FLAG_SECURE keeps the window's contents out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        // Installs the scroll listener before the first adapter is attached, so lastItemPosition
        // is tracked from the first layout on.
        setupListView();

        // Builds the list once on creation; onResume runs right after and builds it again.
        refreshSettingsDisplay();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilding here picks up values changed on other screens, such as a caller ID chosen in
        // CallerIDSelectionActivity, which started from this activity.
        refreshSettingsDisplay();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Row 0 is matched by position and every other row by its name against string resources.
     * Header rows and rows such as call recording match no branch, so tapping them does nothing.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Initialize our dependencies.
        final UserSettings userSettings = UserSettings.currentUserSettings();
        // Declared final so the dialog listeners and background threads below can capture it; it
        // supplies the org id and uuid for server calls.
        final HoiioAccount curAccount = AccountsController.getCurrentAccount();
        SharedPreferences prefs = UserSettings.currentUserSettings().getUserPreferences();
        // The adapter's items are the SettingsElement list built in refreshSettingsDisplay, so the
        // cast holds for every row.
        SettingsElement clickedElement = (SettingsElement) getListView().getItemAtPosition(position);
        String clickedItemName = clickedElement.getItemName();
        // Position 0 is always the account-info row because refreshSettingsDisplay adds it first;
        // inserting a row ahead of it would send that row's taps here.
        if (position == 0) { // account info
            // Shown before the thread starts; both the success and failure paths dismiss it on the
            // UI thread.
            final ProgressDialog mFrontPromptDialog = ProgressDialog.show(this, getString(R.string.str_loading),getString(R.string.str_plswait));

            Thread loadThread = new Thread() {
                @Override
                public void run() {
                    try {
                        Globals.writeLogMsg("Switching organization");
                        // Prompt organizations and switch again
                        APIResponse orgListResponse = HoiioApiService.getOrganizationList();
                        // The raw response is parsed as a JSON array. A parse error lands in the
                        // same catch as a network error and shows the no-internet toast.
                        final JSONArray resOrgJson = new JSONArray(orgListResponse.getRawData());
                        runOnUiThread(new Runnable() {
                            public void run() {
                                mFrontPromptDialog.dismiss();

                                // Runs on the UI thread because it is handed this activity along
                                // with the organization list.
                                Globals.performLoginWithOrgList(SettingsScreenActivity.this, resOrgJson);
                            }
                        });
                    } catch (Exception ex) {
                        // Any exception, network or parsing, ends here; the user sees only the
                        // generic no-internet toast.
                        Globals.writeLogMsg("Switch org failed: "+ex.toString());
                        runOnUiThread(new Runnable() {
                            public void run() {
                                mFrontPromptDialog.dismiss();
                                Globals.showToastMessage(SettingsScreenActivity.this,getString(R.string.error_no_internet));
                            }
                        });
                    }
                }
            };
            loadThread.start();
        } else if (clickedItemName.equals(getString(R.string.settings_submit_log))) {
            // Submit log
            AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(this);
            // Asks for confirmation first; only the OK button starts the zip and upload work.
            alertdialogbuilder.setTitle(getString(R.string.app_name));
            alertdialogbuilder.setMessage(getString(R.string.submit_log_prompt));
            alertdialogbuilder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    final ProgressDialog mProgressDialog = ProgressDialog.show(SettingsScreenActivity.this,
                            getString(R.string.str_loading),
                            getString(R.string.str_plswait));

                    // Zipping and uploading run off the UI thread; the progress dialog stays up
                    // until one of the two posted runnables dismisses it.
                    Thread logThread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                // Get device info
                                Globals.printDeviceInfo();

                                // Get logcat
                                Globals.getLogCatCopy();

                                // Zip the log folder
                                File zipFile = File.createTempFile("BizPhone_Android_v" + Globals.getAppVersion(), ".zip", getBaseContext().getCacheDir());
                                // createTempFile adds a unique part to the name, which starts with
                                // the app version, and places the file in the app's cache
                                // directory; the zip step below writes its output to this path.
                                final String zipFileName = zipFile.getAbsolutePath();
                                Globals.writeLogMsg("Preparing log file for submission at: " + zipFileName);

                                // The source folder sits at the root of external storage, and the
                                // result overwrites the empty temp file created above.
                                Globals.zipFileAtPath(Environment.getExternalStorageDirectory() + "/BizPhoneAndroidLog", zipFileName);

                                // Upload to server, then remove the zip file
                                boolean uploaded = false;
                                // Uploads only a zip that exists and is non-empty; otherwise
                                // uploaded stays false and the user gets the failure toast. An
                                // uploaded zip is deleted whether the upload succeeded or not.
                                if (zipFile.exists() && zipFile.length() > 0) {
                                    Globals.writeLogMsg("Uploading zipped log files to server. Size is: " + zipFile.length());
                                    uploaded = HoiioApiService.uploadFileToServer(SettingsScreenActivity.this, zipFileName);
                                    if (!zipFile.delete()) {
                                        Globals.writeLogMsg("Unable to delete log files after submission");
                                    } else {
                                        Globals.writeLogMsg("Deleted log files after submission");
                                    }
                                } else {
                                    Globals.writeLogMsg("Unable to zip log files for submission");
                                }
                                // Copied into a final local so the UI-thread runnable can read the
                                // result.
                                final boolean f_ok = uploaded;

                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        mProgressDialog.dismiss();
                                        if (f_ok) {
                                            Globals.writeLogMsg("Diagnostic log upload OK");
                                            Globals.showToastMessage(SettingsScreenActivity.this, getString(R.string.submit_log_ok));
                                        } else {
                                            Globals.writeLogMsg("Diagnostic log upload failed");
                                            Globals.showToastMessage(SettingsScreenActivity.this, getString(R.string.submit_log_failed));
                                        }
                                    }
                                });
                            } catch (final Exception ex) {
                                // The error path posts to the activity from
                                // Globals.getHoiioPhoneActivity instead of this one. The inner try
                                // drops any exception from dismissing the dialog or showing the
                                // toast.
                                Globals.getHoiioPhoneActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            mProgressDialog.dismiss();
                                            Globals.writeLogMsg("Submit log error: " + ex.toString());
                                            Globals.showToastMessage(SettingsScreenActivity.this, ex.getMessage());
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            }
                        }
                    };
                    logThread.start();
                }
            });
            alertdialogbuilder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {}
            });
            AlertDialog alertdialog = alertdialogbuilder.create();
            alertdialog.show();
        } else if (clickedItemName.equals(getString(R.string.settings_logout))) {
            // Create dialog
            AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(this);

            alertdialogbuilder.setTitle(getString(R.string.app_name));
            alertdialogbuilder.setMessage(getString(R.string.settings_logout_prompt));
            // Notifications are cancelled before Globals.logout(true) runs, on confirmation only;
            // No does nothing.
            alertdialogbuilder.setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Globals.cancelAllNotifications(SettingsScreenActivity.this);
                    Globals.logout(true);
                }
            });
            alertdialogbuilder.setNegativeButton(getString(R.string.btn_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {}
            });
            AlertDialog alertdialog = alertdialogbuilder.create();
            alertdialog.show();
        } else if (clickedItemName.equals(getString(R.string.about))) {
            // About [Version]
            UserSettings uSettings = UserSettings.currentUserSettings();

            // The title is formatted with the app version and the body with the SIP address from
            // UserSettings; nothing is fetched from the server.
            Globals.showInfoPrompt(this,
                    String.format(getString(R.string.app_about_title), Globals.getAppVersion()),
                    String.format(getString(R.string.app_about), uSettings.getFormattedSipAddr())
            );
        } else if (clickedItemName.equals(getString(R.string.settings_caller_id))) {
            // Caller ID
            final ProgressDialog mFrontPromptDialog = ProgressDialog.show(this, getString(R.string.str_loading),getString(R.string.str_plswait));

            // Loads the org's available caller IDs in the background, then opens the selection
            // screen with them on the UI thread.
            Thread loadThread = new Thread() {
                @Override
                public void run() {
                    try {
                        // Get caller ID list
                        APIResponse callerIdResponse = HoiioApiService.getAvailableCallerIDs(curAccount.getOrgId());

                        // The response must be a JSON array; anything else throws and falls
                        // through to the fallback path.
                        final JSONArray callerIDJson = new JSONArray(callerIdResponse.getRawData());

                        // Show selection
                        SettingsScreenActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                mFrontPromptDialog.dismiss();
                                showCallerIDSelection(callerIDJson);
                            }
                        });
                    } catch (Exception ex) {
                        Globals.writeLogMsg("Update caller ID error: " + ex.getMessage());
                        // On any failure the selection screen still opens, with the local fallback
                        // list built by showCallerIDSelection(null).
                        Globals.getHoiioPhoneActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    mFrontPromptDialog.dismiss();
                                    showCallerIDSelection(null);
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                }
            };
            loadThread.start();
        } else if (clickedItemName.equals(getString(R.string.settings_calling_method))) {
            // Calling Method
            String[] callingMethodOptions = getResources().getStringArray(R.array.call_method_options);

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(getString(R.string.settings_calling_method));
            dialog.setCancelable(true);
            // The checked option is 0 when the stored method is 6 and 1 for any other value, so
            // every stored value except 6 shows as the second option.
            dialog.setSingleChoiceItems(callingMethodOptions, userSettings.getCallingMethod() != 6 ? 1 : 0,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface whichDialog, int which) {
                            whichDialog.dismiss();
                            // Option 0 stores 6 and any other option stores 0, with no server
                            // call. For example, picking option 1 stores 0, and the refresh then
                            // shows the method_cb_internet label and callback icon.
                            if (which == 0) {
                                userSettings.setCallingMethod((byte) 6);
                            } else {
                                userSettings.setCallingMethod((byte) 0);
                            }
                            refreshSettingsDisplay();
                        }
                    });
            dialog.show();
        } else if (clickedItemName.equals(getString(R.string.settings_dnc_status2))) {
            // DNC status
            UserSettings uSettings = UserSettings.currentUserSettings();
            // For accounts where getIsOnV2 is true the tap is logged and ignored, and no dialog is
            // shown.
            if (uSettings.getIsOnV2()) {
                Globals.writeLogMsg("Changing DNC settings is not applicable for V2");
                return;
            }

            String[] dncOptions = getResources().getStringArray(R.array.dnc_status_options);

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(getString(R.string.settings_dnc_status2));
            dialog.setCancelable(true);
            // The stored DNC status is used directly as the checked index, so it must be a valid
            // position in dnc_status_options.
            dialog.setSingleChoiceItems(dncOptions, userSettings.getDncStatus(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface whichDialog, final int which) {
                            whichDialog.dismiss();

                            final ProgressDialog mProgressDialog = ProgressDialog.show(SettingsScreenActivity.this,
                                    getString(R.string.str_saving_settings),
                                    getString(R.string.str_plswait));

                            Thread saveThread = new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        // Change
                                        HoiioApiService.updateSpiderGateConfig(curAccount.getUuid(), userSettings.getMySipExtension(), Constants.BB_DNC_OPTIONS[which]);
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                mProgressDialog.dismiss();

                                                UserSettings uSettings = UserSettings.currentUserSettings();
                                                // The local status changes only after the server
                                                // call returns without throwing, so a failed save
                                                // leaves the displayed option unchanged.
                                                uSettings.setDncStatus((byte) which);

                                                refreshSettingsDisplay();
                                                Globals.showToastMessage(SettingsScreenActivity.this, getString(R.string.msg_settings_ok));
                                            }
                                        });
                                    } catch (Exception ex) {
                                        Globals.writeLogMsg("Error updating DNC: "+ex.getMessage());
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                mProgressDialog.dismiss();
                                                Globals.showToastMessage(SettingsScreenActivity.this, getString(R.string.error_no_internet));
                                            }
                                        });
                                    }
                                }
                            };
                            saveThread.start();
                        }
                    }
            );
            dialog.show();
        } else if (clickedItemName.equals(getString(R.string.settings_mailbox_process))) {
            // Mailbox > Process >
            String[] mbOptions = getResources().getStringArray(R.array.mailbox_process_options);
            // Parallel arrays: mbOptions holds the labels and mbOptionsRaw holds the short codes
            // stored in preferences and sent to the server, in the same order.
            final String[] mbOptionsRaw = getResources().getStringArray(R.array.mailbox_process_options_short);
            String mailboxAction = prefs.getString(getString(R.string.settings_mailbox_action_key), "");

            // Defaults to 0 when nothing matches, for example when no action has been stored yet.
            // The loop has no break, so if a code appeared twice the last match would be checked.
            int selectedIndex = 0;
            for (int i = 0; i < mbOptionsRaw.length; i++) {
                if (mbOptionsRaw[i].equals(mailboxAction)) {
                    selectedIndex = i;
                }
            }

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(getString(R.string.settings_mailbox_process));
            dialog.setCancelable(true);
            dialog.setSingleChoiceItems(mbOptions, selectedIndex, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface whichDialog, final int which) {
                            whichDialog.dismiss();

                            final ProgressDialog mProgressDialog = ProgressDialog.show(SettingsScreenActivity.this,
                                    getString(R.string.str_saving_settings),
                                    getString(R.string.str_plswait));

                            // Send JSON to server
                            Thread saveThread = new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        // Only the action is given; the six null arguments make
                                        // saveVoiceMailSettings reuse the stored values for
                                        // everything else.
                                        saveVoiceMailSettings(mbOptionsRaw[which], null, null, null, null, null,null);
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                mProgressDialog.dismiss();
                                                refreshSettingsDisplay();
                                                Globals.showToastMessage(SettingsScreenActivity.this, getString(R.string.msg_settings_ok));
                                            }
                                        });
                                    } catch (Exception ex) {
                                        Globals.writeLogMsg("Error updating MailBox action: "+ex.getMessage());
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                mProgressDialog.dismiss();
                                                Globals.showToastMessage(SettingsScreenActivity.this, getString(R.string.error_no_internet));
                                            }
                                        });
                                    }
                                }
                            };
                            saveThread.start();
                        }
                    }
            );
            dialog.show();
        } else if (clickedItemName.equals(getString(R.string.settings_mailbox_elapsed_time))) { //Mailbox > Elapsed time
            final String[] elapsedTimes = getResources().getStringArray(R.array.mailbox_elapsed_time);
            String mailboxElapsedTime = prefs.getString(getString(R.string.settings_mailbox_elapsed_time_key), "");

            // -1 means no option is checked when the stored value matches none, for example before
            // any value has been saved.
            int selectedIndex = -1;
            for (int i = 0; i < elapsedTimes.length; i++) {
                // Keeps only digits and dots, so a label such as "30 sec" becomes "30", the form
                // stored in preferences.
                String elapsedTimeOption = elapsedTimes[i].replaceAll("[^\\d.]", "");
                if (elapsedTimeOption.equals(mailboxElapsedTime)) {
                    selectedIndex = i;
                    break;
                }
            }

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(getString(R.string.settings_mailbox_elapsed_time));
            dialog.setCancelable(true);
            dialog.setSingleChoiceItems(elapsedTimes, selectedIndex, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface whichDialog, int which) {
                            whichDialog.dismiss();

                            // Only the stripped number is sent and stored, and the list later
                            // shows it through the seconds format string.
                            final String selElapsedTime = elapsedTimes[which].replaceAll("[^\\d.]", "");
                            final ProgressDialog mProgressDialog = ProgressDialog.show(SettingsScreenActivity.this,
                                    getString(R.string.str_saving_settings),
                                    getString(R.string.str_plswait));

                            // Send JSON to server
                            Thread saveThread = new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        // Only the elapsed time is replaced; every other voicemail
                                        // field is reloaded from preferences inside
                                        // saveVoiceMailSettings.
                                        saveVoiceMailSettings(null, selElapsedTime, null, null, null, null,null);

                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                mProgressDialog.dismiss();

                                                refreshSettingsDisplay();
                                                Globals.showToastMessage(SettingsScreenActivity.this, getString(R.string.msg_settings_ok));
                                            }
                                        });
                                    } catch (Exception ex) {
                                        Globals.writeLogMsg("Error updating MailBox action: "+ex.getMessage());
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                mProgressDialog.dismiss();
                                                Globals.showToastMessage(SettingsScreenActivity.this, getString(R.string.error_no_internet));
                                            }
                                        });
                                    }
                                }
                            };
                            saveThread.start();
                        }
                    }
            );
            dialog.show();
        } else if (clickedItemName.equals(getString(R.string.settings_mailbox_message)) ||
                clickedItemName.equals(getString(R.string.settings_mailbox_email)) ||
                clickedItemName.equals(getString(R.string.settings_mailbox_sms)) ||
                clickedItemName.equals(getString(R.string.settings_ring_forward_to)) ||
                clickedItemName.equals(getString(R.string.settings_call_from_title))) {

            // One text dialog serves five rows; only the input type and line limits differ per
            // row, and validation happens when OK is pressed.
            final EditText input = new EditText(this);
            // The field starts with the row's displayed value, taken with toString because switch
            // rows hold a Boolean and text rows a String.
            String currentValue = clickedElement.getItemValue().toString();

            if (clickedItemName.equals(getString(R.string.settings_mailbox_message))) {
                input.setSingleLine(false);
                input.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT);
                input.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                // Multi-line text limited to three visible lines, and the enter key shows no
                // action, so a new line can be typed.
                input.setMaxLines(3);
            } else if (clickedItemName.equals(getString(R.string.settings_mailbox_email))) {
                input.setSingleLine(true);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setMaxLines(1);
            } else if (clickedItemName.equals(getString(R.string.settings_mailbox_sms))) {
                input.setSingleLine(true);
                input.setInputType(InputType.TYPE_CLASS_PHONE);
                input.setMaxLines(1);
            } else if (clickedItemName.equals(getString(R.string.settings_ring_forward_to))) {
                input.setSingleLine(true);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setMaxLines(1);
            } else if (clickedItemName.equals(getString(R.string.settings_call_from_title))) {
                input.setSingleLine(true);
                input.setInputType(InputType.TYPE_CLASS_PHONE);
                input.setMaxLines(1);
            }
            // A transparent background makes the field blend into the dialog body.
            input.setBackgroundColor(Color.TRANSPARENT);
            input.setText(currentValue);
            new AlertDialog.Builder(this)
                    .setTitle(clickedItemName)
                    .setView(input)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface whichDialog, int which) {
                            // Trimmed first, so a message of only spaces becomes empty and is
                            // rejected below.
                            String newValue = input.getText().toString().trim();

                            // Final so the save thread can read them; each branch either assigns
                            // all four or returns before the save starts.
                            final String mailboxMessage, emailNotify, smsNotify,forwardTo;

                            if (clickedItemName.equals(getString(R.string.settings_mailbox_message))) {
                                // The positive button closes the dialog in any case, so invalid
                                // input shows a toast, discards the edit and sends nothing.
                                if (newValue.length() == 0) {
                                    Globals.showToastMessage(SettingsScreenActivity.this, getString(R.string.error_msg_invalid_mailbox));
                                    return;
                                }
                                mailboxMessage = newValue;
                                emailNotify = null;
                                smsNotify = null;
                                forwardTo = null;
                            } else if (clickedItemName.equals(getString(R.string.settings_mailbox_sms))) {
                                // The SMS number must pass PhoneNumber.isValidNumber before it is
                                // sent.
                                if (!new PhoneNumber(newValue).isValidNumber()) {
                                    Globals.showToastMessage(SettingsScreenActivity.this, getString(R.string.error_phone_invalid_mailbox));
                                    return;
                                }
                                smsNotify = newValue;
                                mailboxMessage = null;
                                emailNotify = null;
                                forwardTo = null;
                            }else if (clickedItemName.equals(getString(R.string.settings_ring_forward_to))) {
                                // Spaces are removed, then the text is split on commas and every
                                // piece must be a valid number. For example "+65 1111, +65 2222"
                                // becomes "+651111,+652222" and two numbers are checked; "a,,b"
                                // fails on the empty middle piece, while empty input yields one
                                // empty piece and fails too.
                                forwardTo = newValue.replace(" ","").trim();
                                String[] phoneNumberList = forwardTo.split(",");
                                for(int i=0;i< phoneNumberList.length;i++){
                                    String phoneNumberString = phoneNumberList[i];
                                    PhoneNumber phoneNumber = new PhoneNumber(phoneNumberString);
                                    if (phoneNumberString.length() == 0 || !phoneNumber.isValidNumber()) {
                                        Globals.showToastMessage(SettingsScreenActivity.this, getString(R.string.error_phone_number_invalid2));
                                        return;
                                    }
                                }
                                mailboxMessage = null;
                                emailNotify = null;
                                smsNotify = null;
                            }else if (clickedItemName.equals(getString(R.string.settings_mailbox_email))) {
                                // The address is checked with Globals.isValidEmail before it is
                                // sent.
                                if (!Globals.isValidEmail(newValue)) {
                                    Globals.showToastMessage(SettingsScreenActivity.this, getString(R.string.error_email_invalid_mailbox));
                                    return;
                                }
                                emailNotify = newValue;
                                mailboxMessage = null;
                                smsNotify = null;
                                forwardTo = null;
                            } else if (clickedItemName.equals(getString(R.string.settings_call_from_title))) {
                                // Call-from is kept only in UserSettings and never sent to the
                                // server. The return skips the progress dialog and save thread for
                                // both valid and invalid input.
                                PhoneNumber callFromPhoneNumber = new PhoneNumber(newValue);
                                if (!callFromPhoneNumber.isValidNumber()) {
                                    Globals.showToastMessage(SettingsScreenActivity.this, getString(R.string.error_callfrom_invalid));
                                } else {
                                    userSettings.setCallFrom(newValue);
                                    refreshSettingsDisplay();
                                }
                                return;
                            } else {
                                mailboxMessage = null;
                                emailNotify = null;
                                smsNotify = null;
                                forwardTo = null;
                            }

                            final ProgressDialog mProgressDialog = ProgressDialog.show(SettingsScreenActivity.this,
                                    getString(R.string.str_saving_settings),
                                    getString(R.string.str_plswait));

                            // Save to server
                            Thread saveThread = new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        // The one non-null field replaces its stored value; the
                                        // rest are reloaded from preferences and sent unchanged.
                                        saveVoiceMailSettings(null, null, mailboxMessage, emailNotify, null, smsNotify,forwardTo);

                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                mProgressDialog.dismiss();

                                                refreshSettingsDisplay();
                                                Globals.showToastMessage(SettingsScreenActivity.this, getString(R.string.msg_settings_ok));
                                            }
                                        });
                                    } catch (Exception ex) {
                                        Globals.writeLogMsg("Error updating MailBox action: "+ex.getMessage());
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                mProgressDialog.dismiss();
                                                Globals.showToastMessage(SettingsScreenActivity.this, getString(R.string.error_no_internet));
                                            }
                                        });
                                    }
                                }
                            };
                            saveThread.start();
                        }
                    })
                    .setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface whichDialog, int which) {

                        }
                    })
                    .show();
        }
    }

    /**
     * Opens the caller ID selection screen. A null list comes from a failed fetch and is replaced
     * by a local one holding the anonymous option plus the user's mobile number when it is
     * non-empty.
     */
    private void showCallerIDSelection(JSONArray callerIDs) {
        if (callerIDs == null) {
            callerIDs = new JSONArray();
            callerIDs.put(getResources().getString(R.string.caller_id_anonymous));

            UserSettings userSettings = UserSettings.currentUserSettings();
            String mobileNumber = userSettings.getMobile();

            if (mobileNumber != null && mobileNumber.length() > 0)
                callerIDs.put(mobileNumber);
        }

        // Add ROUND_ROBIN to end of list
        callerIDs.put(getResources().getString(R.string.caller_id_round_robin));
        // Open the selection screen
        Intent intent = new Intent(this, CallerIDSelectionActivity.class);
        // The list travels as its JSON text in the "caller_id" extra, which
        // CallerIDSelectionActivity reads back.
        intent.putExtra("caller_id", callerIDs.toString());
        startActivity(intent);
    }

    private void setupListView() {
        final ListView listView = getListView();
        // Only onScroll matters: it records the first visible row on each scroll and layout pass.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                lastItemPosition = firstVisibleItem;
            }

            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });

        // Turns off the list's own saved state, so the scroll position is restored only through
        // lastItemPosition in refreshSettingsDisplay.
        listView.setSaveEnabled(false);
    }

    /**
     * True from API 21 (Lollipop) on; below that the ring-app switch is hidden and the app mode is
     * never sent.
     */
    private boolean getRingAppSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Sends the current four ring flags to the server as a set of mode keys and, on success,
     * stores the same set in preferences. Callers change the flags first on the UI thread; this
     * method reads them on a background thread.
     */
    private void saveRingModesSettings() {
        final ProgressDialog mProgressDialog = ProgressDialog.show(SettingsScreenActivity.this,
                getString(R.string.str_saving_settings),
                getString(R.string.str_plswait));

        Thread saveThread = new Thread() {
            @Override
            public void run() {
                try {
                    HoiioAccount curAccount = AccountsController.getCurrentAccount();
                    // Forces the app flag off on older releases so the app mode can never be sent
                    // even when a listener turned it on.
                    if (!getRingAppSupported()) {
                        switchRingAppOn = false;
                    }

                    // Send JSON to server
                    Set<String> forwardTypeSet = new HashSet<>();
                    if (switchRingIpPhoneOn)
                        forwardTypeSet.add(getString(R.string.settings_ring_mode_key_sip));
                    if (switchRingPhoneNumberOn)
                        forwardTypeSet.add(getString(R.string.settings_ring_mode_key_mobile));
                    if (switchRingAppOn)
                        forwardTypeSet.add(getString(R.string.settings_ring_mode_key_app));
                    if (switchRingOtherExtOn)
                        forwardTypeSet.add(getString(R.string.settings_ring_mode_ext_sip));

                    APIResponse response = HoiioApiService.changeRingMode(curAccount.getOrgId(), forwardTypeSet);

                    JSONObject resJson = new JSONObject(response.getRawData());
                    // get throws when the response has no forwardType, which is treated as a
                    // failure, so preferences are not written.
                    String newMode = resJson.get("forwardType").toString();
                    Globals.writeLogMsg("New ring mode is: " + newMode);

                    // Save to user preference
                    SharedPreferences.Editor editor = UserSettings.currentUserSettings().getUserPreferences().edit();
                    // Stores the set that was sent, not the server's reply, and
                    // refreshSettingsDisplay reads the switches back from this key.
                    editor.putStringSet(getString(R.string.settings_ring_mode_key1), forwardTypeSet);
                    editor.commit();

                    runOnUiThread(new Runnable() {
                        public void run() {
                            mProgressDialog.dismiss();
                            refreshSettingsDisplay();

                            Globals.showToastMessage(SettingsScreenActivity.this, getString(R.string.msg_settings_ok));
                        }
                    });
                } catch (Exception ex) {
                    Globals.writeLogMsg("Update ring modes error: " + ex.getMessage());
                    // On failure the list is rebuilt from preferences, which still hold the last
                    // saved set, so switches flipped before the call snap back to their stored
                    // state.
                    Globals.getHoiioPhoneActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                mProgressDialog.dismiss();
                                refreshSettingsDisplay();

                                Globals.showToastMessage(SettingsScreenActivity.this, getString(R.string.error_no_internet));
                            } catch (Exception ex) {
                            }
                        }
                    });
                }

            }
        };
        saveThread.start();
    }

    /**
     * A null argument keeps the stored value. All seven fields are then sent together and all
     * seven written back to preferences, but only if the call and the response check succeed.
     * Blocks on the network, so it is called only from background threads, and it throws for the
     * caller to report.
     */
    private void saveVoiceMailSettings(String action, String elapsedTime, String message, String email, Boolean enable_sms, String sms,String forwardTo) throws Exception {
        SharedPreferences prefs = UserSettings.currentUserSettings().getUserPreferences();
        if (action == null)
            action = prefs.getString(getString(R.string.settings_mailbox_action_key), "");
        if (elapsedTime == null)
            elapsedTime = prefs.getString(getString(R.string.settings_mailbox_elapsed_time_key), "");
        if (message == null)
            message = prefs.getString(getString(R.string.settings_mailbox_message_key), "");
        if (email == null)
            email = prefs.getString(getString(R.string.settings_mailbox_email_key), "");
        // enable_sms is a Boolean rather than a boolean so null can mean "keep the stored flag".
        if (enable_sms == null)
            enable_sms = prefs.getBoolean(getString(R.string.settings_mailbox_sms_notify_key), false);
        if (sms == null)
            sms = prefs.getString(getString(R.string.settings_mailbox_sms_key), "");
        if(forwardTo == null)
            forwardTo = prefs.getString(getString(R.string.settings_mailbox_forward_key),"");

        HoiioAccount curAccount = AccountsController.getCurrentAccount();

        // Send JSON to server
        APIResponse response = HoiioApiService.changeRoutingConfig(curAccount.getOrgId(), action, elapsedTime, message, email, enable_sms, sms,forwardTo);

        JSONObject resJson = new JSONObject(response.getRawData());
        // getString throws if forwardType is missing, which happens before any preference is
        // written.
        Globals.writeLogMsg("New mailbox action is: " + resJson.getString("forwardType"));

        // Save to user preference
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(getString(R.string.settings_mailbox_action_key), action);
        editor.putString(getString(R.string.settings_mailbox_elapsed_time_key), elapsedTime);
        editor.putString(getString(R.string.settings_mailbox_message_key), message);
        editor.putString(getString(R.string.settings_mailbox_email_key), email);
        editor.putBoolean(getString(R.string.settings_mailbox_sms_notify_key), enable_sms);
        editor.putString(getString(R.string.settings_mailbox_sms_key), sms);
        editor.putString(getString(R.string.settings_mailbox_forward_key), forwardTo);

        editor.commit();
    }

    /**
     * Switch handler for SMS notification: it records the new state and sends it with the other
     * voicemail fields reused from preferences.
     */
    private CompoundButton.OnCheckedChangeListener onNotifyViaSMSChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // Record new value
            switchNotifyViaSMS = b;

            final ProgressDialog mProgressDialog = ProgressDialog.show(SettingsScreenActivity.this,
                    getString(R.string.str_saving_settings),
                    getString(R.string.str_plswait));

            // Send JSON to server
            Thread saveThread = new Thread() {
                @Override
                public void run() {
                    try {
                        // Reads the field from the background thread; the handler set it on the UI
                        // thread just before starting this thread.
                        saveVoiceMailSettings(null, null, null, null, switchNotifyViaSMS, null, null);

                        runOnUiThread(new Runnable() {
                            public void run() {
                                mProgressDialog.dismiss();

                                // A refresh re-reads the flag from preferences, which were updated
                                // only if the save succeeded.
                                refreshSettingsDisplay();
                                Globals.showToastMessage(SettingsScreenActivity.this, getString(R.string.msg_settings_ok));
                            }
                        });
                    } catch (Exception ex) {
                        Globals.writeLogMsg("Error updating MailBox action: "+ex.getMessage());
                        runOnUiThread(new Runnable() {
                            public void run() {
                                mProgressDialog.dismiss();
                                Globals.showToastMessage(SettingsScreenActivity.this, getString(R.string.error_no_internet));
                            }
                        });
                    }
                }
            };
            saveThread.start();
        }
    };

    /**
     * Each of the four ring switches changes its own flag and then sends the full set of ring
     * modes, not just the changed one.
     */
    private CompoundButton.OnCheckedChangeListener onRingIPChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // Update value
            switchRingIpPhoneOn = b;
            saveRingModesSettings();
        }
    };

    private CompoundButton.OnCheckedChangeListener onRingPhoneNumberChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // Update value
            switchRingPhoneNumberOn = b;
            saveRingModesSettings();
        }
    };

    private CompoundButton.OnCheckedChangeListener  onRingAppChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // Update value
            switchRingAppOn = b;
            saveRingModesSettings();
        }
    };

    private CompoundButton.OnCheckedChangeListener  onRingExtChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // Update value
            switchRingOtherExtOn = b;
            saveRingModesSettings();
        }
    };

    /**
     * Forwarding on leaves only the phone-number mode set; off leaves only the app mode. After
     * turning it on, refreshSettingsDisplay sees neither IP phone nor app and shows the forwarding
     * rows. Below API 21 turning it off sends an empty set, which the refresh shows as DND.
     */
    private CompoundButton.OnCheckedChangeListener onCallForwardingChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // Update value
            switchCallForwardingOn = b;

            if (switchCallForwardingOn) {
                switchRingIpPhoneOn = false;
                switchRingAppOn = false;
                switchRingOtherExtOn = false;
                switchRingPhoneNumberOn = true;
            } else {
                switchRingIpPhoneOn = false;
                switchRingAppOn = true;
                switchRingOtherExtOn = false;
                switchRingPhoneNumberOn = false;
            }

            saveRingModesSettings();
        }
    };

    /**
     * DND on clears all four modes and sends an empty set; DND off leaves only the IP-phone mode,
     * so the refresh shows forwarding off and the IP phone switch on.
     */
    private CompoundButton.OnCheckedChangeListener onDNDChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // Update value
            switchDNDOn = b;

            if (switchDNDOn) {
                switchRingIpPhoneOn = false;
                switchRingAppOn = false;
                switchRingOtherExtOn = false;
                switchRingPhoneNumberOn = false;
            } else {
                switchRingIpPhoneOn = true;
                switchRingAppOn = false;
                switchRingOtherExtOn = false;
                switchRingPhoneNumberOn = false;
            }

            saveRingModesSettings();
        }
    };

    /**
     * Rebuilds the whole row list in display order from UserSettings and preferences, resets the
     * ring and DND flags from the stored ring-mode set, installs a new adapter and scrolls back.
     * Any exception while building leaves the previous list in place and is only logged.
     */
    private void refreshSettingsDisplay() {
        try {
            // Copied before the list is replaced, so scroll callbacks during the rebuild cannot
            // change the position restored at the end.
            int previousScrollPosition = lastItemPosition;

            ArrayList<SettingsElement> settingsItems = new ArrayList<SettingsElement>();
            UserSettings uSettings = UserSettings.currentUserSettings();
            SharedPreferences prefs = UserSettings.currentUserSettings().getUserPreferences();

            // User profile options
            Drawable avatarDrawable;
            // A company avatar loaded elsewhere in Globals wins; otherwise the bundled org icon is
            // used.
            if (Globals.companyAvatarDrawable != null) {
                avatarDrawable = Globals.companyAvatarDrawable;
            } else {
                avatarDrawable = getResources().getDrawable(R.drawable.app_icon_org);
            }

            // Must stay the first row: onListItemClick identifies it by position 0 alone.
            settingsItems.add(new SettingsElement(SettingsElement.SettingsItemType.TYPE_ACCOUNT_INFO,
                    AccountsController.getCurrentAccount().getName(),
                    String.format(getString(R.string.title_signin_as2), uSettings.getFullName(), uSettings.getMySipExtension()),
                    "", avatarDrawable, true));

            // Calling Settings
            settingsItems.add(new SettingsElement(SettingsElement.SettingsItemType.TYPE_HEADER_ITEM, getString(R.string.title_call_settings), "", "", null, false));

            String outboundNumber = uSettings.getCallFrom();

            settingsItems.add(new SettingsElement(SettingsElement.SettingsItemType.TYPE_SIMPLE_INFO,
                    getString(R.string.settings_call_from_title), outboundNumber,
                    "", null, true));

            settingsItems.add(new SettingsElement(SettingsElement.SettingsItemType.TYPE_SIMPLE_INFO, getString(R.string.settings_caller_id), uSettings.getCallerId(), "", null, true));

            // Calling Method
            byte currentCallMethod = UserSettings.currentUserSettings().getCallingMethod();

            // The label and icon are picked the same way as the dialog's checked option: 6 shows
            // the internet-call pair and any other value the callback pair.
            String callingMethodString = (currentCallMethod == 6) ? getString(R.string.method_internet_call) : getString(R.string.method_cb_internet);
            Drawable callingMethodIcon;
            if (currentCallMethod == 6)
                callingMethodIcon = getResources().getDrawable(R.drawable.icon_internet_call_dark);
            else
                callingMethodIcon = getResources().getDrawable(R.drawable.icon_call_back_dark);

            settingsItems.add(new SettingsElement(SettingsElement.SettingsItemType.TYPE_SIMPLE_INFO, getString(R.string.settings_calling_method), callingMethodString, "", callingMethodIcon, true));
            
            // Call Options
            byte callOption = uSettings.getDncStatus();

            Drawable dncDrawable;
            // 0 and 1 get their own icons; any other value gets the bypass icon.
            if (callOption == 0) {
                dncDrawable = getResources().getDrawable(R.drawable.icon_ask_incall);
            } else if (callOption == 1) {
                dncDrawable = getResources().getDrawable(R.drawable.icon_block_incall);
            } else {
                dncDrawable = getResources().getDrawable(R.drawable.icon_bypass_incall);
            }

            // The stored DNC byte indexes the label array directly; a value outside it throws and
            // ends the rebuild in the outer catch.
            String callOptionString = getResources().getStringArray(R.array.dnc_status_options)[callOption];
            settingsItems.add(new SettingsElement(SettingsElement.SettingsItemType.TYPE_SIMPLE_INFO, getString(R.string.settings_dnc_status2), callOptionString, "", dncDrawable, true));

            // Call Recording
            boolean isCallRecordingOn = uSettings.getCallRecording();

            String recordingString = isCallRecordingOn ? getString(R.string.txt_enabled) : getString(R.string.txt_disabled);
            Drawable recordingDrawable = getResources().getDrawable(isCallRecordingOn ? R.drawable.icon_recording_incall : R.drawable.icon_not_recording_incall);

            // Display only: no branch of onListItemClick matches this row, and there is no switch
            // to change recording here.
            settingsItems.add(new SettingsElement(SettingsElement.SettingsItemType.TYPE_DETAILED_INFO, getString(R.string.settings_call_recording), recordingString, getString(R.string.settings_call_recording_desc), recordingDrawable, true));

            // Ring modes
            // Get saved ring mode
            Set<String> ringModes = prefs.getStringSet(getString(R.string.settings_ring_mode_key1), null);
            // The four flags are cleared before the loop so keys missing from the stored set read
            // as off; each stored key turns one flag on.
            switchRingPhoneNumberOn = false;
            switchRingIpPhoneOn = false;
            switchRingAppOn = false;
            switchRingOtherExtOn = false;
            for (String mode : ringModes) {
                if (mode.equals(getString(R.string.settings_ring_mode_key_mobile))) {
                    switchRingPhoneNumberOn = true;
                }
                if (mode.equals(getString(R.string.settings_ring_mode_key_sip))) {
                    switchRingIpPhoneOn = true;
                }
                if (mode.equals(getString(R.string.settings_ring_mode_key_app))) {
                    switchRingAppOn = true;
                }
                if (mode.equals(getString(R.string.settings_ring_mode_ext_sip))) {
                    switchRingOtherExtOn = true;
                }
            }

            // No modes means DND. Otherwise forwarding counts as on when neither IP phone nor app
            // is set. For example, {mobile} gives forwarding on, {sip, mobile} gives forwarding
            // off, and an empty set gives DND on.
            if (!switchRingPhoneNumberOn && !switchRingAppOn && !switchRingIpPhoneOn && !switchRingOtherExtOn) {
                switchDNDOn = true;
            } else {
                switchDNDOn = false;
                if (!switchRingIpPhoneOn && !switchRingAppOn) {
                    switchCallForwardingOn = true;
                } else {
                    switchCallForwardingOn = false;
                }
            }

            settingsItems.add(new SettingsElement(SettingsElement.SettingsItemType.TYPE_HEADER_ITEM, getString(R.string.settings_ring_modes), "", "", null, false));

            // Under DND only the DND switch is shown. Otherwise forwarding on shows the
            // other-extension and phone-number switches and the forward-to number; forwarding off
            // shows IP phone, plus app from API 21 on.
            if (!switchDNDOn) {
                SettingsElement callForwardingItem = new SettingsElement(SettingsElement.SettingsItemType.TYPE_SIMPLE_SWITCH, getString(R.string.settings_call_forwarding), switchCallForwardingOn, "", null, true);
                callForwardingItem.setOnCheckedChangeListener(onCallForwardingChangeListener);
                settingsItems.add(callForwardingItem);

                if (switchCallForwardingOn) {
                    SettingsElement ringOtherExtItem = new SettingsElement(SettingsElement.SettingsItemType.TYPE_SIMPLE_SWITCH, getString(R.string.settings_ring_other_ext), switchRingOtherExtOn, "", null, true);
                    ringOtherExtItem.setOnCheckedChangeListener(onRingExtChangeListener);
                    settingsItems.add(ringOtherExtItem);
                    SettingsElement ringPhoneNumberItem = new SettingsElement(SettingsElement.SettingsItemType.TYPE_SIMPLE_SWITCH, getString(R.string.settings_ring_phone_number), switchRingPhoneNumberOn, "", null, true);
                    ringPhoneNumberItem.setOnCheckedChangeListener(onRingPhoneNumberChangeListener);
                    settingsItems.add(ringPhoneNumberItem);
                    // The forward-to row shows the comma-separated list that saveVoiceMailSettings
                    // stored, and tapping it opens the shared text dialog.
                    String forwardTo = prefs.getString(getString(R.string.settings_mailbox_forward_key), "");
                    settingsItems.add(new SettingsElement(SettingsElement.SettingsItemType.TYPE_DETAILED_INFO, getString(R.string.settings_ring_forward_to), forwardTo, getString(R.string.settings_ring_forward_to_desc), null, true));
                } else {
                    SettingsElement ringIpPhoneItem = new SettingsElement(SettingsElement.SettingsItemType.TYPE_SIMPLE_SWITCH, getString(R.string.settings_ring_ip_phone), switchRingIpPhoneOn, "", null, true);
                    ringIpPhoneItem.setOnCheckedChangeListener(onRingIPChangeListener);
                    settingsItems.add(ringIpPhoneItem);
                    if (getRingAppSupported()) {
                        SettingsElement ringAppItem = new SettingsElement(SettingsElement.SettingsItemType.TYPE_SIMPLE_SWITCH, getString(R.string.settings_ring_app), switchRingAppOn, "", null, true);
                        ringAppItem.setOnCheckedChangeListener(onRingAppChangeListener);
                        settingsItems.add(ringAppItem);
                    }
                }
            }

            // The DND switch is added in every case, after whichever ring-mode rows apply.
            SettingsElement dndItem = new SettingsElement(SettingsElement.SettingsItemType.TYPE_SIMPLE_SWITCH, getString(R.string.settings_dnd), switchDNDOn, "", null, true);
            dndItem.setOnCheckedChangeListener(onDNDChangeListener);
            settingsItems.add(dndItem);

            // Voice Mail options
            settingsItems.add(new SettingsElement(SettingsElement.SettingsItemType.TYPE_HEADER_ITEM, getString(R.string.settings_voicemail), "", "", null, false));

            String mailboxActionRaw = prefs.getString(getString(R.string.settings_mailbox_action_key), "");
            String[] mbOptions = getResources().getStringArray(R.array.mailbox_process_options);
            String[] mbOptionsRaw = getResources().getStringArray(R.array.mailbox_process_options_short);
            // Unlike the dialog's loop, this one stops at the first match; an unknown or empty
            // stored code shows the first label.
            int selectedIndex = 0;
            for (int i = 0; i < mbOptions.length; i++) {
                if (mbOptionsRaw[i].equals(mailboxActionRaw)) {
                    selectedIndex = i;
                    break;
                }
            }
            String mailboxAction = mbOptions[selectedIndex];
            settingsItems.add(new SettingsElement(SettingsElement.SettingsItemType.TYPE_SIMPLE_INFO, getString(R.string.settings_mailbox_process), mailboxAction, "", null, true));

            String mailboxElapsedRaw = prefs.getString(getString(R.string.settings_mailbox_elapsed_time_key), "");
            // The stored number goes through the seconds format string; with nothing stored the
            // string gets an empty number.
            settingsItems.add(new SettingsElement(SettingsElement.SettingsItemType.TYPE_SIMPLE_INFO, getString(R.string.settings_mailbox_elapsed_time), String.format(getString(R.string.seconds), mailboxElapsedRaw), "", null, true));

            String mailboxEmail = prefs.getString(getString(R.string.settings_mailbox_email_key), "");
            settingsItems.add(new SettingsElement(SettingsElement.SettingsItemType.TYPE_SIMPLE_INFO, getString(R.string.settings_mailbox_email), mailboxEmail, "", null, true));

            String mailboxMessage = prefs.getString(getString(R.string.settings_mailbox_message_key), "");
            settingsItems.add(new SettingsElement(SettingsElement.SettingsItemType.TYPE_MULTILINE_INFO, getString(R.string.settings_mailbox_message), mailboxMessage, "", null, true));

            // Read from preferences before the switch is built, so the switch and the field both
            // match what was last saved.
            switchNotifyViaSMS = prefs.getBoolean(getString(R.string.settings_mailbox_sms_notify_key), false);
            SettingsElement notifyViaSMSItem = new SettingsElement(SettingsElement.SettingsItemType.TYPE_SIMPLE_SWITCH, getString(R.string.settings_mailbox_sms_notify), switchNotifyViaSMS, "", null, true);
            notifyViaSMSItem.setOnCheckedChangeListener(onNotifyViaSMSChangeListener);
            settingsItems.add(notifyViaSMSItem);

            String mailboxSms = prefs.getString(getString(R.string.settings_mailbox_sms_key), "");
            settingsItems.add(new SettingsElement(SettingsElement.SettingsItemType.TYPE_SIMPLE_INFO, getString(R.string.settings_mailbox_sms), mailboxSms, "", null, true));

            // General Options
            settingsItems.add(new SettingsElement(SettingsElement.SettingsItemType.TYPE_HEADER_ITEM, getString(R.string.settings_general), "", "", null, false));
            settingsItems.add(new SettingsElement(SettingsElement.SettingsItemType.TYPE_SIMPLE_INFO, getString(R.string.about), "v" + Globals.getAppVersion(), "", null, true));
            // The submit-log row exists only in debug mode, so its click branch is reachable only
            // then.
            if (uSettings.isDebugModeEnabled()) {
                settingsItems.add(new SettingsElement(SettingsElement.SettingsItemType.TYPE_SIMPLE_INFO, getString(R.string.settings_submit_log), "", "", null, true));
            }

            // Logout
            settingsItems.add(new SettingsElement(SettingsElement.SettingsItemType.TYPE_DESTRUCTIVE_ACTION, getString(R.string.settings_logout), "", "", null, true));

            // Setup adapter
            mAdapter = new SettingsScreenItemAdapter(this,
                    R.layout.settings_list_item,
                    settingsItems);

            // Replacing the adapter resets the list to the top, which is why the saved position is
            // applied next; any failure there is ignored.
            setListAdapter(mAdapter);

            try {
                getListView().setSelection(previousScrollPosition);
            } catch (Exception ex) {
            }
        } catch (Exception ex) {
            Globals.writeLogMsg("Unable to parse settings list: " + ex.getMessage());
        }
    }

}
