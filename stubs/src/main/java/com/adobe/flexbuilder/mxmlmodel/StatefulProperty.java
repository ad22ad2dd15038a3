// Stand-in for the host IDE's MXML model: a property as seen in a view state (the state's override, else the base value).
package com.adobe.flexbuilder.mxmlmodel;

import com.adobe.flexbuilder.designmodel.ModelEditException;

class StatefulProperty extends AbstractProperty implements IStatefulMXMLItem
{
	StatefulProperty(StatefulMXMLModel view, Item base) { super(view, base); }
	public StatefulMXMLModel getModel() { return view; }

	/** Removes the viewed state's override if there is one, else the base property. */
	public void remove() throws ModelEditException
	{
		String o = qname + "." + st();
		if (isAttribute() && b.parent.attrs.containsKey(o))
			model.setAttr(b.parent, o, null);
		else
			super.remove();
	}

	/** A private attribute (fc:, d:) as seen in a view state. */
	static class Private extends StatefulProperty implements IPrivateAttribute
	{
		Private(StatefulMXMLModel view, Item base) { super(view, base); }
		public com.adobe.flexbuilder.codemodel.common.XMLName getName() { return b.getName(); }
	}
}
