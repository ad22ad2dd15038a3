// Stand-in for the host IDE's MXML model: queries over items and models, and the walk over view states.
package com.adobe.flexbuilder.mxmlmodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

import com.adobe.flexbuilder.designmodel.DesignModelManager;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.IDesignModelContext;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;

public class ModelUtils
{
	public interface IStateVisitor
	{
		void preVisitState(IState state);
		void postVisitState(IState state);
	}

	public interface ISimpleStateVisitor
	{
		void visit(String state) throws ModelEditException;
	}

	public static class SkinPartInfo
	{
		public final String name, type;
		public final boolean required;
		public SkinPartInfo(String name, String type, boolean required) { this.name = name; this.type = type; this.required = required; }
	}

	public static class SkinPartsInfo
	{
		public final List<SkinPartInfo> parts = new ArrayList<SkinPartInfo>();
	}

	/** Shortest decimal text of a number: no exponent, no trailing zeros, integers without ".0". */
	public static String doubleToString(double d)
	{
		if (Double.isNaN(d) || Double.isInfinite(d))
			return Double.toString(d);
		String s = new BigDecimal(Double.toString(d)).stripTrailingZeros().toPlainString();
		return s.equals("-0") ? "0" : s;
	}

	/** The states of the model's root; one null entry when it has none. */
	private static List<IState> states(IMXMLModel model)
	{
		List<IState> r = new ArrayList<IState>(((IBaseComponentInstance)model.getBaseModel().getRoot()).getStates());
		if (r.isEmpty())
			r.add(null);
		return r;
	}

	/**
	 * Visits each state (of states, or all), viewing it in the model when the model is stateful and
	 * setState is true; the viewed state is put back afterwards when restore is true.
	 */
	public static void visitStates(IMXMLModel model, Collection<String> states, boolean setState, boolean restore, IStateVisitor visitor)
	{
		IStatefulMXMLModel sm = model instanceof IStatefulMXMLModel ? (IStatefulMXMLModel)model : null;
		String old = sm == null ? null : sm.getViewedState();
		try
		{
			for (IState s : states(model))
				if (states == null || s != null && states.contains(s.getStateName()))
				{
					if (sm != null && setState)
						sm.setViewedState(s == null ? null : s.getStateName());
					visitor.preVisitState(s);
					visitor.postVisitState(s);
				}
		}
		finally
		{
			if (sm != null && restore)
				sm.setViewedState(old);
		}
	}

	public static void visitStates(IMXMLModel model, Collection<String> states, IStateVisitor visitor) { visitStates(model, states, true, true, visitor); }

	/** Views each state (of states, or all) in turn and calls the visitor; the viewed state is put back afterwards. */
	public static void visitStates(IMXMLModel model, Collection<String> states, ISimpleStateVisitor visitor) throws ModelEditException
	{
		IStatefulMXMLModel sm = model instanceof IStatefulMXMLModel ? (IStatefulMXMLModel)model : null;
		String old = sm == null ? null : sm.getViewedState();
		try
		{
			for (IState s : states(model))
			{
				String n = s == null ? null : s.getStateName();
				if (states == null || n != null && states.contains(n))
				{
					if (sm != null)
						sm.setViewedState(n);
					visitor.visit(n);
				}
			}
		}
		finally
		{
			if (sm != null)
				sm.setViewedState(old);
		}
	}

	/** The nearest component above the item, past property tags. */
	public static IComponentInstance findContainingComponent(IMXMLItem item)
	{
		IMXMLItem p = item.getParent();
		while (p != null && !(p instanceof IComponentInstance))
			p = p.getParent();
		return (IComponentInstance)p;
	}

	/** The component whose content holds the item. */
	public static IComponentInstance getContentParent(IMXMLItem item) { return findContainingComponent(item); }

	/** The component that lays the item out: the containing component, past design layers. */
	public static IComponentInstance getLayoutParent(IMXMLItem item)
	{
		IComponentInstance p = findContainingComponent(item);
		while (p instanceof IDesignLayer || p != null && p.isInstanceOf("mx.core.DesignLayer"))
			p = findContainingComponent(p);
		return p;
	}

	/** The component children of a holder (those of design layers in it included). */
	public static List<IComponentInstance> getChildInstances(IInstanceHolder holder)
	{
		List<IComponentInstance> r = new ArrayList<IComponentInstance>();
		for (IInstance i : holder.getInstances())
			if (i instanceof IComponentInstance)
				r.add((IComponentInstance)i);
		return r;
	}

	@SuppressWarnings("unchecked")
	public static <T extends IMXMLItem> List<T> getBaseItems(Collection<? extends IMXMLItem> items)
	{
		List<T> r = new ArrayList<T>();
		for (IMXMLItem i : items)
			r.add((T)StatefulMXMLModelFactory.getBaseItem(i));
		return r;
	}

