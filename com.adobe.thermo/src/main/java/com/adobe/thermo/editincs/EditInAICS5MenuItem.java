/*
 * Follows the same pattern as the other edit commands, aimed at the ILLUSTRATOR_CS5_BT target. The
 * item is enabled when the application is installed and the selection can be exported, and running
 * it launches the external edit through LaunchEditFXG. eligibleForIllustrator is public and
 * static, so callers can ask about the selection without the install check. The single instance
 * refreshes on selection, design-stack and current-document changes, not on window changes.
 */
package com.adobe.thermo.editincs;

import com.adobe.thermo.externaledit.LaunchEditFXG;
import com.adobe.thermo.externaledit.Reimporter;
import com.adobe.thermo.menus.UpdatableMenuItem;

/**
 * This is the menu item for "Edit in AICS5.x".
 */
public class EditInAICS5MenuItem extends UpdatableMenuItem
{
	/**
	 * Singleton support
	 */
	public static EditInAICS5MenuItem getInstance()
	{
		return instance;
	}

	private static EditInAICS5MenuItem instance = new EditInAICS5MenuItem();

	///////////////////////////////////////////////////////////////////////////
	/////     PUBLIC
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Implementation of UpdatableMenuItem
	 */
	public boolean computeEnabled()
	{
		boolean result = LaunchEditFXG.isInstalled( Reimporter.Target.ILLUSTRATOR_CS5_BT ); 
		if( ! result )
			return false;

		// This line is reached only when the application is installed, so the result then depends
		// only on the selection.
		return eligibleForIllustrator();
	}
	
	public static boolean eligibleForIllustrator()
	{
		// A null result from checkExportList means no illegal-selection info, so the selection can
		// be exported for this target; any returned info disables the item.
		if( Reimporter.checkExportList( Reimporter.Target.ILLUSTRATOR_CS5_BT ) == null )
			return true;

		return false;
	}

	/**
	 * Implementation of UpdatableMenuItem
	 */
	public void execute()
	{
		LaunchEditFXG launch = new LaunchEditFXG();

		launch.launchEdit( Reimporter.Target.ILLUSTRATOR_CS5_BT );
	}

	/**
	 * Implementation of UpdatableMenuItem
	 */
	@Override
	public String getCommandName()
	{
		// This yields "com.adobe.thermo.editincs.EditInAICS5".
		final String BASE_PATH_NAME = "com.adobe.thermo.editincs." + getClass().getSimpleName().replace(
			"MenuItem", "" );

		return BASE_PATH_NAME;
	}

	///////////////////////////////////////////////////////////////////////////
	/////     PRIVATE
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Singleton support
	 */
	private EditInAICS5MenuItem()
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

	/**
	 * Implementation of UpdatableMenuItem
	 */
	@Override
	public boolean wantsUpdateOnCurrentDocumentChange()
	{
		return true;
	}
}
