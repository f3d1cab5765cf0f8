/*
 * Covers the account, call history and permission parts of the core. It checks that the account
 * record saved at sign-in is refreshed when fetched again, and that HoiioAccountDb keeps every
 * photo and treats reads of one account as equal. It also checks the status icons drawn for server
 * call history and which runtime permissions LoginActivity requests.
 */
package com.welsavik.bizphone.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welsavik.bizphone.AppHarness;
import com.welsavik.bizphone.R;
import com.welsavik.bizphone.app.phonebook.AccountsController;
import com.welsavik.bizphone.app.settings.LoginActivity;
import com.welsavik.bizphone.core.account.HoiioAccount;
import com.welsavik.bizphone.core.account.HoiioAccountDb;
import com.welsavik.bizphone.core.account.HoiioAccountPhoto;
import com.welsavik.bizphone.stub.ApiStubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class CoreClassesTest extends AppHarness {

    /** The server renames the account; picking the organisation again from Settings fetches it anew. */
    @Test
    public void accountFetchedAtSignInIsSavedAndUpdatedWhenFetchedAgain() throws Exception {
        HoiioPhoneActivity home = signIn();
        assertEquals("Acme Trading", AccountsController.getCurrentAccount().getName());
        assertEquals("billing@acme.example", AccountsController.getCurrentAccount().getEmail());
        ((JSONObject) ReflectionHelpers.getStaticField(ApiStubServer.class, "data")).getJSONObject("accounts")
                .getJSONObject("org-acme").put("name", "Acme Trading Ltd");
        // The rename is written into ApiStubServer's in-memory data, which the server reads on
        // every request. Picking the organisation again must update the saved account in place,
        // leaving one active account, not two.
        shadowOf(openSettings(home).getListView()).performItemClick(0);
        pickOrganisation("Acme Trading");
        assertEquals("Acme Trading Ltd", AccountsController.getCurrentAccount().getName());
        assertEquals(1, HoiioAccountDb.getAllActive().size());
    }

    @Test
    public void accountComesBackWithAllItsPhotosAndCountsOnceInASet() {
        HoiioAccountDb.Operation.Insert("org-photos").setStatus(HoiioAccount.HoiioAccountStatus.ACTIVE).setPhotos(Arrays.asList(
                new HoiioAccountPhoto("logo-small.png", 32, 32, new byte[]{1}, "org-photos"),
                new HoiioAccountPhoto("logo-large.png", 128, 128, new byte[]{2}, "org-photos"))).save();
        HoiioAccount stored = HoiioAccountDb.getAccountWithId("org-photos");
        assertEquals(2, stored.getPhotos().size());
        // Both reads return the same stored account, so their equals and hashCode must agree for
        // the set to hold one element. This relies on org-photos being the first active account.
        assertEquals(1, new HashSet<>(Arrays.asList(stored, HoiioAccountDb.getAllActive().get(0))).size());
    }

    @Test
    public void serverCallHistoryShowsEachStatusIcon() {
        ListView recents = signIn().findViewById(R.id.listRecent);
        Map<String, Integer> icons = new HashMap<>();
        // waitFor reruns the block until the history has loaded. The map keeps each row's name and
        // icon, and five distinct names mean every row has been drawn.
        waitFor(() -> {
            for (int i = 0; recents.getAdapter() != null && i < recents.getAdapter().getCount(); i++) {
                View row = recents.getAdapter().getView(i, null, recents);
                icons.put(((TextView) row.findViewById(R.id.nameTextView3)).getText().toString(),
                        shadowOf(((ImageView) row.findViewById(R.id.recent_item_avatar)).getDrawable()).getCreatedFromResId());
            }
            return icons.size() == 5;
        });
        // Four of the five rows are checked, one for each status: outgoing, incoming, failed and
        // missed.
        assertEquals(R.drawable.ic_phone_outgoing_arrow, (int) icons.get("+6591110001"));
        assertEquals(R.drawable.ic_phone_incoming_arrow, (int) icons.get("+6591110002"));
        assertEquals(R.drawable.ic_phone_failed_call_arrow, (int) icons.get("+6591110003"));
        assertEquals(R.drawable.ic_phone_missed_call_arrow, (int) icons.get("+6591110004"));
    }

    @Test
    public void signInAsksOnlyForPermissionsNotYetGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
        // With contacts, audio and storage reading already granted, LoginActivity must request the
        // other four permissions, in this order, under request code 1239. Once those are granted,
        // a new launch requests none.
        ShadowActivity.PermissionsRequest asked = shadowOf(launch(LoginActivity.class)).getLastRequestedPermission();
        assertEquals(1239, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.USE_SIP, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        assertNull(shadowOf(launch(LoginActivity.class)).getLastRequestedPermission());
    }
}
