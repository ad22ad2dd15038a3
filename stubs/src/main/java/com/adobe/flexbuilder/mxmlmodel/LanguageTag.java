// Stand-in for the host IDE's MXML model: a language tag (fx:Script, fx:Style, fx:Metadata, fx:Declarations, ...), which is no instance.
package com.adobe.flexbuilder.mxmlmodel;

import java.util.ArrayList;
import java.util.List;

class LanguageTag extends Tag implements IInstanceHolder, MXMLItem
{
	static final String NAMES = " Script Style Metadata Declarations Library Definition Binding ";
	LanguageTag(MXMLModel model, String qname) { super(model, qname); }
	public MXMLModel getModel() { return model; }
	public IBaseMXMLItem getParent() { return (IBaseMXMLItem)parent; }

	/** The instances declared in it (fx:Declarations). */
	public List<IInstance> getInstances()
	{
		List<IInstance> r = new ArrayList<IInstance>();
		for (IMXMLItem c : getNonAttributeChildren())
			if (c instanceof IInstance)
				r.add((IInstance)c);
		return r;
	}
}
