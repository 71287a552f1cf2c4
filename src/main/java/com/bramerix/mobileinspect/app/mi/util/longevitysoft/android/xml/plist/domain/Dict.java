/*
 * A HashMap from key text to node that is itself a node reporting DICT; the document's key order
 * is not kept, and a repeated key keeps the last value put.
 */
package com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain;

import java.util.HashMap;

/**
 * A plist dict: values by key.
 */
public class Dict extends HashMap<java.lang.String, PListObject> implements PListObject {

	private static final long serialVersionUID = 1L;

	public PListObjectType getType() {
		return PListObjectType.DICT;
	}

	/** The value under the key, or null when the key is absent. */
	public PListObject getConfigurationObject(java.lang.String key) {
		return get(key);
	}

	/** The array under the key, or null when the key is absent or holds no array. */
	public Array getConfigurationArray(java.lang.String key) {
		PListObject value = get(key);
		// instanceof is false for null, so this one test covers the absent key as well.
		return value instanceof Array ? (Array) value : null;
	}
}
