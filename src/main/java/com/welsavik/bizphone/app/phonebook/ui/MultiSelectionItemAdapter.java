/*
 * Renders each JSON object's "value" as a single row, bolding matches of
 * MultiSelectionActivity.lastSearchKeyword, and filters rows by case-insensitive substring. The
 * constructor keeps the full list. The filter builds subsets from it on a worker thread and
 * publishes them into itemArrayFiltered, which getCount, getItem and getView read.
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
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

// Use with MultiSelectionActivity
public class MultiSelectionItemAdapter extends ArrayAdapter<JSONObject> implements Filterable {

    // Fields
    private int listItemResourceID;
    /**
     * Full list; every search starts from it.
     */
    private ArrayList<JSONObject> itemArray;
    /**
     * Rows shown now; it is the same reference as itemArray until the first filter result is
     * published.
     */
    private ArrayList<JSONObject> itemArrayFiltered;

    //                      Constructor
    // ============================================================

    public MultiSelectionItemAdapter(Context context, int listItemResourceID,
                                                 ArrayList<JSONObject> itemArray) {
        super(context, listItemResourceID, itemArray);
        this.itemArray = itemArray;
        this.itemArrayFiltered = itemArray;
        this.listItemResourceID = listItemResourceID;
    }

    //                      Override Methods
    // ============================================================

    @Override
    public int getCount() {
        // Counts the filtered list so the ListView tracks the search, not the list ArrayAdapter
        // holds.
        return itemArrayFiltered.size();
    }

    @Override
    public JSONObject getItem(int position) {
        return itemArrayFiltered.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = null;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        if(convertView == null) {
            // There is only one row layout, so a recycled view can be reused as is.
            convertView = inflater.inflate(this.listItemResourceID, parent, false);
        }
        JSONObject itemObj = itemArrayFiltered.get(position);
        if(itemObj != null) {
            try{
                TextView nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
                String itemValue = itemObj.get("value").toString();
                // Quoted so digits, '+' and other symbols match literally; (?i) ignores case.
                String pattern = "(?i)" + Pattern.quote(MultiSelectionActivity.lastSearchKeyword);
                Pattern r = Pattern.compile(pattern);
                if(nameTextView != null) {
                    if(MultiSelectionActivity.lastSearchKeyword != null
                            && MultiSelectionActivity.lastSearchKeyword.length() > 0) {
                        // For example, keyword "12" turns "0123 12" into "0<b>12</b>3 <b>12</b>".
                        itemValue = r.matcher(itemValue).replaceAll("<b>$0</b>");
                    }
                    nameTextView.setText(Html.fromHtml(itemValue));
                }
            } catch(Exception err) {
                // When "value" is missing, the row is returned without new text set.
                Globals.writeLogMsg("Error parsing item: " + err.getMessage());
            }
        }
        rowView = convertView;

        return rowView;
    }

    // Return item filter
    public Filter getFilter()
    {
        Filter dFilter = new Filter()
        {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                // Runs on the UI thread; the list must be swapped before notifyDataSetChanged so
                // the redraw reads the new rows.
                itemArrayFiltered = (ArrayList<JSONObject>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                FilterResults oReturn = new FilterResults();
                if (constraint != null && constraint.length() != 0)
                {
                    // For example, " 55 " becomes "55", which keeps "5550100" and "0155" but drops
                    // "0150".
                    String searchPhrase = constraint.toString().trim().toLowerCase();
                    ArrayList<JSONObject> results = new ArrayList<JSONObject>();
                    Iterator<JSONObject> it = itemArray.iterator();
                    while(it.hasNext())
                    {
                        JSONObject jObj = it.next();
                        try{
                            // An object without "value" throws JSONException and is left out of
                            // the results.
                            String itemValue = jObj.get("value").toString().trim().toLowerCase();
                            if(itemValue.contains(searchPhrase)) {                            // Filter by item value
                                results.add(jObj);
                            }
                        } catch(JSONException err) {

                        }
                    }
                    oReturn.values = results;
                    oReturn.count = results.size();
                } else {
                    // An empty or null constraint shows every row again.
                    oReturn.values = itemArray;
                    oReturn.count = itemArray.size();
                }
                return oReturn;
            }
        };
        return dFilter;
    }
}
