/*
 * Collects new-account details, checks them on the device, and then sends them to the server from
 * a background task as a string of XML tags. The country spinner lists unique display names of the
 * available locales, with the device's own country preselected. The task survives rotation: it is
 * returned from onRetainCustomNonConfigurationInstance, reattached in onCreate, and attach and
 * detach swap the activity and progress dialog it uses. An empty error string from the task means
 * success; it then sets mAccountCreated and finishes, so finish() returns the entered user name
 * and password as the result.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.bramerix.mobileinspect.app.mi.compat.actionbar.ActionBarFragmentActivity;
import com.bramerix.mobileinspect.app.mi.util.CdemoUtility;
import com.bramerix.mobileinspect.app.mi.util.NetworkUtility;
import com.bramerix.mobileinspect.app.mi.util.UIUtility;
import com.bramerix.mobileinspector.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHttpResponse;

public class CreateAccountActivity  extends ActionBarFragmentActivity {
	/**
	 * Used both for a non-200 reply and for an IOException, so the user sees the same text in
	 * either case.
	 */
	private static final String SERVER_ERROR = "Failed to connect to server. Please check your network connection";

    private EditText mEmailEditText;
    private EditText mFirstNameEditText;
    private EditText mLastNameEditText;
    private EditText mUserNameEditText;
    private EditText mPasswordEditText;
    private EditText mPasswordRetypeEditText;
    private Spinner mCountrySpinner;
    private Button mSubmitButton;
    private CreateAccountTask mCreateAccountTask;
    /**
     * Set only by onPostExecute on success; finish() sets RESULT_OK only when this is true.
     */
    private boolean mAccountCreated = false;
    
    /**
     * Reads the device id from TelephonyManager; buildXml sends it in the deviceid tag.
     */
    public String getTelephonyDeviceId() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
              return telManager.getDeviceId();
        }
    
    

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_account);
        
		mFirstNameEditText = (EditText) findViewById(R.id.first_name);
        mLastNameEditText = (EditText) findViewById(R.id.last_name);
        mUserNameEditText = (EditText) findViewById(R.id.user_name);
        mPasswordEditText = (EditText) findViewById(R.id.password);
        mPasswordRetypeEditText = (EditText) findViewById(R.id.password_retype);
        mEmailEditText = (EditText) findViewById(R.id.email);
        
        mCountrySpinner = (Spinner)findViewById(R.id.country_spinner);
        
        ArrayList<String> countries = getAvailableDisplayCountries(); //getAvailableLocales()
        
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, 
        	    android.R.layout.simple_spinner_item, countries);
        mCountrySpinner.setAdapter(dataAdapter);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Preselects the device locale's country by its display name; ArrayAdapter.getPosition
        // returns -1 when that name is not in the list.
        String currentLocale = getResources().getConfiguration().locale.getDisplayCountry();
        int pos = dataAdapter.getPosition(currentLocale);
        mCountrySpinner.setSelection(pos);
        
                
        mSubmitButton = (Button) findViewById(R.id.submit);
        mSubmitButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
            	handleCreateAccount();
            }
        });
        // A task still running when the device was rotated goes on with this activity.
        mCreateAccountTask = (CreateAccountTask) getLastCustomNonConfigurationInstance();
        // attach also shows the progress dialog again, because the retained task still holds the
        // dialog dismissed before the rotation.
        if (mCreateAccountTask != null) mCreateAccountTask.attach(this);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Only a task still attached to this activity is kept; after detach its activity is null,
		// so a finished or cancelled task is dropped. The dialog is dismissed because it belongs
		// to the old window.
		if (mCreateAccountTask == null || mCreateAccountTask.activity != this) return null;
		mCreateAccountTask.progress.dismiss();
		return mCreateAccountTask;
	}
	
	private ArrayList<String> getAvailableDisplayCountries() {
        // Display names come out in the default locale, so locales sharing a country give the same
        // string and language-only locales give an empty one; both are skipped, and en_US and
        // es_US add one entry between them.
        Locale[] locales = Locale.getAvailableLocales();
        ArrayList<String> countries = new ArrayList<String>();
        for (Locale locale : locales) {
            String country = locale.getDisplayCountry();
            if (country.trim().length()>0 && !countries.contains(country)) {
                countries.add(country);
            }
        }
        // Uses plain String order, which sorts by character code rather than by locale collation.
        Collections.sort(countries);
        return countries;
    }
	
	private void handleCreateAccount() {
			// Checks run in order and only the first failure is shown; for example, a user name
			// and email with the password "abc12" stop at the length rule, since 5 < 6. When every
			// check passes, a new CreateAccountTask starts and is kept in mCreateAccountTask for
			// rotation.
			if (mUserNameEditText.getText().toString().isEmpty()) {
				UIUtility.notificationAlertDialog(this, "User name is required").show();
			} else if (mEmailEditText.getText().toString().isEmpty()) {
				UIUtility.notificationAlertDialog(this, "Email is required").show();
			} else if (mPasswordEditText.getText().toString().isEmpty()) {
				UIUtility.notificationAlertDialog(this, "Password is required").show();
			} else if (mPasswordEditText.getText().toString().length() < 6) {
				UIUtility.notificationAlertDialog(this, "Password length must be at least 6").show();
			} else if (mPasswordRetypeEditText.getText().toString().isEmpty()) {
				UIUtility.notificationAlertDialog(this, "Please retype password").show();
			} else if (!mPasswordEditText.getText().toString().equals(mPasswordRetypeEditText.getText().toString())) {
				UIUtility.notificationAlertDialog(this, "Passwords do not match").show();
			} else {
				(mCreateAccountTask = new CreateAccountTask(this)).execute(new String[]{});
			} 		
	
	}
	
	/**
	 * Holds the activity through attach (again after a rotation), and detach drops it after
	 * onPostExecute or onCancelled.
	 */
	private class CreateAccountTask extends AsyncTask<String, Void, String> {
		/**
		 * Created in onPreExecute; cancelling the dialog cancels the task.
		 */
		private ProgressDialog progress;
		private CreateAccountActivity activity;

		private String username;
		private String password;

		CreateAccountTask(CreateAccountActivity activity) {
			attach(activity);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// attach calls this again after a rotation, so each call builds a fresh dialog on the
			// activity attached at that moment.
			progress = new ProgressDialog(activity);
			progress.setIndeterminate(true);
			progress.setMessage("Creating account ...");
			progress.show();

			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialogInterface) {
					// After cancel(true), AsyncTask runs onCancelled instead of onPostExecute.
					cancel(true);
				}

			});
		}

		@Override
		protected String doInBackground(String... params) {
			String xml = buildXml();
			// Returns "Cancelled" without sending if the task was cancelled while the XML was
			// built; otherwise an empty string means success and anything else is an error.
			return isCancelled() ? "Cancelled" : createAccount(xml);
		}

		private String buildXml() {
			username = mUserNameEditText.getText().toString();
			password = mPasswordEditText.getText().toString();
			// The request body is these tags joined in this order, opcode first.
			String opcodeTag = CdemoUtility.createXmlTag("opcode", "createPersonalAccount");
			String userTag = CdemoUtility.createXmlTag("uname", username);
			String passwordTag = CdemoUtility.createXmlTag("passwd", password);
			String emailTag = CdemoUtility.createXmlTag("email", mEmailEditText.getText().toString());
			String firstNameTag = CdemoUtility.createXmlTag("fn", mFirstNameEditText.getText().toString());
			String lasttNameTag = CdemoUtility.createXmlTag("ln", mLastNameEditText.getText().toString());
			// Sends the selected display name, in the device's language, as the country.
			String countryTag = CdemoUtility.createXmlTag("country", mCountrySpinner.getSelectedItem().toString());
			String agentTag = CdemoUtility.createXmlTag("agent", "android");
			String deviceTag = CdemoUtility.createXmlTag("deviceid", getTelephonyDeviceId());
	
			return opcodeTag + userTag + passwordTag + emailTag + firstNameTag + lasttNameTag + countryTag + agentTag + deviceTag;
		}

		
		private String createAccount(String xml) {
			// The empty string is the success value that onPostExecute tests for.
			String error = "";

			NetworkUtility utility = new NetworkUtility(activity);
			try {
				// Success needs HTTP 200 and a non-null body; a null body is thrown as an
				// IOException so it takes the same path as a network failure.
				BasicHttpResponse response = (BasicHttpResponse) utility.requestData("XML", xml);
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					InputStream input = NetworkUtility.getResponseBody(response);
					if (input == null) {
						throw new IOException();
					}
				} else {
					error = SERVER_ERROR;
				}

			} catch (IOException e) {
				e.printStackTrace();
				error = SERVER_ERROR;
			}

			return error;
		}

		@Override
		protected void onPostExecute(String error) {
			// On success the activity is flagged and finished, which returns the credentials;
			// otherwise the error is shown and the form can be sent again.
			if (error.equals("")) {
				activity.mAccountCreated = true;
				activity.finish();
			} else {
				UIUtility.notificationAlertDialog(activity, error).show();
			}
			// detach runs in both branches, so onRetainCustomNonConfigurationInstance no longer
			// keeps the task.
			detach();
		}

		@Override
		protected void onCancelled(String result) {
			// When the user cancels, this also drops the dialog and the activity reference.
			detach();
		}

		public void attach(CreateAccountActivity activity) {
			this.activity = activity;
			// After a rotation the progress dialog is shown again on the new activity.
			if (progress != null) onPreExecute();
		}

		public void detach() {
			// Clearing the dialog means a later attach will not show it again.
			progress.dismiss();
			progress = null;
			activity = null;
		}
	}
	
	private void tryAuthenticate(String username, String password) {
		Fragment loginProgressFragment = new AccountActivity.LoginProgressFragment();
		// Replaces fragment_container with AccountActivity's login progress fragment, tagged with
		// its TAG and added to the back stack so Back removes it.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, loginProgressFragment, AccountActivity.LoginProgressFragment.TAG).addToBackStack(null)
				.commit();
	}
	
	
	/**
	 * Once the account is created, finish() reports RESULT_OK with returnKeySuccess true and the
	 * current field values; any other exit, such as Back, leaves the result cancelled.
	 */
	@Override
	public void finish() {
		//pass back user name and password
		String username = mUserNameEditText.getText().toString();
        // The fields are read when finish runs, so the result carries whatever they hold at that
        // moment.
        String password = mPasswordEditText.getText().toString();
        Intent data = new Intent();
        data.putExtra("returnKeySuccess", true);
        data.putExtra("username", username);
        data.putExtra("pw", password);
        if (mAccountCreated) setResult(RESULT_OK, data);
		super.finish();
	}
}
