/*
 * Exchanges a single-sign-on token for the user's profile from the inspection server, or the
 * stored username when the token has expired, then saves that profile and its settings locally.
 * onHandleIntent copies the receiver, expiry flag and token from the intent into fields.
 * getUserFromServer then builds a signed GET URL, reads the JSON reply and passes a successful
 * reply to createUserFromJson. That method creates or overwrites the AppUser row and calls
 * setUserSettings to replace the settings. The outcome goes back through the ResultReceiver, or a
 * fresh login opens HomeActivity instead.
 */
package com.bramerix.mobileinspect.app.mi.service;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.dao.AppUserDao;
import com.bramerix.mobileinspect.app.mi.database.model.AppUser;
import com.bramerix.mobileinspect.app.mi.database.model.UserSetting;
import com.bramerix.mobileinspect.app.mi.ui.HomeActivity;
import com.bramerix.mobileinspect.app.mi.util.AccountUtil;
import com.bramerix.mobileinspect.app.mi.util.CdemoUtility;
import com.bramerix.mobileinspect.app.mi.util.LogUtil;
import com.bramerix.mobileinspect.app.mi.util.OAuth2Util;
import com.bramerix.mobileinspector.R;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.ForeignCollection;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class that handles incoming intents and contains a utility method
 * that connects to the remote server and executes the GET requests.
 */
public class SSO_Token_Exchange_Service extends BaseIntentService
{
	private static final String TAG = LogUtil.makeLogTag(SSO_Token_Exchange_Service.class);

    /**
     * Intent extra key for the ResultReceiver; without one the service still fetches and saves the
     * user but reports nothing and opens no screen.
     */
    public static final String EXTRA_STATUS_RECEIVER = "SSO.STATUS_RECEIVER";
    private ResultReceiver receiver = null;
    
    public static final String TOKEN_EXPIRED_EXTRA = "TOKEN_EXPIRED_EXTRA";
    
    /**
     * These fields outlive a single intent: an intent without extras leaves the receiver, flag and
     * token from the previous intent handled by this service instance in place.
     */
    boolean tokenExpired = false;
    
