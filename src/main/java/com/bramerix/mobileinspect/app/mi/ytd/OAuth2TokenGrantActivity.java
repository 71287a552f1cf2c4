/*
 * Runs the browser part of an OAuth2 authorization-code login inside a full-screen WebView. The
 * page starts at the authorization URL from OAuth2CodeFlow, and every navigation, plus every
 * finished page, passes through the client's URL check. When the redirect to localhost carries a
 * code, the code is cut out of the query, the view is hidden and ExchangeCode trades it for tokens
 * off the UI thread. Its result and the credential then held by OAuth2CodeFlow decide between
 * RESULT_OK and an alert, and the activity finishes either way. A redirect carrying an error
 * finishes without setting a result.
 */
package com.bramerix.mobileinspect.app.mi.ytd;

import android.app.Activity;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bramerix.mobileinspect.app.mi.util.UIUtility;
import com.bramerix.mobileinspect.app.mi.ytd.oauth2.OAuth2CodeFlow;
import com.google.api.client.auth.oauth2.Credential;

import java.io.IOException;

public class OAuth2TokenGrantActivity extends Activity {
    private static final String TAG = OAuth2TokenGrantActivity.class.getSimpleName();
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVisibility(View.VISIBLE);
        webView.setWebViewClient(new OAuth2TokenGrantClient());

        setContentView(webView);
        try {
            // If building the URL throws IOException, only the stack trace is printed; the WebView
            // stays empty and the activity stays open.
            webView.loadUrl(OAuth2CodeFlow.getAuthorizationUrl());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    class OAuth2TokenGrantClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Runs the redirect check on the URL that finished loading as well, so a localhost
            // redirect is caught even if the WebView loaded it without consulting
            // shouldOverrideUrlLoading.
            shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedSslError( WebView view, SslErrorHandler handler, SslError error )
        {
            Log.e(TAG, "SSL error: "+error);
            // Cancelling stops the load on any certificate error instead of continuing.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Stays true for localhost URLs carrying a code or an error, telling the WebView not
            // to load that address itself.
            boolean processed = true;
            Log.e(TAG, "loading url: " + url);

            // Only the localhost redirect target is inspected; every other URL gets the default
            // handling.
            if (url.startsWith("http://localhost")) {
                if (url.contains("code=")) { //acquired authorization code
                    String code = extractCodeFromUrl(url);

                    Log.d(TAG, "authorization code received");
                    webView.setVisibility(View.INVISIBLE);

                    exchangeCode(code); //exchange authorization code into access code
                } else if (url.contains("error=")) { //redirected with error
                    //return back the empty intent
                    Log.e(TAG, "Failed to exchange code: " + url);
                    webView.setVisibility(View.INVISIBLE);
                    finish();
                } else {
                    processed = super.shouldOverrideUrlLoading(view, url);
                }
            } else {
                processed = super.shouldOverrideUrlLoading(view, url);
            }

            return processed;
        }

        private void exchangeCode(String code) {
            ExchangeCode task = new ExchangeCode(OAuth2TokenGrantActivity.this, code);
            task.execute();
        }

        private String extractCodeFromUrl(String url) {
            String query = (url.substring("http://localhost".length() + 2, url.length()));

            String parms[] = query.split("&");

            String code = "";

            // Returns the value of the first "code" parameter, or the empty string when none is
            // found.
            for (String parm : parms) {
                String[] values = parm.split("=");

                String key = values[0];
                String value = values[1];

                if (key.equals("code")) {
                    code = value;
                    break;
                }
            }

            return code;
        }

        /**
         * Keeps the activity only until onPostExecute, which finishes it and then drops the
         * reference.
         */
        private class ExchangeCode extends AsyncTask<Void, Void, Boolean> {
            private OAuth2TokenGrantActivity activity;
            private String code;

            public ExchangeCode(OAuth2TokenGrantActivity activity, String code) {
                this.activity = activity;
                this.code = code;
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean status = Boolean.FALSE;

                try {
                    // The token exchange runs here on a background thread; a CodeExchangeException
                    // yields false.
                    OAuth2CodeFlow.exchangeCode(code);
                    status = Boolean.TRUE;
                } catch (OAuth2CodeFlow.CodeExchangeException e) {
                    Log.e(TAG, "Fail to exchange code"+e);
                    status = Boolean.FALSE;
                }

                return status;
            }

            @Override
            protected void onPostExecute(Boolean authenticated) {
                // Success needs both a true result and a credential now held by OAuth2CodeFlow;
                // either missing shows the failure alert.
                Credential credential = OAuth2CodeFlow.getCredential();

                if (credential != null && authenticated) {
                    activity.setResult(RESULT_OK, null);
                } else {
                    // Display authentication error
                    UIUtility.notificationAlertDialog(activity, "Authentication failed. Username/Password invalid");
                }

                // Finishes on both paths, so a failed login closes the activity after the alert is
                // raised.
                activity.finish();
                activity = null;
            }
        }

    }

}
