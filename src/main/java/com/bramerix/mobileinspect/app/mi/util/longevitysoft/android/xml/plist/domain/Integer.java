/*
 * Wraps a boxed java.lang.Integer as a node of type INTEGER; the class name shadows
 * java.lang.Integer in this package, so the field type is fully qualified.
 */
package com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain;

/**
 * A plist integer value.
 */
public class Integer implements PListObject {

	private static final long serialVersionUID = 1L;

	private final java.lang.Integer value;

	public Integer(java.lang.Integer value) {
		this.value = value;
	}

	public PListObjectType getType() {
		return PListObjectType.INTEGER;
	}

	public java.lang.Integer getValue() {
		return value;
	}
}
