/*
 * Shows a searchable list of values passed as a JSON array in the "item_list" extra and reports
 * the one the user taps. onCreate binds the views, fills the list through refreshList, and
 * installs a global handler that closes the screen on a cancel message. Typing updates the static
 * lastSearchKeyword, which MultiSelectionItemAdapter reads to bold matches, and then runs the
 * adapter's filter. A tap stores the row's "value" in Globals.lastSelectedMultiNum, messages
 * Globals.destNumberSelectionHandler when one is set, and finishes.
 */
package com.welsavik.bizphone.app.phonebook.ui;

import android.app.ActionBar;
import android.app.ListActivity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.welsavik.bizphone.R;
import com.welsavik.bizphone.core.Globals;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultiSelectionActivity extends ListActivity {

    // UI Objects (bound by MultiSelectionActivity$$ViewInjector)
    EditText searchEditText;
    /**
     * Shown by the ListView in place of rows when the adapter has no items.
     */
    RelativeLayout emptyView;

    // Fields
    private MultiSelectionItemAdapter mAdapter;
    /**
     * Static, so each new instance overwrites it with its own intent's extra.
     */
    private static String itemListJson = ""; // JSON array of all selectable items
    /**
     * Read by MultiSelectionItemAdapter.getView to bold matches; it is stored trimmed.
     */
    public static String lastSearchKeyword = ""; // Last search keyword

    //                          Override Methods
    // =======================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_item_screen);
        // Must run before setupListView, which uses the searchEditText and emptyView fields this
        // call sets.
        ButterKnife.inject(this);
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(R.layout.action_bar_select_item);
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        // Retrieve list from Intent
        itemListJson = getIntent().getStringExtra("item_list");
        // Setup List View
        setupListView();
        // Refresh list
        refreshList();
        // Handler to close this screen on request
        if(Globals.transferDestCancelHandler != null) {
            // Drops messages still queued for the handler being replaced, so they are not
            // delivered after the global slot points elsewhere.
            Globals.transferDestCancelHandler.removeCallbacksAndMessages(null);
        }
        // Any code holding Globals.transferDestCancelHandler can close this screen; messages with
        // other what values are ignored.
        Globals.transferDestCancelHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // EXIT
                if(msg.what == Globals.EXTRA_MESSAGE_TRANSFER_DEST_CANCEL) {
                    // A message with what EXTRA_MESSAGE_TRANSFER_DEST_CANCEL sent to this handler closes the screen.
                    finish();
                }
            }
        };
    }

    @Override
    protected void onDestroy(){
        // Clears queued messages so none is handled after the activity is gone; the handler itself
        // stays in Globals.
        if(Globals.transferDestCancelHandler != null) {
            Globals.transferDestCancelHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // On list item click
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        try {
            // Reads from the adapter's filtered rows, so the position matches what is on screen.
            JSONObject obj = (JSONObject) getListView().getItemAtPosition(position);
            if(Globals.destNumberSelectionHandler != null) {
                // Set selected number
                Globals.lastSelectedMultiNum = obj.getString("value");
                // Send callback
                final Message message = Message.obtain(Globals.destNumberSelectionHandler,
                                                        Globals.EXTRA_MESSAGE_DEST_NUM_SELECTED, null);
                message.sendToTarget();
            }
            // If no handler is set, nothing is reported, but the screen still closes.
            finish();
        } catch (Exception e) {
            // A row lacking "value" throws before finish, so the screen stays open.
            Globals.writeLogMsg("Error selecting item: " + e.getMessage());
        }
    }

    //                          Class Methods
    // =======================================================

    private void setupListView(){
        ListView lv = getListView();
        lv.setEmptyView(emptyView);
        // Hide keyboard on scroll changed
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    searchEditText.clearFocus();    // Hide keyboard
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });
        // Stops the ListView from saving and restoring its own state, such as its scroll position,
        // when the activity is recreated.
        lv.setSaveEnabled(false);
        // Add event listener for search edit text
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The same trimmed text drives both filtering and highlighting, so bolded parts
                // always match what was searched.
                lastSearchKeyword = searchEditText.getText().toString().trim();
                if(mAdapter != null) {
                    Filter filter = mAdapter.getFilter();
                    if(filter != null){
                        filter.filter(lastSearchKeyword);
                        try {
                            // Jumps back to the first row on each new search; a failure on an
                            // empty list is ignored by the catch.
                            getListView().setSelection(0);
                        } catch(Exception err) {
                            // No items to select
                        }
                    }
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    // Refresh list
    private void refreshList() {
        try {
            // Stores item list
            ArrayList<JSONObject> destList = new ArrayList<JSONObject>();
            ArrayList<String> tempList = new ArrayList<String>();

            // For example, ["100","200","100",""] yields rows 100 and 200: tempList drops the
            // repeated "100", and the empty string is skipped.
            JSONArray jArray = new JSONArray(itemListJson);
            for (int i = 0; i < jArray.length(); i++) {
                String phNumber = jArray.getString(i);
                // Remove duplicate numbers
                if (!tempList.contains(phNumber)) {
                    tempList.add(phNumber);
                    // Skip empty values
                    if (phNumber.length() <= 0) continue;
                    // Add to array for listview
                    JSONObject jObj = new JSONObject();
                    jObj.put("value", phNumber);
                    destList.add(jObj);
                }
            }

            // Set item list
            mAdapter = new MultiSelectionItemAdapter(
                    MultiSelectionActivity.this,
                    R.layout.custom_select_item, destList);
            setListAdapter(mAdapter);

        } catch(Exception err) {
            // An "item_list" that cannot be parsed as a JSON array ends here: the error is logged
            // and no adapter is set.
            Globals.writeLogMsg("Unable to parse item list: " + err.getMessage());
        }
    }
}
