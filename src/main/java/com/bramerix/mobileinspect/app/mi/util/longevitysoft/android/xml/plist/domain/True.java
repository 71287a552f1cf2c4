/*
 * A stateless node: its type is TRUE and getValue always gives Boolean.TRUE, so every instance
 * carries the same value.
 */
package com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain;

/**
 * The plist <true/> value.
 */
public class True implements PListObject {

	private static final long serialVersionUID = 1L;

	public PListObjectType getType() {
		return PListObjectType.TRUE;
	}

	public Boolean getValue() {
		return Boolean.TRUE;
	}
}
