/*
 * Wraps the Float that the handler parses from a real element's trimmed text; it is single
 * precision, so a value like 0.1 is held only approximately.
 */
package com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain;

/**
 * A plist real value.
 */
public class Real implements PListObject {

	private static final long serialVersionUID = 1L;

	private final Float value;

	public Real(Float value) {
		this.value = value;
	}

	public PListObjectType getType() {
		return PListObjectType.REAL;
	}

	public Float getValue() {
		return value;
	}
}
