// Stand-in for the host IDE's MXML model: one tag (or text run, or attribute) of a document model; base items hold the tag, state views share it.
package com.adobe.flexbuilder.mxmlmodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.IDesignModel.IModelPosition;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.designmodel.Range;

public abstract class Item implements IMXMLItem, ITag
{
	MXMLModel model;
	Item parent;
	/** The base item whose tag this is (this for base items); the state view for stateful items, else null. */
	final Item b;
	final StatefulMXMLModel view;
	/** The tag name as written (prefix:local); the attribute name for attribute properties; null for text. */
	String qname;
	final LinkedHashMap<String, String> attrs;
	final ArrayList<Item> kids;
	final Map<String, Item> attrProps;

	Item(MXMLModel model, String qname)
	{
		this.model = model; this.qname = qname; b = this; view = null;
		attrs = new LinkedHashMap<String, String>(); kids = new ArrayList<Item>(); attrProps = new HashMap<String, Item>();
	}

	/** A view of base in a stateful model, sharing its tag. */
	Item(StatefulMXMLModel view, Item base)
	{
		model = base.model; qname = base.qname; b = base; this.view = view;
		attrs = base.attrs; kids = base.kids; attrProps = new HashMap<String, Item>();
	}

	/** The item as seen from this item's model (base or state view). */
	@SuppressWarnings("unchecked")
	<T extends IMXMLItem> T w(Item i) { return (T)(view == null || i == null ? i : view.wrap(i)); }
	/** The base item behind this (stateful) item. */
	public IBaseMXMLItem getBaseItem() { return (IBaseMXMLItem)b; }

	/** The viewed state, null in the base model. */
	String st() { return view == null ? null : view.state; }

	// ---- names

	String prefix() { int i = qname.indexOf(':'); return i < 0 ? "" : qname.substring(0, i); }
	String localName() { return qname.substring(qname.indexOf(':') + 1); }

	String uri(String prefix)
	{
		for (Item i = b; i != null; i = i.parent)
		{
			String u = i.attrs.get(prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix);
			if (u != null)
				return u;
		}
		return "";
	}

	public XMLName getName() { return new XMLName(uri(prefix()), localName()); }
	public String getQName() { return qname; }
	/** The qualified class this tag makes. */
	public String getAsClass() { return ClassTable.qualify(uri(prefix()), localName()); }
	/** Standard classes from the table; the project's own classes (tags of a "pkg.*" namespace) from the code model. */
	public boolean isInstanceOf(String className)
	{
		if (ClassTable.isInstanceOf(getAsClass(), className))
			return true;
		com.adobe.flexbuilder.codemodel.definitions.IClass c = uri(prefix()).endsWith("*") ? ModelUtils.getCodeModelClass(model.project, getAsClass()) : null;
		return c != null && c.isInstanceOf(className);
	}

	public String toDisplayString() { return qname; }
	public String getID() { return attrs.get("id"); }
	public String toString() { return qname; }

	// ---- tree

	public IMXMLModel getModel() { return view == null ? model : view; }
	public IDesignModel getDesignModel() { return getModel(); }
	public IMXMLItem getParent() { return w(b.parent); }
	public IDesignItem getParentItem() { return getParent(); }
	public ITag getTag() { return b; }
	public boolean isAttribute() { return false; }

	public int getDepth()
	{
		int d = 0;
		for (Item i = b.parent; i != null; i = i.parent)
			d++;
		return d;
	}

	/** The attributes as properties (not the namespaces, state overrides and state lists), then the child tags. */
	public List<IMXMLItem> getChildren()
	{
		List<IMXMLItem> r = new ArrayList<IMXMLItem>();
		for (String a : attrs.keySet())
			if (!a.startsWith("xmlns") && a.indexOf('.') < 0 && !a.equals("includeIn") && !a.equals("excludeFrom"))
				r.add(attrProp(a));
		r.addAll(getNonAttributeChildren());
		return r;
	}

	public List<IMXMLItem> getNonAttributeChildren()
	{
		List<IMXMLItem> r = new ArrayList<IMXMLItem>();
		for (Item k : kids)
			if (!(k instanceof Comment) && (view == null || view.isIn(k)))
				r.add(w(k));
		return r;
	}

	/** The property item of an attribute, one per name and view. */
	Item attrProp(String name)
	{
		Item p = attrProps.get(name);
		if (p == null)
			attrProps.put(name, p = view == null ? MXMLAttribute.of(model, b, name) : name.indexOf(':') > 0 ? new StatefulProperty.Private(view, b.attrProp(name)) : new StatefulProperty(view, b.attrProp(name)));
		return p;
	}

