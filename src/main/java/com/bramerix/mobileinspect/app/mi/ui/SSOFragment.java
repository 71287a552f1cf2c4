package com.bramerix.mobileinspect.app.mi.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.IOException;

/**
 * Fragment holding AccountManager helpers for the ACCOUNT_TYPE account type.
 */
public class SSOFragment extends BaseFragment {

	private WebView webView;
	private static String ACCOUNT_TYPE = "MANHEIM_ACCOUNT";

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}
	private void getToken(){
		Account account = new Account("userName", ACCOUNT_TYPE);
		AccountManager am = AccountManager.get(getActivity());
		new Bundle();


		// Adds a fixed name and password with no user data. addAccountExplicitly returns false
		// when the account already exists, and that result is not checked.
		am.addAccountExplicitly(account,"pw",null);
	}



	/**
	 * AccountManager callback. getResult throws the three listed exceptions, and each is only
	 * printed.
	 */
	private class OnTokenAcquired implements AccountManagerCallback<Bundle> {

		@Override
		public void run(AccountManagerFuture<Bundle> result) {
			// Get the result of the operation from the AccountManagerFuture.
			try {
				// The token is a named value in the bundle. The name of the value
				// is stored in the constant AccountManager.KEY_AUTHTOKEN.
				result.getResult().getString(AccountManager.KEY_AUTHTOKEN);

			} catch (OperationCanceledException e) {
				e.printStackTrace();
			} catch (AuthenticatorException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
