// Stand-in for the host IDE's MXML model: a component holding child components.
package com.adobe.flexbuilder.mxmlmodel;

import java.util.List;

public interface IContainerInstance extends IContentHolder
{
	List<IMXMLItem> getNonPropertyChildren();
}
