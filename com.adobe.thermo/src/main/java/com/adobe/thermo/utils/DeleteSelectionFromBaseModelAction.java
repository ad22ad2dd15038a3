/*
 * A singleton menu command that deletes the current selection from the current base model through
 * MXMLModelManipulations. It is always enabled and asks for no updates on selection or window
 * changes, so its enabled state never has to be recomputed. An edit failure is printed and does
 * not propagate to the caller.
 */
package com.adobe.thermo.utils;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.thermo.menus.UpdatableMenuItem;
import com.adobe.thermo.modelmanipulation.MXMLModelManipulations;
import com.adobe.thermo.models.UIModel;

public class DeleteSelectionFromBaseModelAction extends UpdatableMenuItem
{
	public static UpdatableMenuItem getInstance() { return _instance; }
	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static UpdatableMenuItem _instance = new DeleteSelectionFromBaseModelAction();
	
	private DeleteSelectionFromBaseModelAction()
	{
		super();
	}
	
	public boolean computeEnabled()
	{
		// This should always be enabled
		return true;
	}
	
	public void execute()
	{
		try 
		{
			IBaseMXMLModel model = UIModel.getInstance().getCurrentBaseModel();
			MXMLModelManipulations.getInstance().deleteSelectionFromBaseModel(model);
		} 
		catch (ModelEditException e)
		{
			// TODO handle exception
			e.printStackTrace();
		}
	}

	public String getCommandName()
	{
	    return "com.adobe.thermo.DeleteFromBaseModel";
	}
	
	public boolean wantsUpdateOnSelectionChange() 
	{
		return false;
	}

	public boolean wantsUpdateOnWindowChange() 
	{
		return false;
	}	

}
