// Stand-in for the host IDE's MXML model: an effect tag of a base model.
package com.adobe.flexbuilder.mxmlmodel;

import com.adobe.flexbuilder.designmodel.IDesignItem;

public class Effect extends ComponentInstance implements IEffect
{
	Effect(MXMLModel model, String qname) { super(model, qname); }

	/** Whether effects can target the item: a component with an id-able tag (visual, or a fill, stroke, gradient entry or filter). */
	public static boolean isLegalEffectTarget(IDesignItem item)
	{
		if (!(item instanceof IComponentInstance) || item instanceof IEffect || item instanceof ITransition || item instanceof IState)
			return false;
		IComponentInstance c = (IComponentInstance)item;
		return c.isVisual() || c.isInstanceOf("mx.graphics.IFill") || c.isInstanceOf("mx.graphics.IStroke") || c.isInstanceOf("mx.graphics.GradientEntry")
			|| c.getAsClass().startsWith("spark.filters.");
	}
}
