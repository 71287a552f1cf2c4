/*
 * Preference-screen counterpart of the fragment activity base: in white-label builds it puts a
 * custom header view into the Sherlock action bar and sets a transparent icon, otherwise the bar
 * is left as created.
 */
package com.bramerix.mobileinspect.app.mi.compat.actionbar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.bramerix.mobileinspect.app.mi.MiConstant;
import com.bramerix.mobileinspector.R;

public class ActionBarPreferenceActivity extends SherlockPreferenceActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (MiConstant.isWhiteLabelApp()) {
      View customNav = LayoutInflater.from(this).inflate(R.layout.manheim_header_layout, null);
      // Use Custom Nav Bar
      getSupportActionBar().setDisplayShowCustomEnabled(true);
      getSupportActionBar().setCustomView(customNav);
      // A transparent color resource used as the icon leaves the icon slot showing nothing.
      getSupportActionBar().setIcon(android.R.color.transparent);
    }
  }

}
