/*
 * Runs an OAuth2 authorization-code login in two background steps, and each step reports back
 * through a DetachableResultReceiver. fetchCredentials picks a server base from the stored server
 * name and builds a request signed with a random UUID and its hash. It passes the parsed JSON
 * reply to the receiver under FETCH_CLIENT_CREDENTIALS_CODE: the client id, the secret and the
 * endpoint URLs. A caller then gives an authorization code and those values to fetchToken, which
 * exchanges them over HTTP GET, stores the access token in private preferences and sends it under
 * FETCH_RESULT_CODE. Network and parse failures are printed and become null values rather than
 * exceptions.
 */
package com.bramerix.mobileinspect.app.mi.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.MiConstant;
import com.bramerix.mobileinspect.app.mi.database.dao.AppUserDao;
import com.bramerix.mobileinspect.app.mi.database.model.AppUser;
import com.bramerix.mobileinspect.app.mi.ui.SSOActivity;
import com.bramerix.mobileinspector.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.UUID;

import org.apache.amber.oauth2.common.utils.OAuthUtils;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a utility class for oAuth2 authentication.
 */
public class OAuth2Util {
  
	  // Result codes sent to the result receivers
	  public static final int FETCH_CLIENT_CREDENTIALS_CODE = 1001;
	  public static final int FETCH_RESULT_CODE = 20002;
	
