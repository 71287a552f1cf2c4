package com.bramerix.mobileinspect.app.mi.util.plist;

/**
 * Enumeration to determine the PList type.
 */
public enum PListType
{
	/** just a simple String as PList root node. */
	StringType,
	/** just a simple Double/Float as PList root node. */
	RealType,
	/** just a simple Integer as PList root node. */
	IntegerType,
	/** just a simple Date as PList root node. */
	DateType,
	/** just a simple Byte Array as PList root node. */
	DataType,
	/** just a simple Array as PList root node. */
	ArrayType,
	/** a dictionary (union of {@link Serializable} objects as PList root node. */
	DictType,
	/** just a simple Boolean as PList root node. */
	BooleanType,
	/** automatic detection of PList type. */
	AutoDetect,
}
