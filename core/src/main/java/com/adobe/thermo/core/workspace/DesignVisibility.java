/*
 * Reads and writes an item's visible property as a string through IPropertyHolder. Any value other
 * than false, ignoring surrounding spaces, counts as visible, and making an item visible removes
 * the property rather than writing true. An item that is not a property holder always reads as
 * visible and is never changed.
 */
package com.adobe.thermo.core.workspace;

import java.util.Collection;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.DataBindingUtils;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IPropertyHolder;

/**
 * The eyeball of the Layers panel: an item's visible property in the state its view shows (a state
 * view sets a state override).
 */
public class DesignVisibility
{
	public static class Utils
	{
		public static boolean isVisiblePropertyBound(IInstance item)
		{
			return item instanceof IPropertyHolder && DataBindingUtils.hasBinding(((IPropertyHolder)item).getPropertyStringValue("visible"));
		}

		public static boolean areAnyVisible(Collection<? extends IMXMLItem> items)
		{
			for (IMXMLItem i : items)
				if (i instanceof IInstance && getEyeball((IInstance)i))
					return true;
			return false;
		}
	}

	public static boolean getEyeball(IInstance item)
	{
		String v = item instanceof IPropertyHolder ? ((IPropertyHolder)item).getPropertyStringValue("visible") : null;
		// Example: null, "true" or " true " give true and " false " gives false; any other text, a
		// binding expression included, reads as visible.
		return v == null || !"false".equals(v.trim());
	}

	/** Leaves a bound visible property alone. */
	public static void setEyeball(IInstance item, boolean visible) throws ModelEditException
	{
		setEyeball(item, visible, false);
	}

	/** replaceBinding: a bound visible property is overwritten too. */
	public static void setEyeball(IInstance item, boolean visible, boolean replaceBinding) throws ModelEditException
	{
		// Nothing is written when the value already matches. A bound value is overwritten only
		// when replaceBinding is set.
		if (item instanceof IPropertyHolder && (replaceBinding || !Utils.isVisiblePropertyBound(item)) && visible != getEyeball(item))
			((IPropertyHolder)item).setProperty("visible", visible ? (String)null : "false");
	}
}
