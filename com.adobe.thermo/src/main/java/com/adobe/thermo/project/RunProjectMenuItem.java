/*
 * Menu item singleton that runs the current project. It is always enabled and asks for no refresh
 * on selection or window changes.
 */
package com.adobe.thermo.project;

import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.launching.ui.RunAction;
import com.adobe.thermo.menus.UpdatableMenuItem;

public class RunProjectMenuItem extends UpdatableMenuItem
{
	public static UpdatableMenuItem getInstance()
	{
		return instance;
	}
	/**
	 * Created eagerly at class load and held as the base type.
	 */
	private static UpdatableMenuItem instance = new RunProjectMenuItem();

	private RunProjectMenuItem()
	{
	}

	@Override
	public String getCommandName()
	{
		return "com.adobe.thermo.RunProject";
	}

	@Override
	public boolean computeEnabled()
	{
		return true;
	}

	@Override
	public void execute()
	{
		ArtBoardPart abp = ArtBoardPart.getCurrentInstance();
		// With no art board instance, the effect step is skipped and the project still runs.
		if (abp != null)
		{
			abp.stopCurrentEffect();
		}
	    RunAction.runCurrentProject();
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
