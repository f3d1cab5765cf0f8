/*
 * Hides the soft keyboard through the window token of the activity's decor view rather than that
 * of a focused view.
 */
package com.welsavik.bizphone.util;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

public class ActivityUtility {

    /**
     * Hides the soft keyboard of the activity's window.
     */
    public static void dismissKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 put no extra conditions on hiding.
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }
}
