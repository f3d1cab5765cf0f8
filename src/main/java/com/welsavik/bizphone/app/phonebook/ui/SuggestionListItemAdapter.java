/*
 * Feeds a dropdown of contact suggestions and narrows it to entries that match what is typed on
 * the dial screen. Each entry is a JSONObject with contactName and contactNumber. The filter keeps
 * an entry when its name matches as text or as phone-keypad digits, or when its number contains
 * the typed text. getView then bolds the matched part of the name and number, using
 * HomeScreenFragment.currentlyDisplayedNumber. The full list and the current filtered list are
 * kept apart, and the count, item and view methods all read the filtered one.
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
import com.welsavik.bizphone.core.UserSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SuggestionListItemAdapter extends ArrayAdapter<JSONObject> implements Filterable {
    /**
     * Both start as the list given to the constructor; the filter replaces only
     * suggestionArrayFiltered, so suggestionArray stays the source for every new search.
     */
    private ArrayList<JSONObject> suggestionArray, suggestionArrayFiltered;
    private int listItemResourceID;
    // Letter to phone keypad digit mapping
    private final static HashMap<Character,String> mapChars = new HashMap<Character, String>(){
        {
            // Only lowercase a to z are keys; findMatchCombination turns every other character
            // into "1", so a translated string has exactly one digit per character of the text.
            put('a',"2");
            put('b',"2");
            put('c',"2");
            put('d',"3");
            put('e',"3");
            put('f',"3");
            put('g',"4");
            put('h',"4");
            put('i',"4");
            put('j',"5");
            put('k',"5");
            put('l',"5");
            put('m',"6");
            put('n',"6");
            put('o',"6");
            put('p',"7");
            put('q',"7");
            put('r',"7");
            put('s',"7");
            put('t',"8");
            put('u',"8");
            put('v',"8");
            put('w',"9");
            put('x',"9");
            put('y',"9");
            put('z',"9");
        }};
    /**
     * Keeps the caller's list object itself as both the full and the filtered list, and keeps the
     * row layout ID for inflating rows in getView.
     */
    public SuggestionListItemAdapter(Context context, int resource, ArrayList<JSONObject> objects) {
        super(context, resource, objects);
        suggestionArray = objects;
        suggestionArrayFiltered = objects;
        listItemResourceID = resource;
    }

    @Override
    public int getCount() {
        // A null filtered list counts as empty instead of failing.
        if (suggestionArrayFiltered != null) {
            return suggestionArrayFiltered.size();
        }else{
            return 0;
        }
    }

    @Override
    public JSONObject getItem(int position) {
        return suggestionArrayFiltered.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = convertView;

        // Reuses the recycled row when the list offers one, and otherwise inflates a new one
        // without attaching it to parent.
        if (v == null) {
            v = vi.inflate(listItemResourceID, parent, false);
        }

        final JSONObject p = suggestionArrayFiltered.get(position);

        if (p != null) {
            try {
                TextView nameTextView = (TextView) v.findViewById(R.id.nameTextView);
                final TextView numberTextView = (TextView) v.findViewById(R.id.numberTextView);

                String name = p.get("contactName").toString();
                String number = p.get("contactNumber").toString();
                // This is a case-insensitive literal pattern of the dialed text, used below to
                // bold each occurrence of it inside the number; Pattern.quote makes characters
                // such as + match themselves.
                String numberRegex = "(?i)"+Pattern.quote(HomeScreenFragment.currentlyDisplayedNumber);
                Pattern numberPattern = Pattern.compile(numberRegex);
                String highlightedName = name;

                if(HomeScreenFragment.currentlyDisplayedNumber != null && HomeScreenFragment.currentlyDisplayedNumber.length() > 0){
                    // Example: name "Anna Lee" with dialed "266" translates to keypad digits
                    // "26621533", so the match is "ann". The replace below then yields
                    // "<b>Ann</b>a Lee", because it ignores case and keeps the original letters
                    // through $0.
                    String matchedString = findMatchCombination(name,HomeScreenFragment.currentlyDisplayedNumber);
                    if(matchedString != null) {
                        highlightedName = name.replaceAll("(?i)"+Pattern.quote(matchedString), "<b>$0</b>");
                    }
                }

                if(HomeScreenFragment.currentlyDisplayedNumber != null && HomeScreenFragment.currentlyDisplayedNumber.length() > 0){
                    number = numberPattern.matcher(number).replaceAll("<b>$0</b>");
                }

                // A contact without a name shows its highlighted number on the name line and
                // leaves the second line blank.
                if(name.length() == 0){
                    nameTextView.setText(Html.fromHtml(number));
                    numberTextView.setText("");
                }else{
                    nameTextView.setText(Html.fromHtml(highlightedName));
                    numberTextView.setText(Html.fromHtml(number));
                }
            }
            catch(Exception ex){
                // A missing contactName or contactNumber key is only logged, and the row is
                // returned without new text being set.
                Globals.writeLogMsg("Error parsing suggestion: "+ex.getMessage());
            }
        }

        return v;
    }


    public Filter getFilter() {
        // Each call builds a new Filter that searches the full list rather than the currently
        // filtered one, so deleting characters widens the results again.
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // The match tests use this trimmed, lowercased form, while the empty check below
                // uses the raw constraint. A constraint of only spaces therefore arrives as "" and
                // keeps every entry, since every name contains the empty string.
                String cleanConstraint = constraint != null ? constraint.toString().trim().toLowerCase() : "";
                if (constraint != null && constraint.length() != 0) {
                    ArrayList<JSONObject> filterList = new ArrayList<JSONObject>();

                    for (JSONObject p : suggestionArray) {
                        try {
                            String contactName = p.get("contactName").toString().trim().toLowerCase();
                            String contactNumber = p.get("contactNumber").toString().trim().toLowerCase();

                            // A name match skips the number check, so an entry is added at most
                            // once.
                            if (findMatchCombination(contactName,cleanConstraint) != null){
                                filterList.add(p);
                                continue;
                            }

                            // This is a plain substring test on the number, without the
                            // country-code stripping that findMatchCombination applies for names.
                            if (contactNumber.contains(cleanConstraint)) {
                                filterList.add(p);
                            }
                        }
                        catch(JSONException ex){
                        }
                    }

                    results.values = filterList;
                    results.count = filterList.size();
                }
                else {
                    // Null or empty input restores the full list object itself.
                    results.values = suggestionArray;
                    results.count = suggestionArray.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {

                // Swaps in the result list and redraws; getCount, getItem and getView all read
                // this field.
                suggestionArrayFiltered = (ArrayList<JSONObject>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Returns the part of text matched by needle, either directly or by keypad digits, or null.
     */
    private String findMatchCombination(String text, String needle) {
        // performFiltering calls this from the Filter's worker thread and getView calls it from
        // the UI thread; both hold the adapter's monitor while matching.
        synchronized (this) {
            String myCountryCode = "+" + UserSettings.currentUserSettings().getCountryCode();
            // Removes the user's own country prefix: with code 65, the needle "+6591" becomes
            // "91", so a number typed in international form can still match keypad letters.
            needle = needle.toLowerCase().trim().replace(myCountryCode,"");
            String searchString = text.toLowerCase().trim();

            // Only an all-digit, non-empty needle goes through keypad translation; anything else,
            // including an empty needle, is a plain substring search.
            if(needle.matches("^[0-9]*$") && needle.length() > 0){
                String translatedString = "";
                for(int i=0; i<searchString.length(); i++){
                    char currentChar = searchString.toLowerCase().charAt(i);
                    if(currentChar >= 'a' && currentChar <= 'z'){
                        translatedString += mapChars.get(currentChar);
                    }else{
                        translatedString += "1";
                    }
                }

                // Each character became exactly one digit, so a position in translatedString is
                // the same position in searchString, and the substring returns the letters that
                // produced the match.
                int matchPos = translatedString.indexOf(needle);
                if(matchPos >= 0){
                    try{
                        return searchString.substring(matchPos, matchPos+needle.length());
                    }catch(Exception ex){
                        return null;
                    }
                }else{
                    return null;
                }
            }else {
                if(searchString.contains(needle)){
                    // Returns the lowercased, trimmed needle rather than the text's own letters;
                    // the caller's case-insensitive replace brings back the original casing.
                    return needle;
                }else{
                    return null;
                }
            }
        }
    }

}
