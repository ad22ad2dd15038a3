// Stand-in for the host IDE's MXML model: a component holding content (a container).
package com.adobe.flexbuilder.mxmlmodel;

import java.util.List;

public interface IContentHolder extends IComponentInstance
{
	/** The content items (child tags that are not properties). */
	List<IMXMLItem> getContent();
}
