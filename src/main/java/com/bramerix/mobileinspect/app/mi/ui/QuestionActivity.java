/*
 * Hosts the interactive checklist by placing a QuestionFragment in the activity's content area.
 * The action bar shows the title and no up affordance.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.bramerix.mobileinspect.app.mi.util.LogUtil;

/**
 * Activity used to show the Interactive Checklist screen.
 */
public class QuestionActivity extends BaseActivity {

    private static final String TAG = LogUtil.makeLogTag(QuestionListActivity.class);
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
         
        FragmentManager fm = getSupportFragmentManager();
        // After recreation, such as on rotation, the fragment manager has already restored the
        // fragment in android.R.id.content. This lookup finds it, so no second copy is added.
        Fragment fragment = fm.findFragmentById(android.R.id.content);

        // Add the question fragment unless one is already shown
        if (fragment == null) { 
        	QuestionFragment list = new QuestionFragment();
            fm.beginTransaction().add(android.R.id.content, list).commit();
        }
    }

}
