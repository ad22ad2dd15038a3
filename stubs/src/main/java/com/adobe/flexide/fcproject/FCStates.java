// Stand-in for the host IDE's state rules of the design tool: the states of a component (those of
// its definition, or the skin states of a standard component) and whether a root may get new states.
package com.adobe.flexide.fcproject;

import com.adobe.flexbuilder.mxmlmodel.IBaseComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IState;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;

import java.util.ArrayList;
import java.util.List;

public class FCStates
{
	/** A state and how the design tool shows it. */
	public static class StateInfo
	{
		public enum NameType
		{
			/** The state's name as written. */
			STATE_NAME,
			/** A skin state the host component declares, shown with its friendly name. */
			FRIENDLY_NAME
		}

		public final String stateName;
		/** The state's color (fc:color on the State tag), or null. */
		public final String color;
		public final NameType nameToDisplay;

		public StateInfo(String stateName, String color, NameType nameToDisplay)
		{
			this.stateName = stateName;
			this.color = color;
			this.nameToDisplay = nameToDisplay;
		}
	}

	private static final String FC_NS = "http://ns.adobe.com/flashcatalyst/2009";

	public static List<String> getComponentStates(IComponentInstance c)
	{
		List<String> r = new ArrayList<String>();
		for (StateInfo s : getComponentStateInfo(c))
			r.add(s.stateName);
		return r;
	}

	/** The states of a document's root, of the component's definition, or for a standard component the skin states of its class. */
	public static List<StateInfo> getComponentStateInfo(IComponentInstance c)
	{
		if (c.getParent() == null)
			return getStateInfoFromDefinition(c.getModel().getBaseModel());
		IMXMLModel def = c.getComponentDefinition();
		if (def != null)
			return getStateInfoFromDefinition(def.getBaseModel());
		List<StateInfo> r = new ArrayList<StateInfo>();
		List<String> skinStates = FCSkinningInfo.getSkinStatesForType(null, c.getAsClass());
		if (skinStates != null)
			for (String s : skinStates)
				r.add(new StateInfo(s, null, StateInfo.NameType.FRIENDLY_NAME));
		return r;
	}

	/** The root's states; in a skin, those the host component declares as skin states are shown by friendly name. */
	public static List<StateInfo> getStateInfoFromDefinition(IBaseMXMLModel definition)
	{
		List<StateInfo> r = new ArrayList<StateInfo>();
		if (!(definition.getRoot() instanceof IBaseComponentInstance))
			return r;
		String host = ModelUtils.getHostComponentClass(definition);
		List<String> skinStates = host == null ? null : FCSkinningInfo.getSkinStatesForType(definition.getFile() == null ? null : definition.getFile().getProject(), host);
		for (IState s : ((IBaseComponentInstance)definition.getRoot()).getStates())
		{
			String color = s instanceof IInstance ? ((IInstance)s).getPrivateAttribute(FC_NS, "color") : null;
			boolean friendly = skinStates != null && skinStates.contains(s.getStateName());
			r.add(new StateInfo(s.getStateName(), color, friendly ? StateInfo.NameType.FRIENDLY_NAME : StateInfo.NameType.STATE_NAME));
		}
		return r;
	}

	/** New states may be added unless the root is a skin, whose states are fixed by its host component. */
	public static boolean okToAddNewStates(IBaseComponentInstance root)
	{
		return !(root.isInstanceOf("spark.components.supportClasses.Skin") && ModelUtils.getHostComponentClass(root.getModel()) != null);
	}
}
