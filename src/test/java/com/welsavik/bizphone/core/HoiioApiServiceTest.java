/*
 * Checks how HoiioApiService reports a server error, a network failure and an answer with no body.
 */
package com.welsavik.bizphone.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.google.firebase.iid.FirebaseInstanceId;
import com.welsavik.bizphone.AppHarness;
import com.welsavik.bizphone.stub.ApiStubServer;

import org.junit.Test;

public class HoiioApiServiceTest extends AppHarness {

    @Test
    public void serverErrorCarriesItsCodeAsCauseAndNetworkFailureHasNoCause() {
        UserSettings.currentUserSettings().setSessionToken("no-such-session");
        // ApiStubServer answers an unknown session with 401 and code auth.sessionNotFound, which
        // must become the cause's message. With the server stopped no answer arrives, so the
        // exception has no cause.
        assertEquals("auth.sessionNotFound", assertThrows(Exception.class, HoiioApiService::getOrganizationList).getCause().getMessage());
        ApiStubServer.stop();
        assertNull(assertThrows(Exception.class, HoiioApiService::getOrganizationList).getCause());
    }

    @Test
    public void pushTokenRemovalAnsweredWithNoContentSucceeds() throws Exception {
        signIn();
        String token = FirebaseInstanceId.getInstance().getToken();
        waitFor(() -> ApiStubServer.pushTokens().containsKey(token));
        // ApiStubServer answers this DELETE with an empty body, sent as 204 No Content. The call
        // must still return normally, and the token must be gone.
        HoiioApiService.removeDevicePushToken(token, "org-acme", UserSettings.currentUserSettings().getSessionToken());
        assertFalse(ApiStubServer.pushTokens().containsKey(token));
    }
}
