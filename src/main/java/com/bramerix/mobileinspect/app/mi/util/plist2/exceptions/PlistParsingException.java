/*
 * Checked exception without message or cause, thrown when parsing yields no PList.
 */
package com.bramerix.mobileinspect.app.mi.util.plist2.exceptions;

public class PlistParsingException extends Exception {

	/**
	 * auto-generated serial version uuid.
	 */
	private static final long	serialVersionUID	= -8737490158856372871L;

}
