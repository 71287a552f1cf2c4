package com.bramerix.mobileinspect.app.mi.util.plist2;

import com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.PListXMLHandler;
import com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.PListXMLParser;
import com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.Array;
import com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.Dict;
import com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.False;
import com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.PList;
import com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.PListObject;
import com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.PListObjectType;
import com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.Real;
import com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.True;
import com.bramerix.mobileinspect.app.mi.util.plist2.exceptions.PlistParsingException;

import java.io.IOException;
import java.io.InputStream;

/**
 * An instance of this class represents a PLIST with valid XML content. To obtain an instance of this class you have to provide the class
 * with the constructor {@link #CdemoPlistParser(InputStream)}. If there is a problem while parsing the InputStream during the creation of
 * the class a {@link PlistParsingException} will be thrown. Furthermore an {@link IOException} could be thrown if there is something wrong
 * with the InputStream.
 * 
 */
public class CdemoPlistParser {

	/**
	 * attribute referencing the parsed PLIST by this class.
	 * 
	 * @uml.property name="pList"
	 * @uml.associationEnd
	 */
	private PList plist;

	/**
	 * constructor getting PList data as InputStream and parsing this PLIST to PList.
	 * 
	 * @param in
	 *            InputStream including valid PList XML data.
	 */
	public CdemoPlistParser(final InputStream in) throws IllegalStateException, IOException, PlistParsingException {
		// The handler must be set before parse so that parse events build the tree inside it. The
		// result is then read back from that same handler.
		final PListXMLHandler handler = new PListXMLHandler();
		final PListXMLParser parser = new PListXMLParser();
		parser.setHandler(handler);
		parser.parse(in);
		this.plist = ((PListXMLHandler) parser.getHandler()).getPlist();
		// A parse that yields no tree is reported as PlistParsingException. After construction,
		// plist is therefore never null.
		if (this.plist == null) {
			throw new PlistParsingException();
		}
	}

	/**
	 * gets the element with given identifier in a given dictionary. Attention: This method just gets elements in first layer of PList!
	 * 
	 * @param identifier
	 *            identifier of element to get.
	 * @param dictRootElement
	 *            Dictionary containing element to get.
	 * 
	 * @return element which is of type dict.
	 */
	public static Dict getDictElement(final String identifier, final Dict dictRootElement) {
		// Looks only in the given dictionary, not in nested ones. Gives null when the key is
		// absent or its value is not a dictionary. Nested dictionaries can be fetched here and
		// passed to the static getters below.
		PListObject object = dictRootElement.getConfigurationObject(identifier);
		final Dict dictValue;
		if ((object != null) && (object.getType().getType() == PListObjectType.DICT.getType())) {
			dictValue = (Dict) object;
		} else {
			dictValue = null;
		}
		return dictValue;
	}

	/**
	 * gets an array as PList root element.
	 * 
	 * @return the array given by root element.
	 */
	public Array getArrayRootElement() {
		// Gives null when the root is missing or is not an array, for example when it is a
		// dictionary.
		PListObject object = this.plist.getRootElement();
		final Array arrayRootElement;

		if ((object != null) && object.getType().equals(PListObjectType.ARRAY)) {
			arrayRootElement = (Array) object;
		} else {
			arrayRootElement = null;
		}
		return arrayRootElement;
	}

	/**
	 * gets the element with given identifier in the root element of PList. Attention: This method just gets elements in first layer of
	 * PList!
	 * 
	 * @param identifier
	 *            identifier of element to get.
	 * @return PList array at given key if key is valid, null elsewhere.
	 */
	public Array getArrayRootElement(final String identifier) {
		// Precondition: the root must be a dictionary. Any other root makes this cast throw
		// ClassCastException instead of returning null. The same holds for every root getter
		// below.
		final Dict rootElement = (Dict) this.plist.getRootElement();
		// The lookup uses getConfigurationArray. The type check below still turns a non-array
		// value into null.
		PListObject object = rootElement.getConfigurationArray(identifier);
		final Array arrayRootElement;

		if ((object != null) && object.getType().equals(PListObjectType.ARRAY)) {
			arrayRootElement = (Array) object;
		} else {
			arrayRootElement = null;
		}
		return arrayRootElement;
	}

