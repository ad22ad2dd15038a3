// Stand-in for the host IDE's MXML model: a fx:DesignLayer tag.
package com.adobe.flexbuilder.mxmlmodel;

import java.util.List;

public interface IDesignLayer extends IComponentInstance
{
	/** The layer's name (d:userLabel). */
	String getLayerName();
	void setLayerName(String name);
	List<IPrivateAttribute> getPrivateAttributes();
}
