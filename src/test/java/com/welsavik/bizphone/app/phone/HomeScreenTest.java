/*
 * Drives the signed-in home screen under Robolectric: the welcome box, the dial pad, the
 * long-press number menu, dial-pad suggestions and the directory tabs. A contacts provider
 * registered before each sign-in supplies two contacts, and the account and extensions come from
 * the sign-in fixture. Each test acts through views and then reads view text, the static
 * HomeScreenFragment.currentlyDisplayedNumber, or list rows through names(). Lists fill
 * asynchronously, so every check on them goes through waitFor instead of a single assertion.
 */
package com.welsavik.bizphone.app.phone;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.ListView;

import com.welsavik.bizphone.R;
import com.welsavik.bizphone.core.Globals;
import com.welsavik.bizphone.core.HoiioPhoneActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HomeScreenTest extends PhoneHarness {

    /** The phone's contacts, as the contacts provider answers the app's phone-number query. */
    public static class Contacts extends ContentProvider {
        /**
         * Only the phone-data URI gets rows, and projection, selection and sort order are ignored,
         * so the app gets the same two rows whatever it asks for.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (!uri.equals(Phone.CONTENT_URI))
                return null;
            // The numbers use two formats, one with a country code and spaces and one with a
            // hyphen; the suggestion test expects the first to reach the dialer as +6581112222,
            // with the formatting stripped.
            MatrixCursor rows = new MatrixCursor(new String[]{Phone.DISPLAY_NAME, Phone.NUMBER});
            rows.addRow(new Object[]{"Ben Ong", "+65 8111 2222"});
            rows.addRow(new Object[]{"Zoe Lee", "9333-4444"});
            return rows;
        }

        /**
         * The provider is read-only here: the other overrides do nothing and report nothing
         * changed.
         */
        @Override
        public boolean onCreate() { return true; }
        @Override
        public String getType(Uri uri) { return null; }
        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private HoiioPhoneActivity home;

    @Before
    public void signInWithContacts() {
        // Registration comes first so the provider is in place before signIn starts the home
        // screen and any contact query it makes.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        home = signIn();
    }

    @Test
    public void welcomeBoxShowsAccountOnceAndCloses() {
        assertEquals(View.VISIBLE, home.findViewById(R.id.accountInfoBox).getVisibility());
        assertEquals(Arrays.asList("+6591230001", "Alice Tan", "Acme Trading"), Arrays.asList(text(home, R.id.userMobile), text(home, R.id.userFullName), text(home, R.id.companyName)));
        home.findViewById(R.id.btnCloseModal).performClick();
        assertEquals(View.GONE, home.findViewById(R.id.accountInfoBox).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.accountInfoBoxBackgroundBtn).getVisibility());
        // A fresh launch of the home screen must keep the box hidden, which is what makes it a
        // once-only welcome.
        assertEquals(View.GONE, launch(HoiioPhoneActivity.class).findViewById(R.id.accountInfoBox).getVisibility());
    }

    @Test
    public void dialPadTypesDigitsPlusErasesAndClears() {
        openDialPad();
        press(home, "912");
        home.findViewById(R.id.erase).performClick();
        assertEquals("91", text(home, R.id.textViewNumber));
        // A long press on erase empties the whole number, where a tap removes one digit.
        home.findViewById(R.id.erase).performLongClick();
        assertEquals("", text(home, R.id.textViewNumber));
        // A long press on zero enters the plus; the digits that follow then split into the
        // country-code view (+65) and the rest (91234567).
        home.findViewById(R.id.zero).performLongClick();
        press(home, "6591234567");
        assertEquals("+65 91234567", text(home, R.id.textViewCountryCode) + " " + text(home, R.id.textViewNumber));
        press(home, "0123456789");
        // Not all ten extra digits are kept: the expected value holds 19 digits after the plus,
        // the ten typed before and nine of these, so input stops there.
        assertEquals("+6591234567012345678", HomeScreenFragment.currentlyDisplayedNumber);
    }

    @Test
    public void numberMenuCopiesClearsPastesAndEdits() {
        openDialPad();
        press(home, "12345");
        // Menu positions as used here: 0 copies, 1 pastes, 2 edits (through editNumber) and 3
        // clears.
        numberMenu(home, 0);
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("12345", clipboard.getText().toString());
        assertEquals(home.getString(R.string.number_copied, "12345"), ShadowToast.getTextOfLatestToast());
        numberMenu(home, 3);
        assertEquals("", text(home, R.id.textViewNumber));
        clipboard.setText("+65 9123-4567");
        numberMenu(home, 1);
        // The pasted text loses its spaces and hyphen before it becomes the number.
        assertEquals("+6591234567", HomeScreenFragment.currentlyDisplayedNumber);
        editNumber(home, "12ab");
        assertEquals(home.getString(R.string.error_phone_number_invalid), ShadowToast.getTextOfLatestToast());
        // A rejected edit leaves the previous number in place.
        assertEquals("+6591234567", HomeScreenFragment.currentlyDisplayedNumber);
        editNumber(home, "88889999");
        assertEquals("88889999", text(home, R.id.textViewNumber));
    }

    @Test
    public void typingSuggestsExtensionsAndContacts() {
        openDialPad();
        // Typing before the suggestion source holds all five entries could filter an incomplete
        // list; five matches the three extensions and two contacts the directory test lists.
        waitFor(() -> Globals.allSuggestions.size() == 5);
        ListView suggestions = home.findViewById(R.id.listSuggestions);
        // On the keypad's letter mapping 2, 3 and 6 cover B, E and N, so both entries whose names
        // start that way match: one extension and one contact.
        press(home, "236");
        waitFor(() -> suggestions.getVisibility() == View.VISIBLE && names(suggestions).equals(Arrays.asList("Ben Lim", "Ben Ong")));
        // Position 1 is the contact, whose name and normalised number replace what was typed.
        suggestions.performItemClick(null, 1, 1);
        assertEquals("Ben Ong", text(home, R.id.textViewName));
        assertEquals("+6581112222", HomeScreenFragment.currentlyDisplayedNumber);
        home.findViewById(R.id.erase).performLongClick();
        press(home, "9333");
        // Digits also match inside numbers, here the start of the hyphenated one.
        waitFor(() -> suggestions.getVisibility() == View.VISIBLE && names(suggestions).equals(Arrays.asList("Zoe Lee")));
    }

    @Test
    public void directoryTabsListAndSearchContactsAndExtensions() {
        home.findViewById(R.id.list_action_button).performClick();
        ListView list = home.findViewById(R.id.listContactExt);
        waitFor(() -> list.isShown() && names(list).equals(Arrays.asList("Ben Ong", "Zoe Lee")));
        // Search on the contacts tab filters by name.
        type(home, R.id.listSearchAB, "zo");
        waitFor(() -> names(list).equals(Arrays.asList("Zoe Lee")));
        home.getActionBar().getCustomView().findViewById(R.id.tabExtensionRadio).performClick();
        waitFor(() -> names(list).equals(Arrays.asList("Alice Tan", "Ben Lim", "Reception")));
        // On the extensions tab the search also matches the extension number.
        type(home, R.id.listSearchAB, "1003");
        waitFor(() -> names(list).equals(Arrays.asList("Reception")));
    }

    private void openDialPad() {
        // The welcome box is shown after sign-in, so it is closed before the keypad icon is
        // tapped.
        home.findViewById(R.id.btnCloseModal).performClick();
        home.getActionBar().getCustomView().findViewById(R.id.top_keypad_icon).performClick();
        waitFor(() -> home.findViewById(R.id.dialPadView).isShown());
    }

    /** The names of a list's rows, headers left out. */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // A missing adapter gives an empty list instead of failing, so waitFor can keep polling
        // while the list loads.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            JSONObject row = (JSONObject) list.getAdapter().getItem(i);
            // Rows carry their label under one of three keys, tried in this order; a row with none
            // of them gives an empty string.
            if (!row.has("header"))
                names.add(row.optString("name", row.optString("extensionLabel", row.optString("contactName"))));
        }
        return names;
    }
}
