/*
 * Answers the system AccountManager for the app's account type. addAccount returns an Intent for
 * the sign-in activity instead of an account. getAuthToken returns whatever token is already
 * stored for the account. The other operations throw, answer null, or deny every feature. No
 * network call is made here, so a token must already be stored in the AccountManager for
 * getAuthToken to find it.
 */
package com.bramerix.mobileinspect.app.mi.util;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bramerix.mobileinspect.app.mi.ui.AccountActivity;

/**
 * Authenticator of the app's account type "MANHEIM_ACCOUNT" (res/xml/authenticator.xml), bound
 * through SyncService.
 * Adding an account opens the sign-in screen; the auth token is the one the AccountManager keeps.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {

    private final Context context;

    public AccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        Intent intent = new Intent(context, AccountActivity.class);
        // Passing the response lets the sign-in activity finish the request that the
        // AccountManager caller is waiting on.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle bundle = new Bundle();
        // A KEY_INTENT result, rather than an account, tells the AccountManager to start that
        // activity.
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        Bundle bundle = new Bundle();
        bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        // peekAuthToken only reads the stored token. With none of this type, KEY_AUTHTOKEN is null
        // and nothing prompts for sign-in.
        bundle.putString(AccountManager.KEY_AUTHTOKEN, AccountManager.get(context).peekAuthToken(account, authTokenType));
        return bundle;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                   Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // Every feature query answers false, so a lookup that requires features matches none of
        // these accounts.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
