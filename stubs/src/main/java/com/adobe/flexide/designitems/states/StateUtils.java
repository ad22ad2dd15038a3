// Stand-in for the host IDE's state utilities: what a transition changes in components with states.
package com.adobe.flexide.designitems.states;

import com.adobe.flexbuilder.mxmlmodel.IBaseComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/**
 * Walks MXML item trees depth-first for state-related items. It finds SetAction effects that set
 * currentState, and the components their target or targets name by id; those values have braces,
 * brackets and spaces stripped, are split on commas, and each id is searched from the model root.
 * It also finds multi-state custom components whose currentState differs between two states, by
 * switching the model's viewed state to each in turn and restoring it in a finally block.
 */
public class StateUtils
{
	/** An instance of a custom component whose definition has more than one state. */
	public static boolean isMultiStateCustomComponent(IMXMLItem item)
	{
		if (!(item instanceof IComponentInstance))
			return false;
		IMXMLModel def = ((IComponentInstance)item).getComponentDefinition();
		return def != null && def.getBaseModel().getRoot() instanceof IBaseComponentInstance
			&& ((IBaseComponentInstance)def.getBaseModel().getRoot()).getStates().size() > 1;
	}

	/** The SetAction effects in the transition that set currentState. */
	public static List<IComponentInstance> findSetCurrentStateActions(IMXMLItem transition)
	{
		List<IComponentInstance> r = new ArrayList<IComponentInstance>();
		collectActions(transition, r);
		return r;
	}

	private static void collectActions(IMXMLItem item, List<IComponentInstance> r)
	{
		if (item instanceof IComponentInstance && (item.isInstanceOf("spark.effects.SetAction") || item.getAsClass().endsWith("SetAction"))
			&& "currentState".equals(((IComponentInstance)item).getPropertyStringValue("property")))
			r.add((IComponentInstance)item);
		for (IMXMLItem c : item.getChildren())
			collectActions(c, r);
	}

	/** The components the actions target ("{id}" in target or targets). */
	public static void findSetCurrentStateTargets(List<IComponentInstance> actions, HashSet<IMXMLItem> targets)
	{
		for (IComponentInstance a : actions)
			for (String p : new String[] { "target", "targets" })
			{
				String v = a.getPropertyStringValue(p);
				if (v == null)
					continue;
				for (String id : v.replaceAll("[{}\\[\\]\\s]", "").split(","))
				{
					IComponentInstance c = findById(a.getModel().getRoot(), id);
					if (c != null)
						targets.add(c);
				}
			}
	}

	private static IComponentInstance findById(IMXMLItem item, String id)
	{
		if (item instanceof IComponentInstance && id.equals(((IComponentInstance)item).getID()))
			return (IComponentInstance)item;
		for (IMXMLItem c : item.getChildren())
		{
			IComponentInstance r = findById(c, id);
			if (r != null)
				return r;
		}
		return null;
	}

	/** The multi-state custom components whose currentState differs between the two states. */
	public static void findComponentsWithCascadingTransitions(IStatefulMXMLModel model, String fromState, String toState, Collection<IMXMLItem> result)
	{
		String viewed = model.getViewedState();
		List<IComponentInstance> candidates = new ArrayList<IComponentInstance>();
		collectMultiState(model.getRoot(), candidates);
		List<String> from = new ArrayList<String>();
		try
		{
			model.setViewedState(fromState);
			for (IComponentInstance c : candidates)
				from.add(model.getStatefulItem(c) == null ? null : model.<IComponentInstance>getStatefulItem(c).getPropertyStringValue("currentState"));
			model.setViewedState(toState);
			for (int i = 0; i < candidates.size(); i++)
			{
				IComponentInstance s = model.getStatefulItem(candidates.get(i));
				if (!Objects.equals(from.get(i), s == null ? null : s.getPropertyStringValue("currentState")))
					result.add(candidates.get(i));
			}
		}
		finally
		{
			model.setViewedState(viewed);
		}
	}

	private static void collectMultiState(IMXMLItem item, List<IComponentInstance> r)
	{
		if (item == null)
			return;
		if (isMultiStateCustomComponent(item))
			r.add((IComponentInstance)item);
		for (IMXMLItem c : item.getChildren())
			collectMultiState(c, r);
	}
}
