/*
 * Decides whether the Illustrator CS4 edit command is enabled and, when it runs, hands the
 * selection to LaunchEditFXG for that target. One shared instance is created when the class loads.
 * The menu framework asks computeEnabled again after selection and design-stack changes, but not
 * after window changes.
 */
package com.adobe.thermo.editincs;

import com.adobe.thermo.externaledit.LaunchEditFXG;
import com.adobe.thermo.externaledit.Reimporter;
import com.adobe.thermo.menus.UpdatableMenuItem;

/**
 * This is the menu item for "Edit in AICS4"
 */
public class EditInAICS4MenuItem extends UpdatableMenuItem
{
	/**
	 * Singleton support
	 */
	public static EditInAICS4MenuItem getInstance()
	{
		return instance;
	}
	
	private static EditInAICS4MenuItem instance = new EditInAICS4MenuItem();
	
	///////////////////////////////////////////////////////////////////////////
	/////     PUBLIC
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Implementation of UpdatableMenuItem
	 */
	public boolean computeEnabled()
	{
		// The item is enabled only when both tests pass: the target application is installed, and
		// checkExportList finds nothing illegal in the selection by returning null.
		if( ! LaunchEditFXG.isTargetInstalled( Reimporter.Target.ILLUSTRATOR_CS4 ) )
			return false;
		
		if( Reimporter.checkExportList( Reimporter.Target.ILLUSTRATOR_CS4 ) == null )
			return true;
		
		return false;
	}
	
	/**
	 * Implementation of UpdatableMenuItem
	 */
	public void execute()
	{
		LaunchEditFXG launch = new LaunchEditFXG();
		
		launch.launchEdit( Reimporter.Target.ILLUSTRATOR_CS4 );
	}
	
	/**
	 * Implementation of UpdatableMenuItem
	 */
	@Override
	public String getCommandName()
	{
		// Removing "MenuItem" from the class name yields "com.adobe.thermo.editincs.EditInAICS4".
		final String BASE_PATH_NAME = "com.adobe.thermo.editincs." + getClass().getSimpleName().replace(
			"MenuItem",  "" );
		
		return BASE_PATH_NAME;
	}
	
	///////////////////////////////////////////////////////////////////////////
	/////     PRIVATE
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Singleton support
	 */
	private EditInAICS4MenuItem()
	{
	}

	/**
	 * Implementation of UpdatableMenuItem
	 */
	public boolean wantsUpdateOnSelectionChange()
	{
		return true;
	}

	/**
	 * Implementation of UpdatableMenuItem
	 */
	@Override
	public boolean wantsUpdateOnDesignStackChange()
	{
		return true;
	}

	/**
	 * Implementation of UpdatableMenuItem
	 */
	public boolean wantsUpdateOnWindowChange()
	{
		return false;
	}
}
