/*
 * Represents a transition between two named states that may or may not yet have a real transition
 * tag in the current base model. Every query looks the real instance up again by the stored state
 * pair, so no instance is ever cached. Reads return null when there is no real tag. newEffect goes
 * through makeReal, which creates the tag on demand. State renames update the stored names and
 * forward the change to the real instance when one exists.
 */
package com.adobe.thermo.timeline;

import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IEffect;
import com.adobe.flexbuilder.mxmlmodel.ITransition;
import com.adobe.flexbuilder.mxmlmodel.ITransitionInstance;
import com.adobe.flexbuilder.mxmlmodel.Transition;
import com.adobe.thermo.models.UIModel;

public class VirtualTransition implements ITransition
{
	public VirtualTransition(String inFromState, String inToState)
	{
		_fromState = inFromState;
		_toState   = inToState;
	}

	public IEffect getEffect() 
	{
		// Returns null when there is no current base model or no tag matches the stored from/to
		// pair.
		ITransitionInstance inst = getComponentInstance();
		if (inst != null)
		{
			return inst.getEffect();
		}
		else
		{
			return null;
		}
	}

	public String getFromState() 
	{
		return _fromState;
	}
	
	public String getToState() 
	{
		return _toState;
	}

    public String toString()
    {
    	// For example, from "A" to "B" prints "A > B", and a null name prints as "null".
    	return getFromState() + " > " + getToState();
    }

	public IEffect newEffect(XMLName type) throws ModelEditException 
	{
		// Adding an effect makes the transition real first, so the effect always lands on an
		// actual tag when makeReal succeeds.
		ITransitionInstance trans = makeReal();
		if (trans != null)
			return trans.newEffect(type);
		else
			return null;
	}

	public void postProcessStateNameChange(String inOldName, String inNewName) throws ModelEditException
	{
		// Each end is checked on its own, so a transition from "A" to "A" renamed to "C" has both
		// ends changed, the from end first.
		if (_fromState != null && _fromState.equals(inOldName))
			setFromState(inNewName);

		if (_toState != null && _toState.equals(inOldName))
			setToState(inNewName);
	}

	/**
	 * The real instance is looked up by the old name first; the stored name is updated even when
	 * there is no real instance, so later lookups use the new name.
	 */
	public void setFromState(String inState) throws ModelEditException
	{
		ITransitionInstance inst = getComponentInstance();
		_fromState = inState;
		if (inst != null)
			inst.setFromState(inState);
	}

	public void setToState(String inState) throws ModelEditException
	{
		// The instance is fetched before the name changes, because the lookup uses the stored
		// pair.
		ITransitionInstance inst = getComponentInstance();
		_toState = inState;
		if (inst != null)
			inst.setToState(inState);
	}

	public ITransitionInstance getComponentInstance()
    {
        // The result depends on whichever base model UIModel reports as current, so the same
        // object can resolve differently as that changes.
        IBaseMXMLModel model = UIModel.getInstance().getCurrentBaseModel();
        if (model == null)
        	return null;
        
        return Transition.getTransition(_fromState, _toState, model);
    }
    
    public ITransitionInstance makeReal() throws ModelEditException
    {
		ITransitionInstance trans = getComponentInstance();
		if (trans == null)
		{
	        IBaseMXMLModel model = UIModel.getInstance().getCurrentBaseModel();			
			// The "stop" interruptionBehavior is set only on a newly created tag; an existing tag
			// is returned untouched.
			trans = Transition.getOrCreateTransitionTag(model, _fromState, _toState, false);
			trans.setProperty("interruptionBehavior", "stop");
		}
		return trans;
    }
	
	/**
	 * These two names are the object's only state and may be null; postProcessStateNameChange
	 * guards against that.
	 */
	private String _fromState;
	private String _toState;
}
