/*
 * Singleton menu command that switches the user interface to the Design workspace through
 * WorkspaceManager. It is always enabled and opts out of updates on window and selection changes,
 * so its state never needs recomputing.
 */
package com.adobe.thermo.workspace;

import com.adobe.thermo.core.ThermoCorePlugin;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.menus.UpdatableMenuItem;

public class DesignWorkspaceAction extends UpdatableMenuItem
{
	/**
	 * Return the singleton instance.
	 * 
	 * @return the singleton instance
	 */
	public static UpdatableMenuItem getInstance()
	{
		return instance;
	}

	private static UpdatableMenuItem instance = new DesignWorkspaceAction();

	/**
	 * Construction
	 */
	private DesignWorkspaceAction()
	{
	};

	public String getCommandName()
	{
		return "com.adobe.thermo.ToDesignWorkspace"; //$NON-NLS-1$
	}

	public boolean computeEnabled()
	{
		return true;
	}

	public boolean wantsUpdateOnWindowChange()
	{
		return false;
	}

	public boolean wantsUpdateOnSelectionChange()
	{
		return false;
	}

	public void execute()
	{
		try
		{
			WorkspaceManager.getInstance().setWorkspace(WorkspaceManager.UIWorkspaceType.DESIGN);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			// Catching Throwable means any error while switching stops here: it is printed and
			// logged, and the menu command returns normally.
			ThermoCorePlugin.log("Error switching to Design workspace", t); //$NON-NLS-1$
		}
	}

}
