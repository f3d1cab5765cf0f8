/*
 * Tests three home screen behaviours: search highlighting in its list adapters, picking a country
 * code, and calling after a picked suggestion's number is edited. It uses the inherited helpers
 * press, editNumber and a position lookup that finds a list row by one of its JSON fields.
 * Highlighting is checked by reading a row's text back as HTML, where a bold span over each
 * matching letter shows as <b> tags.
 */
package com.welsavik.bizphone.app.phone;

import static org.junit.Assert.assertEquals;

import android.provider.ContactsContract;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welsavik.bizphone.R;
import com.welsavik.bizphone.app.phonebook.ui.CallerIDSelectionActivity;
import com.welsavik.bizphone.app.phonebook.ui.CallerIDSelectionItemAdapter;
import com.welsavik.bizphone.app.phonebook.ui.ContactItemAdapter;
import com.welsavik.bizphone.app.phonebook.ui.CountryListSelectionActivity;
import com.welsavik.bizphone.app.phonebook.ui.CountryListSelectionItemAdapter;
import com.welsavik.bizphone.app.phonebook.ui.ExtensionListItemAdapter;
import com.welsavik.bizphone.app.phonebook.ui.MultiSelectionActivity;
import com.welsavik.bizphone.app.phonebook.ui.MultiSelectionItemAdapter;
import com.welsavik.bizphone.app.phonebook.ui.SuggestionListItemAdapter;
import com.welsavik.bizphone.core.Globals;
import com.welsavik.bizphone.core.HoiioPhoneActivity;
import com.welsavik.bizphone.core.UserSettings;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;

public class HomeScreenMendsTest extends PhoneHarness {

    @Test
    public void searchMarksEachMatchOnceInItsOwnCase() throws Exception {
        HoiioPhoneActivity home = signIn();
        ListView recent = home.findViewById(R.id.listRecent);
        // Waits until the recent list has an adapter and the stored extension list holds the
        // extension the search should find, so typing does not race the fetch.
        waitFor(() -> recent.getAdapter() != null && UserSettings.currentUserSettings().getExtensionListJson().contains("Alice Tan"));
        type(home, R.id.listSearchHome, "a");
        int[] row = {-1};
        waitFor(() -> (row[0] = position(recent, "name", "Alice Tan")) >= 0);
        // One lowercase keyword letter matches in any case, yet each bold span keeps the name's
        // own letter, capital or small.
        assertEquals("<b>A</b>lice T<b>a</b>n", marked(recent.getAdapter().getView(row[0], null, recent), R.id.nameTextView2));

        // The adapters below are given their keyword through these statics, so all are set to "a"
        // to check them together.
        HomeScreenFragment.lastSearchKeywordAB = CountryListSelectionActivity.lastSearchKeyword = CallerIDSelectionActivity.lastSearchKeyword
                = MultiSelectionActivity.lastSearchKeyword = "a";
        HomeScreenFragment.currentlyDisplayedNumber = "2";
        // One row carries "Abba" in every field any of the six adapters shows and an empty
        // contactNumber, so the same list serves them all.
        JSONObject abba = new JSONObject().put("contactNumber", "");
        for (String key : new String[]{"name", "extensionLabel", "extensionKey", "countryName", "countryCode", "value", "contactName"})
            abba.put(key, "Abba");
        ArrayList<JSONObject> rows = new ArrayList<>(Arrays.asList(abba));
        // With keyword "a", "Abba" must come out as <b>A</b>bb<b>a</b>: the first and last letters
        // match, the two b's do not.
        assertMarked(new ContactItemAdapter(home, R.layout.contact_extension_item, rows), R.id.nameTextView);
        assertMarked(new ExtensionListItemAdapter(home, R.layout.extension_item, rows), R.id.nameTextView, R.id.numberTextView);
        assertMarked(new CountryListSelectionItemAdapter(home, R.layout.settings_list_item, rows), R.id.nameTextView, R.id.numberTextView);
        assertMarked(new MultiSelectionItemAdapter(home, R.layout.custom_select_item, rows), R.id.nameTextView);
        assertMarked(new CallerIDSelectionItemAdapter(home, R.layout.caller_id_item, rows), R.id.nameTextView);
        assertMarked(new SuggestionListItemAdapter(home, R.layout.suggestion_item, rows), R.id.nameTextView);
    }

    /**
     * The country is picked twice, 44 then 65, and each time only the code label may change while
     * the typed 9123 stays.
     */
    @Test
    public void pickedCountryReplacesOnlyTheShownPrefix() {
        HoiioPhoneActivity home = signIn();
        press(home, "9123");
        for (String code : new String[]{"44", "65"}) {
            home.findViewById(R.id.textViewCountryCode).performClick();
            ListView countries = opened(CountryListSelectionActivity.class).getListView();
            int row = position(countries, "countryCode", code);
            // A null view is passed, so the click must be handled from the position alone.
            countries.performItemClick(null, row, row);
            waitFor(() -> ("+" + code).equals(text(home, R.id.textViewCountryCode)));
            assertEquals("9123", text(home, R.id.textViewNumber));
        }
    }

    @Test
    public void editedNumberIsCalledWithoutTheOldName() {
        // Registers the test contacts provider so suggestions include device contacts, such as the
        // +6581112222 entry awaited below.
        Robolectric.setupContentProvider(HomeScreenTest.Contacts.class, ContactsContract.AUTHORITY);
        HoiioPhoneActivity home = signIn();
        ListView suggestions = home.findViewById(R.id.listSuggestions);
        waitFor(() -> Globals.allSuggestedNumbers.contains("+6581112222"));
        press(home, "8111");
        // Typing 8111 must make that contact the first suggestion; tapping it puts the contact's
        // name on the dialer.
        waitFor(() -> position(suggestions, "contactName", "Ben Ong") == 0);
        suggestions.performItemClick(null, 0, 0);
        assertEquals("Ben Ong", text(home, R.id.textViewName));
        // After the number is changed, the call screen must show the new number rather than the
        // earlier contact's name.
        editNumber(home, "+6591234567");
        home.findViewById(R.id.call).performClick();
        assertEquals("+6591234567", text(opened(InCallActivity.class), R.id.in_call_name));
    }

    /**
     * Converts the spanned text to HTML and strips paragraph tags and newlines, so <p
     * dir="ltr"><b>A</b>bb<b>a</b></p> followed by a newline becomes <b>A</b>bb<b>a</b>.
     */
    private static String marked(View row, int id) {
        return Html.toHtml((Spanned) ((TextView) row.findViewById(id)).getText()).replaceAll("</?p[^>]*>|\n", "");
    }

    /**
     * Draws row 0 with a bare FrameLayout as parent and checks each given text view; the adapter's
     * class name is the assertion message, so a failure names the adapter.
     */
    private static void assertMarked(ArrayAdapter<JSONObject> adapter, int... ids) {
        View row = adapter.getView(0, null, new FrameLayout(adapter.getContext()));
        for (int id : ids)
            assertEquals(adapter.getClass().getSimpleName(), "<b>A</b>bb<b>a</b>", marked(row, id));
    }
}
