/*
 * Scroll bar helper that, right after a new scroll bar instance is created, sets its
 * fixedThumbSize property to "true" in all states. All other helper behaviour comes unchanged from
 * DefaultComponentSpecificHelper.
 */
package com.adobe.thermo.createcomponent.components;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.thermo.createcomponent.CreateComponentCommands;
import com.adobe.thermo.createcomponent.DefaultComponentSpecificHelper;

@SuppressWarnings("nls")
public class ScrollBarHelpers extends DefaultComponentSpecificHelper
{
	static String Adobe_patent_B538 = "AdobePatentID=\"B538\"";

	/**
	 * The value is set through setPropertyInAllStates rather than for the current state only, so
	 * each state of the source model gets the fixed thumb size.
	 */
	@Override
	public void afterCreateInstance(IStatefulMXMLModel sourceModel, IComponentInstance newInstance)
			throws ModelEditException, CreateComponentCommands.CreateComponentException
	{
		// create a ScrollBar with a fixed thumb size
		newInstance.setPropertyInAllStates("fixedThumbSize", "true");
	}
}
