/*
 * Fetches a dealer's listing-default flag from the server and stores it on either a Dealer row or
 * an AppUser. onHandleIntent picks the target from the extras: a dealerID extra targets that
 * dealer, while a userID extra loads that user and uses the user's dealer id.
 * getlistingDefaultFlagFromServer then requests the flag with a GET and, when the response reports
 * success, setFlagFromJson writes it to the chosen target. The isAmbassador and currentUser fields
 * carry this choice from the intent handler to setFlagFromJson.
 */
package com.bramerix.mobileinspect.app.mi.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.model.AppUser;
import com.bramerix.mobileinspect.app.mi.database.model.Dealer;
import com.bramerix.mobileinspect.app.mi.util.CdemoUtility;
import com.bramerix.mobileinspect.app.mi.util.LogUtil;
import com.bramerix.mobileinspect.app.mi.util.OAuth2Util;
import com.bramerix.mobileinspector.R;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ListingDefaultUpdateService extends BaseIntentService {

	private static final String TAG = LogUtil.makeLogTag(ListingDefaultUpdateService.class);

	
	Bundle extras;
	private ResultReceiver receiver=null;
	/**
	 * True when the intent named a dealer directly; setFlagFromJson then updates that Dealer
	 * instead of currentUser.
	 */
	boolean isAmbassador = false;
	AppUser currentUser= null;
	
	public ListingDefaultUpdateService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		extras = intent.getExtras();
		// Stays -1 when neither extra is present, and that -1 is still sent to the server.
		int dealerID= -1;
		if (extras != null) {
		
			Bundle listingBundle = intent.getExtras();
			if (listingBundle != null) {	
				// dealerID takes precedence when both extras are present.
				if (listingBundle.containsKey("dealerID")) {
					dealerID = listingBundle
							.getInt("dealerID");
					isAmbassador = true;

				} else if (listingBundle.containsKey("userID")) {
					int userID = listingBundle.getInt("userID");
					
					currentUser = Database.find(AppUser.class, userID);
					dealerID = currentUser.dealer_id;
					
				}
			}
		}
		try{
		getlistingDefaultFlagFromServer(dealerID);
		}catch(IOException e)
		{
			// I/O failures are dropped without logging or a reply.
			e.toString();
		}

	}

	public void getlistingDefaultFlagFromServer(int dealerID) throws IOException {

		String serverURL = "http://" + CdemoUtility.getCurrentServer(this);
		String updateListingURL = this.getString(R.string.listing_default_update_url);
		// The dealer id is appended directly after the text of the listing_default_update_url
		// resource.
		serverURL = serverURL + updateListingURL + dealerID;

		URL url = new URL(serverURL);
		HttpUriRequest request = new HttpGet(serverURL);
		HttpClient client = new DefaultHttpClient();
		HttpResponse httpresponse = client.execute(request);

		HttpEntity entity = httpresponse.getEntity();
		String inResult = "";
		if (entity != null) {
			InputStream instream = entity.getContent();

			// A Simple JSON Response Read
			InputStreamReader in = new InputStreamReader(instream);

			// The whole body is read as one string; with no entity, inResult stays empty and the
			// JSONObject parse below throws JSONException.
			inResult = OAuth2Util.convertStreamToString(instream);

			instream.close();

		}

		try {
			JSONObject listigFlagJson = new JSONObject(inResult);

			// Both success and message are required, so a missing key throws JSONException even
			// when success is true.
			boolean success = listigFlagJson.getBoolean("success");
			String message = listigFlagJson.getString("message");

			// Bundle the message resulting from the API call
			if (success) {	
				// The flag is stored only when success is true.
				setFlagFromJson(listigFlagJson,dealerID);
				Bundle bundle = Bundle.EMPTY;
				
								
			} else {
				Bundle errorBundle = new Bundle();
				errorBundle.putString("com.bramerix.android.mi.extra.ERR_MSG", message);

			}
		} catch (JSONException e) {
			e.printStackTrace();
			Bundle errorBundle = new Bundle();
			errorBundle.putString("com.bramerix.android.mi.extra.ERR_MSG", e.toString());
		} catch (JsonSyntaxException jse) {
			jse.printStackTrace();
			Bundle errorBundle = new Bundle();
			errorBundle.putString("com.bramerix.android.mi.extra.ERR_MSG", jse.toString());
		} catch (Exception e) {
			e.toString();
			Bundle errorBundle = new Bundle();
			errorBundle.putString("com.bramerix.android.mi.extra.ERR_MSG", e.toString());
		}

	}
	private void setFlagFromJson(JSONObject listingDefaultJson, int dealerID) {

		try {
			// A success response without listing_default_flag leaves stored data unchanged.
			if (listingDefaultJson.has("listing_default_flag")) {
				int listing_defaults_flag= listingDefaultJson.getInt("listing_default_flag");
				if (isAmbassador) {
					
					// Takes the first Dealer whose dealerId matches; an empty result throws
					// IndexOutOfBoundsException, which the JSONException catch does not handle.
					Dealer dealer = Database.findBy(Dealer.class, "dealerId", dealerID).get(0);
					dealer.setListing_defaults_flag(listing_defaults_flag);
					Database.update(dealer);

				} else {
					// currentUser is set only when the intent carried userID, which is also the
					// case that leaves isAmbassador false.
					currentUser.setListing_defaults_flag(listing_defaults_flag);	
					Database.update(currentUser);
					

				}

			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Exception type nested in this service, built on the base class's HandlerException with the
	 * usual message and cause constructors.
	 */
	public static class UnauthorizedException extends BaseIntentService.HandlerException {
		public UnauthorizedException() {
		}

		public UnauthorizedException(String message) {
			super(message);
		}

		public UnauthorizedException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
