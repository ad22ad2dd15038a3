/*
 * A single shared menu item for the BreakApartFXG command, which runs
 * OptimizedGraphicCommands.breakApartFXGAsset. It is enabled only when a current MXML model exists
 * and its artboard selection can be broken apart. Enablement is recomputed on selection changes
 * but not on window changes.
 */
package com.adobe.thermo.createcomponent;

import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.menus.IUpdatableUI;
import com.adobe.thermo.menus.UpdatableMenuItem;
import com.adobe.thermo.models.UIModel;

public class BreakApartFXGMenuItem extends UpdatableMenuItem
{
	private static BreakApartFXGMenuItem instance = new BreakApartFXGMenuItem();
	
	public static IUpdatableUI getInstance()
	{
		return instance;
	}

	@Override
	public String getCommandName() 
	{
		return "com.adobe.thermo.createcomponent.BreakApartFXG";
	}

	@Override
	public void execute()
	{
		OptimizedGraphicCommands.getInstance().breakApartFXGAsset();
	}

	@Override
	public boolean computeEnabled()
	{
		IStatefulMXMLModel currentModel = UIModel.getInstance().getCurrentMXMLModel();

		if(currentModel != null)
		{
			// The whole artboard selection is passed at once, so OptimizedGraphicCommands decides
			// about the selection as a group.
			return OptimizedGraphicCommands.getInstance().canBreakApartFXGAsset(WorkspaceManager.getSelectionManager(currentModel).getSelectionForArtboard());
		}
		
		return false;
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
