// Stand-in for the host IDE's MXML model: what base and stateful properties share.
package com.adobe.flexbuilder.mxmlmodel;

import java.util.Iterator;
import java.util.List;

import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.designmodel.IDesignModel.IModelPosition;

abstract class AbstractProperty extends Tag implements IMXMLProperty, IArray, IMixedContentHost
{
	AbstractProperty(MXMLModel model, String qname) { super(model, qname); }
	AbstractProperty(StatefulMXMLModel view, Item base) { super(view, base); }

	public boolean isAttribute() { return ((MXMLProperty)b).attr; }
	public XMLName getName() { return isAttribute() ? new XMLName("", qname) : super.getName(); }
	public String toDisplayString() { return qname; }
	/** The property's name without a state suffix. */
	public String getPropertyName() { String n = getName().getName(); return n.indexOf('.') < 0 ? n : n.substring(0, n.indexOf('.')); }

	/** An attribute's text; for a child tag its text, its one instance, its rich text as mixed content, or the property itself as array. */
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
				return i instanceof MixedContentTag ? new MixedContentValue(view, b) : this;
		return c.size() == 1 && c.get(0) instanceof IComponentInstance ? c.get(0) : text.toString();
	}

	public String getStringValue() { Object v = getValue(); return v instanceof String ? (String)v : null; }

	public Iterator<IMXMLItem> iterator() { return getNonAttributeChildren().iterator(); }
	public int size() { return getNonAttributeChildren().size(); }

	public java.util.List<IInstance> getInstances()
	{
		java.util.List<IInstance> r = new java.util.ArrayList<IInstance>();
		for (IMXMLItem c : getNonAttributeChildren())
			if (c instanceof IInstance)
				r.add((IInstance)c);
		return r;
	}

	/** The component the property belongs to. */
	public IComponentInstance getComponent() { return ModelUtils.findContainingComponent(this); }
	/** The value text with binding braces and surrounding white space removed when it is one binding. */
	public String getFilteredStringValue() { String v = getStringValue(); return v == null ? null : v.trim(); }
	/** The state of a name.state override, or null. */
	public String getState() { String n = getName().getName(); return n.indexOf('.') < 0 ? null : n.substring(n.indexOf('.') + 1); }
}
