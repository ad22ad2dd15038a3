// Stand-in for the host IDE's MXML model: what base and stateful properties share.
package com.adobe.flexbuilder.mxmlmodel;

import java.util.Iterator;
import java.util.List;

import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.designmodel.IDesignModel.IModelPosition;

abstract class AbstractProperty extends Tag implements IMXMLProperty, IArray, IMixedContentHost
{
	AbstractProperty(MXMLModel model, String qname) { super(model, qname); }
	AbstractProperty(StatefulMXMLModel view, MXMLItem base) { super(view, base); }

	public boolean isAttribute() { return ((MXMLProperty)b).attr; }
	public XMLName getName() { return isAttribute() ? new XMLName("", qname) : super.getName(); }
	public String toDisplayString() { return qname; }
	/** The property's name without a state suffix. */
	public String getPropertyName() { String n = getName().getName(); return n.indexOf('.') < 0 ? n : n.substring(0, n.indexOf('.')); }

	/** An attribute's text; for a child tag its text, its one instance, or the property itself as array or mixed content. */
	public Object getValue()
	{
		if (isAttribute())
		{
			String s = st();
			String v = s == null ? null : b.parent.attrs.get(qname + "." + s);
			return v != null ? v : b.parent.attrs.get(qname);
		}
		List<IMXMLItem> c = getNonAttributeChildren();
		StringBuilder text = new StringBuilder();
		for (IMXMLItem i : c)
			if (i instanceof MixedContentString)
				text.append(((MixedContentString)i).getStringData());
			else if (!(c.size() == 1 && i instanceof IComponentInstance))
				return this;
		return c.size() == 1 && c.get(0) instanceof IComponentInstance ? c.get(0) : text.toString();
	}

	public String getStringValue() { Object v = getValue(); return v instanceof String ? (String)v : null; }

	public IModelPosition getInsertionPosition(int index) { return new ModelPosition(b, Math.min(index, kids.size())); }
	public Iterator<IMXMLItem> iterator() { return getNonAttributeChildren().iterator(); }
	public int size() { return getNonAttributeChildren().size(); }
}
