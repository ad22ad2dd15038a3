/*
 * Controls the Photoshop CS5 edit command: the item is enabled when Photoshop CS5 is installed and
 * the selection passes eligibleForPhotoshop, and running it starts the external edit through
 * LaunchEditFXG. Unlike the Illustrator items, it accepts one kind of export problem. The shared
 * instance refreshes on selection, design-stack and current-document changes.
 */
package com.adobe.thermo.editincs;

import com.adobe.thermo.externaledit.LaunchEditFXG;
import com.adobe.thermo.externaledit.Reimporter;
import com.adobe.thermo.menus.UpdatableMenuItem;

/**
 * This is the menu item for "Edit in Photoshop CS5".
 */
public class EditInPSCS5MenuItem extends UpdatableMenuItem
{
	/**
	 * Singleton support
	 */
	public static EditInPSCS5MenuItem getInstance()
	{
		return instance;
	}

	private static EditInPSCS5MenuItem instance = new EditInPSCS5MenuItem();

	///////////////////////////////////////////////////////////////////////////
	/////     PUBLIC
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Implementation of UpdatableMenuItem
	 */
	public boolean computeEnabled()
	{
		boolean result = LaunchEditFXG.isInstalled( Reimporter.Target.PHOTOSHOP_CS5 ); 
		
		if( ! result )
			return false;
		
		// This test runs only after the install check, so a missing Photoshop disables the item
		// whatever is selected.
		return eligibleForPhotoshop();
	}
	
	public static boolean eligibleForPhotoshop()
	{
		// checkExportList returns null when nothing blocks the export; otherwise the returned
		// info's reason says what blocks it.
		Reimporter.IllegalSelectionInfo info = 
			Reimporter.checkExportList( Reimporter.Target.PHOTOSHOP_CS5 );
		
		if( info == null )
			return true;
		
		// A selection flagged with REASON_DISALLOWED_PROPERTY still qualifies for Photoshop; every
		// other reason disables the item.
		if( info.reason == Reimporter.IllegalSelectionInfo.Reason.REASON_DISALLOWED_PROPERTY )
			return true;
		
		return false;
	}

	/**
	 * Implementation of UpdatableMenuItem
	 */
	public void execute()
	{
		LaunchEditFXG launch = new LaunchEditFXG();

		launch.launchEdit( Reimporter.Target.PHOTOSHOP_CS5 );
	}

	/**
	 * Implementation of UpdatableMenuItem
	 */
	@Override
	public String getCommandName()
	{
		// This yields "com.adobe.thermo.editincs.EditInPSCS5".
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
	private EditInPSCS5MenuItem()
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
