package com.welsavik.bizphone.app.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.welsavik.bizphone.AppHarness;
import com.welsavik.bizphone.R;
import com.welsavik.bizphone.app.phonebook.ui.MultiSelectionActivity;
import com.welsavik.bizphone.core.Constants.CallLogStatus;
import com.welsavik.bizphone.core.Globals;
import com.welsavik.bizphone.core.HoiioPhoneActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The home screen and calls as a user has them: placed from the home screen's dial pad, or rung in by a
 * push, on the call screen; that screen is destroyed after it finishes, as the platform would.
 */
abstract class PhoneHarness extends AppHarness {
    private static ActivityController<InCallActivity> screen;
    private static int recentRows;

    /** Presses these keys on the home screen's dial pad ("=" is the call key). */
    static void press(Activity home, String keys) {
        View pad = home.findViewById(R.id.numPad);
        for (char key : keys.toCharArray())
            pad.findViewWithTag(String.valueOf(key)).performClick();
    }

    /** Opens the dial pad, keys in the number, presses call and returns the call screen. */
    static InCallActivity dial(HoiioPhoneActivity home, String number) {
        home.getActionBar().getCustomView().findViewById(R.id.top_keypad_icon).performClick();
        press(home, number + "=");
        return callScreen();
    }

    /** A call to the number, from the start, once the far end has answered. */
    static InCallActivity connected(String number) {
        InCallActivity call = dial(signIn(), number);
        waitForState(call, R.string.call_state_confirmed);
        return call;
    }

    /** Long-presses the number on the home screen and picks this item on the menu that opens. */
    static void numberMenu(Activity home, int item) {
        home.findViewById(R.id.textViewNumber).performLongClick();
        choose(R.string.txt_select_options, item);
    }

    static void editNumber(Activity home, String number) {
        numberMenu(home, 2);
        enter(R.string.txt_phone, number);
    }

    /** Waits for the app to start the call screen and opens it. */
    static InCallActivity callScreen() {
        Intent intent = started(InCallActivity.class);
        recentRows = recents().getCount();
        screen = Robolectric.buildActivity(InCallActivity.class, intent).setup();
        return screen.get();
    }

    /** Waits for the call screen to finish, and destroys it. */
    static void closed() {
        waitFor(() -> screen.get().isFinishing());
        screen.pause().stop().destroy();
    }

    /** Taps the view, and lets the tap end (ButterKnife takes no second tap before that). */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(10);
    }

    static void waitForState(InCallActivity call, int state) {
        waitFor(() -> text(state).equals(text(call, R.id.in_call_state)));
    }

    /** Picks the item with this text on the destination picker the call screen opened. */
    static void pick(String item) {
        ListView list = opened(MultiSelectionActivity.class).getListView();
        waitFor(() -> list.getCount() > 0);
        for (int i = 0; i < list.getCount(); i++)
            if (item.equals(((JSONObject) list.getItemAtPosition(i)).optString("value")))
                shadowOf(list).performItemClick(i);
        idle(10);
    }

    /** Position of the first row of the list whose JSON has this value under this key, or -1. */
    static int position(ListView list, String key, String value) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (value.equals(((JSONObject) list.getItemAtPosition(i)).optString(key)))
                return i;
        return -1;
    }

    /** The status the recents list shows for the latest call with this number, once the call is added. */
    static CallLogStatus recent(String number) {
        waitFor(() -> recents().getCount() > recentRows && position(recents(), "number", number) >= 0);
        return CallLogStatus.values()[((JSONObject) recents().getItemAtPosition(position(recents(), "number", number))).optInt("status")];
    }

    /** Taps the latest call with this number on the recents list, once the 500 ms the home screen ignores taps after a call tap have passed. */
    static InCallActivity callBack(String number) {
        waitFor(() -> System.currentTimeMillis() - (long) ReflectionHelpers.getStaticField(HomeScreenFragment.class, "lastCallButtonClick") >= 500);
        shadowOf(recents()).performItemClick(position(recents(), "number", number));
        return callScreen();
    }

    private static ListView recents() {
        return Globals.getHoiioPhoneActivity().findViewById(R.id.listRecent);
    }

    /** The text of the notification the app shows last, or null. */
    static String notificationText() {
        List<Notification> shown = notifications();
        return shown.isEmpty() ? null : shown.get(shown.size() - 1).extras.getString(Notification.EXTRA_TEXT);
    }
}
