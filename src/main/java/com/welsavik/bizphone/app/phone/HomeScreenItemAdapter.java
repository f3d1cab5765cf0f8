/*
 * Turns a list of JSON call entries into ListView rows of two kinds: section headers (objects with
 * a header key) and entries carrying name, number and date. The constructor keeps the full list in
 * recentArray and points recentArrayFiltered at the same list, and getCount, getItem and getView
 * all read recentArrayFiltered. The Filter from getFilter matches a keyword against contacts from
 * Globals, extensions from UserSettings and recentArray, and builds a sectioned result whose
 * entries all have date 0. publishResults swaps that result in. getView then uses the date to
 * choose the compact search layout or the history layout, and bolds the keyword held in
 * HomeScreenFragment.lastSearchKeywordHome.
 */
package com.welsavik.bizphone.app.phone;

import android.content.Context;
import android.graphics.Color;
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
import com.welsavik.bizphone.core.Constants;
import com.welsavik.bizphone.core.Globals;
import com.welsavik.bizphone.core.UserSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeScreenItemAdapter extends ArrayAdapter<JSONObject> implements Filterable {

    /**
     * Layout inflated for TYPE_ITEM rows; header rows always use list_item_header instead.
     */
    private int listItemResourceID;

    /**
     * The unfiltered entries, the same list object that was passed to the constructor. The filter
     * searches this list and hands it back whole when the constraint is empty.
     */
    private ArrayList<JSONObject> recentArray;
    /**
     * The rows currently shown: this starts as recentArray and is replaced by each filter result.
     */
    private ArrayList<JSONObject> recentArrayFiltered;

    /**
     * Titles written into the header objects that the filter inserts before each section of
     * results.
     */
    private String contactHeaderString;
    private String recentHeaderString;
    private String extensionHeaderString;

    /**
     * View type ids must stay within 0 to getViewTypeCount() minus 1 for ListView row recycling to
     * work.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;

    public HomeScreenItemAdapter(Context context, int listItemResourceID, ArrayList<JSONObject> objects,
                               String contactHeaderTitle, String recentHeaderTitle, String extensionHeaderTitle) {
        super(context, listItemResourceID, objects);

        this.recentArray = objects;
        this.recentArrayFiltered = objects;
        this.listItemResourceID = listItemResourceID;
        this.contactHeaderString = contactHeaderTitle;
        this.recentHeaderString = recentHeaderTitle;
        this.extensionHeaderString = extensionHeaderTitle;
    }

    /**
     * Two types make ListView hand item views back only to item positions and header views only to
     * header positions.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Counts the filtered list rather than the superclass's list, so the displayed rows follow the
     * last filter result.
     */
    @Override
    public int getCount() {
        return recentArrayFiltered.size();
    }

    /**
     * Any object that contains a header key is treated as a separator, whatever its other fields.
     */
    @Override
    public int getItemViewType(int position) {
        JSONObject tempItem = recentArrayFiltered.get(position);
        return tempItem.has("header") ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public JSONObject getItem(int position) {
        return recentArrayFiltered.get(position);
    }

    /**
     * Builds the row at position from recentArrayFiltered. Item rows reuse convertView when one is
     * given; header rows are inflated fresh on every call.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        JSONObject currentRecentEntry = recentArrayFiltered.get(position);

        View rowView;

        if (type == TYPE_ITEM) {

            rowView = convertView;

            if (rowView == null) {
                rowView = inflater.inflate(listItemResourceID, parent, false);
            }

            if (currentRecentEntry != null) {

                // If name, number or date is missing, or any step below throws, the error is
                // logged and the row keeps whatever a reused view already showed.
                try {

                    String nameTxt, numberTxt;
                    long dateLong;

                    nameTxt = currentRecentEntry.get("name").toString();
                    numberTxt = currentRecentEntry.get("number").toString();
                    dateLong = currentRecentEntry.getLong("date");

                    final TextView itemTextName = (TextView) rowView.findViewById(R.id.nameTextView);
                    final TextView itemTextNumber = (TextView) rowView.findViewById(R.id.numberTextView);
                    final TextView itemDate = (TextView) rowView.findViewById(R.id.dateTextView);

                    final TextView itemTextName2 = (TextView) rowView.findViewById(R.id.nameTextView2);
                    final TextView itemTextNumber2 = (TextView) rowView.findViewById(R.id.numberTextView2);

                    final TextView itemTextName3 = (TextView) rowView.findViewById(R.id.nameTextView3);

                    ImageView iconImage = (ImageView) rowView.findViewById(R.id.recent_item_avatar);

                    // Every row the filter builds has date 0, so such rows use the name2/number2
                    // pair and hide the date and the status icon.
                    if (dateLong == 0) {

                        itemTextName.setVisibility(View.GONE);
                        itemTextNumber.setVisibility(View.GONE);
                        itemTextName3.setVisibility(View.GONE);

                        itemDate.setVisibility(View.GONE);
                        iconImage.setVisibility(View.GONE);

                        // An empty name or the unknown placeholder falls back to the number. For
                        // example, name "" with number "5551234" shows 5551234 alone in name2 with
                        // number2 hidden; with no number either, the placeholder is shown.
                        if (nameTxt.length() == 0 || nameTxt.equals(getContext().getString(R.string.phone_unknown))) {

                            // Check if number text exist
                            if (numberTxt.length() > 0) {
                                nameTxt = numberTxt;
                            } else {
                                nameTxt = getContext().getString(R.string.phone_unknown);
                            }

                            itemTextName2.setVisibility(View.VISIBLE);
                            itemTextNumber2.setVisibility(View.GONE);

                        } else {

                            itemTextName2.setVisibility(View.VISIBLE);
                            itemTextNumber2.setVisibility(View.VISIBLE);
                        }

                    } else {

                        // History rows show the date and the status icon. A named entry shows the
                        // name above the number, while an unnamed one shows only name3.
                        itemDate.setVisibility(View.VISIBLE);
                        iconImage.setVisibility(View.VISIBLE);

                        itemTextName2.setVisibility(View.GONE);
                        itemTextNumber2.setVisibility(View.GONE);

                        if (nameTxt.length() == 0 || nameTxt.equals(getContext().getString(R.string.phone_unknown))) {

                            // Check if number text exist
                            if (numberTxt.length() > 0) {
                                nameTxt = numberTxt;
                            } else {
                                nameTxt = getContext().getString(R.string.phone_unknown);
                            }

                            itemTextName.setVisibility(View.GONE);
                            itemTextNumber.setVisibility(View.GONE);

                            itemTextName3.setVisibility(View.VISIBLE);

                        } else {

                            itemTextName.setVisibility(View.VISIBLE);
                            itemTextNumber.setVisibility(View.VISIBLE);
                            itemTextName3.setVisibility(View.GONE);
                        }
                    }

                    // The colour is reset on every call because rows are recycled; otherwise a row
                    // last used for a missed call would keep its red name.
                    itemTextName.setTextColor(Color.parseColor("#333333"));

                    if (currentRecentEntry.has("status")) {

                        // The stored int is used as an ordinal of CallLogStatus, so reordering
                        // that enum changes which icon each saved entry gets. A status with no
                        // case leaves whatever icon the recycled view already had.
                        Constants.CallLogStatus status = Constants.CallLogStatus.values()[(currentRecentEntry.getInt("status"))];

                        switch (status) {

                            case StatusOutgoing:
                                iconImage.setImageResource(R.drawable.ic_phone_outgoing_arrow);
                                break;
                            case StatusAnswered:
                                iconImage.setImageResource(R.drawable.ic_phone_incoming_arrow);
                                break;
                            case StatusMissed:
                                itemTextName.setTextColor(Color.RED);
                                iconImage.setImageResource(R.drawable.ic_phone_missed_call_arrow);
                                break;
                            case StatusFailed:
                                iconImage.setImageResource(R.drawable.ic_phone_failed_call_arrow);
                                break;
                            default:
                                break;
                        }

                    }

                    // Pattern.quote makes the keyword literal and (?i) makes it case-insensitive.
                    // For example, keyword "an" turns "Dan" into D<b>an</b>, which Html.fromHtml
                    // renders with the match in bold.
                    final String findKeywordRaw = "(?i)" + Pattern.quote(HomeScreenFragment.lastSearchKeywordHome);
                    final Pattern findKeywordPattern = Pattern.compile(findKeywordRaw);

                    if (HomeScreenFragment.lastSearchKeywordHome != null && HomeScreenFragment.lastSearchKeywordHome.length() > 0) {

                        nameTxt = findKeywordPattern.matcher(nameTxt).replaceAll("<b>$0</b>");
                    }

                    // Both name views get the same text, and only one of them is visible,
                    // depending on the branch taken above.
                    itemTextName.setText(Html.fromHtml(nameTxt));
                    itemTextName2.setText(Html.fromHtml(nameTxt));

                    if (HomeScreenFragment.lastSearchKeywordHome != null && HomeScreenFragment.lastSearchKeywordHome.length() > 0) {

                        numberTxt = findKeywordPattern.matcher(numberTxt).replaceAll("<b>$0</b>");
                    }

                    itemTextNumber.setText(Html.fromHtml(numberTxt));
                    itemTextNumber2.setText(Html.fromHtml(numberTxt));

                    // name3 shows the number, or the name when the number is empty; either string
                    // may already contain bold tags.
                    itemTextName3.setText(Html.fromHtml((numberTxt.length() == 0) ? nameTxt : numberTxt));

                    String dateString = "";

                    //Get different text / format based on how long has passed
                    long diffMillis = System.currentTimeMillis() - dateLong;
                    // For example, an entry 300 s old shows 5 through txt_mins_ago, one 2 hours
                    // old shows its HH:mm time, and from 6 hours (21600 s) on it shows
                    // day-month-year. Date-0 rows produce an old date here, but their date view is
                    // hidden.
                    long diffSecs = diffMillis / 1000;

                    if (diffSecs < 60) {
                        dateString = Globals.getHoiioPhoneActivity().getString(R.string.txt_just_now);
                    } else {

                        if (diffSecs < 60 * 15) {
                            dateString = String.format(Globals.getHoiioPhoneActivity().getString(R.string.txt_mins_ago), diffSecs / 60);
                        } else if (diffSecs < 60 * 360) {
                            dateString = new SimpleDateFormat("HH:mm").format(new Date(dateLong));
                        } else {
                            dateString = new SimpleDateFormat("dd-MMM-yyyy").format(new Date(dateLong));
                        }
                    }

                    itemDate.setText(dateString);

                } catch (Exception e) {

                    Globals.writeLogMsg("Error parsing call entry: " + e.getMessage());
                }
            }

        } else {

            // Header rows are not recycled from convertView, and their text comes from the header
            // key.
            rowView = inflater.inflate(R.layout.list_item_header, parent, false);
            try {
                TextView textSeparator = (TextView) rowView.findViewById(R.id.textSeparator);
                String tempStr = currentRecentEntry.get("header").toString();
                textSeparator.setText(tempStr);

            } catch (Exception e) {

                Globals.writeLogMsg("Error parsing home screen header: " + e.getMessage());
            }
        }

        return rowView;
    }

    /**
     * Each call returns a new Filter. It reads recentArray and the three header titles from this
     * adapter and writes its result back to recentArrayFiltered.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            @SuppressWarnings("unchecked")
            protected FilterResults performFiltering(final CharSequence constraint) {

                FilterResults results = new FilterResults();
                String formattedKeyword = constraint != null ? constraint.toString().trim().toLowerCase() : "";

                if (constraint != null && constraint.length() != 0) {

                    try {

                        ArrayList<JSONObject> arrayList = new ArrayList<>();
                        JSONObject object;

                        //1. Finds in contacts
                        try {

                            // Each section starts with its header object; headers left with no
                            // entries are removed after all three sections are built.
                            object = new JSONObject();
                            object.put("header", contactHeaderString);
                            arrayList.add(object);

                            // Each contact name maps to a list of numbers, and each matching
                            // number becomes its own row, so a contact with two matching numbers
                            // appears twice.
                            for (Map.Entry<String, ArrayList<String>> entry : Globals.numberForContactNames.entrySet()) {

                                String key = entry.getKey().trim();
                                ArrayList<String> value = entry.getValue();

                                //Contact can have multiple numbers
                                for (int j = 0; j < value.size(); j++) {

                                    String tempNumber = value.get(j).trim();

                                    // A name match adds every number of that contact, because the
                                    // name test is repeated for each number.
                                    if (key.toLowerCase().contains(formattedKeyword) || tempNumber.toLowerCase().contains((formattedKeyword))) {

                                        JSONObject tempJSON = new JSONObject();
                                        tempJSON.put("name", key);
                                        tempJSON.put("number", tempNumber);
                                        tempJSON.put("date", 0);
                                        arrayList.add(tempJSON);
                                    }

                                }

                            }

                        } catch (Exception e) {

                            Globals.writeLogMsg("Contact search failed: " + e.getMessage());
                        }

                        //2. Finds for extensions
                        try {

                            object = new JSONObject();
                            object.put("header", extensionHeaderString);
                            arrayList.add(object);

                            // The extension list is read as a JSON object whose list array holds
                            // objects with extensionLabel and extensionKey. If parsing fails, the
                            // section keeps only its header, which the pruning step later removes.
                            String extensionListString = UserSettings.currentUserSettings().getExtensionListJson();
                            JSONArray extensionArray = (new JSONObject(extensionListString)).getJSONArray("list");

                            for (int j = 0; j < extensionArray.length(); j++) {

                                JSONObject tempObject = (JSONObject) extensionArray.get(j);

                                String voiceLabel = tempObject.get("extensionLabel").toString().trim();
                                String voiceNumber = tempObject.get("extensionKey").toString().trim();

                                if (voiceLabel.toLowerCase().contains(formattedKeyword) || voiceNumber.toLowerCase().contains((formattedKeyword))) {

                                    JSONObject tempJSON = new JSONObject();
                                    tempJSON.put("name", voiceLabel);
                                    tempJSON.put("number", voiceNumber);
                                    tempJSON.put("date", 0);

                                    arrayList.add(tempJSON);
                                }

                            }

                        } catch (Exception e) {

                            Globals.writeLogMsg("Extension search failed: " + e.getMessage());
                        }

                        //3. Finds in history
                        try {

                            object = new JSONObject();
                            object.put("header", recentHeaderString);
                            arrayList.add(object);

                            // History matches are copied with date 0, so getView shows them in the
                            // compact layout with no time or status icon. An entry that also
                            // matched as a contact or an extension appears in both sections.
                            for (JSONObject tempJSON : recentArray) {

                                String name = tempJSON.get("name").toString().trim();
                                String number = tempJSON.get("number").toString().trim();

                                if (name.toLowerCase().contains(formattedKeyword) || number.toLowerCase().contains((formattedKeyword))) {

                                    JSONObject temp = new JSONObject();
                                    temp.put("name", name);
                                    temp.put("number", number);
                                    temp.put("date", 0);

                                    arrayList.add(temp);
                                }

                            }

                        } catch (Exception e) {

                            Globals.writeLogMsg("History search failed: " + e.getMessage());
                        }

                        //Check if header title need to be removed
                        //Since if no corresponding entry found after the title header
                        try {

                            // A header is dropped when the next item is also a header, or when it
                            // is the last item. For example, [Contacts, Extensions, ext1, Recent]
                            // marks indices 0 and 3, leaving [Extensions, ext1].
                            ArrayList<Integer> headerRemoval = new ArrayList<>();
                            boolean isPreviousHeader = false;

                            for (int j = 0; j < arrayList.size(); j++) {

                                boolean isCurrentHeader = arrayList.get(j).has("header");

                                if (isPreviousHeader && isCurrentHeader) {
                                    headerRemoval.add(j - 1);
                                }

                                isPreviousHeader = isCurrentHeader;
                            }

                            //Check that if last entry only has header
                            if (isPreviousHeader) {
                                headerRemoval.add(arrayList.size() - 1);
                            }

                            //Remove all those header which does not have entry name follow
                            for (int j = headerRemoval.size() - 1; j >= 0; j--) {
                                // intValue selects remove(int index); passing the Integer itself
                                // would call remove(Object) and remove nothing.
                                arrayList.remove(headerRemoval.get(j).intValue());
                            }

                        } catch (Exception e) {

                            Globals.writeLogMsg("Search header check failed: " + e.getMessage());
                        }

                        results.values = arrayList;
                        results.count = arrayList.size();

                    } catch (Exception e) {

                        Globals.writeLogMsg("Search preparation failed: " + e.getMessage());
                    }

                } else {

                    // An empty or null constraint restores the full list itself, not a copy.
                    results.values = recentArray;
                    results.count = recentArray.size();
                }

                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults resultList) {

                // The result list replaces the displayed one, and notifyDataSetChanged redraws the
                // rows, which read lastSearchKeywordHome again for highlighting.
                recentArrayFiltered = (ArrayList<JSONObject>) resultList.values;
                notifyDataSetChanged();
            }
        };
    }
}
