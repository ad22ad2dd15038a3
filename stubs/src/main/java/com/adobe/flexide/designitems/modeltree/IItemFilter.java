// Stand-in for the host IDE's design model tree: decides which items a design surface leaves out.
package com.adobe.flexide.designitems.modeltree;

import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;

public interface IItemFilter
{
	/** True when the item (and its subtree) takes no part in the surface. */
	boolean isItemIgnorable(IMXMLItem inItem, IMXMLItem inParentItem);
}
