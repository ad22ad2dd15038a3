/*
 * Interaction that switches a target to a named state by generating a currentState assignment.
 * configureFromProperties takes the state directly from the properties, or gets it from
 * StatesCommands, which either adds a new state or duplicates an existing one.
 */
package com.adobe.thermo.interactions;

import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.util.CollectionsUtil;
import com.adobe.thermo.states.StatesCommands;

import java.util.Map;

public class PlayTransitionInteraction extends Interaction {
	
	private String _targetState;
	
	public PlayTransitionInteraction(InteractionTarget target, String targetState) {
		super(target);
		_targetState = targetState;
	}
	
	/**
	 * Target and state both start null; they must be set through the setters or
	 * configureFromProperties before toActionscriptCode is used.
	 */
	public PlayTransitionInteraction() {
		this(null, null);
	}

	public String getTargetState() { return _targetState; };
	public InteractionTarget getTarget() { return _target; };
	public void setTarget(InteractionTarget target) { _target = target; };
	public void setTargetState(String state) { _targetState = state; };

	@Override
	public boolean isCustom() {
		return false;
	}

	@Override
	public String toActionscriptCode() {
		String targetStr = _target.toActionscriptCode();
		
		// Component, application and global targets need a "." before the property
		switch (_target.type) {
		case COMPONENT:
		case APPLICATION:
		case GLOBAL:
			targetStr += ".";
		}
		
		return targetStr + "currentState='" + _targetState + "'";
	}

	@Override
	public String getName() {
		return "play-transition";
	}
	
	@Override
	public Map<String, Object> getProperties(IDesignModel model) {
		Map<String, Object> toReturn = super.getProperties(model);
		toReturn.put("targetState", _targetState);
		return toReturn;
	}

	@Override
	public void configureFromProperties(Map<String, Object> props, IInteractionEditingContext context) throws ModelEditException {
		super.configureFromProperties(props, context);
		
		// virtualStateInfo is read before the branches because both the newState and
		// duplicateState branches pass it to StatesCommands.
		Map<String, Object> stateInfo = 
			CollectionsUtil.cast((Map) props.get("virtualStateInfo"), String.class, Object.class);
		
		// An explicit targetState wins over newState, which wins over duplicateState; if none of
		// these keys is present, the state keeps its previous value.
		if (props.containsKey("targetState")) {
			this.setTargetState((String)props.get("targetState"));
		} else if (props.containsKey("newState")) {
			this.setTargetState(StatesCommands.getInstance().addAndReturnState(stateInfo));
		} else if (props.containsKey("duplicateState")) {
			String stateToDup = (String) props.get("duplicateState");
			this.setTargetState(StatesCommands.getInstance().duplicateAndReturnState(stateInfo, stateToDup));				
		}
		
		assert(_targetState != null);
	}
	
	public String toString() {
		return "set state of " + _target.toString() + " to: " + _targetState;
	}
}