	/** The property of that name: an attribute (or its override in the viewed state) or a child tag. */
	public IMXMLProperty getChildProperty(String name)
	{
		String s = st();
		if (s != null && attrs.containsKey(name + "." + s))
			return (IMXMLProperty)attrProp(name);
		for (Item k : kids)
			if (k instanceof MXMLProperty && k.localName().equals(name + "." + s))
				return w(k);
		if (attrs.containsKey(name))
			return (IMXMLProperty)attrProp(name);
		for (Item k : kids)
			if (k instanceof MXMLProperty && k.localName().equals(name))
				return w(k);
		return null;
	}

	public int getOffset() { return model.range(b)[0]; }
	public int getLength() { int[] r = model.range(b); return r[3] - r[0]; }

	public void visit(IDesignModel.IDesignModelVisitor visitor)
	{
		visitor.preVisit(this);
		for (IMXMLItem c : getChildren())
			c.visit(visitor);
		if (view == null) // a base item's properties of other states (x.over) too
			for (String a : new ArrayList<String>(attrs.keySet()))
				if (a.indexOf('.') > 0 && !a.startsWith("xmlns"))
					attrProp(a).visit(visitor);
		visitor.postVisit(this);
	}

	public void visitNonAttributes(IDesignModelPreVisitor visitor)
	{
		visitor.preVisit(this);
		for (IMXMLItem c : getNonAttributeChildren())
			c.visitNonAttributes(visitor);
	}

	public List<IMXMLItem> getNonAttributeChildrenInDocumentOrder() { return getNonAttributeChildren(); }

	public boolean isAncestorOf(IDesignItem item)
	{
		for (Item i = item instanceof Item ? ((Item)item).b.parent : null; i != null; i = i.parent)
			if (i == b)
				return true;
		return false;
	}

	public boolean isVirtual() { return false; }
	public boolean isRoot() { return b.parent == null; }
	public void setID(String id) { model.setAttr(b, "id", id); }
	public String toShortString() { return getID() != null ? localName() + "#" + getID() : localName(); }

	/** The item below this one with the id, or null. */
	public IMXMLItem findDescendantByID(String id)
	{
		for (IMXMLItem c : getNonAttributeChildren())
		{
			IMXMLItem r = id.equals(c.getID()) ? c : ((Item)c).findDescendantByID(id);
			if (r != null)
				return r;
		}
		return null;
	}

	public IMXMLItem getFirstNonPropertyChild()
	{
		for (IMXMLItem c : getNonAttributeChildren())
			if (!(c instanceof IMXMLProperty))
				return c;
		return null;
	}

	public IMXMLItem get(int index) { return getNonAttributeChildren().get(index); }
	/** A position among this item's children: where 2 is before the first (as this item shows them), 3 after the last. */
	public IModelPosition getInsertionPosition(int where) { return new ModelPosition(b, where == 2 ? kidsIndex(0) : kids.size()); }

	/** The place in the tag's children of the index-th child as this item shows them. */
	int kidsIndex(int index)
	{
		List<IMXMLItem> v = getNonAttributeChildren();
		return index < v.size() ? kids.indexOf(((Item)v.get(index)).b) : kids.size();
	}
	/** A position at the end of this item's child tags. */
	public IModelPosition makeInsertionPosition() { return new ModelPosition(b, kids.size(), b); }

	/** The states (of allStates) in which the item exists. */
	public Set<String> getIncludedStates(Set<String> allStates)
	{
		Set<String> r = new TreeSet<String>();
		String in = attrs.get("includeIn"), ex = attrs.get("excludeFrom");
		for (String s : allStates)
			if ((in == null || ("," + in.replace(" ", "") + ",").contains("," + s + ",")) && (ex == null || !("," + ex.replace(" ", "") + ",").contains("," + s + ",")))
				r.add(s);
		return r;
	}

	/** Makes the item exist in the states too, with the property values it has in fromState. */
	public void shareToStates(String fromState, Set<String> states, Object unused)
	{
		String in = attrs.get("includeIn"), ex = attrs.get("excludeFrom");
		Set<String> s = new TreeSet<String>();
		if (in != null)
		{
			s.addAll(java.util.Arrays.asList(in.replace(" ", "").split(",")));
			s.addAll(states);
			model.setAttr(b, "includeIn", String.join(",", s));
		}
		else if (ex != null)
		{
			s.addAll(java.util.Arrays.asList(ex.replace(" ", "").split(",")));
			s.removeAll(states);
			model.setAttr(b, "excludeFrom", s.isEmpty() ? null : String.join(",", s));
		}
		if (fromState != null)
			for (String a : new ArrayList<String>(attrs.keySet()))
				if (a.endsWith("." + fromState) && !a.startsWith("xmlns"))
					for (String t : states)
						model.setAttr(b, a.substring(0, a.length() - fromState.length()) + t, attrs.get(a));
	}

