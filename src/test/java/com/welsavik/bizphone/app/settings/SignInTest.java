/*
 * Walks each way of signing in: password with a domain and an organisation pick, a one-time code,
 * a recovery key, a login link, and an e-mail with a PIN. A wrong answer is tried before the right
 * one, to show that the flow allows a retry. assertSignedInTo checks UserSettings for a completed
 * login, the organisation id and the SIP user name.
 */
package com.welsavik.bizphone.app.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.welsavik.bizphone.AppHarness;
import com.welsavik.bizphone.R;
import com.welsavik.bizphone.core.HoiioPhoneActivity;
import com.welsavik.bizphone.core.UserSettings;
import com.welsavik.bizphone.stub.ApiStubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SignInTest extends AppHarness {

    /**
     * Puts the value into the otpCodeVal field when the dialog has one; otherwise it goes into the
     * dialog's own view, which the cast then requires to be a TextView. The given button is then
     * pressed.
     */
    private static void answer(AlertDialog dialog, String value, int button) {
        TextView field = dialog.findViewById(R.id.otpCodeVal);
        ((TextView) (field != null ? field : shadowOf(dialog).getView())).setText(value);
        dialog.getButton(button).performClick();
    }

    private static void assertSignedInTo(String org, String sipUser) {
        assertTrue(UserSettings.getLoginCompleted());
        assertEquals(org, UserSettings.currentUserSettings().getCurrentAccountId());
        assertEquals(sipUser, UserSettings.currentUserSettings().getSipUsername());
    }

    @Test
    public void signInWithoutCodeRefusesAnEmptyFieldAndOffersOnlyOwnNonPartnerOrganisations() {
        // An empty third field is refused with the missing-fields message. With domain acme, the
        // same user then gets the organisation picker with these two names, in this order.
        submit("alice", "alice-pass", "");
        toast(text(R.string.msg_login_missing));
        submit("alice", "alice-pass", "acme");
        assertArrayEquals(new String[]{"Acme Trading", "Globex Pte Ltd"}, shadowOf(dialogTitled(R.string.txt_login_select_org)).getItems());
        pickOrganisation("Acme Trading");
        assertSignedInTo("org-acme", "acme1001");
        // waitFor polls because the push token may reach ApiStubServer, mapped to org-acme, after
        // sign-in returns.
        waitFor(() -> "org-acme".equals(ApiStubServer.pushTokens().get(FirebaseInstanceId.getInstance().getToken())));
    }

    @Test
    public void oneTimeCodeIsAskedAgainWhenWrongThenSignsIn() {
        submit("bob", "bob-pass", "acme");
        String prompt = text(R.string.msg_enter_otp1, "****cme.example");
        // For a SYSTEM_GENERATED code, ApiStubServer expects sanitizedCode, a hyphen and otpCode
        // as one string.
        AlertDialog code = dialogSaying(prompt);
        assertEquals("KX-", ((TextView) code.findViewById(R.id.otpCodePrefix)).getText().toString());
        answer(code, "135790", AlertDialog.BUTTON_NEGATIVE);
        // ApiStubServer answers a wrong code with 401 auth.invalidOtp and keeps the challenge, so
        // the prompt comes back and the second code is checked against the same otpId.
        toast(text(R.string.msg_invalid_otp_recovery));
        answer(dialogSaying(prompt), "246810", AlertDialog.BUTTON_NEGATIVE);
        pickOrganisation("Acme Trading");
        assertSignedInTo("org-acme", "acme1001");
    }

    @Test
    public void recoveryKeySignsInInsteadOfCode() {
        submit("carol", "carol-pass", "globex");
        // The positive button switches to the recovery key prompt. ApiStubServer then compares
        // only the recovery key and ignores any code.
        dialogSaying(text(R.string.msg_enter_otp2)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        answer(dialogSaying(text(R.string.msg_enter_recovery)), "RK-BOB-0001", AlertDialog.BUTTON_NEGATIVE);
        toast(text(R.string.msg_invalid_otp_recovery));
        answer(dialogSaying(text(R.string.msg_enter_recovery)), "RK-CAROL-0001", AlertDialog.BUTTON_NEGATIVE);
        pickOrganisation("Globex Pte Ltd");
        assertSignedInTo("org-globex", "globex2001");
        assertTrue(UserSettings.currentUserSettings().getIsOnV2());
    }

    @Test
    public void loginLinkSignsInOnceThenIsRefused() {
        // ApiStubServer marks the link's deviceToken as claimed on first use and answers a second
        // use with 409 auth.deviceTokenHasBeenClaimed. The app must then show its failure message
        // and close the progress screen.
        Intent link = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("uri", "bizphone://login?deviceToken=DT-ALICE-NEW&deviceUuid=dev-1");
        Robolectric.buildActivity(LoginActivity.class, link).setup();
        opened(LoginProgressActivity.class);
        opened(HoiioPhoneActivity.class);
        assertSignedInTo("org-acme", "acme1001");
        assertEquals("dev-1", UserSettings.currentUserSettings().getDeviceUUID());
        Robolectric.buildActivity(LoginActivity.class, link).setup();
        LoginProgressActivity refused = opened(LoginProgressActivity.class);
        toast(text(R.string.msg_error_login_failed2));
        assertTrue(refused.isFinishing());
    }

    @Test
    public void emailAndPinSignInRefusingAWrongPin() {
        // ApiStubServer keys an e-mail login by the lower-cased address, a slash and the PIN, so
        // 111111 matches no entry and is refused. putExtra later replaces login_code on the same
        // intent.
        Intent pin = new Intent(RuntimeEnvironment.getApplication(), LoginProgressActivity.class)
                .putExtra("login_email", "alice@acme.example").putExtra("login_code", "111111");
        LoginProgressActivity refused = Robolectric.buildActivity(LoginProgressActivity.class, pin).setup().get();
        toast(text(R.string.msg_error_login_failed));
        assertTrue(refused.isFinishing());
        Robolectric.buildActivity(LoginProgressActivity.class, pin.putExtra("login_code", "482913")).setup();
        opened(HoiioPhoneActivity.class);
        assertSignedInTo("org-acme", "acme1001");
    }
}
