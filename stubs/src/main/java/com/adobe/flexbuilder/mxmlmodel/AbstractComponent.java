// Stand-in for the host IDE's MXML model: what base and stateful component instances share.
package com.adobe.flexbuilder.mxmlmodel;

import java.util.ArrayList;
import java.util.List;

import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.designmodel.ModelEditException;

abstract class AbstractComponent extends MXMLItem implements IComponentInstance
{
	AbstractComponent(MXMLModel model, String qname) { super(model, qname); }
	AbstractComponent(StatefulMXMLModel view, MXMLItem base) { super(view, base); }

	public String getID() { return attrs.get("id"); }
	public IMXMLProperty getProperty(String name) { return getChildProperty(name); }
	public boolean hasProperty(String name) { return getChildProperty(name) != null; }

	public String getPropertyStringValue(String name)
	{
		IMXMLProperty p = getChildProperty(name);
		return p == null ? null : p.getStringValue();
	}

	public Object getPropertyValue(String name)
	{
		IMXMLProperty p = getChildProperty(name);
		return p == null ? null : p.getValue();
	}

	public List<IMXMLProperty> getProperties()
	{
		List<IMXMLProperty> r = new ArrayList<IMXMLProperty>();
		for (IMXMLItem c : getChildren())
			if (c instanceof IMXMLProperty)
				r.add((IMXMLProperty)c);
		return r;
	}

	/** The name an edit writes: the plain name in the base model, name.state in a viewed state. */
	String edited(String name) { return st() == null ? name : name + "." + st(); }

	public void setProperty(String name, String value) throws ModelEditException
	{
		for (MXMLItem k : new ArrayList<MXMLItem>(kids))
			if (k instanceof MXMLProperty && k.localName().equals(edited(name)))
				model.removeItem(k);
		model.setAttr(b, edited(name), value);
	}

	public void setProperty(String name, Double value) throws ModelEditException { setProperty(name, value == null ? null : ModelUtils.doubleToString(value)); }

	public void setProperty(String name, double value) throws ModelEditException { setProperty(name, Double.valueOf(value)); }

	/** Sets the base value and drops every state's override of it. */
	public void setPropertyInAllStates(String name, double value) throws ModelEditException { setPropertyInAllStates(name, ModelUtils.doubleToString(value)); }

	public void setPropertyInAllStates(String name, String value) throws ModelEditException
	{
		for (String a : new ArrayList<String>(attrs.keySet()))
			if (a.startsWith(name + "."))
				model.setAttr(b, a, null);
		for (MXMLItem k : new ArrayList<MXMLItem>(kids))
			if (k instanceof MXMLProperty && (k.localName().equals(name) || k.localName().startsWith(name + ".")))
				model.removeItem(k);
		model.setAttr(b, name, value);
	}

	/** The component children (and, through a default property tag, its components). */
	public List<IInstance> getInstances()
	{
		List<IInstance> r = new ArrayList<IInstance>();
		for (IMXMLItem c : getNonAttributeChildren())
			if (c instanceof IInstance)
				r.add((IInstance)c);
		return r;
	}

	public boolean isVisual() { return isInstanceOf("mx.core.IVisualElement"); }

	/** Replaces the property by a child tag holding a new instance of the tag; returns the new instance. */
	public IComponentInstance newPropertyValue(String name, XMLName tag, int flags) throws ModelEditException
	{
		MXMLItem prop = propertyTag(name);
		MXMLItem value = model.make(prop, model.prefixed(tag));
		model.insert(prop, 0, value);
		return w(value);
	}

	public IMixedContentHost newMixedContentPropertyValue(String name) throws ModelEditException { return w(propertyTag(name)); }

	private MXMLItem propertyTag(String name) throws ModelEditException
	{
		setProperty(name, (String)null);
		String p = prefix();
		MXMLItem prop = model.make(b, (p.isEmpty() ? "" : p + ":") + edited(name));
		model.insert(b, 0, prop);
		return prop;
	}

	public IComponentInstance newComponentInstance(XMLName tag, int flags, com.adobe.flexbuilder.designmodel.IDesignModel.IModelPosition position) throws ModelEditException
	{
		MXMLItem c = model.make(b, model.prefixed(tag));
		model.insert(at(position), position == null ? kids.size() : position.getIndex(), c);
		return w(c);
	}

	/** The model of the custom component file that defines this component's class, or null. */
	public IMXMLModel getComponentDefinition() { return ModelUtils.getModelForCustomComponent(getAsClass(), model, false); }

	/** The array held by a property, made a property tag when it is not one. */
	public IArray getArrayAccessor(String name) throws ModelEditException
	{
		MXMLItem p = (MXMLItem)getChildProperty(name);
		return (IArray)(p == null || p.isAttribute() ? w(propertyTag(name)) : p);
	}
}
