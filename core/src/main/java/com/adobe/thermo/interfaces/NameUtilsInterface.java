/*
 * Holds one shared instance whose methods ask the movies for display names and cast each reply as
 * it comes, so null passes through and a reply of another type throws ClassCastException.
 */
package com.adobe.thermo.interfaces;

import java.util.List;

/** Asks the movies for the names users see. */
public class NameUtilsInterface extends FlexInterface
{
	private static final NameUtilsInterface ourInstance = new NameUtilsInterface();

	public static NameUtilsInterface getInstance()
	{
		return ourInstance;
	}

	public String friendlyName(Object inItem)
	{
		return (String)call("friendlyName", inItem);
	}

	public String friendlySkinStateName(Object inState)
	{
		return (String)call("friendlySkinStateName", inState);
	}

	public String friendlySkinnableComponentName(Object inQualifiedName)
	{
		return (String)call("friendlySkinnableComponentName", inQualifiedName);
	}

	public String friendlyTypeFileName(Object inHostComponentClass)
	{
		return (String)call("friendlyTypeFileName", inHostComponentClass);
	}

	public String friendlySkinPartFileName(Object inHostComponentClass, Object inPartName)
	{
		return (String)call("friendlySkinPartFileName", inHostComponentClass, inPartName);
	}

	public String friendlySkinPartName(Object inHostComponent, Object inPartName)
	{
		return (String)call("friendlySkinPartName", inHostComponent, inPartName);
	}

	@SuppressWarnings("unchecked")
	public List<String> friendlySkinPartOrder(Object inHostComponentClass)
	{
		// Unchecked: only the List type is checked at the cast; its elements are checked as they
		// are read.
		return (List<String>)call("friendlySkinPartOrder", inHostComponentClass);
	}

	public String friendlyTypeNameForItem(Object inItem)
	{
		return (String)call("friendlyTypeNameForItem", inItem);
	}

	public String camelToTitleCase(String inName)
	{
		// Even this plain text conversion is done by the movie, so each use waits on a call and
		// its reply.
		return (String)call("camelToTitleCase", inName);
	}
}
