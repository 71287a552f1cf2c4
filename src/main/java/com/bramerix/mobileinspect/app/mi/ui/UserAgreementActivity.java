/*
 * Shows the user agreement page from a URL passed in the intent and records the user's choice.
 * Declining signs the user out and kills the app process. Agreeing runs HttpRequestTask, which
 * calls agreePendingAgreement off the UI thread to POST device and app details to the server. When
 * the JSON reply's message is OK, the need-agreement flag is cleared and the activity finishes.
 * The task then checks that flag to decide whether to show a server error toast.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.bramerix.mobileinspect.app.mi.util.AccountUtil;
import com.bramerix.mobileinspect.app.mi.util.AppUtil;
import com.bramerix.mobileinspector.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UserAgreementActivity extends BaseActivity {
	
	/**
	 * Intent extra key whose value is the page URL loaded into the web view.
	 */
	public static final String AGREEMENT_URL = "USER_AGREEMENT_URL";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.web_user_agreement_layout, null, false);
		setContentView(v);
		WebView web = (WebView) v.findViewById(R.id.webView_user_agreement);
		Button cancel = (Button) v.findViewById(R.id.user_cancel);
		Button agree = (Button) v.findViewById(R.id.user_agree);
		
		Bundle extras = getIntent().getExtras();
		// Without extras the web view stays empty, but both buttons are still wired below.
		if(extras != null){
			
			WebSettings webSettings = web.getSettings();
			web.getSettings().getUserAgentString();
			webSettings.setJavaScriptEnabled(true);
			String gotoUrl = extras.getString(AGREEMENT_URL);
			web.loadUrl(gotoUrl); 
		}
		
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				pressCancel();
			}
		});
		
		agree.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				pressAgree();
			}
		});
	}

	/**
	 * Signs out first, then finishes and kills the process, so the app cannot go on without the
	 * agreement.
	 */
	private void pressCancel(){
		
		AccountUtil.signOut(this);
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
		super.onDestroy();
	}
	
	private void pressAgree(){
		
		new HttpRequestTask().execute(new Context[]{this});
	}
	
	/**
	 * Runs on the background thread. The seven values fill check_agreement_param in this order:
	 * username, user agent, device id, device type, app name, version, build number. That order
	 * must match the template's placeholders. Any caught exception is printed and leaves the
	 * need-agreement flag set, which HttpRequestTask reports as a server error.
	 */
	protected void agreePendingAgreement(){
		String username = AccountUtil.getUserName(this);
		String deviceId = AppUtil.getDeviceId(this);
		String user_agent = AppUtil.getUserAgent(this);
		String deviceType = AppUtil.getDeviceType();
		String appName = AppUtil.getAppName(this);
		String appVersion = AppUtil.getVersionName(this);
		int buildNum = AppUtil.getBuildNumber(this);
		
		String xml_template = getString(R.string.check_agreement_param);
		String body = null;
		URL url = null;
		String response = "";
		List<NameValuePair> url_parameters = new ArrayList<NameValuePair>();
		body = String.format(xml_template, username, user_agent, deviceId, deviceType, 
				appName, appVersion, buildNum);
		url_parameters.add(new BasicNameValuePair("XML", body));
		try {
			UrlEncodedFormEntity encoded_url_parameters = new UrlEncodedFormEntity(url_parameters);
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			// An empty server_name preference falls back to a built-in host.
			String server = sp.getString("server_name", "");
			if(server.equals("")){
				server = "inspect-server.example";
			}
			String method = "handleAgreementAgreed";
			// A null username stays null, and string concatenation then puts the literal text null
			// into the query.
			String inspector = username != null ? URLEncoder.encode(username, "UTF-8") : null;
			// cast double to int
			int id = (int) AccountUtil.getUserAgreementId(this);
			String server_url = "http://" + server + "//mobilerequest.do?method="+method+"&username="+inspector
					+"&user_agreement_id=" + String.valueOf(id);
			
			url = new URL(server_url);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); 
			connection.setRequestProperty("charset", "utf-8");
			// The length comes from the encoded form entity, so it matches the bytes written
			// below.
			connection.setRequestProperty("Content-Length", "" + encoded_url_parameters.getContentLength());
			connection.setUseCaches(false);
			OutputStream os = connection.getOutputStream();
			encoded_url_parameters.writeTo(os);
			os.flush();
			
			BufferedReader r = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			StringBuilder total = new StringBuilder();
			String line = null;
			while ((line = r.readLine()) != null) {
				total.append(line);
			}
			
			connection.disconnect();
			response = total.toString();
			
			// The reply must be a JSON object with an int error and a string message, or a
			// JSONException is thrown. Only a message equal to OK, ignoring case, marks the
			// agreement as done.
			JSONTokener token = new JSONTokener(response);
			JSONObject message = (JSONObject) token.nextValue();
			int error = message.getInt("error");
			String msg = message.getString("message");
			if (msg.equalsIgnoreCase("OK")){
				AccountUtil.setNeedUserAgreement(this, false);
				finish();
			}

		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			Bundle data = new Bundle();
			data.putString("com.bramerix.android.mi.extra.ERR_MSG", e1.toString());
		} catch (ProtocolException e2){
			
			e2.printStackTrace();
			Bundle data = new Bundle();
			data.putString("com.bramerix.android.mi.extra.ERR_MSG", e2.toString());
			
		}catch (UnsupportedEncodingException e2) {
			
			e2.printStackTrace();
			Bundle data = new Bundle();
			data.putString("com.bramerix.android.mi.extra.ERR_MSG", e2.toString());
		} catch (IOException e3) {
			
			e3.printStackTrace();
			Bundle data = new Bundle();
			data.putString("com.bramerix.android.mi.extra.ERR_MSG", e3.toString());
		} catch (JSONException e4){
			
			e4.printStackTrace();
			Bundle data = new Bundle();
			data.putString("com.bramerix.android.mi.extra.ERR_MSG", e4.toString());
		}

	}
	private class HttpRequestTask extends AsyncTask<Context, Void, String>{

		private Context context;		
		
		@Override
		protected String doInBackground(Context... params) {
			// The activity passed in by pressAgree; used for the flag check and for the toast.
			context = params[0];
			agreePendingAgreement();
			// The result is decided after the request finishes: if the flag is still set, it is
			// the server_error string; otherwise it is empty.
			return AccountUtil.getNeedUserAgreement(context) ? getString(R.string.server_error) : "";
		}
	
		@Override
		protected void onPostExecute(String errorMessage){
			// The agreement is still pending when the request failed.
			if (errorMessage.length() > 0) Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
		}
	}
}
