// Stand-in for the host IDE's MXML model: a component tag of a base document model, with its view states.
package com.adobe.flexbuilder.mxmlmodel;

import java.util.ArrayList;
import java.util.List;

import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.designmodel.ModelEditException;

class ComponentInstance extends AbstractComponent implements IBaseComponentInstance, MXMLItem
{
	ComponentInstance(MXMLModel model, String qname) { super(model, qname); }

	/** The s:State items of the states property. */
	public List<IState> getStates()
	{
		List<IState> r = new ArrayList<IState>();
		Item p = (Item)getChildProperty("states");
		if (p != null)
			for (Item k : p.kids)
				if (k instanceof IState)
					r.add((IState)k);
		return r;
	}

	public IState getState(String name)
	{
		for (IState s : getStates())
			if (s.getStateName().equals(name))
				return s;
		return null;
	}

	public String getDefaultState()
	{
		List<IState> s = getStates();
		IState c = getState(attrs.get("currentState"));
		return c != null ? c.getStateName() : s.isEmpty() ? null : s.get(0).getStateName();
	}

	public MXMLModel getModel() { return model; }
	public IBaseMXMLItem getParent() { return (IBaseMXMLItem)parent; }

	public IState newEmptyState(String name) throws ModelEditException
	{
		Item p = (Item)getChildProperty("states");
		if (p == null || p.isAttribute())
		{
			String pr = prefix();
			p = model.make(b, (pr.isEmpty() ? "" : pr + ":") + "states");
			model.insert(b, 0, p);
		}
		Item s = model.make(p, model.prefixed(new XMLName(ClassTable.SPARK, "State")));
		s.attrs.put("name", name);
		model.insert(p, p.kids.size(), s);
		return (IState)s;
	}

	/** A new state; basedOn names the state whose overrides it copies. */
	public IState newState(String name, String basedOn) throws ModelEditException
	{
		IState s = newEmptyState(name);
		if (basedOn != null)
			copyOverrides(model.root, basedOn, name);
		return s;
	}

	/** A new state with the overrides and inclusions of an existing one. */
	public IState duplicateState(String name, String from) throws ModelEditException { return newState(name, from); }

	/** Removes a state: its tag, its overrides, and its name from includeIn and excludeFrom (items only in it go). */
	public boolean removeState(String name) throws ModelEditException
	{
		IState s = getState(name);
		if (s != null)
			s.remove();
		renameIn(model.root, name, null);
		return s != null;
	}

	public void renameState(String from, String to) throws ModelEditException
	{
		IState s = getState(from);
		if (s != null)
			model.setAttr((Item)s, "name", to);
		renameIn(model.root, from, to);
	}

	/** Renames (to null: drops) a state in the overrides and state lists of the item and its descendants. */
	private void renameIn(Item i, String from, String to) throws ModelEditException
	{
		for (String a : new ArrayList<String>(i.attrs.keySet()))
			if (a.endsWith("." + from) && !a.startsWith("xmlns"))
			{
				if (to != null)
					model.setAttr(i, a.substring(0, a.length() - from.length()) + to, i.attrs.get(a));
				model.setAttr(i, a, null);
			}
		if (i instanceof ITransition && to != null)
			for (String k : new String[] { "fromState", "toState" })
				if (from.equals(i.attrs.get(k)))
					model.setAttr(i, k, to);
		for (String k : new String[] { "includeIn", "excludeFrom" })
		{
			String v = i.attrs.get(k);
			if (v == null || !("," + v.replace(" ", "") + ",").contains("," + from + ","))
				continue;
			List<String> l = new ArrayList<String>(java.util.Arrays.asList(v.replace(" ", "").split(",")));
			l.replaceAll(x -> x.equals(from) ? to : x);
			l.remove(null);
			if (l.isEmpty() && k.equals("includeIn") && i.parent != null)
			{
				model.removeItem(i);
				return;
			}
			model.setAttr(i, k, l.isEmpty() ? null : String.join(",", l));
		}
		for (Item c : new ArrayList<Item>(i.kids))
			renameIn(c, from, to);
	}

	/** Makes the tag one of the class; keepProperties false also drops its attributes but id and the state lists. */
	public IBaseComponentInstance switchClass(String className, boolean keepProperties)
	{
		if (!keepProperties)
			for (String a : new ArrayList<String>(attrs.keySet()))
				if (!a.startsWith("xmlns") && !a.equals("id") && !a.equals("includeIn") && !a.equals("excludeFrom") && a.indexOf(':') < 0)
					model.setAttr(this, a, null);
		doChangeName(new NamespaceHelper(model).getTagForClass(className));
		return this;
	}

	/** The properties with an override in some state. */
	public java.util.Set<String> findPropertiesThatDifferAcrossExtantStates()
	{
		java.util.Set<String> r = new java.util.TreeSet<String>();
		for (String a : attrs.keySet())
			if (a.indexOf('.') > 0 && !a.startsWith("xmlns"))
				r.add(a.substring(0, a.indexOf('.')));
		return r;
	}

	private void copyOverrides(Item i, String from, String to)
	{
		for (String a : new ArrayList<String>(i.attrs.keySet()))
			if (a.endsWith("." + from) && !a.startsWith("xmlns"))
				model.setAttr(i, a.substring(0, a.length() - from.length()) + to, i.attrs.get(a));
		for (String k : new String[] { "includeIn", "excludeFrom" })
		{
			String v = i.attrs.get(k);
			if (v != null && (',' + v.replace(" ", "") + ',').contains(',' + from + ','))
				model.setAttr(i, k, v + "," + to);
		}
		for (Item c : i.kids)
			copyOverrides(c, from, to);
	}
}
