/*
 * Keeps the signed-in user name and the user-agreement state in the app's default shared
 * preferences, and starts either the sign-in screens or the token service. isAuthenticated reads
 * the same user-name key that setUserName writes and signOut clears, so being signed in means only
 * that this stored string is non-empty. Each setter uses commit(), which writes synchronously, so
 * a getter called right afterwards sees the new value. The agreement flag, version, id and URL
 * each have their own key and are read back with defaults of false, 0, 0 and an empty string.
 */
package com.bramerix.mobileinspect.app.mi.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bramerix.mobileinspect.app.mi.MiConstant;
import com.bramerix.mobileinspect.app.mi.service.AccountAuthenticatorService;
import com.bramerix.mobileinspect.app.mi.ui.AccountActivity;
import com.bramerix.mobileinspect.app.mi.ui.SSOInitialLoginActivity;

public class AccountUtil
{

    private static final String TAG                         = LogUtil.makeLogTag(AccountUtil.class);
    private static final String PREF_USER_NAME              = "username";

    private static final String PREF_USER_AGREEMENT_URL     = "user_agreement_url";
    /**
     * Public, unlike the other preference keys, so code outside this class can refer to the same
     * agreement key.
     */
    public static final String  PREF_USER_AGREEMENT         = "user_agreement";
    private static final String PREF_USER_AGREEMENT_VERSION = "user_agreement_version";
    private static final String PREF_USER_AGREEMENT_ID      = "user_agreement_id";

    public static final String  TRYOUT_VIN                  = "1GCHK231X3F166668";
    public static final String  TRYOUT_USER                 = "tryout";
    public static final String  TRYOUT_PASSWORD             = "TRYOUT_PASSWORD_PLACEHOLDER";

    private AccountUtil()
    {
    }

    /**
     * Returns false when no name was ever stored (getString yields null), after signOut, and also
     * when an empty string was stored.
     */
    public static boolean isAuthenticated(Context context) {
        return !TextUtils.isEmpty(getUserName(context));
    }

    /**
     * Picks the screen from MiConstant.isSsoEnabled(). Only the non-SSO path forwards
     * finish_intent as an extra, so in SSO mode that intent is not passed on.
     */
    public static void startAuthenticationFlow(Context context, Intent finish_intent) {
        if (!MiConstant.isSsoEnabled()) {
            Intent login_flow = new Intent(context, AccountActivity.class);
            // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity; the
            // SSO branch below does not add it.
            login_flow.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            login_flow.putExtra("com.decoder.android.mi.extra.FINISH_INTENT", finish_intent);
            context.startActivity(login_flow);
        }
        else {
            Intent sso_login_flow = new Intent(context, SSOInitialLoginActivity.class);
            context.startActivity(sso_login_flow);
        }
    }

    /**
     * Passes the credentials and the receiver to AccountAuthenticatorService as intent extras and
     * returns at once. The outcome arrives later through serviceReceiver rather than being
     * returned here.
     */
    public static void tryAuthenticate(Activity activity,
                                       DetachableResultReceiver serviceReceiver,
                                       String userName,
                                       String password)
    {
        Intent getTokenIntent = new Intent(activity, AccountAuthenticatorService.class);
        getTokenIntent.putExtra("com.bramerix.android.mi.extra.USER_NAME", userName);
        getTokenIntent.putExtra("com.bramerix.android.mi.extra.PASSWORD", password);
        getTokenIntent.putExtra("com.bramerix.android.mi.extra.STATUS_RECEIVER", serviceReceiver);
        activity.startService(getTokenIntent);
    }

    public static void setUserName(Context context, String userName) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // commit() is synchronous, so isAuthenticated reflects the new name as soon as this
        // returns.
        sp.edit().putString(PREF_USER_NAME, userName).commit();
    }

    public static String getUserName(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(PREF_USER_NAME, null);
    }

    public static void setNeedUserAgreement(Context context, boolean needAgreement) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean(PREF_USER_AGREEMENT, needAgreement).commit();
    }

    public static boolean getNeedUserAgreement(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false, so until true has been stored through setNeedUserAgreement, no
        // agreement is reported as needed.
        return sp.getBoolean(PREF_USER_AGREEMENT, false);
    }

    public static void setUserAgreementVersion(Context context, long version) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putLong(PREF_USER_AGREEMENT_VERSION, version).commit();
    }

    public static long getUserAgreementVersion(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when no version has been stored yet.
        return sp.getLong(PREF_USER_AGREEMENT_VERSION, 0);
    }

    public static void setUserAgreementId(Context context, long id) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putLong(PREF_USER_AGREEMENT_ID, id).commit();
    }

    public static long getUserAgreementId(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getLong(PREF_USER_AGREEMENT_ID, 0);
    }

    public static void setUserAgreementUrl(Context context, String userAgreementUrl) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString(PREF_USER_AGREEMENT_URL, userAgreementUrl).commit();
    }

    public static String getUserAgreementUrl(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns an empty string rather than null when nothing is stored, unlike getUserName.
        return sp.getString(PREF_USER_AGREEMENT_URL, "");
    }

    public static void signOut(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Putting null through putString removes the key, so getUserName falls back to its null
        // default and isAuthenticated turns false. The agreement keys are left as they were.
        sp.edit().putString(PREF_USER_NAME, null).commit();
    }

    public interface AuthenticationCallback
    {
        public void onAuthenticationTokenAvailable(String token);

        public boolean shouldCancelAuthentication();
    }

}
