/*
 * Hosts AnswerViewFragment as the whole content view, with up navigation and, when SSO is enabled,
 * the SSO header. BaseActivity handles the sign-in check and tracking.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.bramerix.mobileinspect.app.mi.MiConstant;
import com.bramerix.mobileinspect.app.mi.util.AppUtil;
import com.bramerix.mobileinspect.app.mi.util.LogUtil;

public class AnswerViewActivity extends BaseActivity {

	@SuppressWarnings("unused")
	private static final String TAG = LogUtil.makeLogTag(QuestionListActivity.class);
	    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if(MiConstant.isSsoEnabled()) {
	        AppUtil.getSSOHeader(this);
        }
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the fragment, so one is added
        // only when none exists.
        if (fm.findFragmentById(android.R.id.content) == null) {
            AnswerViewFragment list = new AnswerViewFragment(); 
            fm.beginTransaction().add(android.R.id.content, list).commit();
        }
    }	
}
