// Stand-in for the host IDE's MXML model: a transition between two view states.
package com.adobe.flexbuilder.mxmlmodel;

import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.designmodel.ModelEditException;

public interface ITransition
{
	String getFromState();
	String getToState();
	/** The transition's effect, or null. */
	IEffect getEffect();
	/** Replaces the transition's effect by a new one of the tag. */
	IEffect newEffect(XMLName tag) throws ModelEditException;
	/** The s:Transition tag. */
	ITransitionInstance getComponentInstance();
}
