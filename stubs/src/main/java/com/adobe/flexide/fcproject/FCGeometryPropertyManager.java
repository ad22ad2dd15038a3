// Stand-in for the host IDE's geometry property access of the design tool: numeric geometry values with
// their defaults, writes (null removes), and the check that a document's geometry is one the tool handles.
package com.adobe.flexide.fcproject;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexide.designitems.utils.ItemUtils;
import com.adobe.flexide.fcproject.FCConstraintChecker.BoundsProperty;
import com.adobe.flexide.fcproject.FCConstraintChecker.ConstraintDirection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class FCGeometryPropertyManager
{
	/** Receives each geometry problem the check finds. */
	public interface IHasCompatibleGeometryResultHandler
	{
		void errorPropertyOnBlacklist(IComponentInstance compInst, IMXMLProperty prop);
		void errorConstraintsOnNonTopLevelLayoutItem(IComponentInstance compInst, Collection<IMXMLProperty> constraintProps);
		void errorLineWithXToAndXFrom(IComponentInstance compInst, Collection<IMXMLProperty> lineXEndpoints);
		void errorLineWithYToAndYFrom(IComponentInstance compInst, Collection<IMXMLProperty> lineYEndpoints);
		void warningNegativeLineProp(IComponentInstance compInst, IMXMLProperty prop);
		void errorIncompatibleHorizontalBoundsCombination(IComponentInstance component, Collection<IMXMLProperty> horizontalProps);
		void errorIncompatibleVerticalBoundsCombination(IComponentInstance component, Collection<IMXMLProperty> verticalProps);
		void errorNoHeightOnSizefulComponent(IComponentInstance component, Collection<IMXMLProperty> verticalProps);
		void errorNoWidthOnSizefulComponent(IComponentInstance component, Collection<IMXMLProperty> horizontalProps);
		void errorSizeSetOnSizelessComponent(IComponentInstance component, Collection<IMXMLProperty> sizeProps);
		void errorUnexpectedStatefulPropertyOnRoot(IComponentInstance component, IMXMLProperty prop);
		void warningSmallNonZeroRotation(IComponentInstance compInst, IMXMLProperty rotation);
		void errorMixedRootWidthHeight(IComponentInstance component, IMXMLProperty width, IMXMLProperty height);
		void errorUnexpectedPercentProperty(IComponentInstance component, IMXMLProperty prop);
		void errorUnexpectedClipAndEnableScrolling(IComponentInstance root, IMXMLProperty clipAndEnableScrolling);
		void errorXYSetOnXYLessComponent(IComponentInstance component, IMXMLProperty prop);
		void errorUnexpectedManagedLayout(IComponentInstance component, IMXMLProperty layoutProp);
	}

	/** Properties the design tool's geometry does not handle. */
	private static final List<String> BLACKLIST = Arrays.asList("z", "rotationX", "rotationY", "rotationZ", "scaleZ", "transformZ", "explicitWidth",
		"explicitHeight", "minWidth", "minHeight", "maxWidth", "maxHeight", "includeInLayout");
	private static final List<String> MANAGED = Arrays.asList("x", "y", "width", "height", "left", "right", "top", "bottom", "horizontalCenter",
		"verticalCenter", "baseline", "rotation", "scaleX", "scaleY", "transformX", "transformY", "xFrom", "xTo", "yFrom", "yTo", "percentWidth",
		"percentHeight");

	/** Whether the property is one of the geometry properties this manager writes. */
	public static boolean isManagedProperty(String name)
	{
		return MANAGED.contains(name);
	}

	/** The value, or null when unset or not a number. */
	public static Double getPropertyOrNull(IComponentInstance item, String name)
	{
		String s = item.getPropertyStringValue(name);
		if (s == null)
			return null;
		s = s.trim();
		if (s.endsWith("%"))
			s = s.substring(0, s.length() - 1);
		try
		{
			return Double.valueOf(s);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	/** The value, or its default when unset: 1 for scales and alpha, 0 otherwise. */
	public static Double getProperty(IComponentInstance item, String name)
	{
		Double d = getPropertyOrNull(item, name);
		if (d != null)
			return d;
		return name.startsWith("scale") || name.equals("alpha") ? 1.0 : 0.0;
	}

	public static void setProperty(IComponentInstance item, String name, Double value) throws ModelEditException
	{
		item.setProperty(name, value);
	}

	public static void setProperty(IComponentInstance item, String name, double value) throws ModelEditException
	{
		item.setProperty(name, Double.valueOf(value));
	}

	public static void setProperty(IComponentInstance item, String name, String value) throws ModelEditException
	{
		item.setProperty(name, value);
	}

	/** Sets the value in the viewed state, or as the base value for every state. */
	public static void setProperty(IComponentInstance item, String name, Double value, boolean allStates) throws ModelEditException
	{
		if (allStates)
			item.setPropertyInAllStates(name, value == null ? null : ModelUtils.doubleToString(value));
		else
			item.setProperty(name, value);
	}

	public static void removeProperty(IComponentInstance item, String name) throws ModelEditException
	{
		item.setProperty(name, (String)null);
	}

	public static void setProperties(IComponentInstance item, Map<String, Double> properties) throws ModelEditException
	{
		for (Map.Entry<String, Double> e : properties.entrySet())
			item.setProperty(e.getKey(), e.getValue());
	}

	public static void setItemsProperties(Map<? extends IMXMLItem, Map<String, Double>> items) throws ModelEditException
	{
		for (Map.Entry<? extends IMXMLItem, Map<String, Double>> e : items.entrySet())
			if (e.getKey() instanceof IComponentInstance && e.getValue() != null)
				setProperties((IComponentInstance)e.getKey(), e.getValue());
	}

	public static void setTransformPoint(IComponentInstance item, String x, String y) throws ModelEditException
	{
		item.setProperty("transformX", x);
		item.setProperty("transformY", y);
	}

	/** Reports each geometry problem of the visual items in the model's viewed state to the handler. */
	public static void hasCompatibleGeometryInCurrentState(IStatefulMXMLModel model, IHasCompatibleGeometryResultHandler h)
	{
		IComponentInstance root = model.getRoot();
		if (root == null)
			return;
		IMXMLProperty w = root.getProperty("width"), ht = root.getProperty("height");
		String ws = root.getPropertyStringValue("width"), hs = root.getPropertyStringValue("height");
		if ((ws == null) != (hs == null) || ws != null && ws.endsWith("%") != hs.endsWith("%"))
			h.errorMixedRootWidthHeight(root, w, ht);
		for (IMXMLProperty p : root.getProperties())
		{
			String n = p.getName().getName();
			if (n.indexOf('.') > 0 && isManagedProperty(n.substring(0, n.indexOf('.'))))
				h.errorUnexpectedStatefulPropertyOnRoot(root, p);
			if (n.equals("x") || n.equals("y"))
				h.errorXYSetOnXYLessComponent(root, p);
		}
		if (root.hasProperty("clipAndEnableScrolling") && ItemUtils.hasManagedBounds(root))
			h.errorUnexpectedClipAndEnableScrolling(root, root.getProperty("clipAndEnableScrolling"));
		for (IComponentInstance c : ModelUtils.getVisualSelfOrChildren(root.getNonAttributeChildren()))
			check(c, h);
	}

	private static void check(IComponentInstance c, IHasCompatibleGeometryResultHandler h)
	{
		for (String b : BLACKLIST)
			if (c.getProperty(b) != null)
				h.errorPropertyOnBlacklist(c, c.getProperty(b));
		for (String p : new String[] { "width", "height" })
		{
			String v = c.getPropertyStringValue(p);
			if (v != null && v.trim().endsWith("%") || c.getProperty("percent" + Character.toUpperCase(p.charAt(0)) + p.substring(1)) != null)
				h.errorUnexpectedPercentProperty(c, c.getProperty(v != null ? p : "percent" + Character.toUpperCase(p.charAt(0)) + p.substring(1)));
		}
		IComponentInstance parent = ModelUtils.getLayoutParent(c);
		if (parent != null && ModelUtils.isManagedLayoutContainer(parent) && FCConstraintChecker.hasConstraints(c))
			h.errorConstraintsOnNonTopLevelLayoutItem(c, props(c, "left", "right", "top", "bottom", "horizontalCenter", "verticalCenter", "baseline"));
		if (c.isInstanceOf("spark.primitives.Line"))
		{
			if (c.hasProperty("xFrom") && c.hasProperty("xTo"))
				h.errorLineWithXToAndXFrom(c, props(c, "xFrom", "xTo"));
			if (c.hasProperty("yFrom") && c.hasProperty("yTo"))
				h.errorLineWithYToAndYFrom(c, props(c, "yFrom", "yTo"));
			for (String p : new String[] { "xFrom", "xTo", "yFrom", "yTo" })
			{
				Double v = getPropertyOrNull(c, p);
				if (v != null && v < 0)
					h.warningNegativeLineProp(c, c.getProperty(p));
			}
		}
		if (!FCConstraintChecker.isCompatible(c, ConstraintDirection.horizontal))
			h.errorIncompatibleHorizontalBoundsCombination(c, props(c, "x", "left", "right", "horizontalCenter", "width"));
		if (!FCConstraintChecker.isCompatible(c, ConstraintDirection.vertical))
			h.errorIncompatibleVerticalBoundsCombination(c, props(c, "y", "top", "bottom", "verticalCenter", "baseline", "height"));
		if (FCConstraintChecker.sizeMustBeSet(c))
		{
			if (!hasSize(c, ConstraintDirection.horizontal))
				h.errorNoWidthOnSizefulComponent(c, props(c, "x", "left", "right", "horizontalCenter"));
			if (!hasSize(c, ConstraintDirection.vertical))
				h.errorNoHeightOnSizefulComponent(c, props(c, "y", "top", "bottom", "verticalCenter", "baseline"));
		}
		if (!FCConstraintChecker.sizeSettable(c) && (c.hasProperty("width") || c.hasProperty("height")))
			h.errorSizeSetOnSizelessComponent(c, props(c, "width", "height"));
		Double r = getPropertyOrNull(c, "rotation");
		if (r != null && r != 0 && Math.abs(r) < 0.01)
			h.warningSmallNonZeroRotation(c, c.getProperty("rotation"));
		if (ModelUtils.isManagedLayoutContainer(c) && !FCConstraintChecker.allowsManagedLayout(c))
			h.errorUnexpectedManagedLayout(c, c.getProperty("layout"));
		for (IComponentInstance child : ModelUtils.getVisualSelfOrChildren(c.getNonAttributeChildren()))
			check(child, h);
	}

	private static boolean hasSize(IComponentInstance c, ConstraintDirection d)
	{
		java.util.Set<BoundsProperty> s = FCConstraintChecker.getBoundsProperties(c, d);
		return s.contains(BoundsProperty.widthHeight) || s.contains(BoundsProperty.leftTop) && s.contains(BoundsProperty.rightBottom);
	}

	private static Collection<IMXMLProperty> props(IComponentInstance c, String... names)
	{
		List<IMXMLProperty> r = new ArrayList<IMXMLProperty>();
		for (String n : names)
			if (c.getProperty(n) != null)
				r.add(c.getProperty(n));
		return r;
	}
}
