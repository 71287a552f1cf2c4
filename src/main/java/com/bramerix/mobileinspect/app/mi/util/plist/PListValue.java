package com.bramerix.mobileinspect.app.mi.util.plist;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime for reflection on fields and methods. Without an explicit type, AutoDetect
 * applies.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(
{ElementType.FIELD, ElementType.METHOD})
public @interface PListValue
{
	/**
	 * defines the PListValue-Type of that field.
	 * 
	 * @uml.property name="type"
	 */
	public abstract PListType type() default PListType.AutoDetect;

	/**
	 * defines the plist key of the value
	 * 
	 * @uml.property name="key"
	 */
	public abstract String key() default "";
}
