// Stand-in for the host IDE's design transition: plays a transition between two states on a surface.
package com.adobe.flexide.designitems.surface;

import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;

public class DesignTransition
{
	private final IMXMLItem myTransition;
	private final String myFromState, myToState;
	private final DesignSurface mySurface;

	public DesignTransition(IMXMLItem transition, String fromState, String toState, DesignSurface surface)
	{
		myTransition = transition;
		myFromState = fromState;
		myToState = toState;
		mySurface = surface;
	}

	/** The transition's effect: its "effect" value or its first child instance; null when none. */
	public IMXMLItem getEffect()
	{
		if (myTransition instanceof IComponentInstance && ((IComponentInstance)myTransition).getPropertyValue("effect") instanceof IMXMLItem)
			return (IMXMLItem)((IComponentInstance)myTransition).getPropertyValue("effect");
		for (IMXMLItem c : myTransition.getNonAttributeChildren())
		{
			if (c instanceof IComponentInstance)
				return c;
			for (IMXMLItem cc : c.getNonAttributeChildren())
				if (cc instanceof IComponentInstance)
					return cc;
		}
		return null;
	}

	private IStatefulMXMLModel model()
	{
		return mySurface.getMXMLModel() instanceof IStatefulMXMLModel ? (IStatefulMXMLModel)mySurface.getMXMLModel() : null;
	}

	/** Shows the to state first when the surface is elsewhere (the reverse play brings it to the from state); true when it switched. */
	public boolean switchToFromState()
	{
		IStatefulMXMLModel m = model();
		if (m == null || myFromState.equals(m.getViewedState()))
			return false;
		m.setViewedState(myToState);
		mySurface.refreshRootItem(false);
		return true;
	}

	/** Returns to the from state and plays the transition from there. */
	public void playReverseTransition()
	{
		if (model() != null)
			model().setViewedState(myFromState);
		playTransition();
	}

	/** Plays the effect from the from state; the surface ends in the to state. */
	public void playTransition()
	{
		IStatefulMXMLModel m = model();
		if (m != null)
			m.setViewedState(myToState);
		mySurface.refreshRootItem(false);
		mySurface.getCommander().playEffect(getEffect(), null, false);
	}
}
