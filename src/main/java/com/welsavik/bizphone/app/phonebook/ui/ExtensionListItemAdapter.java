/*
 * Builds rows for a searchable extension list from JSON objects: header rows, which carry a
 * "header" key, and entries showing "extensionLabel" and "extensionKey". In entries, matches of
 * HomeScreenFragment.lastSearchKeywordAB are shown in bold. addHeaderToExtensionList prepares the
 * input by sorting on the label and inserting a header object before each first-letter group. The
 * constructor keeps that prepared list as the full set. The filter publishes subsets into
 * extensionArrayFiltered, and the row count, item lookup, view type and rendering all read that
 * subset.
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
import com.welsavik.bizphone.app.phone.HomeScreenFragment;
import com.welsavik.bizphone.core.Globals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtensionListItemAdapter extends ArrayAdapter<JSONObject> implements Filterable {

    // Fields
    private int listItemResourceID;
    /**
     * Complete list, headers included; each search is run against it, and this class never
     * reassigns it.
     */
    private ArrayList<JSONObject> extensionArray;
    /**
     * Rows on screen; it is the same reference as extensionArray until the first filter result is
     * published.
     */
    private ArrayList<JSONObject> extensionArrayFiltered;
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;

    //                      Constructor
    // ============================================================

    public ExtensionListItemAdapter(Context context, int listItemResourceID,
                                    ArrayList<JSONObject> extensionArray) {
        super(context, listItemResourceID, extensionArray);
        this.extensionArray = extensionArray;
        this.extensionArrayFiltered = extensionArray;
        this.listItemResourceID = listItemResourceID;
    }

    //                      Override Methods
    // ============================================================

    @Override
    public int getItemViewType(int position) {
        // Get item type at row
        return this.extensionArrayFiltered.get(position).has("header") ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    /**
     * Matches the two values getItemViewType returns, so recycled header and entry views are never
     * mixed up.
     */
    @Override
    public int getViewTypeCount() {
        // Return type count
        return 2;
    }

    /**
     * Sized from the filtered list rather than the list ArrayAdapter keeps, so searches change the
     * row count.
     */
    @Override
    public int getCount() {
        return extensionArrayFiltered.size();
    }

    @Override
    public JSONObject getItem(int position) {
        return extensionArrayFiltered.get(position);
    }

    // Return extension label and key row, or a section header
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
        // Fetched for both kinds of row; header objects are handled in the else branch.
        JSONObject extObj = extensionArrayFiltered.get(position);
        if(itemType == TYPE_ITEM) {
            if(extObj != null) {
                try{
                    TextView nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
                    TextView numTextView = (TextView) convertView.findViewById(R.id.numberTextView);
                    String extLabel = extObj.get("extensionLabel").toString();
                    String extKey = extObj.get("extensionKey").toString();
                    // Quoting makes digits, '*', '+' and the like match literally, and the (?i)
                    // prefix ignores case.
                    String pattern = "(?i)" + Pattern.quote(HomeScreenFragment.lastSearchKeywordAB);
                    Pattern r = Pattern.compile(pattern);
                    if(nameTextView != null) {
                        if(HomeScreenFragment.lastSearchKeywordAB != null
                                            && HomeScreenFragment.lastSearchKeywordAB.length() > 0) {
                            // Every match gets <b> tags that Html.fromHtml renders as bold. For
                            // example, keyword "sal" turns "Sales" into "<b>Sal</b>es", keeping
                            // the label's own casing.
                            extLabel = r.matcher(extLabel).replaceAll("<b>$0</b>");
                        }
                        nameTextView.setText(Html.fromHtml(extLabel));
                    }
                    if(numTextView != null) {
                        if(HomeScreenFragment.lastSearchKeywordAB != null &&
                                HomeScreenFragment.lastSearchKeywordAB.length() > 0) {
                            extKey = r.matcher(extKey).replaceAll("<b>$0</b>");
                        }
                        numTextView.setText(Html.fromHtml(extKey));
                    }
                } catch(Exception err) {
                    // Reached when "extensionLabel" or "extensionKey" is missing; the row then
                    // comes back without new text.
                    Globals.writeLogMsg("Error parsing extension: " + err.getMessage());
                }
            }
            rowView = convertView;
        } else {
            // A new header view is inflated from list_item_header each time; the entry layout
            // inflated above goes unused for header rows.
            rowView = inflater.inflate(R.layout.list_item_header, parent, false);
            try{
                TextView separatorTextView = (TextView) rowView.findViewById(R.id.textSeparator);
                separatorTextView.setText(extObj.get("header").toString());
            } catch(Exception err) {
                Globals.writeLogMsg("Error parsing extension header: " + err.getMessage());
            }
        }
        return rowView;
    }

    // Return extension filter
    public Filter getFilter()
    {
        Filter dFilter = new Filter()
        {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                // Called on the UI thread with the worker's result. Swapping the list first lets
                // notifyDataSetChanged redraw from the new rows.
                extensionArrayFiltered = (ArrayList<JSONObject>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                // Executes off the UI thread and only reads extensionArray.
                FilterResults oReturn = new FilterResults();
                if (constraint != null && constraint.length() != 0)
                {
                    // For example, " 20 " becomes "20", which keeps extensions keyed "201" or
                    // "120" and any label containing "20".
                    String searchPhrase = constraint.toString().trim().toLowerCase();
                    ArrayList<JSONObject> results = new ArrayList<JSONObject>();
                    Iterator<JSONObject> it = extensionArray.iterator();
                    while(it.hasNext())
                    {
                        // Header objects lack "extensionLabel", so they throw JSONException here
                        // and never appear in search results.
                        JSONObject jObj = it.next();
                        try{
                            String extName = jObj.get("extensionLabel").toString().trim().toLowerCase();
                            String extNum = jObj.get("extensionKey").toString().trim().toLowerCase();
                            if(extName.contains(searchPhrase)                                              // Filter by extension name
                               || extNum.contains(searchPhrase)) {                                        // Filter by extension num
                                results.add(jObj);
                            }
                        } catch(JSONException err) {

                        }
                    }
                    oReturn.values = results;
                    oReturn.count = results.size();
                } else {
                    // With no search text, the whole list comes back, section headers included.
                    oReturn.values = extensionArray;
                    oReturn.count = extensionArray.size();
                }
                return oReturn;
            }
        };
        return dFilter;
    }

    //                          Class Methods
    // ============================================================

    public static ArrayList<JSONObject> addHeaderToExtensionList(ArrayList<JSONObject> arrayList) {

        // Sort array
        Collections.sort(arrayList, new Comparator<JSONObject>() {
            // Orders by trimmed, upper-cased label, so case does not split groups. A label that
            // cannot be read compares as equal to any other.
            public int compare(JSONObject o1, JSONObject o2) {
                try {
                    return o1.getString("extensionLabel").trim().toUpperCase().compareTo(
                            o2.getString("extensionLabel").trim().toUpperCase());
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
            // Stores temp extension obj
            JSONObject extensionObj = null;
            // An entry with no "extensionLabel", or an empty one that makes charAt(0) throw, is
            // caught below and dropped from the result.
            try {
                extensionObj = arrayList.get(i);
                char currentAlpha = extensionObj.getString("extensionLabel").trim().toUpperCase().charAt(0);
                // Not first alphabet A-Z
                if (currentAlpha < 'A' || currentAlpha > 'Z') {
                    // Because the sort follows character codes, labels beginning with a digit give
                    // a '#' group ahead of 'A', and labels beginning above 'Z' give a second '#'
                    // group after 'Z'.
                    currentAlpha = '#';
                }
                // First matching alphabet of new group
                // -> Add new header for group
                if(currentAlpha != holder_alpha) {
                    // Reached when the letter changes; the 0 start value of holder_alpha
                    // guarantees a header before the first kept entry. For example, Admin,
                    // Billing, Boss yields A, Admin, B, Billing, Boss.
                    JSONObject header = new JSONObject();
                    header.put("header", String.valueOf(currentAlpha));
                    returnArray.add(header);
                    holder_alpha = currentAlpha;
                }
                returnArray.add(extensionObj);
            } catch(Exception err) {
                Globals.writeLogMsg(err.getMessage());
            }
        }

        // Returns new list
        return returnArray;
    }
}
