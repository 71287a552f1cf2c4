/*
 * Runtime-visible marker for types that names which PList node type an annotated class maps to;
 * without an explicit value it is a dictionary.
 */
package com.bramerix.mobileinspect.app.mi.util.plist;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PListObject
{
	/**
	 * defines the PListObject type of that object.
	 * 
	 * @uml.property name="value"
	 */
	public abstract PListType value() default PListType.DictType;
}