	/**
	 * gets the element with given identifier in the root element of PList. Attention: This method just gets elements in first layer of
	 * PList!
	 * 
	 * @param identifier
	 *            identifier of element to get.
	 * @return PList boolean at given key if key is valid, null elsewhere.
	 */
	public Boolean getBooleanRootElement(final String identifier) {
		// True and false are separate plist node types, so both are checked. A missing key or a
		// value of another type gives null, not false.
		final Dict rootElement = (Dict) this.plist.getRootElement();
		PListObject object = rootElement.getConfigurationObject(identifier);
		final Boolean booleanValue;

		if ((object != null) && object.getType().equals(PListObjectType.TRUE)) {
			booleanValue = ((True) object).getValue();
		} else if ((object != null) && object.getType().equals(PListObjectType.FALSE))
			booleanValue = ((False) object).getValue();
		else
			booleanValue = null;

		return booleanValue;
	}

	/**
	 * gets the element with given identifier in the root element of PList. Attention: This method just gets elements in first layer of
	 * PList!
	 * 
	 * @param identifier
	 *            identifier of element to get.
	 * @return PList String at given key if key is valid, null elsewhere.
	 */
	public String getStringRootElement(final String identifier) {
		// Only a plist string node counts. A number stored under the key gives null rather than
		// its text.
		final Dict rootElement = (Dict) this.plist.getRootElement();
		PListObject object = rootElement.getConfigurationObject(identifier);
		final String stringValue;

		if ((object != null) && object.getType().equals(PListObjectType.STRING)) {
			stringValue = ((com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.String) object).getValue();
		} else {
			stringValue = null;
		}
		return stringValue;
	}

	/**
	 * gets the element with given identifier in the root element of PList. Attention: This method just gets elements in first layer of
	 * PList!
	 * 
	 * @param identifier
	 *            identifier of element to get.
	 * @return PList Integer at given key if key is valid, null elsewhere.
	 */
	public Integer getIntegerRootElement(final String identifier) {
		// Only an integer node counts. Unlike getFloatRootElement, a string holding digits is not
		// converted and gives null.
		final Dict rootElement = (Dict) this.plist.getRootElement();
		PListObject object = rootElement.getConfigurationObject(identifier);
		final Integer integerValue;

		if ((object != null) && object.getType().equals(PListObjectType.INTEGER)) {
			integerValue = ((com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.Integer) object).getValue();
		} else {
			integerValue = null;
		}
		return integerValue;
	}

	/**
	 * gets the element with given identifier in the root element of PList. Attention: This method just gets elements in first layer of
	 * PList!
	 * 
	 * @param identifier
	 *            identifier of element to get.
	 * @return PList Real at given key if key is valid, null elsewhere.
	 */
	public Float getFloatRootElement(final String identifier) {
		// Accepts a real node or a string node. A string is parsed with Float.valueOf, so "2.5"
		// gives 2.5f. A non-numeric string throws NumberFormatException instead of returning null.
		final Dict rootElement = (Dict) this.plist.getRootElement();
		PListObject object = rootElement.getConfigurationObject(identifier);
		final Float floatValue;

		if ((object != null) && object.getType().equals(PListObjectType.REAL)) {
			floatValue = ((Real) object).getValue();
		} else if ((object != null) && object.getType().equals(PListObjectType.STRING)) {
			final String stringValue = ((com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.String) object)
					.getValue();
			floatValue = Float.valueOf(stringValue);
		} else {
			floatValue = null;
		}
		return floatValue;
	}

	/**
	 * gets the array element with given identifier in a given (dictionary) element. Attention: This method just gets elements in first
	 * layer of PList!
	 * 
	 * @param identifier
	 *            identifier of element to get.
	 * @param dictRootElement
	 *            PList dictionary containing the element with identifier identifier. If element with identifier is not in given element
	 *            or the value of key is not a valid PList Array, the method gets null.
	 * @return PList Array at given key if key is valid, null elsewhere.
	 */
	public static Array getArrayElement(final String identifier, final Dict dictRootElement) {
		// Static form for any dictionary, such as one returned by getDictElement. The lookup goes
		// through getConfigurationArray, and null means absent or not an array.
		PListObject object = dictRootElement.getConfigurationArray(identifier);
		final Array arrayValue;
		if ((object != null) && object.getType().equals(PListObjectType.ARRAY)) {
			arrayValue = (Array) object;
		} else {
			arrayValue = null;
		}
		return arrayValue;
	}

