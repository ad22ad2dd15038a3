// Stand-in for the host IDE's MXML model: told when items of a model gain an id and before they lose one.
package com.adobe.flexbuilder.mxmlmodel;

public interface IIdListener
{
	interface IIdEventInfo extends IMXMLPropertyEventInfo
	{
		String getId();
	}
	void idAdded(IIdEventInfo event);
	void idAboutToBeRemoved(IIdEventInfo event);
}
