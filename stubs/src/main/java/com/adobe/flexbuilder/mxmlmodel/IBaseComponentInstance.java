// Stand-in for the host IDE's MXML model: a component tag of a base model, with the view states of a root.
package com.adobe.flexbuilder.mxmlmodel;

import java.util.List;

import com.adobe.flexbuilder.designmodel.ModelEditException;

public interface IBaseComponentInstance extends IComponentInstance, IBasePropertyHolder
{
	List<IState> getStates();
	IState getState(String name);
	/** The name of the state shown first: currentState, else the first state; null without states. */
	String getDefaultState();
	IState newEmptyState(String name) throws ModelEditException;
	IState newState(String name, String basedOn) throws ModelEditException;
	IState duplicateState(String name, String from) throws ModelEditException;
	/** Whether the state was there to remove. */
	boolean removeState(String name) throws ModelEditException;
	void renameState(String from, String to) throws ModelEditException;
	IBaseComponentInstance switchClass(String className, boolean keepProperties);
	java.util.Set<String> findPropertiesThatDifferAcrossExtantStates();
}
