/*
 * Hosts OptionSelectorFragment as the whole content view, with the action bar's up affordance
 * turned off.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.bramerix.mobileinspect.app.mi.util.LogUtil;

public class OptionSelectorActivity extends BaseActivity {
    private static final String TAG = LogUtil.makeLogTag(OptionSelectorActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        FragmentManager fm = getSupportFragmentManager();
        // Adds the fragment only when none is attached yet. A recreated activity therefore reuses
        // the restored fragment instead of stacking a second one.
        if (fm.findFragmentById(android.R.id.content) == null) {
            OptionSelectorFragment list = new OptionSelectorFragment();
            fm.beginTransaction().add(android.R.id.content, list).commit();
        }
    }
}
