/*
 * Wraps a string element's text untrimmed, unlike integer and real values; the class name shadows
 * java.lang.String here, hence the qualified field type.
 */
package com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain;

/**
 * A plist string value.
 */
public class String implements PListObject {

	private static final long serialVersionUID = 1L;

	private final java.lang.String value;

	public String(java.lang.String value) {
		this.value = value;
	}

	public PListObjectType getType() {
		return PListObjectType.STRING;
	}

	public java.lang.String getValue() {
		return value;
	}
}
