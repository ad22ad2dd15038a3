/*
 * Runtime-retained method annotation, readable by reflection. Its value defaults to an empty
 * array, which names no parameters.
 */
package com.adobe.thermo.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A method the movies may call. The value names the parameters in order, as a list or as one
 * comma-joined string.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RemoteFunction
{
	String[] value() default {};
}
