/*
 * Runs a check every four hours for a pending user agreement, driven by broadcasts. onReceive
 * handles three actions: low battery records a preference flag and cancels the repeating alarm,
 * battery okay sets the flag and re-arms it, and the heartbeat action starts a check. A check runs
 * only with a connected network: an AsyncTask posts a form to the server and, when the JSON reply
 * names a newer agreement version, stores its id, version and URL through AccountUtil and marks
 * the agreement as needed.
 */
package com.bramerix.mobileinspect.app.mi.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.util.AccountUtil;
import com.bramerix.mobileinspect.app.mi.util.AppUtil;
import com.bramerix.mobileinspect.app.mi.util.LogUtil;
import com.bramerix.mobileinspector.R;
import com.google.common.base.Strings;
import com.google.gson.Gson;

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

public class PeriodicTaskReceiver extends BroadcastReceiver {

	private static final String TAG = "PeriodicTaskReceiver";

	/**
	 * The action carried by the alarm's broadcast; onReceive matches it, and restart and stop put
	 * it on the intents they build, so all three must stay in step.
	 */
	private static final String INTENT_ACTION = "com.bramerix.app.PERIODIC_TASK_HEART_BEAT";

	/**
	 * checkUserAgreement reads this field rather than a parameter; onReceive and
	 * restartPeriodicTaskHeartBeat set it before a check can start.
	 */
	private Context thisContext;
	/**
	 * Starts true and is cleared by the first doPeriodicTask call, which lets
	 * restartPeriodicTaskHeartBeat fire one check at once before arming the alarm.
	 */
	private boolean first_start = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (context != null) {
			thisContext = context;
		}
		// A null or empty action is ignored; the application context is cast to Mi, so this
		// receiver only works inside that application.
		if (!Strings.isNullOrEmpty(intent.getAction())) {
			Mi myApplication = (Mi) context.getApplicationContext();
			// Both battery branches write the flag that restartPeriodicTaskHeartBeat reads, which
			// treats a never-written flag as true.
			SharedPreferences preferences = myApplication.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
			if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
				// to stop periodic task
				preferences.edit().putBoolean("BACKGROUND_SERVICE_BATTERY_CONTROL", false).apply();
				stopPeriodicTaskHeartBeat(context);
			} else if (intent.getAction().equals(Intent.ACTION_BATTERY_OKAY)) {
				// to turn on
				preferences.edit().putBoolean("BACKGROUND_SERVICE_BATTERY_CONTROL", true).apply();
				restartPeriodicTaskHeartBeat(context, myApplication);
			} else if (intent.getAction().equals(INTENT_ACTION)) {
				doPeriodicTask(context, myApplication);
			}
		}
	}

	// periodic task
	private void doPeriodicTask(Context context, Mi myApplication) {
		// Cleared before the network test, so a check skipped for lack of network still counts as
		// the first run.
		first_start = false;
		// only run when a network is connected
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active_network = cm.getActiveNetworkInfo();
		if (active_network != null
				&& active_network.isConnected()) {
			// The network request runs on the AsyncTask's background thread, because onReceive
			// runs on the main thread; without a connection nothing is queued and the next alarm
			// tries again.
			new HttpRequestTask().execute(context);
		}
	}

	/**
	 * Class HttpRequestTask - checks for a pending user agreement in the background
	 */
	private class HttpRequestTask extends AsyncTask<Context, Void, String> {
		private Context context;

		protected String doInBackground(Context... contextParam) {
			context = contextParam[0];

			checkUserAgreement();

			// The returned string is only handed to onPostExecute, which does nothing with it.
			return "";
		}

		@Override
		protected void onPostExecute(String html) {
		}
	}

	public void restartPeriodicTaskHeartBeat(Context context, Mi myApplication) {
		if (context != null) {
			thisContext = context;
		}
		boolean heartBeatAllowed = myApplication.getSharedPreferences("myPrefs", Context.MODE_PRIVATE)
				.getBoolean("BACKGROUND_SERVICE_BATTERY_CONTROL", true);
		Intent intetForCheck = new Intent(context, PeriodicTaskReceiver.class);
		// With FLAG_NO_CREATE, getBroadcast returns null instead of creating a PendingIntent, so
		// alarmUp tells whether a matching one already exists.
		boolean alarmUp = (PendingIntent.getBroadcast(context, 0,
				intetForCheck, PendingIntent.FLAG_NO_CREATE) != null);
		if (heartBeatAllowed && !alarmUp) {
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// This is the same object as intetForCheck, so setting the action also changes the
			// intent that was used for the check above.
			Intent intent = intetForCheck;
			intent.setAction(INTENT_ACTION);
			PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			//if it is first start Intent, do heart beat first
			if(first_start){
				doPeriodicTask(context, myApplication);
			}
			// set periodic alarm (every four hours)

			long TERM = 14400000L;
			am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime(), TERM, pIntent);
		}
	}

	public void stopPeriodicTaskHeartBeat(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, PeriodicTaskReceiver.class);
		intent.setAction(INTENT_ACTION);
		PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		// cancel only matches a PendingIntent with the same request code 0, component and action,
		// which is why this intent is built the same way as in restartPeriodicTaskHeartBeat.
		am.cancel(pIntent);
	}

	protected void checkUserAgreement () {
		String username = AccountUtil.getUserName(thisContext);
		// With no stored user name there is no request and no state change.
		if (username == null || username.length() == 0) {
			return;
		}
		// The resource string is a format filled with the seven values below in the order given,
		// so that order and the resource's placeholders must match.
		String xml_template = thisContext.getString(R.string.check_agreement_param);
		String body = String.format(xml_template,
				username,
				AppUtil.getUserAgent(thisContext),
				AppUtil.getDeviceId(thisContext),
				AppUtil.getDeviceType(),
				AppUtil.getAppName(thisContext),
				AppUtil.getVersionName(thisContext),
				AppUtil.getBuildNumber(thisContext)
		);
		List<NameValuePair> url_parameters = new ArrayList<NameValuePair>();
		url_parameters.add(new BasicNameValuePair("XML", body));
		UrlEncodedFormEntity encoded_url_parameters;

		try {
			// The whole XML travels as one form field named XML; the entity URL-encodes it, and
			// its length is sent as Content-Length below.
			encoded_url_parameters = new UrlEncodedFormEntity(url_parameters);

			String server = PreferenceManager.getDefaultSharedPreferences(thisContext).getString(
					"server_name", "");
			// When the server_name setting is empty, a fixed host is used instead.
			if (server.equals("")) {
				server = "inspect-server.example";
			}
			// Deal with the URL
			String server_url = "http://" + server + "//mobilerequest.do?method=checkPendingAgreement&username="
					+ URLEncoder.encode(username, "UTF-8");
			LogUtil.LOGD(TAG, server_url);
			HttpURLConnection connection = (HttpURLConnection)(new URL(server_url)).openConnection();
			// Deal with the request headers
			connection.setDoOutput(true);
			connection.setDoInput(true);
			// Redirects are not followed, so the reply must come from this URL itself.
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); 
			connection.setRequestProperty("charset", "utf-8");
			connection.setRequestProperty("Content-Length", "" + encoded_url_parameters.getContentLength());
			connection.setUseCaches(false);

			// Send the POST
			OutputStream os = connection.getOutputStream();
			encoded_url_parameters.writeTo(os);
			os.flush();

			// For HTTP error statuses getInputStream throws an IOException, which the IOException
			// catch below handles; lines are joined with no separator.
			BufferedReader r = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			StringBuilder sb = new StringBuilder();
			for (String line; (line = r.readLine()) != null;) {
				sb.append(line);
			}
			connection.disconnect();

			// Parse the response
			Gson gson = new Gson();
			// The reply must be a JSON object with version_id, id and file_s3_url; a missing key
			// makes getLong, getInt or getString throw a JSONException.
			JSONObject json = (JSONObject) new JSONTokener(sb.toString()).nextValue(); 
			long versionNum = json.getLong("version_id");
			long currentVersionNum = AccountUtil.getUserAgreementVersion(thisContext);
			int id = json.getInt("id");
			String agreementUrl = json.getString("file_s3_url");
			// All three conditions must hold to update anything. Example: stored version 3 and a
			// reply with version_id 4, id 12 and a non-empty URL saves all three values and sets
			// the flag, while a reply with version_id 3 changes nothing.
			if(id > 0 && versionNum > currentVersionNum && agreementUrl.length() > 0){
				AccountUtil.setUserAgreementVersion(thisContext, versionNum);
				AccountUtil.setUserAgreementUrl(thisContext, agreementUrl);
				AccountUtil.setUserAgreementId(thisContext, id);
				AccountUtil.setNeedUserAgreement(thisContext, true);
			}
		} catch (MalformedURLException e) {
			// In every catch the error is printed and the check ends, leaving the stored agreement
			// state as it was.
			e.printStackTrace();
			Bundle result = new Bundle();
			result.putString("com.bramerix.android.mi.extra.ERR_MSG", e.toString());
		} catch (ProtocolException e) {
			e.printStackTrace();
			Bundle result = new Bundle();
			result.putString("com.bramerix.android.mi.extra.ERR_MSG", e.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Bundle result = new Bundle();
			result.putString("com.bramerix.android.mi.extra.ERR_MSG", e.toString());
		} catch (IOException e) {
			e.printStackTrace();
			Bundle result = new Bundle();
			result.putString("com.bramerix.android.mi.extra.ERR_MSG", e.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			Bundle result = new Bundle();
			result.putString("com.bramerix.android.mi.extra.ERR_MSG", e.toString());
		}
	}
}
