/*
 * Turns a list of JSON objects into rows of two kinds: section headers, which are objects with a
 * "header" key, and entries showing "countryName" and "countryCode". In entries, matches of
 * CountryListSelectionActivity.lastSearchKeyword are shown in bold. The static
 * addHeaderToCountryList prepares the input: it sorts raw entries by name and inserts one header
 * object before each first-letter group. The constructor keeps that prepared list as the full set.
 * The filter from getFilter publishes subsets into countryArrayFiltered, and getCount, getItem,
 * getItemViewType and getView all read that subset, so the list shows whatever the last filter
 * published.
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
import android.widget.TextView;

import com.welsavik.bizphone.R;
import com.welsavik.bizphone.core.Globals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CountryListSelectionItemAdapter extends ArrayAdapter<JSONObject> implements Filterable {

    // Fields
    private int listItemResourceID;
    /**
     * Full list handed in by the caller, headers included; every filter pass starts from it, and
     * nothing in this class replaces it.
     */
    private ArrayList<JSONObject> countryArray;
    /**
     * Rows currently shown; it starts as the same reference as countryArray and is replaced by
     * each published filter result.
     */
    private ArrayList<JSONObject> countryArrayFiltered;
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;

    //                      Constructor
    // ============================================================

    public CountryListSelectionItemAdapter(Context context, int listItemResourceID,
                                          ArrayList<JSONObject> countryArray) {
        super(context, listItemResourceID, countryArray);
        this.countryArray = countryArray;
        this.countryArrayFiltered = countryArray;
        this.listItemResourceID = listItemResourceID;
    }

    //                      Override Methods
    // ============================================================

    @Override
    public int getItemViewType(int position) {
        // Get item type at row
        return this.countryArrayFiltered.get(position).has("header") ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    /**
     * Two types, matching getItemViewType, so the ListView keeps header views and entry views in
     * separate recycling pools.
     */
    @Override
    public int getViewTypeCount() {
        // Return type count
        return 2;
    }

    /**
     * Counts the filtered list rather than the list ArrayAdapter holds, so the row count follows
     * the search.
     */
    @Override
    public int getCount() {
        return countryArrayFiltered.size();
    }

    @Override
    public JSONObject getItem(int position) {
        return countryArrayFiltered.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int itemType = this.getItemViewType(position);
        View rowView = null;
        // Update view as per current item type
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        if(convertView == null) {
            convertView = inflater.inflate(this.listItemResourceID, parent, false);
        }
        // Header objects also reach this line; itemType decides below how they are drawn.
        JSONObject countryObj = countryArrayFiltered.get(position);
        if(itemType == TYPE_ITEM) {
            if(countryObj != null) {
                try{
                    TextView nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
                    TextView numTextView = (TextView) convertView.findViewById(R.id.numberTextView);
                    String countryName = countryObj.get("countryName").toString();
                    // Pattern.quote makes symbols such as '+' or '(' in the keyword match
                    // literally, and (?i) makes the match ignore case.
                    String pattern = "(?i)" + Pattern.quote(CountryListSelectionActivity.lastSearchKeyword);
                    Pattern r = Pattern.compile(pattern);
                    if(nameTextView != null) {
                        if(CountryListSelectionActivity.lastSearchKeyword != null
                                && CountryListSelectionActivity.lastSearchKeyword.length() > 0) {
                            // Wraps every match in <b> tags for Html.fromHtml. For example,
                            // keyword "an" turns "Japan" into "Jap<b>an</b>", and "AN" gives the
                            // same result, because $0 keeps the matched text's own casing.
                            countryName = r.matcher(countryName).replaceAll("<b>$0</b>");
                        }
                        nameTextView.setText(Html.fromHtml(countryName));
                    }
                    String countryCode = countryObj.get("countryCode").toString();
                    if(numTextView != null) {
                        if(CountryListSelectionActivity.lastSearchKeyword != null &&
                                CountryListSelectionActivity.lastSearchKeyword.length() > 0) {
                            countryCode = r.matcher(countryCode).replaceAll("<b>$0</b>");
                        }
                        numTextView.setText(Html.fromHtml(countryCode));
                    }
                } catch(Exception err) {
                    // A missing "countryName" or "countryCode" ends here, and the row is returned
                    // without its text being set.
                    Globals.writeLogMsg("Error parsing country: " + err.getMessage());
                }
            }
            rowView = convertView;
        } else {
            // Header rows get a fresh view from list_item_header on each call; the convertView
            // inflated above is not used for them.
            rowView = inflater.inflate(R.layout.list_item_header, null);
            try{
                TextView separatorTextView = (TextView) rowView.findViewById(R.id.textSeparator);
                separatorTextView.setText(countryObj.get("header").toString());
            } catch(Exception err) {
                Globals.writeLogMsg("Error parsing country header: " + err.getMessage());
            }
        }
        return rowView;
    }

    // Return country filter
    public Filter getFilter()
    {
        Filter cFilter = new Filter()
        {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                // Runs on the UI thread after performFiltering. The list must be swapped before
                // notifyDataSetChanged so the redraw reads the new rows.
                countryArrayFiltered = (ArrayList<JSONObject>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {

                // Runs on a worker thread and reads only countryArray, never the list being shown.
                FilterResults oReturn = new FilterResults();
                if (constraint != null && constraint.length() != 0)
                {
                    // For example, typing " Ind " searches for "ind", which matches "India" and
                    // "Indonesia" by name and any entry whose code contains "ind".
                    String searchPhrase = constraint.toString().trim().toLowerCase();
                    ArrayList<JSONObject> results = new ArrayList<JSONObject>();
                    Iterator<JSONObject> it = countryArray.iterator();
                    while(it.hasNext())
                    {
                        // Header objects have no "countryName", so get throws JSONException and
                        // they are skipped; filtered results therefore hold no headers.
                        JSONObject jObj = it.next();
                        try{
                            String countryName = jObj.get("countryName").toString().trim().toLowerCase();
                            String countryCode = jObj.get("countryCode").toString().trim().toLowerCase();
                            if(countryName.contains(searchPhrase)                                          // Filter by country name
                                    || countryCode.contains(searchPhrase)) {                               // Filter by country code
                                results.add(jObj);
                            }
                        } catch(JSONException err) {

                        }
                    }
                    oReturn.values = results;
                    oReturn.count = results.size();
                } else {
                    // An empty or null constraint restores the full list, headers included.
                    oReturn.values = countryArray;
                    oReturn.count = countryArray.size();
                }
                return oReturn;
            }
        };
        return cFilter;
    }

    //                         Class Methods
    // ============================================================

    public static ArrayList<JSONObject> addHeaderToCountryList(ArrayList<JSONObject> arrayList) {

        // Sort array
        Collections.sort(arrayList, new Comparator<JSONObject>() {
            // Compares trimmed, upper-cased names, so "chad" and "Chad" sort together. An entry
            // missing "countryName" compares as equal to any other entry.
            public int compare(JSONObject o1, JSONObject o2) {
                try {
                    return o1.getString("countryName").trim().toUpperCase().compareTo(
                            o2.getString("countryName").trim().toUpperCase());
                } catch (Exception e) {
                    return 0;
                }
            }
        });

        // Stores new list
        ArrayList<JSONObject> returnArray = new ArrayList<JSONObject>();
        // Stores temp alphabet
        char holder_alpha = 0x00;
        // Loop through list, add header
        for(int i=0; i<arrayList.size(); i++) {
            // Stores temp country obj
            JSONObject countryObj = null;
            // A missing "countryName", or an empty one (charAt(0) on "" throws), lands in the
            // catch below, and that entry is left out of the returned list.
            try {
                countryObj = arrayList.get(i);
                char currentAlpha = countryObj.getString("countryName").trim().toUpperCase().charAt(0);
                // Not first alphabet A-Z
                if (currentAlpha < 'A' || currentAlpha > 'Z') {
                    // Sorting is by character code. Names starting with a digit therefore form a
                    // '#' group before 'A', and names starting with a character above 'Z', such as
                    // 'Å', form another '#' group after 'Z'.
                    currentAlpha = '#';
                }
                // First matching alphabet of new group
                // -> Add new header for group
                if(currentAlpha != holder_alpha) {
                    JSONObject header = new JSONObject();
                    header.put("header", String.valueOf(currentAlpha));
                    returnArray.add(header);
                    holder_alpha = currentAlpha;
                }
                returnArray.add(countryObj);
            } catch(Exception err) {
                Globals.writeLogMsg(err.getMessage());
            }
        }

        // Returns new list
        return returnArray;
    }
}
