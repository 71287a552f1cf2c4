/*
 * Reads package details, build fields and the telephony device id for callers, saves the chosen
 * server name in the default shared preferences, and puts a custom header view in an activity's
 * action bar. The package-based getters share getPackageInfo and swallow NameNotFoundException.
 * When the lookup fails, the string getters return null and the number getters return 0. Every
 * member is static, and the private constructor stops the class from being instantiated.
 */
package com.bramerix.mobileinspect.app.mi.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;

import com.bramerix.mobileinspect.app.mi.MiConstant;
import com.bramerix.mobileinspect.app.mi.ui.BaseActivity;
import com.bramerix.mobileinspector.R;

public class AppUtil {
    /**
     * Returns the package's versionName, the same value getVersionName returns, or null if the
     * package lookup fails.
     */
    public static String getUserAgent(Context context) {
        String result = null;
        try {
            PackageInfo pInfo = getPackageInfo(context);
            result = pInfo.versionName;
        } catch (NameNotFoundException e) {
        }
        return result;
    }

    public static String getAppName(Context context) {
        String result = null;
        try {
            PackageInfo pInfo = getPackageInfo(context);
            result = pInfo.packageName;
        } catch (NameNotFoundException e) {
        }
        return result;
    }

    public static String getVersionName(Context context) {
        String result = null;
        try {
            PackageInfo pInfo = getPackageInfo(context);
            result = pInfo.versionName;
        } catch (NameNotFoundException e) {
        }
        return result;
    }

    /**
     * Returns versionCode, or 0 when the package lookup throws.
     */
    public static int getBuildNumber(Context context) {
        int result = 0;
        try {
            PackageInfo pInfo = getPackageInfo(context);
            result = pInfo.versionCode;

        } catch (NameNotFoundException e) {
        }
        return result;
    }

    /**
     * Returns the platform API level from Build.VERSION.SDK_INT. The 0 default is kept only if
     * reading that field throws.
     */
    public static int getOS(Context context) {
        int result = 0;
        try {
            result = Build.VERSION.SDK_INT;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Joins manufacturer and model with no separator and skips whichever is null. For example,
     * "ABC" and "X1" give "ABCX1", and a null model gives just "ABC".
     */
    public static String getDeviceType(Context context) {
        String result = "";
        String manu = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (manu != null) {
            result += manu;
        }

        if (model != null) {
            result += model;
        }
        return result;
    }

    /**
     * Returns the release string, or an empty string when it is null.
     */
    public static String getDeviceOS() {
        String result = "";
        String android_version = android.os.Build.VERSION.RELEASE;
        if (android_version != null) {
            result = android_version;
        }
        return result;
    }

    private static PackageInfo getPackageInfo(Context context)
            throws NameNotFoundException {
        // Looks up this app's own package with flags 0, so only the basic PackageInfo fields are
        // filled in.
        PackageManager manager = context.getPackageManager();
        return manager.getPackageInfo(context.getPackageName(), 0);
    }

    public static String getDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    /**
     * Unlike getDeviceType(Context), this joins brand, product and device with hyphens and cuts
     * the result to 32 characters. A 40-character result keeps only its first 32 characters.
     */
    public static String getDeviceType() {
        StringBuilder sb = new StringBuilder();
        sb.append(Build.BRAND).append("-").append(Build.PRODUCT).append("-").append(Build.DEVICE);
        String device_type = sb.toString();
        if (device_type.length() > 32) {
            device_type = device_type.substring(0, 32);
        }
        return device_type;

    }

    public static void setServerPreference(Context context, String server) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(MiConstant.PREF_SERVER_NAME, server);
        // commit() writes synchronously, so a later read of MiConstant.PREF_SERVER_NAME sees the
        // new server.
        editor.commit();
    }

    private AppUtil() {

    }

    /**
     * Show the branded header in the action bar
     */
    public static void getSSOHeader(BaseActivity baseActivity){
        // Inflating with a null parent discards the layout root's own layout parameters, so
        // setCustomView applies the action bar's defaults.
        LayoutInflater layout_inflater = LayoutInflater.from(baseActivity);
        View customNav = layout_inflater.inflate(R.layout.manheim_header_layout,null);
        // Custom display has to be enabled, or the view set on the next line is not shown. A
        // transparent colour is then set as the icon so that no icon is drawn.
        baseActivity.getSupportActionBar().setDisplayShowCustomEnabled(true);
        baseActivity.getSupportActionBar().setCustomView(customNav);
        baseActivity.getSupportActionBar().setIcon(android.R.color.transparent);
    }
}
