/*
 * Runs the OAuth 2.0 authorization-code flow against Google for the scopes in
 * OAuth2ClientCredentials.SCOPES, sharing one lazily built GoogleAuthorizationCodeFlow across the
 * static methods. The expected order is getAuthorizationUrl to send the user to consent, then
 * exchangeCode with the returned code, then getCredential to reuse the stored credential.
 * Credentials sit in an in-memory store under the client ID as the single user key. They last only
 * as long as the process, and each exchange replaces the previous one.
 */
package com.bramerix.mobileinspect.app.mi.ytd.oauth2;

import android.util.Log;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.MemoryCredentialStore;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeRequestUrl;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson.JacksonFactory;

import java.io.IOException;
import java.util.Arrays;

public class OAuth2CodeFlow {

    private static final String TAG = OAuth2CodeFlow.class.getSimpleName();
    /**
     * Built on first use by getFlow and reused afterwards, so the credential store inside it
     * persists across calls.
     */
    private static GoogleAuthorizationCodeFlow flow;


    private static GoogleAuthorizationCodeFlow getFlow() throws IOException {
        if (null == flow) {
            HttpTransport httpTransport = new NetHttpTransport();
            JacksonFactory jsonFactory = new JacksonFactory();

            // Offline access with a forced approval prompt asks Google to return a refresh token
            // on every consent, not only the first.
            flow = new GoogleAuthorizationCodeFlow.Builder(httpTransport, jsonFactory,
                    "YOUR_CLIENT_ID.apps.googleusercontent.com",
                    "",
                    Arrays.asList(OAuth2ClientCredentials.SCOPES))
                    .setAccessType("offline")
                    .setApprovalPrompt("force")
                    .setCredentialStore(new MemoryCredentialStore())
                    .build();
        }
        return flow;
    }


    public static Credential exchangeCode(String authorizationCode) throws CodeExchangeException {
        try {
            GoogleAuthorizationCodeFlow flow = getFlow();
            // The redirect URI must equal the one used in getAuthorizationUrl, or the token
            // endpoint rejects the code.
            GoogleTokenResponse response = flow.newTokenRequest(authorizationCode)
                    .setRedirectUri("http://localhost")
                    .execute();
            // The token response holds access and refresh tokens, so its content is not logged.
            Log.d(TAG, "response received");

            return flow.createAndStoreCredential(response, "YOUR_CLIENT_ID.apps.googleusercontent.com");

        } catch (IOException e) {
            Log.e(TAG, "Fail to exchange code: " + e);
            // Only the log keeps the IOException; the thrown exception carries no message and no
            // cause.
            throw new CodeExchangeException(null);
        }
    }


    public static String getAuthorizationUrl() throws IOException {
        GoogleAuthorizationCodeRequestUrl urlBuilder = getFlow().newAuthorizationUrl()
                .setRedirectUri("http://localhost");
        return urlBuilder.build();
    }


    /**
     * Returns null when loading throws IOException, so callers must check for null before using
     * the credential.
     */
    public static Credential getCredential() {
        Credential credential = null;
        try {
            credential = getFlow().loadCredential("YOUR_CLIENT_ID.apps.googleusercontent.com");
        } catch (IOException e) {
            Log.e(TAG, "Credential missing: " + e);
        }
        return credential;
    }


    public static class CodeExchangeException extends Exception {
        public CodeExchangeException(String message) {
            super(message);
        }
    }

}
