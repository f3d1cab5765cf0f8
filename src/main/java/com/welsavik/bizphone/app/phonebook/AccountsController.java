/*
 * Reads and refreshes the locally stored account record. getCurrentAccount resolves the id held in
 * the current UserSettings and looks it up in HoiioAccountDb. fetchAccountList requests the
 * account data from HoiioApiService, reads one account from the response and inserts or updates
 * it; failures are only printed, so callers cannot tell whether the refresh happened.
 */
package com.welsavik.bizphone.app.phonebook;

import com.welsavik.bizphone.core.HoiioApiService;
import com.welsavik.bizphone.core.UserSettings;
import com.welsavik.bizphone.core.account.HoiioAccount;
import com.welsavik.bizphone.core.account.HoiioAccountDb;
import com.welsavik.bizphone.sdk.api.APIResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AccountsController {

    public static HoiioAccount getCurrentAccount() {
        return HoiioAccountDb.getAccountWithId(getCurrentAccountID());
    }

    private static String getCurrentAccountID() {
        UserSettings us = UserSettings.currentUserSettings();
        // Without user settings the id is null, and that null is passed on to the database lookup.
        return (us != null) ? us.getCurrentAccountId() : null;
    }

    public static void fetchAccountList(String contactWsAuthToken) {
        // get account list
        try {
            APIResponse resp = HoiioApiService.getAccountList(contactWsAuthToken);
            JSONObject result = new JSONObject(resp.getRawData());

            // TODO: we are assuming only one account for now
            List<HoiioAccount> accounts = new ArrayList<HoiioAccount>();
            final String oldUuid = result.has("oldUuid") ? result.getString("oldUuid") : "";
            final String uuid = result.has("uuid") ? result.getString("uuid") : "";
            // A non-empty uuid wins over oldUuid: for uuid "" and oldUuid "a1" the id is "a1".
            final String id = uuid.length() > 0 ? uuid : oldUuid;

            HoiioAccount account = HoiioAccountDb.getAccountWithId(id);
            // An existing row is updated, otherwise one is inserted, always with status ACTIVE,
            // verified true and balance 0; currencyCode, name and uuid have no defaults, so
            // lacking any of them throws before save and nothing is stored.
            accounts.add((account != null ? HoiioAccountDb.Operation.Update(account)
                    : HoiioAccountDb.Operation.Insert(id))
                    .setCurrencyCode(result.getString("currencyCode"))
                    .setStatus(HoiioAccount.HoiioAccountStatus.ACTIVE)
                    .setEmail(result.has("email") ? result.getString("email") : "")
                    .setVerified(true)
                    .setDescription(result.has("description") ? result.getString("description") : "")
                    .setName(result.getString("name"))
                    .setBalance(0).setUUID(result.getString("uuid"))
                    .setLogoUrl(result.has("logoUrl") ? result.getString("logoUrl") : "").save());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
