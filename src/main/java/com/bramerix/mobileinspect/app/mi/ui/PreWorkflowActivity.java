package com.bramerix.mobileinspect.app.mi.ui;

import android.os.Bundle;

/**
 * Activity used to show the Pre-Workflow Checks screen;
 *
 */
public class PreWorkflowActivity extends BaseActivity {
    /**
     * Only forwards to BaseActivity, with no setup of its own.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
