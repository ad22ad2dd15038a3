// Stand-in for the host IDE's MXML model: a component tag of a base document model, with its view states.
package com.adobe.flexbuilder.mxmlmodel;

import java.util.ArrayList;
import java.util.List;

import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.designmodel.ModelEditException;

class ComponentInstance extends AbstractComponent implements IBaseComponentInstance
{
	ComponentInstance(MXMLModel model, String qname) { super(model, qname); }

	/** The s:State items of the states property. */
	public List<IState> getStates()
	{
		List<IState> r = new ArrayList<IState>();
		MXMLItem p = (MXMLItem)getChildProperty("states");
		if (p != null)
			for (MXMLItem k : p.kids)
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
		MXMLItem p = (MXMLItem)getChildProperty("states");
		if (p == null || p.isAttribute())
		{
			String pr = prefix();
			p = model.make(b, (pr.isEmpty() ? "" : pr + ":") + "states");
			model.insert(b, 0, p);
		}
		MXMLItem s = model.make(p, model.prefixed(new XMLName(ClassTable.SPARK, "State")));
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

	private void copyOverrides(MXMLItem i, String from, String to)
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
		for (MXMLItem c : i.kids)
			copyOverrides(c, from, to);
	}
}
