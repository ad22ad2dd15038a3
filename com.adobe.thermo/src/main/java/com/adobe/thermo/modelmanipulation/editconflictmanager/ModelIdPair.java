/*
 * Holds a base model and an item id as final fields, the unit passed to dependency analysis.
 */
package com.adobe.thermo.modelmanipulation.editconflictmanager;

import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;

public class ModelIdPair
{

	public final IBaseMXMLModel model;
	public final String id;

	public ModelIdPair(IBaseMXMLModel model,String id)
	{
		assert model != null && id != null;
		this.model = model;
		this.id = id;
	}
}
