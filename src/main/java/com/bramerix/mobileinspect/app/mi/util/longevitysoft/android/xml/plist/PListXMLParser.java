/*
 * Parses a stream with a new SAX parser from the platform factory and sends every event to the
 * handler, which must be set first.
 */
package com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Runs the platform's SAX parser over plist XML, feeding the handler set beforehand.
 */
public class PListXMLParser {

	private DefaultHandler handler;

	public void setHandler(DefaultHandler handler) {
		this.handler = handler;
	}

	public DefaultHandler getHandler() {
		return handler;
	}

	/**
	 * A document that is not well-formed leaves the handler without a plist, which
	 * CdemoPlistParser reports as PlistParsingException.
	 */
	public void parse(InputStream in) throws IllegalStateException, IOException {
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(in, handler);
		} catch (ParserConfigurationException e) {
			// A parser configuration failure becomes an unchecked IllegalStateException.
			throw new IllegalStateException(e);
		} catch (SAXException e) {
			// The exception is printed and swallowed, so parse returns normally and the caller
			// learns the outcome from the handler.
			e.printStackTrace();
		}
	}
}
