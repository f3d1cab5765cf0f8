/*
 * Shows the caller IDs passed in as a JSON array, lets the user narrow them with a search box, and
 * saves the one tapped. onCreate binds the views, reads the JSON from the intent, clears the
 * static keyword, wires the list and search listeners, then builds the adapter from the distinct,
 * non-empty strings. Typing stores the trimmed text in lastSearchKeyword and runs the adapter's
 * filter, and the adapter reads the same static to bold matches. A tap sends the choice to the
 * server on a worker thread, and only on success stores it in UserSettings and closes the screen.
 */
package com.welsavik.bizphone.app.phonebook.ui;

import android.app.ActionBar;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.welsavik.bizphone.R;
import com.welsavik.bizphone.app.phonebook.AccountsController;
import com.welsavik.bizphone.core.Globals;
import com.welsavik.bizphone.core.HoiioApiService;
import com.welsavik.bizphone.core.UserSettings;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallerIDSelectionActivity extends ListActivity {

    // ==================================================================================
    // Variables
    // ==================================================================================

    private CallerIDSelectionItemAdapter mAdapter;
    /**
     * Holds the raw intent extra between onCreate and refreshList; being static, it is replaced
     * each time the screen is created.
     */
    private static String callerIDJson = "";
    /**
     * Public and static because CallerIDSelectionItemAdapter reads it while drawing rows to bold
     * the matched text; the text watcher sets it before running the filter.
     */
    public static String lastSearchKeyword = "";

    @InjectView(R.id.listSearchHome)
    EditText searchEditText;

    @InjectView(R.id.noCallerIDView)
    RelativeLayout emptyView;

    // ==================================================================================
    // Lifecycles
    // ==================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.caller_id_screen);
        // Must follow setContentView, since the bound views are looked up in the inflated layout,
        // and must precede setupListView, which uses them.
        ButterKnife.inject(this);

        // view setup
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.action_bar_caller_id);
        // get caller ID JSON string
        Intent intent = getIntent();
        callerIDJson = intent.getStringExtra("caller_id");

        // FLAG_SECURE keeps the window content out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // Reset because the static keyword outlives earlier instances; a stale value would bold
        // text in the fresh, unfiltered list.
        lastSearchKeyword = "";
        setupListView();
        refreshList();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onListItemClick(ListView listView, View itemView, int position, long id) {
        try {
            // Rows are the JSONObjects built in refreshList, each holding its caller ID under
            // "value".
            JSONObject callerIDObj = (JSONObject) getListView().getItemAtPosition(position);
            final String fCallerID = callerIDObj.getString("value");

            // The dialog is created only after the value was read, so a failed read above is
            // logged and shows nothing.
            final ProgressDialog loadingDialog = ProgressDialog.show(this, getString(R.string.str_loading), getString(R.string.str_plswait));

            // The network call runs off the UI thread; the dialog, toast and finish all go back
            // through runOnUiThread.
            Thread setCallerIDThread = new Thread() {
                @Override
                public void run() {
                    try {
                        // update caller ID
                        HoiioApiService.setCallerID(AccountsController.getCurrentAccount().getOrgId(), UserSettings.currentUserSettings().getMySipExtension(), fCallerID);
                        // The local setting is written only after setCallerID returned without
                        // throwing, so this screen never stores a value whose server update
                        // failed.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // complete
                                loadingDialog.dismiss();
                                // save to local
                                UserSettings.currentUserSettings().setCallerId(fCallerID);
                                Globals.showToastMessage(CallerIDSelectionActivity.this, getString(R.string.msg_settings_ok));
                                finish();
                            }
                        });

                    } catch (Exception e) {
                        // On failure the dialog closes and a generic error toast shows, but the
                        // activity stays open so another ID can be tried.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                                Globals.showToastMessage(CallerIDSelectionActivity.this, getString(R.string.error_generic));
                            }
                        });
                    }
                }
            };
            setCallerIDThread.start();

        } catch (Exception e) {
            Globals.writeLogMsg("Error selecting caller ID: " + e.getMessage());
        }
    }

    // ==================================================================================
    // Helper functions
    // ==================================================================================

    private void setupListView() {
        // The list shows emptyView when the adapter has no rows, including when the search leaves
        // none.
        final ListView listView = getListView();
        listView.setEmptyView(emptyView);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Starting a touch scroll takes focus from the search box.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    searchEditText.clearFocus();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // Turns off the framework's saving of the list view's own instance state.
        listView.setSaveEnabled(false);

        // add text change listener
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Stored before filtering so the rows redrawn after the filter publishes are
                // bolded with the same text; trimmed, so typing "  65 " filters and bolds "65".
                lastSearchKeyword = searchEditText.getText().toString().trim();

                if (mAdapter != null) {
                    Filter f = mAdapter.getFilter();
                    if (f != null) {
                        f.filter(lastSearchKeyword);
                        try {
                            // Jumps back to the first row after each change; any exception from
                            // the list is ignored.
                            getListView().setSelection(0);
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }
        });
    }

    /**
     * Builds the adapter from callerIDJson; if parsing fails, the error is logged and no adapter
     * is set.
     */
    private void refreshList() {
        try {
            // create array list for adapter
            ArrayList<JSONObject> callerIDArray = new ArrayList<>();
            ArrayList<String> seenCallerIDs = new ArrayList<>();

            // create array from caller ID json string
            JSONArray callerIDJsonArray = new JSONArray(callerIDJson);

            // Duplicates are dropped by recording every seen string in seenCallerIDs. Empty strings
            // are recorded there too but never shown. Example: ["65", "", "65", "61"] gives two
            // rows, "65" and "61".
            for (int i = 0; i < callerIDJsonArray.length(); i++) {
                String cid = callerIDJsonArray.getString(i);
                if (seenCallerIDs.contains(cid) == false) {
                    seenCallerIDs.add(cid);
                    if (cid.length() > 0) {
                        JSONObject callerIDJSONObject = new JSONObject();
                        callerIDJSONObject.put("value", cid);
                        callerIDArray.add(callerIDJSONObject);
                    }
                }
            }

            // Until this assignment the text watcher only records the keyword and skips filtering.
            mAdapter = new CallerIDSelectionItemAdapter(this, R.layout.caller_id_item, callerIDArray);
            setListAdapter(mAdapter);

        } catch (Exception e) {
            Globals.writeLogMsg("Unable to parse country list: " + e.getMessage());
        }
    }
}
