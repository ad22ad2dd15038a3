// Stand-in for the host IDE's MXML model: a s:Transition tag.
package com.adobe.flexbuilder.mxmlmodel;

import com.adobe.flexbuilder.designmodel.ModelEditException;

public interface ITransitionInstance extends ITransition, IComponentInstance
{
	void setFromState(String state) throws ModelEditException;
	void setToState(String state) throws ModelEditException;
}
