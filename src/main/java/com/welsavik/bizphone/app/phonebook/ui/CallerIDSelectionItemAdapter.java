/*
 * Adapts a list of caller-ID objects, each with a "value" string, to list rows, with search
 * filtering and match highlighting. The full list and a filtered list start as the same reference;
 * getCount, getItem and getView read only the filtered one, and the Filter's publishResults
 * replaces it and notifies the list. Rows bold every case-insensitive match of
 * CallerIDSelectionActivity.lastSearchKeyword and show a tick on the ID saved in UserSettings.
 */
package com.welsavik.bizphone.app.phonebook.ui;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsavik.bizphone.R;
import com.welsavik.bizphone.core.Globals;
import com.welsavik.bizphone.core.UserSettings;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CallerIDSelectionItemAdapter extends ArrayAdapter<JSONObject> implements Filterable {

    // ==================================================================================
    // Variables
    // ==================================================================================

    private int listItemResourceID;
    /**
     * Unfiltered source list; every filter pass searches this one, so narrowing and then widening
     * the query brings rows back.
     */
    private ArrayList<JSONObject> callerIDArray;
    private ArrayList<JSONObject> callerIDArrayFiltered;

    // ==================================================================================
    // Constructors
    // ==================================================================================

    public CallerIDSelectionItemAdapter(Context context, int resource, ArrayList<JSONObject> callerIDArr) {
        super(context, resource, callerIDArr);
        callerIDArray = callerIDArr;
        callerIDArrayFiltered = callerIDArr;
        listItemResourceID = resource;
    }

    // ==================================================================================
    // Accessor functions
    // ==================================================================================

    @Override
    public int getCount() {
        return callerIDArrayFiltered.size();
    }

    @Override
    public JSONObject getItem(int position) {
        return callerIDArrayFiltered.get(position);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parentView) {

        View v = convertView;
        // A given convertView is reused; a new row is inflated only when it is null.
        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (v == null) {
            v = vi.inflate(listItemResourceID, parentView, false);
        }

        JSONObject phoneNumberJSONObject = callerIDArrayFiltered.get(position);
        if (phoneNumberJSONObject != null) {
            try {
                // Pattern.quote makes every character of the keyword literal and (?i) ignores
                // case, so a keyword such as "+65" is not read as regex syntax.
                String searchKeyword = "(?i)" + Pattern.quote(CallerIDSelectionActivity.lastSearchKeyword);
                Pattern pattern = Pattern.compile(searchKeyword);

                // Name
                TextView nameTextView = (TextView) v.findViewById(R.id.nameTextView);
                String callerIDName = phoneNumberJSONObject.get("value").toString();

                // tick icon
                ImageView tickIcon = (ImageView) v.findViewById(R.id.checkMarkIcon);
                if (tickIcon != null) {
                    // The tick shows only on the row whose value equals the caller ID stored in
                    // UserSettings, which the activity updates after a successful save.
                    tickIcon.setVisibility(callerIDName.equals(UserSettings.currentUserSettings().getCallerId()) ? View.VISIBLE : View.GONE);
                }

                if (nameTextView != null) {
                    if ((CallerIDSelectionActivity.lastSearchKeyword != null)
                            && (CallerIDSelectionActivity.lastSearchKeyword.length() > 0)) {

                        // Wraps each match in bold tags for Html.fromHtml; for keyword "65" the
                        // value "+6565" becomes "+<b>65</b><b>65</b>".
                        callerIDName = pattern.matcher(callerIDName).replaceAll("<b>$0</b>");
                    }

                    // fill in the data
                    nameTextView.setText(Html.fromHtml(callerIDName));
                }
            } catch (Exception e) {
                Globals.writeLogMsg("Error parsing caller ID: " + e.getMessage());
            }
        }

        return v;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Runs on the Filter's worker thread and touches no views; it only builds the
                // result list.
                FilterResults oReturn = new FilterResults();
                ArrayList<JSONObject> results = new ArrayList<>();

                String s = charSequence.toString().trim().toLowerCase();

                // An empty query returns the full list itself rather than a copy.
                if (charSequence == null || charSequence.length() == 0) {
                    results = callerIDArray;
                    oReturn.values = results;
                    oReturn.count = results.size();
                } else {
                    // loop through all data array
                    for (JSONObject callerIDJSONObj : callerIDArray) {
                        try {
                            String callerID = callerIDJSONObj.get("value").toString().trim().toLowerCase();
                            // Case-insensitive substring match on the trimmed value: the query "6"
                            // keeps both "+6561" and "+1600".
                            if (callerID.contains(s)) {
                                results.add(callerIDJSONObj);
                            }
                        } catch (JSONException e) {
                            // do nothing
                        }
                    }

                    // save to adapter
                    oReturn.values = results;
                    oReturn.count = results.size();
                }

                return oReturn;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Runs on the UI thread; swapping the reference and notifying makes getCount and
                // getView use the new rows.
                callerIDArrayFiltered = (ArrayList<JSONObject>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }
}
