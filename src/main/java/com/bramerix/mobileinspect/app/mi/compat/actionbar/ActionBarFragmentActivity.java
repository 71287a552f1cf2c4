/*
 * Base fragment activity that, in white-label builds, replaces the Sherlock action bar content
 * with a custom header view and hides the icon; other builds keep the default bar. Subclasses get
 * this only by calling super.onCreate.
 */
package com.bramerix.mobileinspect.app.mi.compat.actionbar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.bramerix.mobileinspect.app.mi.MiConstant;
import com.bramerix.mobileinspector.R;

public class ActionBarFragmentActivity extends SherlockFragmentActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (MiConstant.isWhiteLabelApp()) {
      // Inflated with no parent, so the layout's root parameters are dropped and the action bar
      // sizes the view itself.
      View customNav = LayoutInflater.from(this).inflate(R.layout.manheim_header_layout, null);
      // Use Custom Nav Bar
      getSupportActionBar().setDisplayShowCustomEnabled(true);
      getSupportActionBar().setCustomView(customNav);
      getSupportActionBar().setIcon(android.R.color.transparent);
    }
  }

}
