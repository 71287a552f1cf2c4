/*
 * Logs a user in against the inspection server and reports the outcome through an optional
 * ResultReceiver. onHandleIntent builds an XML body with requestBody, posts it form-encoded to the
 * server named in the default shared preferences, and parses the JSON reply. A newer pending user
 * agreement in the reply is recorded through AccountUtil. On success the user row is created or
 * updated by user name, setUserSettings replaces its settings, and DealerService is started. The
 * receiver then gets RESULT_OK with Bundle.EMPTY, or RESULT_CANCELED with an error-message extra.
 */
package com.bramerix.mobileinspect.app.mi.service;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;

import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.dao.AppUserDao;
import com.bramerix.mobileinspect.app.mi.database.model.AppUser;
import com.bramerix.mobileinspect.app.mi.database.model.UserSetting;
import com.bramerix.mobileinspect.app.mi.util.AccountUtil;
import com.bramerix.mobileinspect.app.mi.util.AppUtil;
import com.bramerix.mobileinspect.app.mi.util.LogUtil;
import com.bramerix.mobileinspector.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.ForeignCollection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * IntentService handles each start intent in turn on its worker thread, so the blocking network
 * and database calls below stay off the UI thread.
 */
public class AccountAuthenticatorService extends IntentService {
    private static final String TAG = LogUtil.makeLogTag(AccountAuthenticatorService.class);
    /**
     * Callers put the user name, password and a ResultReceiver under these keys; the receiver may
     * be left out, since a result is sent only when it is non-null.
     */
    public static final String EXTRA_USER_NAME = "com.bramerix.android.mi.extra.USER_NAME";
    public static final String EXTRA_PASSWORD = "com.bramerix.android.mi.extra.PASSWORD";
    public static final String EXTRA_STATUS_RECEIVER =
            "com.bramerix.android.mi.extra.STATUS_RECEIVER";

