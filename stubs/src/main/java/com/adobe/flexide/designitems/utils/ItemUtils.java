// Stand-in for the host IDE's design item utilities: layout kinds, resizability and managed bounds
// (read from the root's flashcatalyst private attributes), constraints, sources and mixed content.
package com.adobe.flexide.designitems.utils;

import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.IMixedContentHost;
import com.adobe.flexbuilder.mxmlmodel.IMixedContentItem;
import com.adobe.flexbuilder.mxmlmodel.IMixedContentTag;
import com.adobe.flexbuilder.mxmlmodel.IStringData;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;

import java.util.Map;

public class ItemUtils
{
	private static final String FC_NS = "http://ns.adobe.com/flashcatalyst/2009";
	private static final String[] CONSTRAINTS = { "left", "right", "top", "bottom", "horizontalCenter", "verticalCenter", "baseline" };

	/** A width and height as written in the document (null when unset). */
	public static class Size
	{
		public String width;
		public String height;

		public Size(String width, String height)
		{
			this.width = width;
			this.height = height;
		}
	}

	private static IComponentInstance root(IMXMLModel model)
	{
		return model == null ? null : model.getRoot();
	}

	/** Bounds are managed (sized to the content) unless the root says manageBounds="false". */
	public static boolean hasManagedBounds(IComponentInstance root)
	{
		return root != null && !"false".equals(root.getPrivateAttribute(FC_NS, "manageBounds"));
	}

	public static boolean hasManagedBounds(IBaseMXMLModel model) { return hasManagedBounds(root(model)); }
	public static boolean hasManagedBounds(IStatefulMXMLModel model) { return hasManagedBounds(root(model)); }

	/** Whether the root is a kind whose bounds the surface can manage: a group or skin, not an application. */
	public static boolean hasManagableBounds(IComponentInstance root)
	{
		return root.isInstanceOf("spark.components.supportClasses.GroupBase") && !root.isInstanceOf("spark.components.Application");
	}

	/**
	 * A component definition is resizable when its root says resizable="true" or sizes itself in percent; an
	 * instance of an SDK class (no definition, not a document's root) always is.
	 */
	public static boolean isResizable(IComponentInstance item)
	{
		IComponentInstance r = item.getComponentDefinition() != null ? item.getComponentDefinition().getRoot() : item;
		if (r == null)
			return false;
		if (r == item && item.getModel() != null && item.getModel().getRoot() != item)
			return true;
		String flag = r.getPrivateAttribute(FC_NS, "resizable");
		if (flag != null)
			return Boolean.parseBoolean(flag);
		String w = r.getPropertyStringValue("width"), h = r.getPropertyStringValue("height");
		return w != null && w.endsWith("%") || h != null && h.endsWith("%");
	}

	public static boolean isResizable(IBaseMXMLModel model)
	{
		IComponentInstance r = root(model);
		return r != null && isResizable(r);
	}

	/** Whether resizability matters to the document: some item is constrained or sized in percent. */
	public static boolean usesResizability(IMXMLModel model)
	{
		return usesResizability(root(model), true);
	}

	private static boolean usesResizability(IMXMLItem item, boolean isRoot)
	{
		if (item instanceof IComponentInstance && !isRoot)
		{
			IComponentInstance c = (IComponentInstance)item;
			if (isConstrained(c))
				return true;
			String w = c.getPropertyStringValue("width"), h = c.getPropertyStringValue("height");
			if (w != null && w.endsWith("%") || h != null && h.endsWith("%") || c.hasProperty("percentWidth") || c.hasProperty("percentHeight"))
				return true;
		}
		if (item != null)
			for (IMXMLItem child : item.getNonAttributeChildren())
				if (usesResizability(child, false))
					return true;
		return false;
	}

	/** A group-like container that lays its children out absolutely. */
	public static boolean isBasicLayoutGroup(IComponentInstance item)
	{
		return item.isInstanceOf("spark.components.supportClasses.GroupBase") && !ModelUtils.isManagedLayoutContainer(item);
	}

	public static boolean isManagedGroup(IMXMLItem item)
	{
		return ModelUtils.isManagedLayoutContainer(item);
	}

