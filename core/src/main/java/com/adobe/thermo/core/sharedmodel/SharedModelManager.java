// SHIM (owned by helper "remote"): the members the models package uses.
package com.adobe.thermo.core.sharedmodel;

import com.adobe.thermo.interfaces.GenericModelProxyInterface;

public class SharedModelManager
{
	private static final SharedModelManager ourInstance = new SharedModelManager();
	private final java.util.Map<String, AbstractModelSharingAdapter<?>> myAdapters = new java.util.HashMap<String, AbstractModelSharingAdapter<?>>();
	public static SharedModelManager getInstance() { return ourInstance; }
	public synchronized GenericModelProxyInterface newSharedModel(String inType, AbstractModelSharingAdapter<?> inAdapter) { String id = inType + ":" + myAdapters.size(); myAdapters.put(id, inAdapter); return new GenericModelProxyInterface(id, inType); }
	public synchronized void releaseSharedModel(Object inModel) { myAdapters.remove(findModelId(inModel)); }
	public synchronized String findModelId(Object inModel) { for (java.util.Map.Entry<String, AbstractModelSharingAdapter<?>> e : myAdapters.entrySet()) if (e.getValue().getModel() == inModel) return e.getKey(); return null; }
	public synchronized AbstractModelSharingAdapter<?> getAdapter(String inId) { return myAdapters.get(inId); }
}