    String tokenString = null;
    
   
	public SSO_Token_Exchange_Service() 
	{
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		Bundle extras = intent.getExtras();
		
		if (extras != null) {
        	receiver = intent.getParcelableExtra(EXTRA_STATUS_RECEIVER);
        	tokenExpired = intent.getBooleanExtra(TOKEN_EXPIRED_EXTRA, false);
        	Bundle temp = intent.getExtras();
        	if(temp != null){
        		tokenString = temp.getString("tokenString");
        	}
        }
		
		try{
			getUserFromServer();
		}
		catch(IOException e)
		{
			e.toString();
			// Request and stream failures from getUserFromServer land here; errors inside its JSON
			// handling are caught there and never reach this branch.
			if(receiver != null){
				Bundle resultsBundle = new Bundle();
				resultsBundle.putString("com.bramerix.android.mi.extra.ERR_MSG", e.toString());
				receiver.send(Activity.RESULT_CANCELED, resultsBundle);
			}
		}
	}
	

	
    /**
     * Method that handles sending the Http Requests and handling the response.
     */
    public void getUserFromServer() throws IOException
    {
    	
    	getSharedPreferences("com.bramerix.mobileInspect.tk", MODE_PRIVATE);
    	String token = tokenString;
    	// Bundle.EMPTY acts as a success marker: every error path replaces it with a new Bundle,
    	// and the reference check before replying tells the two apart.
    	Bundle resultsBundle = Bundle.EMPTY;
    	
    	// An empty token sends no request and no reply to the receiver.
    	if(!"".equals(token)){
    		
	    	String server_url = "";
	    	// The server name is trimmed and lower-cased before comparing, so any casing of the
	    	// sandbox host selects the test base URL; every other value, including empty, selects
	    	// production. Each branch also records a server_name preference.
	    	if(Mi.Current.Server().toLowerCase().trim().equals("sandbox.inspect.example")){
	    		server_url = "https://uat.inspect.example";
	    		SharedPreferences.Editor serverPrefEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
				serverPrefEditor.putString("server_name", "sandbox.inspect.example");
				serverPrefEditor.commit();
	    	}else{
	    		
	    		server_url = "https://app.inspect.example";
	    		SharedPreferences.Editor serverPrefEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
				serverPrefEditor.putString("server_name", "auto.inspect.example");
				serverPrefEditor.commit();
	    	}
	    	
	    	
	    	// An expired token is exchanged by username and a fresh one by the token itself; the
	    	// two flows use different paths from string resources.
	    	if(tokenExpired){
	    		server_url += getString(R.string.expired_token_exchange_user_url);
	    	}
	    	else{
	    		server_url += getString(R.string.new_token_exchange_user_url);
	    	}
	    	
	    	String uuid = UUID.randomUUID().toString();
	    	String cdemo_token = getString(R.string.cdemo_token);
			String hash = "";
			try {
			
				// The hash is the MD5 of the random uuid followed by the token string from
				// resources, so each request carries a new pair; if MD5 is unavailable the hash
				// stays empty and the request is still sent.
				hash = OAuth2Util.MD5(uuid +cdemo_token);
	
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
	    	
			String deviceDetails = CdemoUtility.getAppandDeviceDetails(this);
			TextUtils.htmlEncode(deviceDetails);
			
			
			 if(tokenExpired){
				String username = Mi.Current.Username();
				// The uuid is appended directly after the resource path, so that path has to end
				// ready to take it as a value. Only the username or token is URL-encoded; the
				// device details are appended as returned.
				server_url += uuid +"&hash="+hash+"&username="+URLEncoder.encode(String.valueOf(username), "UTF-8");
				server_url += deviceDetails;
			 }
			 else{ 
				server_url += uuid +"&hash="+hash+"&token="+URLEncoder.encode(String.valueOf(token), "UTF-8");
				server_url += deviceDetails;
			 }
	    	
	        new URL(server_url);
	        
	        HttpUriRequest request = new HttpGet(server_url);
	        	
	        HttpClient client = new DefaultHttpClient();
	        HttpResponse response = client.execute(request);
	        HttpEntity httpEntity = response.getEntity();
	        // With no entity the result stays empty, and parsing it below throws a JSONException
	        // that becomes the error message.
	        String result = "";
	        
	        if (httpEntity != null) 
	        {
	        	InputStream instream = httpEntity.getContent();
	        	
	        	new Gson();
	        	new InputStreamReader(instream);
	        	
	        	result = OAuth2Util.convertStreamToString(instream);
	        	instream.close();
	        	
	        }
	        
	        
	        try
	        {
	        	JSONObject json = new JSONObject(result);
	        	
	        	// The reply must hold both a boolean success and a message string; a missing key
	        	// throws JSONException, so a successful reply without a message is still reported
	        	// as an error.
	        	boolean success = json.getBoolean("success");
	        	String message = json.getString("message");
	        	
	        	if(success)
	        	{
	        		createUserFromJson( json );
	        	}
	        	else
	        	{
	        		resultsBundle = new Bundle();
	        		resultsBundle.putString("com.bramerix.android.mi.extra.ERR_MSG", message);
	        	}
	        }
	        catch(JSONException e)
	        {
	        	e.printStackTrace();
	        	resultsBundle = new Bundle();
	        	resultsBundle.putString("com.bramerix.android.mi.extra.ERR_MSG", e.toString());
	        }catch (JsonSyntaxException e) {
	        	e.printStackTrace();
	        	resultsBundle = new Bundle();
	    		resultsBundle.putString("com.bramerix.android.mi.extra.ERR_MSG", e.toString());
			} catch (Exception e) {
				e.toString();
				resultsBundle = new Bundle();
				resultsBundle.putString("com.bramerix.android.mi.extra.ERR_MSG", e.toString());
			}
        
	        if(receiver != null)
	        {
	        	if(resultsBundle == Bundle.EMPTY) {
	        		// An expired-token refresh replies RESULT_OK with no bundle, while a new login
	        		// opens HomeActivity and sends nothing to the receiver; both happen only when
	        		// a receiver was supplied.
	        		if(tokenExpired){
	        			receiver.send(Activity.RESULT_OK, null);
	        		}
	        		else{
	        			//Load the Home Activity
	        	        Intent finish_intent = new Intent(this, HomeActivity.class);
	        	        // The new-task flag is needed because the activity is started from a
	        	        // service context, not from an activity.
	        	        finish_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	        startActivity(finish_intent);
	        		}
	        		
	        	}
	        	else {
	        		receiver.send(Activity.RESULT_CANCELED, resultsBundle);
	        	}
	        	
	        }
    	}
        
    }

    
    /**
     * Maps the success reply onto a new AppUser. Every key except listing_defaults_flag is
     * required; a missing one throws JSONException, which is logged before any database call.
     * Empty dealer_id, expire_duration or company_id strings leave those fields at their defaults.
     */
    private void createUserFromJson( JSONObject json )
    {
    	try
    	{
	    	AppUser newAppUser = new AppUser();
	    	
	    	String userName = json.getString("username");
	    	newAppUser.username = userName;
	    	String dealer_id = json.getString("dealer_id");
	    	if(!dealer_id.equals("")){
	    		newAppUser.dealer_id = Integer.valueOf(dealer_id);
	    		newAppUser.dealer_name = json.getString("dealerName");
	    	}
	    	String expire_duration = json.getString("expire_duration");
	    	if(!expire_duration.equals("")){
	    		// The server sends a duration in seconds; it is stored as an absolute expiry in
	    		// epoch seconds.
	    		int future_expiry = getExpiryDateOfToken(Integer.valueOf(expire_duration));
	    		newAppUser.expire_duration = future_expiry;
	    	}
	    	newAppUser.firstname = json.getString("firstName");
	    	newAppUser.company_name = json.getString("companyName");
	    	newAppUser.country = json.getString("country");
	    	int photoMandatory = json.getInt("photoMandatory");
	    	// Any positive photoMandatory value means true; zero or negative means false.
	    	newAppUser.photo_mandatory = photoMandatory > 0 ? true : false;
	    	String company_id = json.getString("company_id");
	    	if(!(company_id.equals(""))) newAppUser.company_id = Integer.valueOf(company_id);
	    	
	    	
	    	//Set the listing_defaults_flag property if there is one			
	    	if(json.has("listing_defaults_flag"))
	    	{
	    		newAppUser.setListing_defaults_flag(json.getInt("listing_defaults_flag"));
	    	}
	    	
	    	newAppUser.email = json.getString("email");
	    	newAppUser.role = json.getString("role");
	    	newAppUser.photo_quality = json.getDouble("photoQuality");

			AppUser found_app_usr = AppUserDao.findUserByUserName(userName);
			if(found_app_usr != null){
				//Update user item in the database
				final int orig_id = found_app_usr.getId();
    			// An existing user is replaced wholesale by the new object carrying the old id, so
    			// the update overwrites every column rather than merging with the old row.
    			found_app_usr = newAppUser;
    			found_app_usr.setId(orig_id);
				Database.update( found_app_usr );
				
				AccountUtil.setUserName(this, found_app_usr.username);
				setUserSettings(newAppUser, json);
				
			}
			else{
				Database.create( newAppUser );
				AccountUtil.setUserName(this, newAppUser.username);
				setUserSettings(newAppUser, json);
			}
	    	
    	 }catch(JSONException e){
    		 e.printStackTrace();
    	 }

    }
    
    /**
     * Adds the duration to the current time in whole seconds; at 1,000,000 s with a duration of
     * 3600 the result is 1,003,600.
     */
    private int getExpiryDateOfToken(int expirySeconds){
    	Calendar c = Calendar.getInstance(); 
		long currentDatemilliseconds = c.getTimeInMillis()/1000;
		
		int currentDateseconds = (int)currentDatemilliseconds;
		
		int future_expiry = currentDateseconds + expirySeconds;
		
		return future_expiry;
    }
    
    /**
     * Replaces the stored settings with the cdemoProperties array. The getString read comes first,
     * so a reply without cdemoProperties throws before anything is deleted and the old settings
     * stay.
     */
    private void setUserSettings(AppUser app_user, JSONObject json)
    {
    	Gson gson = new Gson();
    	
    	try {

	    	json.getString("cdemoProperties");
	    	
	    	//Remove any settings that already exist for the user
	    	Database.deleteAll(UserSetting.class);
	
	    	//Get a new empty collection of user setting for Ormlite
	    	ForeignCollection<UserSetting> settingsCollection = Database.getHelper().getDao(AppUser.class).getEmptyForeignCollection("userSettings");
	    	
	    	new TypeToken<List<UserSetting>>(){}.getType();
			JSONArray propertiesJSONArray = json.getJSONArray("cdemoProperties");
			
			for(int i=0; i < propertiesJSONArray.length(); i++){
				JSONObject json_data = propertiesJSONArray.getJSONObject(i);
	    		String settingString = json_data.toString();
				// Each element is turned back into a string and parsed by Gson, so UserSetting
				// field names must match the JSON keys; the link to app_user is set after parsing.
				UserSetting user_setting = gson.fromJson(settingString, UserSetting.class);
				user_setting.appUser = app_user;
				settingsCollection.add(user_setting);
			}
	
			//Add the collection to the user
			app_user.setUserSettings( settingsCollection );
			
			//Save the user again
			Database.update(app_user);
			
		} catch (JSONException e2) {
			e2.printStackTrace();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
    }
    
    
    /**
     * These are IOException subtypes, so anything throwing them falls into the IOException
     * handling of the caller.
     */
    public static class HandlerException extends IOException
    {
        public static class UnauthorizedException extends HandlerException
        {
            public UnauthorizedException()
            {
                super();
            }

            public UnauthorizedException(String message)
            {
                super(message);
            }

            public UnauthorizedException(String message, Throwable cause)
            {
                super(message, cause);
            }

        }

        public HandlerException()
        {
            super();
        }

        public HandlerException(String message)
        {
            super(message);
        }

        public HandlerException(String message, Throwable cause)
        {
            super(message);
            initCause(cause);
        }

        @Override
        public String toString()
        {
            // Appends the cause after the message when one is present, so the cause passed to the
            // three-argument constructor shows up in the text.
            return getCause() != null ? getLocalizedMessage() + ": " + getCause()
                    : getLocalizedMessage();
        }

    }
}
