package com.welsavik.bizphone.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.welsavik.bizphone.AppHarness;
import com.welsavik.bizphone.stub.ApiStubServer;

import org.junit.Test;

public class HoiioApiServiceTest extends AppHarness {

    @Test
    public void serverErrorCarriesItsCodeAsCauseAndNetworkFailureHasNoCause() {
        UserSettings.currentUserSettings().setSessionToken("no-such-session");
        assertEquals("auth.sessionNotFound", assertThrows(Exception.class, HoiioApiService::getOrganizationList).getCause().getMessage());
        ApiStubServer.stop();
        assertNull(assertThrows(Exception.class, HoiioApiService::getOrganizationList).getCause());
    }
}
