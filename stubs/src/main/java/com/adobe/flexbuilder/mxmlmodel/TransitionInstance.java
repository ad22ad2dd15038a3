// Stand-in for the host IDE's MXML model: a s:Transition tag (fromState, toState; * or none is any state) holding one effect.
package com.adobe.flexbuilder.mxmlmodel;

import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.designmodel.ModelEditException;

class TransitionInstance extends ComponentInstance implements ITransitionInstance
{
	TransitionInstance(MXMLModel model, String qname) { super(model, qname); }
	public String getFromState() { return attrs.get("fromState"); }
	public String getToState() { return attrs.get("toState"); }
	public void setFromState(String s) throws ModelEditException { setProperty("fromState", s); }
	public void setToState(String s) throws ModelEditException { setProperty("toState", s); }
	public ITransitionInstance getComponentInstance() { return this; }

	public IEffect getEffect()
	{
		for (IMXMLItem c : getNonPropertyChildren())
			if (c instanceof IEffect)
				return (IEffect)c;
		return null;
	}

	public IEffect newEffect(XMLName tag) throws ModelEditException
	{
		IEffect e = getEffect();
		if (e != null)
			e.remove();
		return (IEffect)newComponentInstance(tag, 1, null);
	}
}
