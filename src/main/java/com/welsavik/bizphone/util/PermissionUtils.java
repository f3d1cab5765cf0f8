/*
 * Requests runtime permissions in one batch, filtered to those the activity does not hold yet.
 */
package com.welsavik.bizphone.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    /**
     * Asks the platform for those of the given permissions that are not granted yet.
     */
    public static void requestPermissions(Activity activity, int requestCode, String... permissions) {
        List<String> notGranted = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                notGranted.add(permission);
        }
        // When all are granted, or none are passed, no request is made, so no permission result
        // arrives for this request code.
        if (!notGranted.isEmpty())
            ActivityCompat.requestPermissions(activity, notGranted.toArray(new String[0]), requestCode);
    }
}
