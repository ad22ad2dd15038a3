// Stand-in for the host IDE's MXML model: property setting for data objects (fx:Object rows).
package com.adobe.flexbuilder.mxmlmodel;

import com.adobe.flexbuilder.designmodel.ModelEditException;

public interface IPropertyHolderPrivate extends IPropertyHolder
{
	/** Sets a property; dynamic allows names the class does not declare (all names are allowed here). */
	void setProperty(String name, String value, boolean dynamic) throws ModelEditException;
}
