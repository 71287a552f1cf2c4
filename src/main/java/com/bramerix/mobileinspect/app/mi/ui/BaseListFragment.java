package com.bramerix.mobileinspect.app.mi.ui;

import com.actionbarsherlock.app.SherlockListFragment;

// common base for the app's list fragments
public class BaseListFragment extends SherlockListFragment {
}
