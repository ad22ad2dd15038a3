// Stand-in for the host IDE's FXG component manager listener.
package com.adobe.flexide.designitems.surface;

import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;

public interface IFXGComponentManagerListener
{
	void notifyAllSwfsLoaded(IMXMLModel inModel);
}
