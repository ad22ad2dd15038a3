// Stand-in for the host IDE's MXML model: an item of a base model.
package com.adobe.flexbuilder.mxmlmodel;

import java.util.Set;

public interface IBaseMXMLItem extends IMXMLItem
{
	IBaseMXMLModel getModel();
	IBaseMXMLItem getParent();
	Set<String> getExtantStates();
	void coalesceRedundantProperties(boolean allStates);
	void setIncludedStates(Set<String> states, Set<String> allStates, boolean coalesce);
}
