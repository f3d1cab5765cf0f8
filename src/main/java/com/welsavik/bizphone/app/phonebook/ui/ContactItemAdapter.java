/*
 * Adapts a contact list that mixes contact objects, holding a "name", with separator objects,
 * holding a "header" letter, into two row layouts. The full list and a filtered list start as one
 * reference, and all accessors read the filtered one. The Filter keeps contacts whose name
 * contains the query, rebuilds the letter separators with addHeaderToContactList, and
 * publishResults swaps the result in. Contact rows bold matches of
 * HomeScreenFragment.lastSearchKeywordAB.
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
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactItemAdapter extends ArrayAdapter<JSONObject> implements Filterable {

    // ==================================================================================
    // Variables
    // ==================================================================================

    private int listItemResourceID;
    private ArrayList<JSONObject> contactArray;
    private ArrayList<JSONObject> contactArrayFiltered;

    /**
     * View type ids returned by getItemViewType; the list requires them to stay in the range 0 to
     * getViewTypeCount() minus one.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;

    // ==================================================================================
    // Constructors
    // ==================================================================================

    public ContactItemAdapter(Context context, int resource, ArrayList<JSONObject> contactArr) {
        super(context, resource, contactArr);
        contactArray = contactArr;
        contactArrayFiltered = contactArr;
        listItemResourceID = resource;
    }

    // ==================================================================================
    // Accessor functions
    // ==================================================================================

    @Override
    public int getViewTypeCount() {
        // Two types let the list recycle contact rows and separator rows apart from each other.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        JSONObject contactJSONObject = contactArrayFiltered.get(position);
        // Any object with a "header" key is a separator, whatever else it holds.
        if (contactJSONObject.has("header")) {
            // separator
            return TYPE_SEPARATOR;
        }

        return TYPE_ITEM;
    }

    @Override
    public int getCount() {
        return contactArrayFiltered.size();
    }

    @Override
    public JSONObject getItem(int position) {
        return contactArrayFiltered.get(position);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so it changes whenever the filter changes the rows.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parentView) {

        View v = convertView;
        int type = getItemViewType(position);
        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        JSONObject contactJSONObject = contactArrayFiltered.get(position);

        // Only contact rows reuse convertView, which the list takes from the same type's pool;
        // separator rows are inflated anew on each call and ignore it.
        if (type == TYPE_ITEM) {
            if (v == null) {
                v = vi.inflate(listItemResourceID, parentView, false);
            }

            try {
                // Name
                TextView nameTextView = (TextView) v.findViewById(R.id.nameTextView);

                if (nameTextView != null) {
                    String contactName = contactJSONObject.get("name").toString();
                    // Quoted and prefixed with (?i) so the keyword matches literally and
                    // case-insensitively; for "an" the name "Anna" becomes "<b>An</b>na".
                    String searchKeyword = "(?i)" + Pattern.quote(HomeScreenFragment.lastSearchKeywordAB);
                    if ((HomeScreenFragment.lastSearchKeywordAB != null)
                            && (HomeScreenFragment.lastSearchKeywordAB.length() > 0)) {

                        contactName = contactName.replaceAll(searchKeyword, "<b>$0</b>");
                    }

                    // fill in the data
                    nameTextView.setText(Html.fromHtml(contactName));
                }

            } catch (Exception e) {
                Globals.writeLogMsg("Error parsing contact item: " + e.getMessage());
            }
        } else {
            // separator
            v = vi.inflate(R.layout.list_item_header, parentView, false);
            try {
                TextView titleTextView = (TextView) v.findViewById(R.id.textSeparator);
                String titleName = contactJSONObject.get("header").toString();
                titleTextView.setText(titleName);
            } catch (Exception e) {
                Globals.writeLogMsg("Error parsing contact header: " + e.getMessage());
            }
        }

        return v;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults oReturn = new FilterResults();
                ArrayList<JSONObject> results = new ArrayList<>();

                String s = charSequence.toString().trim().toLowerCase();

                // An empty query returns the original list as given, with whatever separators it
                // already holds.
                if (charSequence == null || charSequence.length() == 0) {
                    results = contactArray;
                    oReturn.values = results;
                    oReturn.count = results.size();
                } else {
                    // loop through all data array
                    for (JSONObject contactJSONObj : contactArray) {
                        try {
                            // ignore separator
                            if (contactJSONObj.has("header")) {
                                // Separators in the source are skipped because
                                // addHeaderToContactList rebuilds them for the matching contacts
                                // only.
                                continue;
                            }

                            // add name
                            String contact = contactJSONObj.get("name").toString().trim().toLowerCase();
                            if (contact.contains(s)) {
                                results.add(contactJSONObj);
                            }
                        } catch (JSONException e) {
                            // do nothing
                        }
                    }

                    // add headers
                    results = addHeaderToContactList(results);

                    // save to adapter
                    oReturn.values = results;
                    // The count includes the inserted separators: matches "Anna" and "Bob" give
                    // four rows.
                    oReturn.count = results.size();
                }

                return oReturn;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Runs on the UI thread; the list then redraws from the new rows.
                contactArrayFiltered = (ArrayList<JSONObject>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    // ================================
    // Helper functions
    // ================================

    public static ArrayList<JSONObject> addHeaderToContactList(ArrayList<JSONObject> array) {
        // sort arraylist first
        Collections.sort(array, new Comparator<JSONObject>() {
            // addHeaderToContactList first sorts the caller's list in place by trimmed,
            // upper-cased name; objects without a "name" compare as equal to anything.
            @Override
            public int compare(JSONObject jsonObject1, JSONObject jsonObject2) {
                try {
                    String name1 = jsonObject1.getString("name").trim().toUpperCase();
                    String name2 = jsonObject2.getString("name").trim().toUpperCase();
                    return name1.compareTo(name2);
                } catch (Exception e) {}

                return 0;
            }
        });

        ArrayList<JSONObject> list = new ArrayList<>();
        // Starts at 0, which no kept first letter can equal, so the first kept item always gets a
        // header.
        char lastCharacter = 0;
        for (int i = 0; i < array.size(); i++) {
            try {
                JSONObject jo = array.get(i);
                String name = jo.getString("name");
                // items whose name is empty are skipped
                char firstChar = name.trim().toUpperCase().charAt(0);
                // Letters outside A to Z, digits and symbols all share the "#" header. Example:
                // "bob", "Alice", "3com", "Anna" sort to 3COM, ALICE, ANNA, BOB and yield #, 3com,
                // A, Alice, Anna, B, bob.
                if ((firstChar < 'A') || (firstChar > 'Z')) {
                    firstChar = '#';
                }

                // A header is added only when the first letter changes, which relies on the sort
                // above grouping equal letters together.
                if (firstChar != lastCharacter) {
                    JSONObject separatorJSONObject = new JSONObject();
                    separatorJSONObject.put("header", String.valueOf(firstChar));
                    list.add(separatorJSONObject);
                    lastCharacter = firstChar;
                }
                // now add item
                list.add(jo);
            } catch (Exception e) {
                // A missing "name", as on separator objects, also throws here, so separators
                // passed in are dropped rather than duplicated.
                Globals.writeLogMsg(e.getMessage());
            }
        }

        // Returns a new list; the argument stays sorted but gets no separators.
        return list;
    }
}
