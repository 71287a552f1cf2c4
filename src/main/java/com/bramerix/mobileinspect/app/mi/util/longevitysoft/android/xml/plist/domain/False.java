/*
 * A stateless node: its type is FALSE and getValue always gives Boolean.FALSE, so every instance
 * carries the same value.
 */
package com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain;

/**
 * The plist <false/> value.
 */
public class False implements PListObject {

	private static final long serialVersionUID = 1L;

	public PListObjectType getType() {
		return PListObjectType.FALSE;
	}

	public Boolean getValue() {
		return Boolean.FALSE;
	}
}
