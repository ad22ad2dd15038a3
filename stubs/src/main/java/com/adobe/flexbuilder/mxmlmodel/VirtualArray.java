// Stand-in for the host IDE's MXML model: the child tags of a component that are not properties, as an array (the default property).
package com.adobe.flexbuilder.mxmlmodel;

import java.util.Iterator;
import java.util.List;

public class VirtualArray extends Tag implements IArray
{
	VirtualArray(Item owner) { super(null, owner); }
	public List<IMXMLItem> getNonAttributeChildren() { List<IMXMLItem> r = super.getNonAttributeChildren(); r.removeIf(i -> i instanceof IMXMLProperty); return r; }
	public int size() { return getNonAttributeChildren().size(); }
	public IMXMLItem get(int index) { return getNonAttributeChildren().get(index); }
	public Iterator<IMXMLItem> iterator() { return getNonAttributeChildren().iterator(); }

	public List<IInstance> getInstances()
	{
		List<IInstance> r = new java.util.ArrayList<IInstance>();
		for (IMXMLItem c : getNonAttributeChildren())
			if (c instanceof IInstance)
				r.add((IInstance)c);
		return r;
	}
}
