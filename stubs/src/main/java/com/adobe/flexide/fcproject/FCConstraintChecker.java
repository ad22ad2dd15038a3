// Stand-in for the host IDE's geometry rules of the design tool: which bounds properties an item has
// per axis, which combinations are allowed, and which items must, may or may not have a size.
package com.adobe.flexide.fcproject;

import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexide.designitems.utils.ItemUtils;

import java.util.EnumSet;
import java.util.Set;

public class FCConstraintChecker
{
	public enum BoundsProperty
	{
		xy, leftTop, rightBottom, center, widthHeight, baseline
	}

	public enum ConstraintDirection
	{
		horizontal, vertical
	}

	/** The property names of each bounds property on one axis (baseline is null horizontally). */
	public static class BoundsPropertyNames
	{
		public final String xy, leftTop, rightBottom, center, widthHeight, baseline;

		BoundsPropertyNames(boolean vertical, boolean swapWH)
		{
			xy = vertical ? "y" : "x";
			leftTop = vertical ? "top" : "left";
			rightBottom = vertical ? "bottom" : "right";
			center = vertical ? "verticalCenter" : "horizontalCenter";
			widthHeight = vertical != swapWH ? "height" : "width";
			baseline = vertical ? "baseline" : null;
		}

		String get(BoundsProperty p)
		{
			switch (p)
			{
				case xy: return xy;
				case leftTop: return leftTop;
				case rightBottom: return rightBottom;
				case center: return center;
				case widthHeight: return widthHeight;
				default: return baseline;
			}
		}
	}

	/** Turned a quarter (90 or 270 degrees): the item's width lies along the vertical axis. */
	public static boolean shouldSwapWH(IComponentInstance c)
	{
		String r = c.getPropertyStringValue("rotation");
		if (r == null)
			return false;
		try
		{
			double q = Math.abs(Double.parseDouble(r)) % 180;
			return Math.abs(q - 90) < 45;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	public static BoundsPropertyNames getBoundsPropertyNames(IComponentInstance c, ConstraintDirection d)
	{
		return new BoundsPropertyNames(d == ConstraintDirection.vertical, shouldSwapWH(c));
	}

	/** The bounds properties the item sets on the axis. */
	public static Set<BoundsProperty> getBoundsProperties(IComponentInstance c, ConstraintDirection d)
	{
		BoundsPropertyNames n = getBoundsPropertyNames(c, d);
		Set<BoundsProperty> s = EnumSet.noneOf(BoundsProperty.class);
		for (BoundsProperty p : BoundsProperty.values())
			if (n.get(p) != null && c.hasProperty(n.get(p)))
				s.add(p);
		return s;
	}

	/** Each axis sets one position (x/y, an edge, both edges, center or baseline) with or without a size, or nothing. */
	public static boolean hasCompatibleBoundsProperties(IComponentInstance c)
	{
		return isCompatible(c, ConstraintDirection.horizontal) && isCompatible(c, ConstraintDirection.vertical);
	}

	static boolean isCompatible(IComponentInstance c, ConstraintDirection d)
	{
		Set<BoundsProperty> s = getBoundsProperties(c, d);
		boolean size = s.remove(BoundsProperty.widthHeight);
		if (s.size() > 2 || s.size() == 2 && !(s.contains(BoundsProperty.leftTop) && s.contains(BoundsProperty.rightBottom)))
			return false;
		return !(size && s.size() == 2);
	}

	public static boolean hasConstraints(IComponentInstance c)
	{
		return ItemUtils.isConstrained(c);
	}

	public static boolean hasManagedLayout(IComponentInstance c)
	{
		return ModelUtils.isManagedLayoutContainer(c);
	}

	/** Whether some container above the item lays it (or an ancestor) out itself. */
	public static boolean hasManagedLayoutAncestor(com.adobe.flexbuilder.mxmlmodel.IMXMLItem item)
	{
		for (IComponentInstance p = ModelUtils.getLayoutParent(item); p != null; p = ModelUtils.getLayoutParent(p))
			if (ModelUtils.isManagedLayoutContainer(p))
				return true;
		return false;
	}

	/** Containers that may lay out their children (groups and skinnable containers). */
	public static boolean allowsManagedLayout(IComponentInstance c)
	{
		return c.isInstanceOf("spark.components.supportClasses.GroupBase") && !c.isInstanceOf("spark.components.supportClasses.Skin")
			|| c.isInstanceOf("spark.components.SkinnableContainer");
	}

	/** Lines take their size from their end points. */
	public static boolean sizeSettable(IComponentInstance c)
	{
		return !c.isInstanceOf("spark.primitives.Line");
	}

	/** Shapes have no size of their own, so theirs is always written. */
	public static boolean sizeMustBeSet(IComponentInstance c)
	{
		return c.isInstanceOf("spark.primitives.Rect") || c.isInstanceOf("spark.primitives.Ellipse");
	}

	/** Text wraps only at a set width, so a set height needs one. */
	public static boolean mustHaveWidthIfHeightIsSet(IComponentInstance c)
	{
		return c.isInstanceOf("spark.components.supportClasses.TextBase") || c.isInstanceOf("spark.components.RichEditableText");
	}
}
