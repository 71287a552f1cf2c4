/*
 * Runs an OAuth2 authorization-code sign-in in a WebView and then hands the result to a
 * token-exchange service. onCreate asks OAuth2Util for client credentials and sets the
 * sso_enabled_pref preference. The credentials come back through onReceiveResult, which stores
 * them in fields and loads the authorize URL in a new WebView. OAuth2Client watches each URL the
 * page reaches and sends a code found on REDIRECT_URL to OAuth2Util.fetchToken. onReceiveResult
 * handles every asynchronous step, told apart by result code: the token string starts
 * SSO_Token_Exchange_Service, and a RESULT_OK for an authenticated account opens HomeActivity.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.accounts.AccountAuthenticatorActivity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.bramerix.mobileinspect.app.mi.service.RefreshDataService;
import com.bramerix.mobileinspect.app.mi.service.SSO_Token_Exchange_Service;
import com.bramerix.mobileinspect.app.mi.util.AccountUtil;
import com.bramerix.mobileinspect.app.mi.util.DetachableResultReceiver;
import com.bramerix.mobileinspect.app.mi.util.LogUtil;
import com.bramerix.mobileinspect.app.mi.util.OAuth2Util;
import com.bramerix.mobileinspect.app.mi.util.Util;
import com.bramerix.mobileinspector.R;

import org.apache.amber.oauth2.client.request.OAuthClientRequest;
import org.apache.amber.oauth2.common.exception.OAuthSystemException;

public class SSOActivity  extends AccountAuthenticatorActivity
		implements DetachableResultReceiver.Receiver,  AccountUtil.AuthenticationCallback{
	private static final String TAG = LogUtil.makeLogTag(SSOActivity.class);
	private WebView webView;

	/**
	 * Any URL starting with this prefix is handled by OAuth2Client instead of being shown, and
	 * extractCodeFromUrl uses its length to find where the query begins.
	 */
	public  static String REDIRECT_URL = "http://example.com/";
	private ProgressDialog pd;
	private DetachableResultReceiver m_receiver;

	/**
	 * Starts empty, so the first real code always differs from it and is exchanged.
	 */
	private String last_code = "";
	/**
	 * These four are filled from the FETCH_CLIENT_CREDENTIALS_CODE bundle and are read again by
	 * OAuth2Client when a code is exchanged, so they must be set before the login page loads.
	 */
	String client_id = null;

	String client_secret = null;
	String authorize_url = null;
	String access_token_url = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Obtain client credentials
		requestClientCredentials();

		//Set sso_enabled flag to true
		SharedPreferences.Editor  serverPrefEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		serverPrefEditor.putBoolean("sso_enabled_pref",true);
		serverPrefEditor.commit();

	}
	/**
	 * The Handler is created on the calling (main) thread, so the credentials result reaches
	 * onReceiveResult there under FETCH_CLIENT_CREDENTIALS_CODE.
	 */
	private void requestClientCredentials(){
		// Obtain Client Credentials from the server
		DetachableResultReceiver creds_receiver = new DetachableResultReceiver(new Handler());
		creds_receiver.setReceiver(SSOActivity.this);
		OAuth2Util.fetchCredentials(SSOActivity.this, creds_receiver);
	}

	private void redirectToManheimLogin(String client_id, String client_secret, String authorize_url){
		showProgressDialog(SSOActivity.this);

		OAuthClientRequest request = null;
		String url = authorize_url + "?&redirect_uri="+ REDIRECT_URL + "&response_type=code&client_id="+client_id;

		try {
			request = OAuthClientRequest
					.authorizationLocation(url)
					.setClientId(client_id)
					.setRedirectURI(REDIRECT_URL)
					.setResponseType("code")
					.buildQueryMessage();
		} catch (OAuthSystemException e) {
			e.printStackTrace();
		}
		request.getLocationUri();
		try{
			// Clear cookies before showing the login page
			CookieSyncManager.createInstance(this);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();

			webView = new WebView(this);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setVisibility(View.VISIBLE);
			// The client is attached before loadUrl so that the first redirect is already
			// intercepted.
			webView.setWebViewClient(new OAuth2Client());
			setContentView(webView);
			request.getLocationUri();
			webView.loadUrl(url);
			webView.requestFocus(View.FOCUS_DOWN);
			// Touch down or up gives the WebView focus so the login form's fields can take input,
			// and returning false leaves the touch for the WebView to handle as usual.
			webView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
						case MotionEvent.ACTION_UP:
							if (!v.hasFocus()) {
								v.requestFocus();
							}
							break;
					}
					return false;
				}
			});
		}catch(Exception e){
			e.toString();
		}
	}
	@Override
	protected void onNewIntent(Intent intent) {


	}

	public class OAuth2Client extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			shouldOverrideUrlLoading(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Override shouldOverwriteUrlLoading to do something when the given
			// address is requested.
			boolean result = true;

			// The first URL event of any kind closes the loading dialog.
			if(pd != null){
				if(pd.isShowing()){
					pd.cancel();
				}
			}

			if (url.startsWith(REDIRECT_URL)) {
				if (url.contains("code=")){
					String code = extractCodeFromUrl(url);
					// IMPORTANT: Code comes twice in the URL. Otherwise service is fetching token twice.
					if(!last_code.equals(code)) {
						last_code = code;
						Log.d(TAG, "code: " + code);
						// The page is hidden while the exchange runs, so the user sees no further
						// redirect or error content.
						webView.setVisibility(View.INVISIBLE);
						DetachableResultReceiver fetch_receiver = new DetachableResultReceiver(new Handler());
						fetch_receiver.setReceiver(SSOActivity.this);
						OAuth2Util.fetchToken(SSOActivity.this, code, fetch_receiver, client_id, client_secret, authorize_url, access_token_url);
					}
				}else if( url.contains("error=")){
					Log.e(TAG, "Failed to exchange code: " + url);
					webView.setVisibility(View.INVISIBLE);

					new AlertDialog.Builder(SSOActivity.this).setMessage(getString(R.string.manheim_login_error))
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									finish();
								}
							}).setTitle("Status").show();

				}else{
					Log.e(TAG, "Failed to exchange code: " + url);
					webView.setVisibility(View.INVISIBLE);
					new AlertDialog.Builder(SSOActivity.this).setMessage(getString(R.string.manheim_login_error))
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									finish();
								}
							}).setTitle("Status").show();
				}
			}else {
				// The default returns false, so the WebView loads every URL outside REDIRECT_URL
				// itself.
				result = super.shouldOverrideUrlLoading(view, url);
			}
			return result;
		}
	}
	private String extractCodeFromUrl(String url) {
		String query = url.substring(REDIRECT_URL.length()+1,url.length());
		Log.d(TAG, "query: "+query);
		String[] params = query.split("&");
		for (String p : params) {
			String[] kv = p.split("=");
			String key = kv[0];
			String value = kv[1];
			if (key.equals("code")) {
				return value;
			}
		}
		return "";
	}
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {

		// A RESULT_OK with no authenticated account does nothing and leaves the activity open.
		if (resultCode == RESULT_OK) {
			if(AccountUtil.isAuthenticated(this)){
				onAuthenticationTokenAvailable("");
			}

		}else if (resultCode == OAuth2Util.FETCH_RESULT_CODE) {
			String tokenString = resultData.getString("tokenStr");
			// Login and obtain the username and password from the SSO_Service
			startSSOService(tokenString);
		}else if (resultCode == OAuth2Util.FETCH_CLIENT_CREDENTIALS_CODE) {
			// Client credentials received; start the OAuth2 flow
			String message = resultData.getString("message");
			// Only an "OK" message carries the four credential values; any other message is shown
			// as a toast, and the login page is never loaded.
			if(message.equals("OK")){
				if( resultData != null) {
					client_id = resultData.getString("client_id");
					client_secret = resultData.getString("client_secret");
					authorize_url = resultData.getString("authorize_url");
					access_token_url = resultData.getString("access_token_url");

					redirectToManheimLogin(client_id, client_secret, authorize_url);
				}
			}else{
				Toast.makeText(this,message, Toast.LENGTH_LONG).show();
			}
		}else {
			// Any other result code counts as failure: the error extra is shown, then a dialog
			// whose OK button finishes the activity.
			if(resultData!= null){
				String error_message = resultData.getString("com.bramerix.android.mi.extra.ERR_MSG");
				Toast.makeText(this,error_message, Toast.LENGTH_LONG).show();
				showAlert();
			}

		}

	}
	@Override
	public void onAuthenticationTokenAvailable(String authToken) {
		// Download the records asynchronously for the first time
		if(Util.isFirst(this)) {
			Intent refresh_data_service = new Intent(this, RefreshDataService.class);
			startService(refresh_data_service);
		}

		// Detaching the receiver stops later service results from reaching this finishing
		// activity.
		m_receiver.setReceiver(null);

		// Start the home activity on login
		Intent finish_intent = new Intent(this, HomeActivity.class);
		startActivity(finish_intent);

		// Finishing takes the sign-in screen off the back stack, so Back from HomeActivity does
		// not return here.
		finish();

	}
	@Override
	public boolean shouldCancelAuthentication() {
		return false;
	}


	/**
	 * Each call makes a new receiver; the service gets it under "SSO.STATUS_RECEIVER" and the
	 * token under "tokenString".
	 */
	private void startSSOService(String tokenString) {
		m_receiver = new DetachableResultReceiver(new Handler());
		m_receiver.setReceiver(this);


		Bundle b = new Bundle();
		b.putString("tokenString", tokenString);
		Intent sso_service_intent = new Intent(this, SSO_Token_Exchange_Service.class);
		sso_service_intent.putExtras(b);
		sso_service_intent.putExtra("SSO.STATUS_RECEIVER", m_receiver);
		startService(sso_service_intent);

	}

	private void showAlert() {
		new AlertDialog.Builder(SSOActivity.this).setMessage(getString(R.string.manheim_login_error))
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						finish();
					}
				}).setTitle("Status").show();
	}
	/**
	 * Cancelable, so Back can close it before the page reports any URL.
	 */
	private void showProgressDialog(Context ctx){
		pd = new ProgressDialog(ctx);
		pd.setTitle("Loading Login Page...");
		pd.setMessage("Please wait.");
		pd.setCancelable(true);
		pd.setIndeterminate(true);
		pd.show();
	}

}
