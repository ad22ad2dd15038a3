// SHIM (owned by helper "remote"): the members the models package uses.
package com.adobe.thermo.interfaces;

import java.util.Map;

public class GenericModelProxyInterface
{
	public GenericModelProxyInterface(String inModelId, String inModelType) {}
	public void beginUpdate() {}
	public void endUpdate() {}
	public void nodeAdded(String inId, String inType, String inName, String inParentId, String inNextSiblingId, String inPreviousSiblingId, Map<String, Object> inProperties, Map<String, Object> inStyles) {}
	public void nodeDeleted(String inId) {}
	public void propertyChanged(String inId, String inProperty, Object inOldValue, Object inNewValue) {}
}
