/*
 * Empty subclass of the Sherlock fragment that gives fragments a common base type.
 */
package com.bramerix.mobileinspect.app.mi.compat.actionbar;

import com.actionbarsherlock.app.SherlockFragment;

public class ActionBarFragment extends SherlockFragment {

}
