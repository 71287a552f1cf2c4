/*
 * getType returns the ordinal, STRING 0 through ARRAY 6, so reordering the constants renumbers
 * them.
 */
package com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain;

/**
 * The kinds of plist nodes.
 */
public enum PListObjectType {
	STRING, INTEGER, REAL, TRUE, FALSE, DICT, ARRAY;

	public int getType() {
		return ordinal();
	}
}
