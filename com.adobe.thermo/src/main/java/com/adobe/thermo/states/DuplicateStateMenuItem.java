/*
 * A singleton menu item for the duplicate-state command; it is enabled only while the states
 * bridge reports that states can be edited, and running it asks that bridge to duplicate the
 * current state.
 */
package com.adobe.thermo.states;

import com.adobe.thermo.interfaces.StatesUIBridge;
import com.adobe.thermo.menus.UpdatableMenuItem;

public class DuplicateStateMenuItem extends UpdatableMenuItem
{
	public static UpdatableMenuItem getInstance()
	{
		return instance;
	}

	private static UpdatableMenuItem instance = new DuplicateStateMenuItem();

	private DuplicateStateMenuItem()
	{
	}

	public String getCommandName()
	{
		return "com.adobe.thermo.states.DuplicateState"; //$NON-NLS-1$
	}

	@Override
	public boolean computeEnabled()
	{
		return StatesUIBridge.getInstance().canEditStates();
	}

	/**
	 * Enablement is not recomputed on selection or window changes.
	 */
	public boolean wantsUpdateOnSelectionChange()
	{
		return false;
	}

	public boolean wantsUpdateOnWindowChange()
	{
		return false;
	}

	@Override
	public void execute()
	{
		StatesUIBridge.getInstance().duplicateCurrentState();
	}

}
