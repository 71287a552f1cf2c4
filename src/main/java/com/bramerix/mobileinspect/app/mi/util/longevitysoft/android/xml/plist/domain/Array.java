/*
 * An ArrayList of nodes that is itself a node, so arrays nest inside arrays and dicts and report
 * ARRAY.
 */
package com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain;

import java.util.ArrayList;

/**
 * A plist array: its values in document order.
 */
public class Array extends ArrayList<PListObject> implements PListObject {

	private static final long serialVersionUID = 1L;

	public PListObjectType getType() {
		return PListObjectType.ARRAY;
	}
}
