/*
 * Lists all countries from CountryUtility sorted by name with separators, filters them from a
 * search box, and passes the tapped code back through a shared handler. onCreate binds the views,
 * clears the static keyword, wires the listeners and builds the adapter. Typing stores the trimmed
 * text in lastSearchKeyword and runs the adapter's filter. A tap puts the code in
 * Globals.lastSelectedCountryCode, posts a message to Globals.countryCodeChangeHandler if one is
 * set, and closes the screen.
 */
package com.welsavik.bizphone.app.phonebook.ui;

import android.app.ActionBar;
import android.app.ListActivity;
import android.os.Bundle;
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
import butterknife.InjectView;

import com.welsavik.bizphone.R;
import com.welsavik.bizphone.core.Globals;
import com.welsavik.bizphone.sdk.other.Country;
import com.welsavik.bizphone.sdk.other.CountryUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

public class CountryListSelectionActivity extends ListActivity {

    // ==================================================================================
    // Variables
    // ==================================================================================

    private CountryListSelectionItemAdapter mAdapter;
    /**
     * Public and static; reset to empty in each onCreate so an earlier search does not carry over.
     */
    public static String lastSearchKeyword = "";

    @InjectView(R.id.listSearchHome)
    EditText searchEditText;

    @InjectView(R.id.noCountryCodesView)
    RelativeLayout emptyView;

    // ==================================================================================
    // Lifecycles
    // ==================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.country_list_screen);
        // Must follow setContentView and precede setupListView, which uses the bound views.
        ButterKnife.inject(this);

        // view setup
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.action_bar_country_code);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        CountryListSelectionActivity.lastSearchKeyword = "";
        setupListView();
        refreshList();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onListItemClick(ListView listView, View itemView, int position, long id) {
        // If the object has no "countryCode", getString throws and the error is only logged.
        JSONObject countryJSONObj = (JSONObject) getListView().getItemAtPosition(position);
        if (Globals.countryCodeChangeHandler != null) {
            try {
                // The code is stored before the message is sent, so it is already set when the
                // handler receives the message.
                Globals.lastSelectedCountryCode = countryJSONObj.getString("countryCode");
                Message.obtain(Globals.countryCodeChangeHandler, Globals.EXTRA_MESSAGE_COUNTRY_CODE_CHANGE, null).sendToTarget();
            } catch (Exception e) {
                Globals.writeLogMsg("Error selecting country code: " + e.getMessage());
            }
        }

        // Closes the screen on every tap, whether or not a handler was set or the code could be
        // read.
        finish();
    }

    // ==================================================================================
    // Helper functions
    // ==================================================================================

    private void setupListView() {
        final ListView listView = getListView();
        listView.setEmptyView(emptyView);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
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
                // The keyword is recorded only once an adapter exists; before that, typing changes
                // nothing here.
                if (mAdapter != null) {
                    lastSearchKeyword = searchEditText.getText().toString().trim();
                    Filter f = mAdapter.getFilter();
                    if (f != null) {
                        // Filtering runs asynchronously; setSelection then jumps to the first row,
                        // and any exception from it is ignored.
                        f.filter(lastSearchKeyword);
                        try {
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

    private void refreshList() {
        try {
            // create array list for adapter
            ArrayList<JSONObject> countryArray = new ArrayList<>();
            // Each country becomes an object with "countryName" and "countryCode", the keys read
            // by the sort below and by the click handler.
            ArrayList<Country> allCountries = CountryUtility.getAllCountries();
            for (int i = 0; i < allCountries.size(); i++) {
                Country c = allCountries.get(i);
                JSONObject o = new JSONObject();
                o.put("countryName", c.getName());
                o.put("countryCode", c.getCc());
                countryArray.add(o);
            }

            // sort array
            Collections.sort(countryArray, new Comparator<JSONObject>() {
                // Plain compareTo on names makes the order case-sensitive; an object whose name
                // cannot be read compares as equal.
                @Override
                public int compare(JSONObject s1, JSONObject s2) {
                    try {
                        return s1.getString("countryName").compareTo(s2.getString("countryName"));
                    } catch (Exception e) {
                        return 0;
                    }
                }
            });

            // The sorted list is passed to addHeaderToCountryList, and its returned list, not the
            // original, backs the adapter.
            countryArray = CountryListSelectionItemAdapter.addHeaderToCountryList(countryArray);
            mAdapter = new CountryListSelectionItemAdapter(this, R.layout.settings_list_item, countryArray);
            setListAdapter(mAdapter);

        } catch (Exception e) {
            // Any failure is logged and leaves the list without an adapter.
            Globals.writeLogMsg("Unable to parse country list: " + e.getMessage());
        }
    }
}