	/**
	 * Fetches the client credentials asynchronously.
	 * 
	 * @param context : current context
	 * @param client_credentials_receiver : async service result receiver
	 */
	public static void fetchCredentials(Context context,
	                                    final DetachableResultReceiver client_credentials_receiver){
    	// The URL building and request run off the UI thread in doInBackground; onPostExecute then
    	// runs on the UI thread, so the receiver is called from there.
    	AsyncTask<Object, Void, JSONObject> execute = new AsyncTask<Object, Void, JSONObject>(){
			protected JSONObject doInBackground(Object... contexts) {
				// Get environment
				Context context = (Context) contexts[0];
				String server_name = Mi.Current.Server();
		        String server_url = null;
		        // The server name is trimmed and lower-cased before the comparison. A match
		        // selects the first base URL, and any other name falls back to the default base.
		        // In both cases the matching canonical name is written back to default preferences
		        // so later reads see it.
		        if (server_name.toLowerCase().trim().equals("sanbox.mi-host.example")) {
		            server_url = "https://uat.mi-host.example";
		            SharedPreferences.Editor serverPrefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		            serverPrefEditor.putString(MiConstant.PREF_SERVER_NAME, "sandbox.mi-host.example");
		            serverPrefEditor.commit();
		        } else {
		            server_url = "https://app.mi-host.example";
		            // default server
		            SharedPreferences.Editor serverPrefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		            serverPrefEditor.putString(MiConstant.PREF_SERVER_NAME, "auto.mi-host.example");
		            serverPrefEditor.commit();
		        }
		        
		        // The UUID is appended right after this resource path with no separator of its
		        // own.
		        server_url += context.getString(R.string.retrieve_client_credentials_url);
		        
		        String uuid = UUID.randomUUID().toString();
		        String cdemo_token = context.getString(R.string.cdemo_token);
		        String hash = "";
		        try {
		            // The hash is the lower-case hex MD5 of the UUID followed by the token
		            // resource; if digesting fails, hash stays empty and the request is still
		            // sent.
		            hash = MD5(uuid + cdemo_token);
		        } catch (NoSuchAlgorithmException e1) {
		            e1.printStackTrace();
		        } catch (UnsupportedEncodingException e) {
		            e.printStackTrace();
		        }
		        
		        server_url += (uuid + "&hash=" + hash);
		        
		        String device_param = CdemoUtility.getAppandDeviceDetails(context);
		        TextUtils.htmlEncode(device_param);
		        server_url += device_param;
		        
	        	// Returns null on any network or parse failure, which onPostExecute turns into the
	        	// server_error message.
	        	return retrieveJson(server_url);
	        }
			
			protected void onPostExecute(JSONObject results){ 
				// The message defaults to the server_error text and is replaced only when a reply
				// exists and has a message field.
				String jsonMsg = context.getString(R.string.server_error);
				try {
					if (results != null) jsonMsg = results.getString("message");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
	        	Bundle credential_bundle = new Bundle();
	        	// Only the literal "OK" counts as success; any other message, including the
	        	// default error text, is passed on alone in the else branch.
	        	if(jsonMsg.equals("OK")){
	        		String client_id = null;
	        		String client_secret = null;
	        		String authorize_url = null;
	        		String access_token_url = null;
	        		
	        		// getString throws at the first missing key, so keys read before it keep their
	        		// values and the rest stay null in the bundle.
	        		try {
	        			client_id = results.getString("client_id");
						client_secret = results.getString("client_secret");
						authorize_url = results.getString("authorize_url");
						access_token_url = results.getString("access_token_url");
					} catch (JSONException e) {
						e.printStackTrace();
					}
	        		
	            	// Add above results to a new bundle
	        		credential_bundle.putString("client_id", client_id);
	        		credential_bundle.putString("client_secret", client_secret);
	        		credential_bundle.putString("authorize_url", authorize_url);
	        		credential_bundle.putString("access_token_url", access_token_url);
	        		credential_bundle.putString("message", jsonMsg);
	            	
	            	// With a null receiver the result is dropped without notice.
	            	if(client_credentials_receiver != null) {
	            		client_credentials_receiver.send(FETCH_CLIENT_CREDENTIALS_CODE,
	            				credential_bundle);
	            	}
	        	} else {
	        		credential_bundle.putString("message", jsonMsg);
	        		if(client_credentials_receiver != null) {
	        			client_credentials_receiver.send(FETCH_CLIENT_CREDENTIALS_CODE,
	        					credential_bundle);
	        		}
	        	}
	        }
		};
		// The context travels as the first task parameter and is read back as contexts[0].
		execute.execute(context);
	}
	
	/**
	 * This method retrieves a jsonObject from a server url.
	 * 
	 * @param server_url
	 * @return the parsed response, or null on failure
	 */
	private static JSONObject retrieveJson(final String server_url){
		// A malformed URL throws MalformedURLException, which is an IOException, so it lands in
		// the catch below and yields null.
		try {
	        // fails early on a malformed url
	        new URL(server_url);
	        
            HttpUriRequest request = new HttpGet(server_url);
            HttpClient client = new DefaultHttpClient();
            // The status code is not checked: any reply with a body is parsed as JSON, and a
            // non-JSON body ends in JSONException and null.
            HttpResponse httpresponse = client.execute(request);
            HttpEntity entity = httpresponse.getEntity();

            if (entity != null) {

                // A Simple JSON Response Read
                InputStream instream = entity.getContent();
                String inResult = convertStreamToString(instream);
                instream.close();
                return new JSONObject(inResult);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // Reached when the response has no entity or any caught exception occurred.
        return null;
	}
	
	public static void fetchToken(Context context, final String code, final DetachableResultReceiver fetch_receiver,
			final String client_id, final String client_secret, final String authorize_url, final String access_token_url){
		// Values are passed positionally to execute and read back by index 0 to 4, so their order
		// in both places must match.
		new AsyncTask<Object, Void, String>(){
			protected String doInBackground(Object... params) {
				// Get environment
				Context context = (Context) params[0];
				String code = (String) params[1];
				String client_id = (String) params[2];
				String client_secret = (String) params[3];
				String access_token_url = (String) params[4];
				
				// get access token
				String tokenResponseBody = getToken(code, client_id, client_secret, access_token_url);
                String token = null;
		        // A null body, from a failed request or a 400 reply, skips storage, so any earlier
		        // SSO_TOKEN stays; a body without access_token stores null.
		        if (tokenResponseBody != null) {
		            token=stripTokenFromTokenResponse(tokenResponseBody);
		            
		            // set values in SharedPreferences for current log in
		            SharedPreferences prefs = context
							.getSharedPreferences("com.bramerix.mobileInspect.tk", Context.MODE_PRIVATE);
					prefs.edit().putString("SSO_TOKEN", token).commit();
		        }
				return token;
	        }
			
			protected void onPostExecute(String results){
				// send the results to the caller's activity
	        	Bundle fetch_bundle = new Bundle();
	        	// tokenStr is null whenever the exchange or parsing failed, so receivers must
	        	// check it.
	        	fetch_bundle.putString("tokenStr", results);
	        	
            	if(fetch_receiver != null) {
            		fetch_receiver.send(FETCH_RESULT_CODE,
            				fetch_bundle);
            	}
	        }
		}.execute(context, code, client_id, client_secret, access_token_url);
	}
	
	private static String getToken(String code, String client_id, String client_secret, String access_token_url) {
		String response = null;
		try {
			// The token endpoint gets every value, including the redirect URI from SSOActivity, as
			// a query parameter of a GET request.
			URL url = new URL(
					access_token_url + "?client_id=" + client_id +
					"&redirect_uri="+SSOActivity.REDIRECT_URL+"&code=" + code + "&client_secret=" + client_secret
							+ "&grant_type=authorization_code");
			URLConnection c = url.openConnection();
			
			// Only HTTP(S) connections are queried; any other connection type, and every
			// exception, leaves response null.
			if (c instanceof HttpURLConnection) {
				HttpURLConnection httpURLConnection = (HttpURLConnection) c;
				httpURLConnection.setRequestMethod("GET");
		        response = testValidTokenResponse(httpURLConnection);
			}
		} catch (Exception e) {
		}
		
		return response;
	}
	
	private static String testValidTokenResponse(HttpURLConnection httpURLConnection) throws Exception {
        String responseBody = null;
        // A 400 reply returns null. For other error codes getInputStream throws IOException, which
        // getToken swallows, so a body comes back only for non-error replies.
        if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
            httpURLConnection.getErrorStream();
        } else {
        InputStream inputStream = httpURLConnection.getInputStream();
        responseBody = OAuthUtils.saveStreamAsString(inputStream);
        }
        
        return responseBody;
	}
	
    private static String stripTokenFromTokenResponse(String tokenResponseBody) {
    	String token = null;
      try {
    	  JSONObject jObject = new JSONObject(tokenResponseBody);
    	  // Returns null when the body is not JSON or lacks access_token.
    	  token = jObject.getString("access_token");
      } catch (JSONException e) {
			e.printStackTrace();
	  }
      
      return token;
    }
    
    /**
     * This method tests against system current time if a token of the current logged user
     * has been expired or not.
     * 
     * @param context
     * @return true if the token has expired
     */
    public static boolean checkTokenExpiry(Context context) {
    	boolean expired = false;
    	Mi.Current.Username();
    	
    	
		// The signed-in user's expire_duration is compared as an absolute time in epoch seconds,
		// not as a length of time.
		AppUser appUser = AppUserDao.getSignedInUser();
		int expire_duration = appUser.getExpire_duration();
		
		Calendar calendar = Calendar.getInstance();
		// Dividing milliseconds by 1000 gives whole seconds since the epoch, cast to int to match
		// the stored value.
		long currentDatemilliseconds = calendar.getTimeInMillis()/1000;
		int currentDateseconds = (int)currentDatemilliseconds;
		
		// Equal values count as not expired: with a stored value of 1000, now 1001 gives true and
		// now 1000 gives false.
		if (currentDateseconds>expire_duration) {
			expired = true;
		}
		
    	return expired;
    }
    
    
    /**
     * @param text 
     * @return A 32 character hex string.
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException 
     */
    public static String MD5(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
         MessageDigest md;
         md = MessageDigest.getInstance("MD5");
         md.reset();
         md.update(text.getBytes(), 0, text.length());
         md.digest();

         // The returned value is the DigestUtils.md5 digest written as 32 lower-case hex
         // characters, two per digest byte.
         String hexString = new String(Hex.encodeHex(DigestUtils.md5(text)));
         return hexString;

    }
    
    /**
     * helper method for catching stream from server
     * 
     * @param is
     * @return the stream content, one "\n" after each line
     */
	public static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			// readLine strips \r\n, \r or \n, so every line ends with a single \n, the last one
			// included even if the input had none; "a\r\nb" becomes "a\nb\n".
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The stream is closed here whether or not reading failed, and after a read error the
			// text gathered so far is still returned.
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

}