	/** A container whose children may carry constraints (absolute layout). */
	public static boolean isConstraintContainer(IComponentInstance item)
	{
		if (item == null || ModelUtils.isManagedLayoutContainer(item))
			return false;
		return item.isInstanceOf("spark.components.supportClasses.GroupBase") || item.isInstanceOf("spark.components.SkinnableContainer")
			|| item.isInstanceOf("spark.components.Application");
	}

	public static boolean isConstraintContainer(IBaseComponentInstance item)
	{
		return isConstraintContainer((IComponentInstance)item);
	}

	public static boolean isConstrainable(IComponentInstance item)
	{
		return isConstraintContainer(ModelUtils.getLayoutParent(item));
	}

	public static boolean isConstrained(IComponentInstance item)
	{
		for (String c : CONSTRAINTS)
			if (item.hasProperty(c))
				return true;
		return false;
	}

	/** Whether the item sits in some component's mask. */
	public static boolean isInMask(IDesignItem item)
	{
		for (IDesignItem i = item; i != null; i = i.getParentItem())
			if (i instanceof IMXMLProperty && "mask".equals(((IMXMLProperty)i).getName().getName()))
				return true;
		return false;
	}

	public static boolean itemUsesCustomSkin(IComponentInstance item)
	{
		return item.hasProperty("skinClass");
	}

	/** The root's size for the artboard: the preview size of a resizable root, else its width and height. */
	public static Size getPreviewSize(IComponentInstance root)
	{
		if (isResizable(root))
		{
			String w = root.getPrivateAttribute(FC_NS, "previewWidth"), h = root.getPrivateAttribute(FC_NS, "previewHeight");
			if (w != null && h != null)
				return new Size(w, h);
		}
		return new Size(root.getPropertyStringValue("width"), root.getPropertyStringValue("height"));
	}

	// ---- sources

	/** A source value as written: embedded (@Embed) or linked (a plain path) as given, with '/' separators. */
	public static String processSetSource(String path)
	{
		if (path == null || path.startsWith("{"))
			return path;
		return path.replace('\\', '/');
	}

	public static void setSourcePropertyAllStates(IComponentInstance item, String path) throws ModelEditException
	{
		item.setPropertyInAllStates("source", processSetSource(path));
	}

	/** The item's source value (for example @Embed('/assets/a.png')), or that of its BitmapFill. */
	public static String getSourceProperty(IComponentInstance item)
	{
		String s = item.getPropertyStringValue("source");
		if (s == null && item.getPropertyValue("fill") instanceof IComponentInstance)
			s = ((IComponentInstance)item.getPropertyValue("fill")).getPropertyStringValue("source");
		return s;
	}

	// ---- text

	/** Removes namespace prefixes from tag and attribute names ("s:p" becomes "p"). */
	public static String stripNamespacePrefixes(String xml)
	{
		if (xml == null)
			return null;
		return xml.replaceAll("(</?)[A-Za-z_][\\w.-]*:", "$1").replaceAll("\\s+xmlns(:[\\w.-]+)?=\"[^\"]*\"", "");
	}

	/** The mixed content as markup, each binding ({...}) replaced by the placeholder. */
	public static String getMixedContentString(IMixedContentHost host, String placeholder)
	{
		StringBuilder sb = new StringBuilder();
		for (IMixedContentItem i : host.getMixedContentChildren())
		{
			if (i instanceof IMixedContentTag)
			{
				IMixedContentTag t = (IMixedContentTag)i;
				String name = t.getName().getName();
				sb.append('<').append(name);
				for (Map.Entry<String, String> a : t.getAttributes().entrySet())
					sb.append(' ').append(a.getKey()).append("=\"").append(a.getValue()).append('"');
				sb.append('>').append(getMixedContentString(t, placeholder)).append("</").append(name).append('>');
			}
			else if (i instanceof IStringData)
				sb.append(((IStringData)i).getStringData().replaceAll("\\{[^}]*\\}", placeholder == null ? "" : placeholder));
		}
		return sb.toString();
	}
}
