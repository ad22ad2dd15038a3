// Stand-in for the host IDE's MXML model: an instance tag, with private (fc:) attributes.
package com.adobe.flexbuilder.mxmlmodel;

public interface IInstance extends IMXMLItem
{
	String getPrivateAttribute(String namespace, String name);
	void setPrivateAttribute(String namespace, String name, String value) throws com.adobe.flexbuilder.designmodel.ModelEditException;
	Boolean getLock();
	void setLock(Boolean lock);
	boolean isAncestorLocked();
	Boolean isOpen();
	void setOpen(Boolean open);
	boolean isRoot();
}
