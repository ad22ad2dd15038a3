/*
 * Singleton menu command that hides or shows the instances selected in the Layers panel.
 * computeEnabled scans the current selection, records in the shared static allItemsVisible whether
 * every selected item's eyeball is on, and relabels the action to Hide or Show. execute then sets
 * every selected item to the opposite of that flag inside one edit batch. The flag is only
 * refreshed in computeEnabled, so execute acts on the state from the last enablement check.
 */
package com.adobe.thermo.layers;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.thermo.application.actions.Messages;
import com.adobe.thermo.application.actions.ThermoActionManager;
import com.adobe.thermo.core.workspace.DesignVisibility;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.menus.UpdatableMenuItem;
import com.adobe.thermo.models.UIModel;

import java.util.List;

import org.eclipse.jface.action.IAction;

public class HideShowMenuItem extends UpdatableMenuItem
{

	private static HideShowMenuItem _instance = null;
	private static final String commandName = "com.adobe.thermo.layers.Hide";

	private HideShowMenuItem()
	{
		super();
	}

	/**
	 * Singleton Accessor
	 * 
	 * @return the single instance
	 */
	public static HideShowMenuItem getInstance()
	{
		if (_instance == null)
		{
			_instance = new HideShowMenuItem();
		}
		return _instance;
	}

	@Override
	public void execute()
	{
		// Inverts the last scan's result: if all were visible, everything is hidden; if even one
		// was hidden, everything is shown.
		Boolean makeVisible = !allItemsVisible;
		IMXMLModel currentModel = UIModel.getInstance().getCurrentMXMLModel();
		List< ? extends IInstance> selList = WorkspaceManager.getSelectionManager(currentModel)
				.getStatefulSelectionForLayersPanel();
		// The batch groups all eyeball edits; finally ensures endEditBatch runs even if an
		// unchecked exception escapes, while per-item ModelEditExceptions are logged so the loop
		// continues.
		currentModel.beginEditBatch();
		try
		{
			for (IInstance instance : selList)
			{
				try
				{
					DesignVisibility.setEyeball(instance, makeVisible);
				}
				catch (ModelEditException e)
				{
					e.printStackTrace();
				}
			}
		}
		finally
		{
			currentModel.endEditBatch();
		}
	}
	
	private static Boolean allItemsVisible = true;
	

	@Override
	/**
	 * Ensure that there are items selected
	 */
	public boolean computeEnabled()
	{
		//Check if the item is enabled
		boolean enableMe = false;
		final IMXMLModel currentModel = UIModel.getInstance().getCurrentMXMLModel();
		// Reset before scanning so that any single hidden item turns it false; with no current
		// model it stays true.
		allItemsVisible = true;
		
		if (currentModel != null)
		{	
			List< ? extends IInstance> selList = WorkspaceManager.getSelectionManager(
					currentModel).getStatefulSelectionForLayersPanel();
			
			// Enabled only for a non-empty selection that is not just the root item; selecting the
			// root alone gives false.
			enableMe = (selList.size() > 0 &&
					!(selList.size() == 1 && selList.get(0) == currentModel.getRootItem()));
			
			for(int i=0;i<selList.size();i++)
			{
				if(DesignVisibility.getEyeball(selList.get(i)) == false)
				{
					allItemsVisible = false;
				}
			}
			
			IAction itemAction = ThermoActionManager.getAction(this.getCommandName());
			itemAction.setText(allItemsVisible ? Messages.getString("Actions.HideSelection")
					: Messages.getString("Actions.ShowSelection"));
			
			return enableMe;
		}
		else
		{			
			return enableMe;
		}
	}

	@Override
	public String getCommandName()
	{
		return commandName;
	}

	@Override
	public boolean wantsUpdateOnDesignStackChange()
	{
		return true;
	}

	public boolean wantsUpdateOnSelectionChange()
	{
		return true;
	}

	public boolean wantsUpdateOnWindowChange()
	{
		return true;
	}

}
