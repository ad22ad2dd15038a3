// Stand-in for the host IDE code model: IState, a view state declared in an MXML component.
package com.adobe.flexbuilder.codemodel.mxml;

public interface IState
{
	String getName();

	String getStateName();
}