    public AccountAuthenticatorService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String username = intent.getStringExtra(EXTRA_USER_NAME);
        String password = intent.getStringExtra(EXTRA_PASSWORD);
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_STATUS_RECEIVER);

        // The credentials travel twice: inside the XML form field below and as query parameters of
        // the URL built further down.
        String bodyXml = requestBody(username, password);
        List<NameValuePair> url_parameters = new ArrayList<NameValuePair>();
        url_parameters.add(new BasicNameValuePair("XML", bodyXml));

        // Bundle.EMPTY doubles as the success marker, because the final send compares by identity;
        // every failure path must replace it with a new Bundle.
        Bundle result = Bundle.EMPTY;
        try {
            UrlEncodedFormEntity encoded_url_parameters = new UrlEncodedFormEntity(url_parameters);
            SharedPreferences mi_prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // An unset or empty server_name preference falls back to the default host.
            String server = mi_prefs.getString("server_name","");
            if (server.equals(""))
                server = "mobile.inspectserver.example";
            StringBuilder sb = new StringBuilder();
            String server_url = "http://" + server + "//mobilerequest.do?method=handleLogin&username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
            LogUtil.LOGD(TAG, "Logging in to " + server + " as " + username);
            URL url = new URL(server_url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            // A redirect reply is not followed; its body is what gets read and parsed below, which
            // normally fails as JSON and is reported as an error.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset", "utf-8");
            // The length is the byte count of the URL-encoded form that writeTo sends just after,
            // so the two must come from the same entity.
            connection.setRequestProperty("Content-Length", "" + encoded_url_parameters.getContentLength());
            connection.setUseCaches(false);

            OutputStream os = connection.getOutputStream();
            encoded_url_parameters.writeTo(os);
            os.flush();

            // Reading the input stream waits for the reply; an HTTP error status makes
            // getInputStream throw IOException, handled by the IOException branch.
            BufferedReader r = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            String line = "";
            // readLine drops line breaks, so the reply is joined into one string, which JSON
            // parsing does not mind.
            while ((line = r.readLine()) != null) {
                sb.append(line);
            }
            connection.disconnect();
            Gson gson = new Gson();
            JSONObject json = new JSONObject(new JSONTokener(sb.toString()));
            // Both keys are required: a reply missing either throws JSONException and is reported
            // with that exception's text.
            boolean success = json.getBoolean("success");
            String message = json.getString("message");
            try {
                // getJSONObject throws when the key is absent, so the empty catch below is how a
                // reply without an agreement is skipped; agreement handling runs whether or not
                // login succeeded.
                JSONObject pendingAgreement = json.getJSONObject("pendingAgreement");
                if(pendingAgreement!=null) {
                    /*
                    Only flag an agreement that is newer than the version already stored.
                     */
                    long versionNum = pendingAgreement.getLong("version_id");
                    long currentVersionNum = AccountUtil.getUserAgreementVersion(this);
                    int id = pendingAgreement.getInt("id");
                    String agreementUrl = pendingAgreement.getString("file_s3_url");
                    // All three must hold, e.g. stored version 3, reply version 4, id 12 and a
                    // non-empty URL sets the flags, while reply version 3 or id 0 changes nothing.
                    // Storing the version means the same agreement is not flagged again on the
                    // next login.
                    if(id>0 && versionNum > currentVersionNum && agreementUrl.length()>0) {
                        AccountUtil.setUserAgreementVersion(this,versionNum);
                        AccountUtil.setUserAgreementUrl(this,agreementUrl);
                        AccountUtil.setUserAgreementId(this,id);
                        AccountUtil.setNeedUserAgreement(this,true);
                    }
                }
            }catch(Exception e){
                /*
                no pending agreement in the response, nothing to set.
                 */
            }
            if(success) {
                Type listType = new TypeToken<List<AppUser>>(){}.getType();
                // Gson maps the whole reply onto AppUser by field name; the user name is then
                // taken from the request, not the reply.
                AppUser appusr = gson.fromJson(sb.toString(), AppUser.class);
                appusr.username = username;
                AppUser found_app_usr = AppUserDao.findUserByUserName(username);
                // When a row with this user name exists, the reply object takes its place but
                // keeps the stored id, so update overwrites that row rather than adding a second
                // one.
                if(found_app_usr != null){
                    int orig_id = found_app_usr.getId(); // keep the id of the stored user
                    found_app_usr = appusr;
                    found_app_usr.firstname = appusr.firstname;
                    found_app_usr.lastname = appusr.lastname;
                    found_app_usr.password = appusr.password;
                    found_app_usr.allow_pass_all = appusr.allow_pass_all;
                    found_app_usr.dealer_name = appusr.dealer_name;
                    found_app_usr.dealer_id = appusr.dealer_id;
                    found_app_usr.listing_defaults_flag = appusr.listing_defaults_flag;
                    found_app_usr.setId(orig_id);
                    Database.update(found_app_usr);
                    AccountUtil.setUserName(this, found_app_usr.username);
                    // Settings are written after the user row, so their foreign key refers to a
                    // stored user.
                    setUserSettings(appusr, json);
                }else{
                    Database.create(appusr);
                    AccountUtil.setUserName(this, appusr.username);
                    setUserSettings(appusr, json);
                }
                // Dealers are fetched only after a successful login, once the user name has been
                // saved.
                Intent retrieve_dealers = new Intent(this, DealerService.class);
                startService(retrieve_dealers);
                result = Bundle.EMPTY;
            }else{
                result = new Bundle();
                // A refusal by the server passes the server's own message to the caller.
                result.putString("com.bramerix.android.mi.extra.ERR_MSG",message);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            result = new Bundle();
            result.putString("com.bramerix.android.mi.extra.ERR_MSG",e.toString());
        } catch (ProtocolException e) {
            e.printStackTrace();
            result = new Bundle();
            result.putString("com.bramerix.android.mi.extra.ERR_MSG",e.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            result = new Bundle();
            result.putString("com.bramerix.android.mi.extra.ERR_MSG",e.toString());
        } catch (IOException e) {
            e.printStackTrace();
            result = new Bundle();
            result.putString("com.bramerix.android.mi.extra.ERR_MSG",e.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            result = new Bundle();
            result.putString("com.bramerix.android.mi.extra.ERR_MSG",e.toString());
        }

        if(receiver != null) {
            if(result == Bundle.EMPTY)
                receiver.send(Activity.RESULT_OK, result);
            else
                receiver.send(Activity.RESULT_CANCELED, result);
        }

    }

    /**
     * If cdemoProperties is absent, getString throws before anything is deleted and existing
     * settings stay; if it is present but not an array, the delete has already run and the user is
     * left with no settings.
     */
    private void setUserSettings(AppUser app_user, JSONObject json) {
        Gson gson = new Gson();
        try {
            String parsed_response_content = json.getString("cdemoProperties");
            // The delete has no filter, so settings of every stored user are removed, not only
            // those of app_user.
            Database.deleteAll(UserSetting.class);
            // Adding to this ORMLite foreign collection inserts each setting into the database as
            // it is added.
            ForeignCollection settingsCollection = Database.getHelper().getDao(AppUser.class).getEmptyForeignCollection("userSettings");
            Type listType = new TypeToken<List<UserSetting>>(){}.getType();
            JSONArray propertiesJSONArray = json.getJSONArray("cdemoProperties");
            for(int i = 0; i<propertiesJSONArray.length(); i++){
                JSONObject json_data = propertiesJSONArray.getJSONObject(i);
                String settingString = json_data.toString();
                UserSetting user_setting = gson.fromJson(settingString, UserSetting.class);
                // The back reference must be set before add, since the insert fills the
                // owning-user column from it.
                user_setting.appUser = app_user;
                settingsCollection.add(user_setting);
            }
            app_user.setUserSettings(settingsCollection);
            Database.update(app_user);
        } catch (JSONException e2) {
            e2.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The template's format specifiers take these eight values in order: user name, password, user
     * agent, device id, device type, app name, version name and build number.
     */
    public String requestBody(String username, String password){
        String xml_template = getString(R.string.user);
        return String.format(xml_template,username,password, AppUtil.getUserAgent(this), AppUtil.getDeviceId(this), AppUtil.getDeviceType(), AppUtil.getAppName(this), AppUtil.getVersionName(this), AppUtil.getBuildNumber(this));
    }
}
