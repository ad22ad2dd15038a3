// Stand-in for the host IDE's MXML model: stateful views of base models and the base items behind views.
package com.adobe.flexbuilder.mxmlmodel.states;

import com.adobe.flexbuilder.mxmlmodel.IBaseComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IStatefulMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.MXMLModel;
import com.adobe.flexbuilder.mxmlmodel.StatefulMXMLModel;

public class StatefulMXMLModelFactory
{
	/** A new view of the base model, in its default state. */
	public static IStatefulMXMLModel getStatefulModel(com.adobe.flexbuilder.designmodel.IDesignModel model) { return new StatefulMXMLModel((MXMLModel)model); }

	@SuppressWarnings("unchecked")
	public static <T extends IMXMLItem> T getBaseItem(IMXMLItem item) { return (T)(item instanceof IStatefulMXMLItem ? ((IStatefulMXMLItem)item).getBaseItem() : item); }
	public static IBaseComponentInstance getBaseItem(IComponentInstance item) { return (IBaseComponentInstance)getBaseItem((IMXMLItem)item); }
}
