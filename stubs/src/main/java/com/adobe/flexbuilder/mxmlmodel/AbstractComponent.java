// Stand-in for the host IDE's MXML model: what base and stateful component instances share.
package com.adobe.flexbuilder.mxmlmodel;

import java.util.ArrayList;
import java.util.List;

import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.designmodel.ModelEditException;

abstract class AbstractComponent extends Tag implements IComponentInstance, IPropertyHolderPrivate
{
	AbstractComponent(MXMLModel model, String qname) { super(model, qname); }
	AbstractComponent(StatefulMXMLModel view, Item base) { super(view, base); }

	public IMXMLProperty getProperty(String name) { return getChildProperty(name); }
	public boolean hasProperty(String name) { return getChildProperty(name) != null || ClassTable.declares(getAsClass(), name); }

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
			if (c instanceof IMXMLProperty && !(c instanceof IPrivateAttribute))
				r.add((IMXMLProperty)c);
		return r;
	}

	/** The name an edit writes: the plain name in the base model, name.state in a viewed state. */
	String edited(String name) { return st() == null ? name : name + "." + st(); }

	/** Sets the value; a new id is followed by the effects targeting the old one ({old} -> {new}), as a state's new name is followed. */
	public void setProperty(String name, String value) throws ModelEditException
	{
		String old = edited(name).equals("id") ? b.attrs.get("id") : null;
		for (Item k : new ArrayList<Item>(kids))
			if (k instanceof MXMLProperty && k.localName().equals(edited(name)))
				model.removeItem(k);
		String base = b.attrs.get(name);
		if (value == null && st() != null && base != null && model.root instanceof ComponentInstance)
		{
			// removed in the viewed state: the base value goes, the other states keep it as their own
			for (IState s : ((ComponentInstance)model.root).getStates())
				if (!b.attrs.containsKey(name + "." + s.getStateName()))
					model.setAttr(b, name + "." + s.getStateName(), base);
			model.setAttr(b, name, null);
		}
		model.setAttr(b, edited(name), value);
		for (Item i : old == null || old.isEmpty() || value == null ? List.<Item>of() : model.all())
			for (String a : new String[] { "target", "targets" })
				if (i instanceof IEffect && i.attrs.get(a) != null)
					model.setAttr(i, a, i.attrs.get(a).replaceAll("(?<![\\w$.])" + java.util.regex.Pattern.quote(old) + "(?![\\w$])", java.util.regex.Matcher.quoteReplacement(value)));
	}

	public void setProperty(String name, String value, boolean dynamic) throws ModelEditException { setProperty(name, value); }

	public List<IPrivateAttribute> getPrivateAttributes()
	{
		List<IPrivateAttribute> r = new ArrayList<IPrivateAttribute>();
		for (IMXMLItem c : getChildren())
			if (c instanceof IPrivateAttribute)
				r.add((IPrivateAttribute)c);
		return r;
	}

	/** The child tags that are not properties. */
	public List<IMXMLItem> getNonPropertyChildren()
	{
		List<IMXMLItem> r = getNonAttributeChildren();
		r.removeIf(i -> i instanceof IMXMLProperty);
		return r;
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
		for (Item k : new ArrayList<Item>(kids))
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

	public String getDefaultPropertyName() { return isInstanceOf("spark.components.RichText") || isInstanceOf("spark.components.RichEditableText") ? "content" : "mxmlContent"; }
	public String getFilteredPropertyStringValue(String name) { IMXMLProperty p = getChildProperty(name); return p == null ? null : p.getFilteredStringValue(); }

	public boolean isVisual() { return isInstanceOf("mx.core.IVisualElement"); }

	/** Replaces the property by a child tag holding a new instance of the tag; returns the new instance. */
	public IComponentInstance newPropertyValue(String name, XMLName tag, int flags) throws ModelEditException
	{
		Item prop = propertyTag(name);
		Item value = model.make(prop, model.prefixed(tag));
		model.insert(prop, 0, value);
		return w(value);
	}

	public IMixedContentHost newMixedContentPropertyValue(String name) throws ModelEditException { return w(propertyTag(name)); }

	private Item propertyTag(String name) throws ModelEditException
	{
		setProperty(name, (String)null);
		Item prop = newPropertyTag(name);
		model.insert(b, 0, prop);
		return prop;
	}

	/** A property tag of the name (name.state in a viewed state) under this item, not yet in the document. */
	private Item newPropertyTag(String name)
	{
		String p = prefix();
		Item prop = model.make(b, (p.isEmpty() ? "" : p + ":") + edited(name));
		prop.parent = b;
		return prop;
	}

	public IComponentInstance newComponentInstance(XMLName tag, int flags, com.adobe.flexbuilder.designmodel.IDesignModel.IModelPosition position) throws ModelEditException
	{
		Item c = model.make(at(position), model.prefixed(tag));
		model.insert(at(position), position == null ? kids.size() : position.getIndex(), c);
		return w(c);
	}

	// ---- effects (used by the IEffect classes)

	public List<IEffect> getChildEffects()
	{
		List<IEffect> r = new ArrayList<IEffect>();
		for (IMXMLItem c : getNonPropertyChildren())
			if (c instanceof IEffect)
				r.add((IEffect)c);
		return r;
	}

	public IArray getChildEffectsArray() { return new VirtualArray(b); }
	public boolean hasChildren() { return !getChildEffects().isEmpty(); }
	public IEffect getParentEffect() { IComponentInstance p = ModelUtils.findContainingComponent(this); return p instanceof IEffect ? (IEffect)p : null; }

	public ITransitionInstance getParentTransition()
	{
		IMXMLItem p = getParent();
		while (p != null && !(p instanceof ITransitionInstance))
			p = p.getParent();
		return (ITransitionInstance)p;
	}

	public IMXMLItem getNextSibling()
	{
		List<IMXMLItem> s = getParent().getNonAttributeChildren();
		int i = s.indexOf(this);
		return i + 1 < s.size() ? s.get(i + 1) : null;
	}

	public IEffect newChildEffect(XMLName tag, com.adobe.flexbuilder.designmodel.IDesignModel.IModelPosition position) throws ModelEditException { return (IEffect)newComponentInstance(tag, 1, position); }
	public boolean isComposite() { return isInstanceOf("mx.effects.CompositeEffect"); }
	public boolean isParallel() { return isInstanceOf("mx.effects.Parallel"); }
	public boolean isSequence() { return isInstanceOf("mx.effects.Sequence"); }
	private int intValue(String name, int dflt) { String v = getPropertyStringValue(name); return v == null ? dflt : (int)Double.parseDouble(v); }
	/** The duration in milliseconds (500 when not set). */
	public int getDuration() { return intValue("duration", 500); }
	public void setDuration(int d) throws ModelEditException { setProperty("duration", Integer.toString(d)); }
	public int getStartDelay() { return intValue("startDelay", 0); }
	public void setStartDelay(int d) throws ModelEditException { setProperty("startDelay", Integer.toString(d)); }
	public void setProperty(String name, Integer value) throws ModelEditException { setProperty(name, value == null ? null : value.toString()); }

	public String getTarget(boolean stripBraces)
	{
		String t = getPropertyStringValue("target");
		return t == null || !stripBraces ? t : t.replaceAll("[{}\\s]", "");
	}

	/** Sets the target as given: its binding expression, e.g. "{id}". */
	public void setTarget(String target) throws ModelEditException { setProperty("target", target); }
	public String getTargets() { return getPropertyStringValue("targets"); }
	public void setTargets(String t) throws ModelEditException { setProperty("targets", t); }

	/** The ids in targets ({[a, b]}), or null. */
	public String[] getTargetsIDList()
	{
		String t = getTargets();
		return t == null ? null : t.replaceAll("[{}\\[\\]\\s]", "").split(",");
	}

	/** The targets of the nearest enclosing effect that names some, or null. */
	public String[] getInheritedTargetsIDList()
	{
		for (IEffect p = getParentEffect(); p != null; p = p.getParentEffect())
		{
			List<String> l = p.getEffectTargetList();
			if (!l.isEmpty())
				return l.toArray(new String[0]);
		}
		return null;
	}

	/** The ids this effect targets: its target, else its targets, else the inherited ones. */
	public List<String> getEffectTargetList()
	{
		String t = getTarget(true);
		String[] l = t != null ? new String[] { t } : getTargetsIDList() != null ? getTargetsIDList() : getInheritedTargetsIDList();
		return l == null ? new ArrayList<String>() : new ArrayList<String>(java.util.Arrays.asList(l));
	}

	public boolean hasTarget(String id) { return getEffectTargetList().contains(id); }
	public IMXMLItem getTargetItem(IMXMLModel m) { String t = getTarget(true); return t == null ? null : m.findItemByID(t); }

	public List<IMXMLItem> getTargetList(IMXMLModel m)
	{
		List<IMXMLItem> r = new ArrayList<IMXMLItem>();
		for (String id : getEffectTargetList())
			if (m.findItemByID(id) != null)
				r.add(m.findItemByID(id));
		return r;
	}

	/** The class of the component's tag, from the code model. */
	public com.adobe.flexbuilder.codemodel.definitions.IClass getCodeModelClass() { return ModelUtils.getCodeModelClass(model.project, getAsClass()); }

	/** What the code model knows of the tag (its class, properties, styles and events). */
	public com.adobe.flexbuilder.codemodel.indices.ITagInformation getTagInformation()
	{
		com.adobe.flexbuilder.codemodel.project.IProject p = ModelUtils.codeModel(model.project);
		return p == null ? null : ((com.adobe.flexbuilder.codemodel.indices.ITagInformationIndex)p.getIndex("tagInfo")).getTagInformation(getName(), model.getDocument());
	}

	/** The model of the custom component file that defines this component's class, or null. */
	public IMXMLModel getComponentDefinition() { return ModelUtils.getModelForCustomComponent(getAsClass(), model, false); }

	/** The array held by a property, made a property tag when it is an attribute; an absent one is written when an item is put in it. */
	public IArray getArrayAccessor(String name)
	{
		Item p = (Item)getChildProperty(name);
		if (p == null && this instanceof IEffect && name.equals("children"))
			return getChildEffectsArray(); // an effect's default property: its child tags
		if (p == null)
		{
			Item prop = newPropertyTag(name);
			model.unwrittenArrays.put(prop, b);
			return w(prop);
		}
		try
		{
			return (IArray)(p.isAttribute() ? w(propertyTag(name)) : p);
		}
		catch (ModelEditException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
