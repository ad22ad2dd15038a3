// Stand-in for the host IDE's MXML model: an item of a state view.
package com.adobe.flexbuilder.mxmlmodel;

public interface IStatefulMXMLItem extends IMXMLItem
{
	com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel getModel();
	IBaseMXMLItem getBaseItem();
}
