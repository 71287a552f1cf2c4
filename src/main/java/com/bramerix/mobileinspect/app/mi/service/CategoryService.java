/*
 * Refreshes the stored category tree for the current user from the server and tells listeners when
 * it is done. onHandleIntent reads two flags from the extras, then getCategoryFromServer builds a
 * GET URL with user, dealer and device details, deletes all stored categories once a response
 * arrives, and stores the parsed tree through the recursive addCategories. notifyObserver picks
 * the broadcast from the flags: a clone action, the general new-category action with any error, or
 * none for the initial refresh. HandlerException and its subclass are IOException types carrying a
 * message and an optional cause.
 */
package com.bramerix.mobileinspect.app.mi.service;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.model.Category;
import com.bramerix.mobileinspect.app.mi.util.AccountUtil;
import com.bramerix.mobileinspect.app.mi.util.AppUtil;
import com.bramerix.mobileinspect.app.mi.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class CategoryService extends BaseIntentService {
    private static final String TAG = LogUtil.makeLogTag(DealerService.class);
    private boolean called_from_clone=false;
    private boolean called_from_account_activity;
    String error = null;

    public CategoryService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Bundle extras = intent.getExtras();
        // Reset for each intent, so a clone request does not carry over to a later intent that has
        // no extras.
        called_from_clone = false;
        if(extras != null){
            called_from_clone = extras.getBoolean("CALLED_FROM_CLONE");
            called_from_account_activity = extras.getBoolean("CATEGORY_INITIAL_REFRESH");
        }
        try {
            getCategoryFromServer();
        } catch (IOException e) {
            // The exception text is kept in error and sent with the new-category broadcast.
            error = e.toString();
            notifyObserver();
        }
    }


    public void getCategoryFromServer() throws IOException {
        String username = Mi.Current.Username();
        String server_name = Mi.Current.Server();
        // An empty server name falls back to the default host, which is also saved through
        // AppUtil.setServerPreference.
        if (server_name.equals("")) {
            server_name = "mobile.inspectserver.example";
            AppUtil.setServerPreference(this, server_name);
        }

        StringBuilder server_url = new StringBuilder();
        server_url.append("http://" + server_name + "/mobilerequest.do?method=getCategoriesForUser&operator_id="+username);

        String language = Locale.getDefault().getDisplayLanguage();
        if(language != null){
            if(language.equals("English")){
                server_url.append("&device_lang=EN");
            }
            else if (language.equals("fran\u00e7ais")){
                server_url.append("&device_lang=FR");
            }
        }

        // A dealer id of -1 or below means none, and party_id is left off.
        if(Mi.Current.getDealer_id()>-1)
            server_url.append("&party_id="+ Mi.Current.getDealer_id());

        // Each device detail is appended only when available: non-null strings, and an OS value
        // above -1.
        if(AppUtil.getDeviceId(this)!=null){
            server_url.append("&deviceId="+AppUtil.getDeviceId(this));
        }
        if(AppUtil.getVersionName(this)!=null)
            server_url.append("&miapp_version="+AppUtil.getVersionName(this));
        if(AppUtil.getAppName(this)!=null)
            server_url.append("&miapp_name="+AppUtil.getAppName(this));
        if(AppUtil.getDeviceType()!=null)
            server_url.append("&device_type="+AppUtil.getDeviceType());
        if(AppUtil.getOS(this)>-1)
            server_url.append("&miapp_os="+AppUtil.getOS(this));
        // fails early on a malformed address
        URL url = new URL(server_url.toString());
        HttpUriRequest request = new HttpGet(server_url.toString());
        HttpClient client = new DefaultHttpClient();
        HttpResponse response = client.execute(request);
        // Stored categories are deleted as soon as a response arrives, before the body is checked;
        // a null entity leaves the table empty and sends no broadcast.
        Database.deleteAll(Category.class);

        HttpEntity entity = response.getEntity();
        if (entity != null) {
            InputStream instream = entity.getContent();
            try {
                Gson gson = new Gson();
                String json = readInputStream(instream);
                Type collectionType = new TypeToken<List<Category.Json>>(){}.getType();
                // Gson yields null for an empty body, storing nothing; a malformed body is logged
                // and treated as an empty list. An IOException while reading passes through
                // finally, which notifies once, and onHandleIntent then notifies again with the
                // error.
                List<Category.Json> categories = gson.fromJson(json, collectionType);
                instream.close();
                if (categories != null) addCategories(categories);
            }catch(JsonSyntaxException e){
                LogUtil.LOGE(TAG,e.getLocalizedMessage()+":"+e.getCause());
                addCategories(Collections.<Category.Json> emptyList());
            }finally {
                notifyObserver();
            }
        }
    }

    /**
     * Clone requests come first and get ACTION_CATEGORIES_FILLED without an error; otherwise,
     * unless this was the initial refresh, ACTION_NEW_CATEGORY goes out with any error and the
     * service stops itself.
     */
    private void notifyObserver() {
        if(called_from_clone) {
            Intent intent_from_clone = new Intent("com.bramerix.android.mi.ACTION_CATEGORIES_FILLED");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent_from_clone);
        }
        else if(!called_from_account_activity){
            Intent intent = new Intent("com.bramerix.android.mi.ACTION_NEW_CATEGORY");
            if(error != null){
                intent.putExtra("error", error);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            stopSelf();
        }
    }

    /**
     * Flattens the tree depth first, each node stored before its children under the saved account
     * user name; parent_cat_id and level are copied so the hierarchy can be rebuilt. E.g. A with
     * children B and C, and B with child D, is stored as A, B, D, C.
     */
    private void addCategories(List<Category.Json> categories){
        for(Category.Json json : categories){
            Category c = new Category();
            c.cat_id = json.cat_id;
            c.parent_cat_id = json.parent_cat_id;
            c.description = json.description;
            c.level = json.level;
            c.icon_url = json.icon_url;
            c.username = AccountUtil.getUserName(this);
            Database.create(c);
            if(json.children!=null && !json.children.isEmpty()){
                addCategories(json.children);
            }
        }
    }

    private void saveCategory(Category category) {
        boolean not_exist = Database.findBy(Category.class,"catId",category.cat_id).isEmpty();
        if(not_exist)
            Database.create(category);
        else
            Database.update(category);
    }

    /**
     * Being IOException subclasses, these can be thrown wherever IOException is declared; the
     * cause is attached with initCause because only the message is passed up.
     */
    public static class HandlerException extends IOException {
        public HandlerException() {
        }

        public HandlerException(String message) {
            super(message);
        }

        public HandlerException(String message, Throwable cause) {
            super(message);
            initCause(cause);
        }

        public static class UnauthorizedException extends HandlerException {
            public UnauthorizedException() { }
            public UnauthorizedException(String message) { super(message); }
            public UnauthorizedException(String message, Throwable cause) { super(message, cause); }
        }

        @Override
        public String toString() {
            // With a cause, message X prints as X, a colon and space, then the cause's toString;
            // without one, just X.
            return getCause() != null ? getLocalizedMessage() + ": " + getCause() : getLocalizedMessage();
        }
    }
}
