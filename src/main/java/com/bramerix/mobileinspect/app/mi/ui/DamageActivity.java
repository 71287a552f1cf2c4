/*
 * Shows a DamageFragment filling the whole content area, with the action bar's up arrow and title
 * turned on.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.bramerix.mobileinspect.app.mi.util.LogUtil;

public class DamageActivity extends BaseActivity {
	
	@SuppressWarnings("unused")
    private static final String TAG = LogUtil.makeLogTag(DamageActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
      
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

	    FragmentManager fm = getSupportFragmentManager();
	    Fragment fragment = fm.findFragmentById(android.R.id.content);
	    
	     // After a rotation the fragment manager restores the earlier fragment, so a new one is
	     // added only on first creation and two never stack.
	     if (fragment == null) {
	    	DamageFragment list = new DamageFragment();
	        fm.beginTransaction().add(android.R.id.content, list).commit();
	     }
    }
}