	/**
	 * gets the element with given identifier in a given (dictionary) element. Attention: This method just gets elements in first layer of
	 * PList!
	 * 
	 * @param identifier
	 *            identifier of element to get.
	 * @param dictRootElement
	 *            PList dictionary containing the element with identifier identifier. If element with identifier is not in given element
	 *            or the value of key is not a String, the method gets null.
	 * @return String at given key if key is valid, null elsewhere.
	 */
	public static String getStringElement(final String identifier, final Dict dictRootElement) {
		// Gives null for a missing key or a non-string value. No conversion from other node types
		// is attempted.
		final PListObject object = dictRootElement.getConfigurationObject(identifier);
		final String stringValue;
		if ((object != null) && object.getType().equals(PListObjectType.STRING)) {
			stringValue = ((com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.String) object).getValue();
		} else {
			stringValue = null;
		}
		return stringValue;
	}

	/**
	 * gets the element with given identifier in a given (dictionary) element. Attention: This method just gets elements in first layer of
	 * PList!
	 * 
	 * @param identifier
	 *            identifier of element to get.
	 * @param dictRootElement
	 *            PList dictionary containing the element with identifier identifier. If element with identifier is not in given element
	 *            or the value of key is not an Integer, the method gets null.
	 * @return Integer at given key if key is valid, null elsewhere.
	 */
	public static Integer getIntegerElement(final String identifier, final Dict dictRootElement) {
		// Gives null for a missing key or a non-integer value. Strings holding digits are not
		// converted.
		final PListObject object = dictRootElement.getConfigurationObject(identifier);
		final Integer integerValue;
		if ((object != null) && object.getType().equals(PListObjectType.INTEGER)) {
			integerValue = ((com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.Integer) object).getValue();
		} else {
			integerValue = null;
		}
		return integerValue;
	}

	/**
	 * gets the element with given identifier in a given (dictionary) element. Attention: This method just gets elements in first layer of
	 * PList!
	 * 
	 * @param identifier
	 *            identifier of element to get.
	 * @param dictRootElement
	 *            PList dictionary containing the element with identifier identifier. If element with identifier is not in given element
	 *            or the value of key is not a boolean, the method gets null.
	 * @return Boolean at given key if key is valid, null elsewhere.
	 */
	public static Boolean getBooleanElement(final String identifier, final Dict dictRootElement) {
		// Reads from the given dictionary, not from the root. True and false nodes are both checked;
		// anything else gives null.
		final PListObject object = dictRootElement.getConfigurationObject(identifier);

		final Boolean booleanValue;
		if ((object != null) && object.getType().equals(PListObjectType.TRUE)) {
			booleanValue = ((True) object).getValue();
		} else if ((object != null) && object.getType().equals(PListObjectType.FALSE))
			booleanValue = ((False) object).getValue();
		else
			booleanValue = null;
		return booleanValue;
	}

	/**
	 * converts a PList <code>Array</code> of String elements to a <code>String[]</code> of their values. If the array is
	 * <code>null</code> an empty result is returned; if its first element is not a String, the result keeps its size but holds only
	 * <code>null</code> entries.
	 * 
	 * @param array
	 * @return
	 */
	public String[] toStringArray(final Array array) {
		// The result always has the array's length, so a null or empty array gives a zero-length
		// result. Only the first element's type is checked. A later non-string element makes the
		// cast below throw ClassCastException.
		final String[] stringArray = new String[array == null ? 0 : array.size()];
		if ((array != null) && (array.size() > 0) && (array.get(0).getType() == PListObjectType.STRING)) {
			for (int i = 0; i < array.size(); i++) {
				final com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.String element = (com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.String) array
						.get(i);
				final String elementValue = element.getValue();
				stringArray[i] = elementValue;
			}
		}
		return stringArray;
	}
}
