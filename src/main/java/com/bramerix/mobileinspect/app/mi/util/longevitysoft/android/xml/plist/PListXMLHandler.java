/*
 * Turns SAX callbacks into a PList tree, using a stack of open containers. Opening a dict or array
 * adds the container to its parent and pushes it, and closing pops it. Leaf elements are built at
 * their closing tag from the text gathered since the last tag. They go into the innermost
 * container, under the latest key if that container is a dict. The first value outside any
 * container becomes the root.
 */
package com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist;

import com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.Array;
import com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.Dict;
import com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.False;
import com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.PList;
import com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.PListObject;
import com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.Real;
import com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.True;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Builds the PList tree from the SAX events of an Apple plist document. The plist is set only
 * when the closing plist tag is reached.
 */
public class PListXMLHandler extends DefaultHandler {

	private PList plist;
	private PListObject root;
	private String key;
	/**
	 * The innermost open dict or array is on top; the stack is empty when no container is open.
	 */
	private final Deque<PListObject> open = new ArrayDeque<PListObject>();
	private final StringBuilder text = new StringBuilder();

	public PList getPlist() {
		return plist;
	}

	/** The plist DTD named in the DOCTYPE is not fetched. */
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Drops whitespace gathered since the previous tag, such as the indentation before a
		// string element.
		text.setLength(0);
		if ("dict".equals(qName) || "array".equals(qName)) {
			PListObject container = "dict".equals(qName) ? new Dict() : new Array();
			// Added to its parent before the push, so it lands under the current key and not
			// inside itself.
			add(container);
			open.push(container);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String value = text.toString();
		text.setLength(0);
		if ("key".equals(qName)) {
			// Held until the next key; a nested dict overwrites it, but the parent already stored
			// the nested dict when it opened.
			key = value;
		} else if ("string".equals(qName)) {
			add(new com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.String(value));
		} else if ("integer".equals(qName)) {
			// Integer.valueOf throws NumberFormatException on text that is not a whole number.
			add(new com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.Integer(Integer.valueOf(value.trim())));
		} else if ("real".equals(qName)) {
			add(new Real(Float.valueOf(value.trim())));
		} else if ("true".equals(qName)) {
			add(new True());
		} else if ("false".equals(qName)) {
			add(new False());
		} else if ("dict".equals(qName) || "array".equals(qName)) {
			open.pop();
		} else if ("plist".equals(qName)) {
			plist = new PList(root);
		}
	}

	/** Puts a value into the innermost open array, or under the last key of the open dict. */
	private void add(PListObject value) {
		PListObject container = open.peek();
		// ArrayDeque.peek returns null when the stack is empty, so a top-level value becomes the
		// root, and a later one would replace it.
		if (container == null) {
			root = value;
		} else if (container instanceof Array) {
			((Array) container).add(value);
		} else {
			((Dict) container).put(key, value);
		}
	}
}
