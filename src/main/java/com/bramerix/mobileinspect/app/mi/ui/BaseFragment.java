/*
 * Shared base for the app's fragments, adding nothing to ActionBarFragment.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import com.bramerix.mobileinspect.app.mi.compat.actionbar.ActionBarFragment;

public class BaseFragment extends ActionBarFragment {}
