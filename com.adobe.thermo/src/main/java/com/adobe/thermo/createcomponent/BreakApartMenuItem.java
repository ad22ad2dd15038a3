/*
 * A single shared menu item for the BreakApart command, which runs
 * CreateComponentCommands.breakSelectionApart. It is enabled when a current model exists and at
 * least one item in its convert-to-component selection can be broken apart. Enablement is
 * recomputed on selection changes but not on window changes.
 */
package com.adobe.thermo.createcomponent;

import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.menus.IUpdatableUI;
import com.adobe.thermo.menus.UpdatableMenuItem;
import com.adobe.thermo.models.UIModel;

public class  BreakApartMenuItem extends UpdatableMenuItem
{
	private static BreakApartMenuItem instance = new BreakApartMenuItem();
	
	public static IUpdatableUI getInstance()
	{
		return instance;
	}

	@Override
	public String getCommandName() 
	{
		return "com.adobe.thermo.createcomponent.BreakApart";
	}

	@Override
	public void execute() 
	{
		CreateComponentCommands.getInstance().breakSelectionApart(true);
	}
	
	@Override
	public boolean computeEnabled() 
	{	
		boolean result = false;
		IStatefulMXMLModel currentModel = UIModel.getInstance().getCurrentMXMLModel();

		if(currentModel != null)
		{
			// Unlike the FXG item, this uses the convert-to-component selection and tests items
			// one by one. The loop stops at the first item that can be broken apart, and an empty
			// selection leaves the item disabled.
			for (IDesignItem item : WorkspaceManager.getSelectionManager(currentModel).getSelectionForConvertToComponent())
			{
				if (CreateComponentCommands.getInstance().canBreakApart(item))
				{
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	public boolean wantsUpdateOnSelectionChange()
	{
		return true;
	}
	
	public boolean wantsUpdateOnWindowChange()
	{
		return false;
	}
}
