// Stand-in for the host IDE's MXML model: queries over items and models, and the walk over view states.
package com.adobe.flexbuilder.mxmlmodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

import com.adobe.flexbuilder.designmodel.DesignModelEvent;
import com.adobe.flexbuilder.designmodel.DesignModelManager;
import com.adobe.flexbuilder.designmodel.IDesignModelListener;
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
		public final String name, asClass;
		public final boolean required;
		public SkinPartInfo(String name, String asClass, boolean required) { this.name = name; this.asClass = asClass; this.required = required; }
	}

	public enum PartStatus { ASSIGNED, NOT_ASSIGNED }

	/** Hands model changes to a listener later on the UI thread (at once when synchronous), one batch per run. */
	public static class DeferredDesignModelListener implements IDesignModelListener
	{
		private final IDesignModelListener target;
		private final boolean synchronous;
		private final List<DesignModelEvent> pending = new ArrayList<DesignModelEvent>();

		public DeferredDesignModelListener(IDesignModelListener target, boolean synchronous) { this.target = target; this.synchronous = synchronous; }
		public void modelAboutToBeChanged(DesignModelEvent e) { if (synchronous) target.modelAboutToBeChanged(e); }

		public void modelChanged(DesignModelEvent e)
		{
			if (synchronous)
			{
				target.modelChanged(e);
				return;
			}
			pending.add(e);
			if (pending.size() == 1)
				org.eclipse.swt.widgets.Display.getDefault().asyncExec(() -> {
					List<DesignModelEvent> l = new ArrayList<DesignModelEvent>(pending);
					pending.clear();
					for (DesignModelEvent x : l)
					{
						if (x.getModel() instanceof MXMLModel && !((MXMLModel)x.getModel()).listeners.contains(this))
							continue; // removed from the model since
						target.modelAboutToBeChanged(x);
						target.modelChanged(x);
					}
				});
		}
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

	/** Views each state (of states, or all; the one unnamed state of a document without states) in turn and calls the visitor; the viewed state is put back afterwards. */
	public static void visitStates(IMXMLModel model, Collection<String> states, ISimpleStateVisitor visitor) throws ModelEditException
	{
		IStatefulMXMLModel sm = model instanceof IStatefulMXMLModel ? (IStatefulMXMLModel)model : null;
		String old = sm == null ? null : sm.getViewedState();
		try
		{
			for (IState s : states(model))
			{
				String n = s == null ? null : s.getStateName();
				if (states == null || n == null || states.contains(n))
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

	/** The states in which any of the items (or of their visual descendants) exists. */
	public static Set<String> getStatesOfAnyVisualItem(Collection<? extends IMXMLItem> items)
	{
		Set<String> r = new LinkedHashSet<String>();
		for (IMXMLItem i : items)
		{
			r.addAll(((Item)i).b.getExtantStates());
			for (IComponentInstance c : getVisualSelfOrChildren(i))
				r.addAll(((Item)c).b.getExtantStates());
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

	/** Whether the item is an instance of an optimized graphic (a class an .fxg file defines). */
	public static boolean isFXGInstance(IMXMLItem item)
	{
		return item instanceof IComponentInstance && isFXGClass(getCodeModelClass(item.getModel().getContext().getProject(), ((IComponentInstance)item).getAsClass()));
	}

	/** Another stateful model (view) of the same document, in the same viewed state: its edits are the document's. */
	public static IStatefulMXMLModel cloneStatefulModel(IStatefulMXMLModel model)
	{
		StatefulMXMLModel r = new StatefulMXMLModel((MXMLModel)model.getBaseModel());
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

	public static <T extends IMXMLItem> List<T> getBaseInstances(Collection<? extends IInstance> items) { return getBaseItems(items); }

	/** The items and all items below them, as base items. */
	public static List<IBaseMXMLItem> getAllBaseChildren(Collection<? extends IMXMLItem> items)
	{
		List<IBaseMXMLItem> r = new ArrayList<IBaseMXMLItem>();
		for (IMXMLItem i : items)
			for (Item d : ((Item)i).b.model.subtree(((Item)i).b))
				r.add((IBaseMXMLItem)d);
		return r;
	}

	/** The instances and the instances below them. */
	public static List<IInstance> getAllInstanceChildren(Collection<? extends IInstance> items)
	{
		List<IInstance> r = new ArrayList<IInstance>();
		for (IInstance i : items)
			visitInstances(i, (IDesignModel.IDesignModelVisitorInterruptible)x -> r.add((IInstance)x));
		return r;
	}

	public static List<String> getIDs(Collection<? extends IMXMLItem> items)
	{
		List<String> r = new ArrayList<String>();
		for (IMXMLItem i : items)
			if (i.getID() != null)
				r.add(i.getID());
		return r;
	}

	/** The component's id, set to a new unique one (class name, lower-case first, and a number) when missing. */
	public static String getOrCreateId(IComponentInstance c)
	{
		String id = c.getID();
		if (id == null)
		{
			String n = c.getName().getName();
			c.setID(id = c.getModel().generateAutoNumberedValue("id", Character.toLowerCase(n.charAt(0)) + n.substring(1)));
		}
		return id;
	}

	public static String createBindingExpression(String id) { return "{" + id + "}"; }
	public static boolean isValidStateName(String name) { return name != null && name.matches("[A-Za-z_$][\\w$]*"); }

	/** The container right below the root that holds the item. */
	public static <T extends IMXMLItem> T getTopLevelContainer(T item)
	{
		IMXMLItem i = item;
		while (i.getParent() != null && i.getParent() != i.getModel().getRoot())
			i = i.getParent();
		@SuppressWarnings("unchecked") T r = (T)i;
		return r;
	}

	private static final String EVENTS = " click doubleClick mouseDown mouseUp mouseOver mouseOut mouseMove mouseWheel rollOver rollOut change changing creationComplete initialize preinitialize"
		+ " valueCommit keyDown keyUp focusIn focusOut enter itemClick itemDoubleClick effectStart effectEnd stateChangeComplete currentStateChange currentStateChanging"
		+ " show hide resize move add remove complete open close select selectionChange textInput render ";
	/** Whether the property is an event handler (an event of the standard components). */
	public static boolean isEventHandler(IMXMLProperty p) { return EVENTS.contains(" " + p.getPropertyName() + " "); }

	private static final String INHERITING = " color fontFamily fontSize fontStyle fontWeight fontLookup kerning lineHeight lineThrough textAlign textAlignLast textDecoration"
		+ " textIndent trackingLeft trackingRight typographicCase whiteSpaceCollapse direction locale leading letterSpacing ";
	/** Whether the property is a text style that children inherit. */
	public static boolean isInheritingTextStyle(IMXMLProperty p, IProject project) { return INHERITING.contains(" " + p.getPropertyName() + " "); }

	/** Visits the instance and the instances below it (not properties). */
	public static void visitInstances(IInstance item, IDesignModel.IDesignModelVisitor v)
	{
		v.preVisit(item);
		for (IMXMLItem c : item.getNonAttributeChildren())
			if (c instanceof IInstance)
				visitInstances((IInstance)c, v);
		v.postVisit(item);
	}

	/** Visits the instance and the instances below it until the visitor returns false; false when it stopped. */
	public static boolean visitInstances(IInstance item, IDesignModel.IDesignModelVisitorInterruptible v)
	{
		if (!v.visit(item))
			return false;
		for (IMXMLItem c : item.getNonAttributeChildren())
			if (c instanceof IInstance && !visitInstances((IInstance)c, v))
				return false;
		return true;
	}

	/** preferred when the item exists in it, else the first state it exists in (null when none). */
	public static String findStateWithItem(IBaseMXMLItem item, String preferred)
	{
		Set<String> all = new LinkedHashSet<String>();
		for (IState s : ((IBaseComponentInstance)item.getModel().getRoot()).getStates())
			all.add(s.getStateName());
		Set<String> in = ((Item)item).getIncludedStates(all);
		return in.contains(preferred) ? preferred : in.isEmpty() ? null : in.iterator().next();
	}

	/** Views a state that has the item; returns the item as seen there. */
	public static IMXMLItem goToStateWithItem(IStatefulMXMLModel model, IBaseMXMLItem item)
	{
		if (model.getStatefulItem(item) == null)
			model.setViewedState(findStateWithItem(item, model.getViewedState()));
		return model.getStatefulItem(item);
	}

	public static void removeFromAllStates(Collection<? extends IMXMLItem> items) throws ModelEditException
	{
		for (IMXMLItem i : items)
			((Item)i).b.remove();
	}

	public static boolean isOrContainsVisualComponentInstance(IDesignItem item) { return item instanceof IMXMLItem && !getVisualSelfOrChildren((IMXMLItem)item).isEmpty(); }

	/** Puts a copy of mixed content (text runs and rich text tags) into the component's property. */
	public static void copyMixedContentValueIntoProperty(IComponentInstance to, String property, IMixedContentHost value) throws ModelEditException
	{
		Item host = ((Item)to.newMixedContentPropertyValue(property)).b;
		for (IMXMLItem c : value.getNonAttributeChildren())
			host.model.insert(host, host.kids.size(), host.model.copy(((Item)c).b, host));
	}

	public static IFile getFileDefiningClass(IDesignModelContext context, String className) { return getDefinitionFile(context, className); }

	/** The file defining the class a property names (skinClass, itemRenderer, ...): a class name or {ClassReference('...')}. */
	public static IFile getFactoryDefinitionFile(IComponentInstance c, String property)
	{
		String v = c.getPropertyStringValue(property);
		if (v == null)
			return null;
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("ClassReference\\(\\s*['\"]([^'\"]+)").matcher(v);
		return getDefinitionFile(c.getModel().getContext(), m.find() ? m.group(1) : v.trim());
	}

	public static IFile getSkinSourceInProject(IComponentInstance c) { return getFactoryDefinitionFile(c, "skinClass"); }
	public static IFile getItemRendererSourceInProject(IComponentInstance c) { return getFactoryDefinitionFile(c, "itemRenderer"); }
	public static IFile getComponentDefinitionSourceInProject(IComponentInstance c) { return getDefinitionFile(c.getModel().getContext(), c.getAsClass()); }
	/** The file that draws the component: its skin, else its item renderer (a data group's), else its own definition. */
	public static IFile getVisualDefinitionSourceInProject(IComponentInstance c)
	{
		IFile f = getSkinSourceInProject(c);
		f = f != null ? f : getItemRendererSourceInProject(c);
		return f != null ? f : getComponentDefinitionSourceInProject(c);
	}
	/** The .fxg file of an optimized graphic, or null. */
	public static IFile getDefinitionForFXGAsset(IComponentInstance c) { IFile f = getComponentDefinitionSourceInProject(c); return f != null && "fxg".equals(f.getFileExtension()) ? f : null; }

	/** The root of the skin a skinClass property names, or null. */
	public static IMXMLItem getSkinDefinition(IMXMLProperty skinClass, boolean shared)
	{
		if (skinClass == null)
			return null;
		IBaseMXMLModel m = getModelForCustomComponent(skinClass.getStringValue().replaceAll("[{}\\s]|ClassReference\\(|\\)|['\"]", ""), skinClass.getModel().getContext(), shared);
		return m == null ? null : m.getRoot();
	}

	/** Whether the item's id is a skin part of its document's host component. */
	public static boolean isAssignedPart(IMXMLItem item)
	{
		String host = getHostComponentClass(item.getModel());
		if (host == null || item.getID() == null)
			return false;
		for (SkinPartInfo p : getSkinPartsForType(null, host).parts)
			if (p.name.equals(item.getID()))
				return true;
		return false;
	}

	/** For each part, whether the skin has an item with its id. */
	public static Map<SkinPartInfo, PartStatus> getSkinPartProgressForDefinition(SkinPartsInfo parts, IComponentInstance skinRoot)
	{
		Map<SkinPartInfo, PartStatus> r = new java.util.LinkedHashMap<SkinPartInfo, PartStatus>();
		for (SkinPartInfo p : parts.parts)
			r.put(p, skinRoot.getModel().findItemByID(p.name) != null ? PartStatus.ASSIGNED : PartStatus.NOT_ASSIGNED);
		return r;
	}

	/** The code model of the project (registered on first use), or null without a project. */
	static com.adobe.flexbuilder.codemodel.project.IProject codeModel(IProject project) { return project == null ? null : com.adobe.flexbuilder.codemodel.common.CMFactory.getManager().getProjectFor(project); }

	/** The class of that name in the project or the framework, or null. */
	public static com.adobe.flexbuilder.codemodel.definitions.IClass getCodeModelClass(IProject project, String className)
	{
		com.adobe.flexbuilder.codemodel.project.IProject p = codeModel(project);
		return p == null ? null : ((com.adobe.flexbuilder.codemodel.indices.IClassNameIndex)p.getIndex("className")).getByQualifiedName(className);
	}

	/** The class the file defines (named from its path below the source folder), or null. */
	public static com.adobe.flexbuilder.codemodel.definitions.IClass getCodeModelClass(IProject project, IFile file, boolean unused)
	{
		return getCodeModelClass(project, com.adobe.flexide.fcproject.FCFlexFilenames.fileToQualifiedName(file));
	}

	/** Whether the class is an optimized graphic (defined by an .fxg file). */
	public static boolean isFXGClass(com.adobe.flexbuilder.codemodel.definitions.IClass c)
	{
		String f = c == null ? null : c.getContainingFilePath();
		return f != null && f.endsWith(".fxg");
	}

	/** The skin parts of the standard components. */
	public static SkinPartsInfo getSkinPartsForType(IProject project, String hostClass)
	{
		SkinPartsInfo r = new SkinPartsInfo();
		String l = "spark.core.IDisplayText", b = "spark.components.Button", t = "spark.components.RichEditableText";
		String[] table = { "spark.components.Button:labelDisplay=" + l, "spark.components.ToggleButton:labelDisplay=" + l, "spark.components.CheckBox:labelDisplay=" + l,
			"spark.components.RadioButton:labelDisplay=" + l, "spark.components.TextInput:textDisplay=" + t + ",promptDisplay=" + l,
			"spark.components.TextArea:textDisplay=" + t + ",promptDisplay=" + l + ",scroller=spark.components.Scroller",
			"spark.components.List:dataGroup=spark.components.DataGroup,scroller=spark.components.Scroller",
			"spark.components.HScrollBar:track=" + b + ",thumb=" + b + ",incrementButton=" + b + ",decrementButton=" + b,
			"spark.components.VScrollBar:track=" + b + ",thumb=" + b + ",incrementButton=" + b + ",decrementButton=" + b,
			"spark.components.HSlider:track=" + b + ",thumb=" + b, "spark.components.VSlider:track=" + b + ",thumb=" + b,
			"spark.components.Panel:titleDisplay=" + l + ",contentGroup=spark.components.Group", "spark.components.SkinnableContainer:contentGroup=spark.components.Group" };
		for (String s : table)
			if (s.startsWith(hostClass + ":"))
				for (String p : s.substring(s.indexOf(':') + 1).split(","))
					r.parts.add(new SkinPartInfo(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1), p.startsWith("textDisplay") || p.startsWith("dataGroup") || p.startsWith("track") || p.startsWith("thumb")));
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
		catch (IllegalStateException e)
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
		if (!visitor.wantPrivateTags() && item instanceof Item && (MXMLModel.PRIVATE_NS.equals(((Item)item).uri(((Item)item).prefix()))
			|| ((Item)item).localName().equals("Private") && ClassTable.FX.equals(((Item)item).uri(((Item)item).prefix()))))
			return true;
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
		Item i = ((Item)item).b;
		int[] r = i.model.range(i);
		return i.model.getText().substring(r[1], r[2]);
	}

	/** Indents every line after the first of the model's text by indent (for text put into another document). */
	public static void setOverallIndent(IBaseMXMLModel model, String indent) { ((MXMLModel)model).setIndent(indent); }
}
