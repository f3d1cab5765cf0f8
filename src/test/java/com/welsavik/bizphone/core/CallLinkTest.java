package com.welsavik.bizphone.core;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.welsavik.bizphone.AppHarness;
import com.welsavik.bizphone.app.phone.InCallActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CallLinkTest extends AppHarness {

    @Test
    public void callLinkOpensTheCallScreenForItsNumber() {
        signIn();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("bizphone://call/+6591234567")).addCategory(Intent.CATEGORY_BROWSABLE);
        // Robolectric resolves the link against the app's manifest, so this catches a lost VIEW or
        // BROWSABLE filter.
        assertEquals(HoiioPhoneActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Robolectric.buildActivity(HoiioPhoneActivity.class, link).setup();
        assertEquals("+6591234567", opened(InCallActivity.class).getIntent().getStringExtra("num_to_dial"));
    }
}