	/** The items' views in the stateful model, null for items absent from its viewed state. */
	public static <T extends IMXMLItem> List<T> getStatefulItems_NullOK(IStatefulMXMLModel model, Collection<? extends IMXMLItem> items, Class<T> type)
	{
		List<T> r = new ArrayList<T>();
		for (IMXMLItem i : items)
		{
			IMXMLItem s = model.getStatefulItem(i);
			r.add(s != null && model.contains(s) ? type.cast(s) : null);
		}
		return r;
	}

	/** The states in which any of the items (or of their descendants) is set, included or excluded. */
	public static Set<String> getStatesOfAnyVisualItem(Collection<? extends IMXMLItem> items)
	{
		Set<String> r = new LinkedHashSet<String>();
		for (IMXMLItem i : items)
		{
			r.addAll(((MXMLItem)i).b.getExtantStates());
			for (IComponentInstance c : getVisualSelfOrChildren(i))
				r.addAll(((MXMLItem)c).b.getExtantStates());
		}
		return r;
	}

	/** Visual components: the item itself when visual, else its visual descendants. */
	public static List<IComponentInstance> getVisualSelfOrChildren(IMXMLItem item)
	{
		List<IComponentInstance> r = new ArrayList<IComponentInstance>();
		if (item instanceof IComponentInstance && ((IComponentInstance)item).isVisual())
			r.add((IComponentInstance)item);
		else if (item != null)
			for (IMXMLItem c : item.getNonAttributeChildren())
				r.addAll(getVisualSelfOrChildren(c));
		return r;
	}

	public static List<IComponentInstance> getVisualSelfOrChildren(Collection<? extends IMXMLItem> items)
	{
		List<IComponentInstance> r = new ArrayList<IComponentInstance>();
		for (IMXMLItem i : items)
			r.addAll(getVisualSelfOrChildren(i));
		return r;
	}

	/** Whether the component is a graphic (FXG) element. */
	public static boolean isFXGInstance(IMXMLItem item) { return item.isInstanceOf("spark.primitives.supportClasses.GraphicElement"); }

	/** A stateful model over a private copy of the document, in the same viewed state. */
	public static IStatefulMXMLModel cloneStatefulModel(IStatefulMXMLModel model)
	{
		MXMLModel base = (MXMLModel)model.getBaseModel();
		StatefulMXMLModel r = new StatefulMXMLModel(new MXMLModel(base.file, base.project, base.getText(), false));
		r.setViewedState(model.getViewedState());
		return r;
	}

	/** The [HostComponent("...")] class named in the document's fx:Metadata, or null. */
	public static String getHostComponentClass(IMXMLModel model)
	{
		for (IMXMLItem c : model.getBaseModel().getRoot().getNonAttributeChildren())
			if (c.getName().getName().equals("Metadata"))
			{
				StringBuilder t = new StringBuilder();
				for (IMXMLItem s : c.getNonAttributeChildren())
					if (s instanceof IStringData)
						t.append(((IStringData)s).getStringData());
				java.util.regex.Matcher m = java.util.regex.Pattern.compile("HostComponent\\(\\s*\"([^\"]+)\"").matcher(t);
				if (m.find())
					return m.group(1);
			}
		return null;
	}

	/** The skin parts of the standard components. */
	public static SkinPartsInfo getSkinPartsForType(IProject project, String hostClass)
	{
		SkinPartsInfo r = new SkinPartsInfo();
		String[] t = { "spark.components.Button:labelDisplay,iconDisplay", "spark.components.ToggleButton:labelDisplay,iconDisplay",
			"spark.components.CheckBox:labelDisplay", "spark.components.RadioButton:labelDisplay",
			"spark.components.TextInput:textDisplay,promptDisplay", "spark.components.TextArea:textDisplay,promptDisplay,scroller",
			"spark.components.List:dataGroup,scroller", "spark.components.HScrollBar:track,thumb,incrementButton,decrementButton",
			"spark.components.VScrollBar:track,thumb,incrementButton,decrementButton", "spark.components.HSlider:track,thumb",
			"spark.components.VSlider:track,thumb", "spark.components.Panel:titleDisplay,contentGroup", "spark.components.SkinnableContainer:contentGroup" };
		for (String s : t)
			if (s.startsWith(hostClass + ":"))
				for (String p : s.substring(s.indexOf(':') + 1).split(","))
					r.parts.add(new SkinPartInfo(p, null, false));
		return r;
	}

