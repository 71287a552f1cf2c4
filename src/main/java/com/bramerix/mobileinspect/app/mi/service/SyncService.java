/*
 * Bound service that hands every client the binder of one AccountAuthenticator, built on first
 * creation.
 */
package com.bramerix.mobileinspect.app.mi.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bramerix.mobileinspect.app.mi.util.AccountAuthenticator;

/**
 * Service that keeps a single AccountAuthenticator and returns its IBinder
 * to clients that bind to it.
 */
public class SyncService extends Service {

	/**
	 * Static, so later service instances in the same process reuse the authenticator built first.
	 */
	private static AccountAuthenticator accountAuthenticator = null;

	@Override
	public void onCreate() {
		if (accountAuthenticator == null){
			accountAuthenticator = new AccountAuthenticator(
					getApplicationContext());
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return accountAuthenticator.getIBinder();
	}
} // end class SyncService
