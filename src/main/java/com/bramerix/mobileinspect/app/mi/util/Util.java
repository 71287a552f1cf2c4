/*
 * Small helpers: a null-tolerant equality test, access to the app's default SharedPreferences, a
 * persisted first-run flag and a dp-to-pixel conversion.
 */
package com.bramerix.mobileinspect.app.mi.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Util {

	/**
	 * Two nulls are equal and a null never equals a non-null; otherwise a's equals decides.
	 */
	public static boolean equalsIgnoresNull(Object a, Object b) {
		if ((a == null) && (b == null)) {
			return true;
		} else if ((a != null) && (b != null)) {
			return a.equals(b);
		} else {
			return false;
		}
	}
	
	public static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Var saved in shared prefs under this name keeps track of whether the
	 * app has been run before.
	 */
	private static final String IS_FIRST = "is_first";

	/**
	 * This method returns true if the application appears to be running
	 * for the first time, and false otherwise. However, even on the first
	 * run, it is possible that the sign in form is dismissed without
	 * signing in, and thus, this method would return true several times
	 * before eventually returning false.
	 * 
	 * @param context
	 * @return true on a first run
	 */
	public static boolean isFirst(Context context) {
		SharedPreferences prefs = getPrefs(context);
		// The flag reads as true until setFirst(context, false) is stored, so every call returns
		// true before that.
		boolean first = prefs.getBoolean(IS_FIRST, true);
		if (first == false) {
			setFirst(context, false);
		}
		return first;
	}

	/**
	 * Set true if this is the first start.
	 * 
	 * @param context
	 * @param first
	 */
	public static void setFirst(Context context, boolean first) {
		SharedPreferences prefs = Util.getPrefs(context);
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(IS_FIRST, first);
		// commit writes synchronously, so the new value is saved before the method returns.
		editor.commit();
	}
	
	/**
	 * An instance method, so callers need a Util object. Adding 0.5 rounds to nearest: 7 dp at
	 * density 1.5 is 10.5 and becomes 11.
	 */
	public int convertDpToPx(Context context, float padding_in_dp){
		// Convert the dps to pixels, based on density scale
		final float scale = context.getResources().getDisplayMetrics().density;
		int padding_in_px = (int) (padding_in_dp * scale + 0.5f);
		
		return padding_in_px;
	}
}