	// ---- lock and open flags (fc:locked, fc:open)

	public Boolean getLock() { String v = getPrivateAttribute(MXMLModel.PRIVATE_NS, "locked"); return Boolean.valueOf(v); }
	public void setLock(Boolean lock) { setPrivateAttribute(MXMLModel.PRIVATE_NS, "locked", lock == null ? null : lock.toString()); }
	public boolean isAncestorLocked() { for (Item i = b.parent; i != null; i = i.parent) if (Boolean.TRUE.equals(i.getLock())) return true; return false; }
	public Boolean isOpen() { String v = getPrivateAttribute(MXMLModel.PRIVATE_NS, "open"); return v == null ? null : Boolean.valueOf(v); }
	public void setOpen(Boolean open) { setPrivateAttribute(MXMLModel.PRIVATE_NS, "open", open == null ? null : open.toString()); }
	public void removePrivateAttribute(String ns, String name) { setPrivateAttribute(ns, name, null); }

	/** 0 before this item, 1 after it, 2 as first child, 3 as last child. */
	public IModelPosition getPosition(int where)
	{
		if (where >= 2)
			return new ModelPosition(b, where == 2 ? 0 : kids.size(), b).in(view);
		return new ModelPosition(b.parent, b.parent.kids.indexOf(b) + where, b).in(view);
	}

	/** Removes the item; a component seen in a state goes from that state only (the tag once it is in no other). */
	public void remove() throws ModelEditException
	{
		Set<String> s = view != null && b instanceof AbstractComponent ? b.getExtantStates() : new TreeSet<String>();
		if (!s.isEmpty() && s.remove(st() != null ? st() : ((ComponentInstance)model.root).getDefaultState()) && !s.isEmpty())
			b.setIncludedStates(s, null, false);
		else
			model.removeItem(b);
	}

	/** The states in which the item exists: its parent's (all of the document's for the root) less those includeIn or excludeFrom leave out; a property named name.state exists in that state only. */
	public Set<String> getExtantStates()
	{
		Set<String> r = new TreeSet<String>();
		if (b.parent != null)
			r = b.parent.getExtantStates();
		else if (b == model.root && b instanceof ComponentInstance)
			for (IState s : ((ComponentInstance)b).getStates())
				r.add(s.getStateName());
		r = getIncludedStates(r);
		if (b instanceof MXMLProperty && qname.indexOf('.') > 0)
			r.retainAll(Collections.singleton(qname.substring(qname.indexOf('.') + 1)));
		return r;
	}

	/** Puts the item in the given states only (everywhere its parent is when they are all of allStates, or of the parent's when null; everywhere when the document has no states). */
	public void setIncludedStates(Set<String> states, Set<String> allStates, boolean coalesce)
	{
		Set<String> all = b.parent != null ? b.parent.getExtantStates() : new TreeSet<String>();
		// overrides for the states the item leaves go with it
		for (String a : new ArrayList<String>(attrs.keySet()))
			if (a.indexOf('.') > 0 && !a.startsWith("xmlns") && !states.contains(a.substring(a.indexOf('.') + 1)))
				model.setAttr(b, a, null);
		model.setAttr(b, "excludeFrom", null);
		model.setAttr(b, "includeIn", all.isEmpty() || states.containsAll(allStates != null ? allStates : all) ? null : String.join(",", states));
		if (coalesce)
			coalesceRedundantProperties(true);
	}

	/**
	 * Drops state overrides equal to the base value, here and below; with allStates, a property that
	 * every state of the document overrides alike first takes that value as its base value.
	 */
	public void coalesceRedundantProperties(boolean allStates)
	{
		List<IState> states = allStates && model.root instanceof ComponentInstance ? ((ComponentInstance)model.root).getStates() : new ArrayList<IState>();
		for (String a : new ArrayList<String>(attrs.keySet()))
		{
			int i = a.indexOf('.');
			if (i <= 0 || a.startsWith("xmlns") || !attrs.containsKey(a))
				continue;
			boolean everyState = !states.isEmpty();
			for (IState s : states)
				everyState &= attrs.get(a).equals(attrs.get(a.substring(0, i) + "." + s.getStateName()));
			if (everyState)
				model.setAttr(b, a.substring(0, i), attrs.get(a));
			if ((allStates || st() == null || a.endsWith("." + st())) && attrs.get(a).equals(attrs.get(a.substring(0, i))))
				model.setAttr(b, a, null);
		}
		for (Item k : new ArrayList<Item>(kids))
			k.coalesceRedundantProperties(allStates);
	}

	// ---- ITag: raw attributes and child tags

