// Stand-in for the host IDE's MXML model: a base model seen in one view state (includeIn/excludeFrom, name.state overrides).
package com.adobe.flexbuilder.mxmlmodel;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IFile;

import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.IDesignModelContext;
import com.adobe.flexbuilder.designmodel.IDesignModelListener;
import com.adobe.flexbuilder.designmodel.ITextProvider;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;

public class StatefulMXMLModel implements IStatefulMXMLModel
{
	final MXMLModel base;
	String state;
	private final Map<Item, Item> items = new IdentityHashMap<Item, Item>();
	private final CopyOnWriteArrayList<IStateChangeListener> stateListeners = new CopyOnWriteArrayList<IStateChangeListener>();

	public StatefulMXMLModel(MXMLModel base)
	{
		this.base = base;
		state = ((ComponentInstance)base.root).getDefaultState();
	}

	/** The view of a base item in this model: one object per item. */
	Item wrap(Item i)
	{
		i = i.b;
		if (!(i instanceof AbstractComponent || i instanceof MXMLProperty) || i instanceof IStringData)
			return i;
		Item r = items.get(i);
		if (r == null)
			items.put(i, r = i instanceof IContainerInstance ? new StatefulContainerInstance(this, i) : i instanceof IDesignLayer ? new StatefulDesignLayer(this, i)
				: i instanceof IEffect ? new StatefulEffect(this, i) : i instanceof AbstractComponent ? new StatefulComponentInstance(this, i) : i instanceof IPrivateAttribute ? new StatefulProperty.Private(this, i) : new StatefulProperty(this, i));
		r.qname = i.qname; // the base tag may have been renamed since
		return r;
	}

	/** Whether an item exists in the viewed state (includeIn, excludeFrom, and property tags named name.state). */
	boolean isIn(Item i)
	{
		String in = i.attrs.get("includeIn"), ex = i.attrs.get("excludeFrom");
		// A view opened before the document had states shows its default state once it has some.
		String st = state != null ? state : ((ComponentInstance)base.root).getDefaultState();
		if (st == null)
			return in == null;
		String s = "," + st + ",";
		if (in != null && !("," + in.replace(" ", "") + ",").contains(s) || ex != null && ("," + ex.replace(" ", "") + ",").contains(s))
			return false;
		int d = i instanceof MXMLProperty ? i.qname.indexOf('.') : -1;
		return d < 0 || i.qname.substring(d + 1).equals(st);
	}

	public void setViewedState(String s)
	{
		String old = state;
		if (s == null ? old == null : s.equals(old))
			return;
		state = s;
		for (IStateChangeListener l : stateListeners)
			l.stateChanged((IStatefulComponentInstance)getRoot(), old);
	}

	public String getViewedState() { return state; }
	public void addStateChangeListener(IStateChangeListener l) { stateListeners.addIfAbsent(l); }
	public void removeStateChangeListener(IStateChangeListener l) { stateListeners.remove(l); }

	public IComponentInstance getRoot() { return (IComponentInstance)wrap(base.root); }
	public IComponentInstance getRootItem() { return getRoot(); }
	public IBaseMXMLModel getBaseModel() { return base; }
	public IBaseMXMLItem getBaseItem(IMXMLItem item) { return base.getBaseItem(item); }
	public IBaseComponentInstance getBaseItem(IComponentInstance item) { return base.getBaseItem(item); }
	public <T extends IDesignItem> java.util.List<T> sortIntoDocumentOrder(java.util.List<T> items) { return base.sortIntoDocumentOrder(items); }
	public IComponentInstance newComponentInstance(com.adobe.flexbuilder.codemodel.common.XMLName tag, int flags, IDesignModel.IModelPosition position) throws com.adobe.flexbuilder.designmodel.ModelEditException { return ((AbstractComponent)getRoot()).newComponentInstance(tag, flags, position); }
	public IMXMLItem findItemByID(String id) { return w(base.findItemByID(id)); }
	public java.util.Set<IMXMLItem> findItemsByID(String id) { return new java.util.LinkedHashSet<IMXMLItem>(ws(new ArrayList<IMXMLItem>(base.findItemsByID(id)))); }
	public java.util.List<IComponentInstance> findComponentInstanceByClassname(String c) { java.util.List<IComponentInstance> r = new ArrayList<IComponentInstance>(); for (IComponentInstance i : base.findComponentInstanceByClassname(c)) r.add(w(i)); return r; }
	public java.util.List<IMXMLItem> findElementsByName(com.adobe.flexbuilder.codemodel.common.XMLName n) { return ws(base.findElementsByName(n)); }
	public String generateAutoNumberedValue(String a, String b) { return base.generateAutoNumberedValue(a, b); }
	public IInstanceHolder getDeclarationsTag() { return base.getDeclarationsTag(); }
	public IComponentInstance newDeclarationItem(String c) { return w(base.newDeclarationItem(c)); }
	public IMXMLItem newRootLanguageTag(com.adobe.flexbuilder.codemodel.common.XMLName n) { return w(base.newRootLanguageTag(n)); }
	public Object copyToBytes(java.util.List<? extends IMXMLItem> items) { return base.copyToBytes(items); }
	/** The pasted items come back as this model's. */
	public com.adobe.flexbuilder.designmodel.DesignModelSelection pasteFromBytes(IDesignModel.IModelPosition p, Object b)
	{
		com.adobe.flexbuilder.designmodel.DesignModelSelection r = new com.adobe.flexbuilder.designmodel.DesignModelSelection();
		for (com.adobe.flexbuilder.designmodel.IDesignItem i : base.pasteFromBytes(p, b))
			r.add(w((IMXMLItem)i));
		return r;
	}
	public boolean moveSelection(com.adobe.flexbuilder.designmodel.DesignModelSelection s, Object o, IDesignModel.IModelPosition p) throws com.adobe.flexbuilder.designmodel.ModelEditException { return base.moveSelection(s, o, p); }
	public void registerPostPasteProcessor(IPostPasteProcessor p) { base.registerPostPasteProcessor(p); }
	public void copy(java.util.List<? extends IMXMLItem> items, String[] x) { base.copy(items, x); }
	public void cut(java.util.List<? extends IMXMLItem> items, String[] x) throws com.adobe.flexbuilder.designmodel.ModelEditException { base.cut(items, x); }
	public boolean canPaste() { return base.canPaste(); }
	/** Pastes at the position taken in this model's items, as a foreign paste gives its items back in them; the pasted items come back as this model's. */
	public com.adobe.flexbuilder.designmodel.DesignModelSelection paste(IDesignModel.IModelPosition p)
	{
		com.adobe.flexbuilder.designmodel.DesignModelSelection r = new com.adobe.flexbuilder.designmodel.DesignModelSelection();
		for (com.adobe.flexbuilder.designmodel.IDesignItem i : base.paste(new ModelPosition(wrap(((Item)p.parent()).b), p.getIndex(), wrap(((Item)p.item()).b))))
			r.add(w((IMXMLItem)i));
		return r;
	}

