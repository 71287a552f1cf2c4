/*
 * Holds the root that the handler passes at the closing plist tag; the root is fixed at
 * construction and never replaced.
 */
package com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain;

/**
 * A parsed plist document: its single root node, or null for an empty plist.
 */
public class PList {

	private final PListObject rootElement;

	public PList(PListObject rootElement) {
		this.rootElement = rootElement;
	}

	public PListObject getRootElement() {
		return rootElement;
	}
}
