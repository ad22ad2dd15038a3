package com.adobe.thermo.modelmanipulation;

import com.adobe.flexbuilder.mxmlmodel.IMXMLPropertyEventInfo;

/**
 * Receives notifications as MXML property values are added to or removed from the model.
 */
public interface IMXMLPropertyListener {
		
	/**
	 * Called anytime a new MXMLProperty is added to a component
	 */
	public void valueAdded(IMXMLPropertyEventInfo eventInfo);
	
	/**
	 * Called anytime a previously added MXMLProperty is removed from the model
	 */
	public void valueRemoved(IMXMLPropertyEventInfo eventInfo);

}