	@SuppressWarnings("unchecked")
	private <T extends IMXMLItem> T w(IMXMLItem i) { return i == null ? null : (T)wrap((Item)i); }

	private java.util.List<IMXMLItem> ws(java.util.List<IMXMLItem> l)
	{
		java.util.List<IMXMLItem> r = new java.util.ArrayList<IMXMLItem>();
		for (IMXMLItem i : l)
			r.add(w(i));
		return r;
	}

	public com.adobe.flexbuilder.codemodel.definitions.IClass getCodeModelClass(boolean b) { return base.getCodeModelClass(b); }
	public String getFileName() { return base.getFileName(); }
	@SuppressWarnings("unchecked")
	public <T extends IMXMLItem> T getStatefulItem(IMXMLItem item) { return item == null || !contains(item) ? null : (T)wrap((Item)item); }
	/** Whether the item is in the base model and it and its ancestors exist in the viewed state. */
	public boolean contains(IDesignItem item)
	{
		if (!base.contains(item))
			return false;
		for (Item i = ((Item)item).b; i != null; i = i.parent)
			if (!isIn(i))
				return false;
		return true;
	}

	public void beginEditBatch() { base.beginEditBatch(); }
	public void endEditBatch() { base.endEditBatch(); }
	public boolean inNotificationBatch() { return base.inNotificationBatch(); }
	public void addModelListener(IDesignModelListener l) { base.addModelListener(l); }
	public void removeModelListener(IDesignModelListener l) { base.removeModelListener(l); }
	public IDesignModelContext getContext() { return base; }
	public ITextProvider getTextProvider() { return base; }
	public boolean isValid() { return base.isValid(); }
	@SuppressWarnings("deprecation")
	public boolean isEditable() { return base.isValid() && (base.file == null || !base.file.isReadOnly()); }
	public IFile getFile() { return base.file; }
	public void visit(IDesignModel.IDesignModelVisitor v) { getRoot().visit(v); }
	public INamespaceHelper getNamespaceHelper() { return base.getNamespaceHelper(); }
	public InsertionPositionProvider getInsertionPositionProvider() { return insertion; }

	/** The base model's insertion positions among this model's items, so what is made there is this model's too. */
	private final InsertionPositionProvider insertion = new InsertionPositionProvider(null)
	{
		public IDesignModel.IModelPosition getInsertionPosition() { return v(base.insertion.getInsertionPosition()); }
		public IDesignModel.IModelPosition getTopmostInsertionPosition() { return v(base.insertion.getTopmostInsertionPosition()); }
		public IDesignModel.IModelPosition getTopmostVisibleInsertionPosition() { return v(base.insertion.getTopmostVisibleInsertionPosition()); }
		public IDesignModel.IModelPosition getInsertionPositionAbove(com.adobe.flexbuilder.designmodel.DesignModelSelection s) { return v(base.insertion.getInsertionPositionAbove(s)); }
		public void setInsertionLayer(IDesignLayer layer) { base.insertion.setInsertionLayer(layer); }
		public void clearInsertionLayer() { base.insertion.clearInsertionLayer(); }
		private IDesignModel.IModelPosition v(IDesignModel.IModelPosition p) { return new ModelPosition(wrap(((Item)p.parent()).b), p.getIndex(), wrap(((Item)p.item()).b)); }
	};
	public IMXMLItem getPrivateTag() { return base.getPrivateTag(); }
	public IMXMLItem getOrCreatePrivateTag() throws com.adobe.flexbuilder.designmodel.ModelEditException { return base.getOrCreatePrivateTag(); }
}
