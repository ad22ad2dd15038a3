// Stand-in for the host IDE's MXML model: a s:Transition tag.
package com.adobe.flexbuilder.mxmlmodel;

public interface ITransitionInstance extends ITransition, IComponentInstance
{
}
