// Stand-in for the host IDE's MXML model: an item holding instances.
package com.adobe.flexbuilder.mxmlmodel;

import java.util.List;

public interface IInstanceHolder extends IMXMLItem
{
	List<IInstance> getInstances();
}
