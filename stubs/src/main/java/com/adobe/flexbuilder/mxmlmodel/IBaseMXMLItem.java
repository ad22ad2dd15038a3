// Stand-in for the host IDE's MXML model: an item of a base model.
package com.adobe.flexbuilder.mxmlmodel;

import java.util.Set;

public interface IBaseMXMLItem extends IMXMLItem
{
	IBaseMXMLModel getModel();
	Set<String> getExtantStates();
	void coalesceRedundantProperties(boolean allStates);
}
