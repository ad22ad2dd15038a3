// Stand-in for the host IDE's MXML model: the transitions of a document's root.
package com.adobe.flexbuilder.mxmlmodel;

import java.util.ArrayList;
import java.util.List;

import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.designmodel.ModelEditException;

public class Transition
{
	public static List<ITransitionInstance> getTransitions(IMXMLModel model)
	{
		List<ITransitionInstance> r = new ArrayList<ITransitionInstance>();
		IMXMLProperty p = model.getBaseModel().getRoot().getChildProperty("transitions");
		if (p != null)
			for (IMXMLItem i : p.getNonAttributeChildren())
				if (i instanceof ITransitionInstance)
					r.add((ITransitionInstance)i);
		return r;
	}

	/** The transition from one state to another (exactly those names), or null. */
	public static ITransitionInstance getTransition(String from, String to, IBaseMXMLModel model)
	{
		for (ITransitionInstance t : getTransitions(model))
			if (same(from, t.getFromState()) && same(to, t.getToState()))
				return t;
		return null;
	}

	private static boolean same(String a, String b) { return a == null ? b == null : a.equals(b); }

	/** The transition between the states, made (in the transitions property) when missing. */
	public static ITransitionInstance getOrCreateTransitionTag(IBaseMXMLModel model, String from, String to, boolean unused) throws ModelEditException
	{
		ITransitionInstance t = getTransition(from, to, model);
		if (t != null)
			return t;
		MXMLModel m = (MXMLModel)model;
		Item p = (Item)m.getRoot().getChildProperty("transitions");
		if (p == null || p.isAttribute())
		{
			String pr = m.root.prefix();
			p = m.make(m.root, (pr.isEmpty() ? "" : pr + ":") + "transitions");
			m.insert(m.root, 0, p);
		}
		Item n = m.make(p, m.prefixed(new XMLName(ClassTable.SPARK, "Transition")));
		if (from != null)
			n.attrs.put("fromState", from);
		if (to != null)
			n.attrs.put("toState", to);
		m.insert(p, p.kids.size(), n);
		return (ITransitionInstance)n;
	}
}