	public String getAttributeStringValue(String name) { return attrs.get(name); }
	public String getAttributeStringValue(XMLName name) { return attrs.get(attrName(name)); }
	public String getAttributeValue(String name) { return attrs.get(name); }
	public void setAttribute(String name, String value) { model.setAttr(b, name, value); }
	public void setAttribute(XMLName name, String value) { model.setAttr(b, attrName(name), value); }
	public void removeAttribute(String name) { model.setAttr(b, name, null); }
	public Map<String, String> getAttributes() { return Collections.unmodifiableMap(attrs); }

	String attrName(XMLName n)
	{
		String ns = n.getXmlNamespace();
		return ns.isEmpty() || ns.equals(uri(prefix())) && !ns.equals(MXMLModel.PRIVATE_NS) ? n.getName() : model.prefixFor(ns) + ":" + n.getName();
	}

	/** A new child tag of the given name at the end (or at position) of this tag. */
	public ITag newChildTag(XMLName name, IModelPosition position, int flags) throws ModelEditException
	{
		Item t = model.make(b, model.prefixed(name));
		model.insert(at(position), position == null ? kids.size() : position.getIndex(), t);
		return t;
	}

	/** The text of the open tag (the whole tag when empty). */
	public Range getOpenRange() { return new LiveRange(model, b, true); }
	/** The text of the close tag (empty at the end when the tag is empty). */
	public Range getCloseRange() { return new LiveRange(model, b, false); }

	/** The namespaces this tag declares. */
	public List<PrefixInfo> getPrefixes()
	{
		List<PrefixInfo> r = new ArrayList<PrefixInfo>();
		for (Map.Entry<String, String> e : attrs.entrySet())
			if (e.getKey().startsWith("xmlns"))
				r.add(new PrefixInfo(e.getKey().length() > 5 ? e.getKey().substring(6) : "", e.getValue()));
		return r;
	}

	/** The prefix of a namespace in scope here, or null. */
	public String findPrefix(String ns)
	{
		for (Item i = b; i != null; i = i.parent)
			for (Map.Entry<String, String> e : i.attrs.entrySet())
				if (e.getKey().startsWith("xmlns") && e.getValue().equals(ns))
					return e.getKey().length() > 5 ? e.getKey().substring(6) : "";
		return null;
	}

	/** The prefix of name's namespace, declared on the model's root (as prefix, or a free variant of it) when missing. */
	public String ensureNamespaceHasPrefix(XMLName name, IMXMLModel m, String prefix, boolean onThisTag)
	{
		String p = findPrefix(name.getXmlNamespace());
		if (p != null)
			return p;
		Item on = onThisTag ? b : model.root;
		p = prefix;
		for (int i = 1; on.attrs.containsKey("xmlns:" + p); i++)
			p = prefix + i;
		model.setAttr(on, "xmlns:" + p, name.getXmlNamespace());
		return p;
	}

	/** Writes an empty tag as {@code <a/>}; the writer already does so. */
	public void maybeOptimizeCloseTag() {}

	// ---- mixed content (text runs and rich text tags)

	public List<IMixedContentItem> getMixedContentChildren()
	{
		List<IMixedContentItem> r = new ArrayList<IMixedContentItem>();
		for (IMXMLItem c : getNonAttributeChildren())
			if (c instanceof IMixedContentItem)
				r.add((IMixedContentItem)c);
		return r;
	}

	public IMixedContentString newChildString(String text, IModelPosition position)
	{
		MixedContentString t = new MixedContentString(model, text, false);
		model.insert(at(position), position == null ? kids.size() : position.getIndex(), t);
		return t;
	}

	public IMixedContentTag newChildTag(String localName, IModelPosition position)
	{
		String p = prefix();
		MixedContentTag t = new MixedContentTag(model, (p.isEmpty() ? "" : p + ":") + localName);
		model.insert(at(position), position == null ? kids.size() : position.getIndex(), t);
		return t;
	}

	Item at(IModelPosition p) { return p == null ? b : ((Item)p.parent()).b; }

	public IComponentInstance newInstance(String className, IModelPosition position, int flags) { return newInstance(className, position); }

	/** A new instance of the class at position (or at the end of this item). */
	public IComponentInstance newInstance(String className, IModelPosition position)
	{
		Item p = at(position);
		Item c = model.make(p, model.prefixed(new NamespaceHelper(model).getTagForClass(className)));
		model.insert(p, position == null ? p.kids.size() : position.getIndex(), c);
		return w(c);
	}

	// ---- private (fc:) attributes

	public String getPrivateAttribute(String ns, String name) { String p = model.findPrefix(ns); return p == null ? null : attrs.get(p + ":" + name); }
	public void setPrivateAttribute(String ns, String name, String value) { model.setAttr(b, model.prefixFor(ns) + ":" + name, value); }
}
