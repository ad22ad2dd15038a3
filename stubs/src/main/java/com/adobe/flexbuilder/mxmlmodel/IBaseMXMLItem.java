// Stand-in for the host IDE's MXML model: an item of a base model.
package com.adobe.flexbuilder.mxmlmodel;

import java.util.Set;

public interface IBaseMXMLItem extends IMXMLItem
{
	IBaseMXMLModel getModel();
	IBaseMXMLItem getParent();
	Set<String> getExtantStates();
	void coalesceRedundantProperties(boolean allStates);
	Set<String> getIncludedStates(Set<String> allStates);
	void shareToStates(String fromState, Set<String> states, Object unused);
}