	/** The file defining a class of the project: src/pkg/Name.mxml (or .as, .fxg), else the same path from the project root. */
	public static IFile getDefinitionFile(IDesignModelContext context, String className)
	{
		IProject p = context.getProject();
		if (p == null || className == null)
			return null;
		String path = className.replace('.', '/');
		for (String dir : new String[] { "src/", "" })
			for (String ext : new String[] { ".mxml", ".fxg", ".as" })
			{
				IFile f = p.getFile(dir + path + ext);
				if (f.exists())
					return f;
			}
		return null;
	}

	/** The model of a custom component's MXML file (the shared one, or a private one), or null. */
	public static IBaseMXMLModel getModelForCustomComponent(String className, IDesignModelContext context, boolean shared)
	{
		IFile f = getDefinitionFile(context, className);
		try
		{
			return f == null || !f.getName().endsWith(".mxml") ? null : shared ? DesignModelManager.getSharedMXMLModel(f) : DesignModelManager.getPrivateMXMLModel(f);
		}
		catch (CoreException e)
		{
			GlobalLog.log("Cannot read " + f, e);
			return null;
		}
	}

	/** Whether the item is a container that lays out its children itself (not absolutely). */
	public static boolean isManagedLayoutContainer(IMXMLItem item)
	{
		if (!(item instanceof IComponentInstance))
			return false;
		IComponentInstance c = (IComponentInstance)item;
		if (c.isInstanceOf("spark.components.HGroup") || c.isInstanceOf("spark.components.VGroup") || c.isInstanceOf("spark.components.TileGroup")
			|| c.isInstanceOf("spark.components.DataGroup") || c.isInstanceOf("spark.components.supportClasses.ListBase"))
			return true;
		Object layout = c.getPropertyValue("layout");
		return layout instanceof IComponentInstance && !((IComponentInstance)layout).isInstanceOf("spark.layouts.BasicLayout");
	}

	public static void visit(IDesignItem item, IDesignModel.IDesignModelVisitor visitor) { item.visit(visitor); }

	/** Visits the item and its descendants in document order until the visitor returns false; false when it stopped. */
	public static boolean visit(IDesignItem item, IDesignModel.IDesignModelVisitorInterruptible visitor)
	{
		if (!visitor.visit(item))
			return false;
		for (IDesignItem c : item.getChildren())
			if (!visit(c, visitor))
				return false;
		return true;
	}

	/** Visits the item and its descendants in document order as the visitor says; false when it stopped. */
	public static boolean visit(IDesignItem item, IDesignModel.IDesignModelVisitor2 visitor)
	{
		IDesignModel.IDesignModelVisitor2.VisitResult r = visitor.visit(item);
		if (r == IDesignModel.IDesignModelVisitor2.VisitResult.StopImmediately)
			return false;
		if (r == IDesignModel.IDesignModelVisitor2.VisitResult.Continue && item instanceof IMXMLItem)
			for (IMXMLItem c : ((IMXMLItem)item).getChildren())
				if (!visit(c, visitor))
					return false;
		return true;
	}

	public static <T> List<T> getBaseItems(Collection<? extends IMXMLItem> items, Class<T> type)
	{
		List<T> r = new ArrayList<T>();
		for (IMXMLItem i : items)
			r.add(type.cast(StatefulMXMLModelFactory.getBaseItem(i)));
		return r;
	}

	/** The views in the stateful model of those items that exist in its viewed state. */
	public static <T> List<T> getStatefulItems(IStatefulMXMLModel model, Iterable<? extends IMXMLItem> items, Class<T> type)
	{
		List<T> r = new ArrayList<T>();
		for (IMXMLItem i : items)
		{
			IMXMLItem s = model.getStatefulItem(i);
			if (model.contains(s))
				r.add(type.cast(s));
		}
		return r;
	}

	/** Adds to result the items under root (root included) with the tag name. */
	public static void findElementsByName(List<IMXMLItem> result, IMXMLItem root, com.adobe.flexbuilder.codemodel.common.XMLName name)
	{
		if (root.getName().equals(name))
			result.add(root);
		for (IMXMLItem c : root.getNonAttributeChildren())
			findElementsByName(result, c, name);
	}

	/** The offset of the last line end before offset, or -1. */
	public static int findPreviousLineEnd(int offset, String text)
	{
		int i = offset - 1;
		while (i >= 0 && text.charAt(i) != '\n' && text.charAt(i) != '\r')
			i--;
		return i;
	}

	/** The text between the item's open and close tags. */
	public static String getTagContentAsString(IMXMLItem item)
	{
		MXMLItem i = ((MXMLItem)item).b;
		int[] r = i.model.range(i);
		return i.model.getText().substring(r[1], r[2]);
	}

	/** Indents every line after the first of the model's text by indent (for text put into another document). */
	public static void setOverallIndent(IBaseMXMLModel model, String indent) { ((MXMLModel)model).setIndent(indent); }
}
