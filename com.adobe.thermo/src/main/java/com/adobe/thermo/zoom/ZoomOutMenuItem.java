/*
 * Singleton menu item for zooming out one level. It is enabled only while ZoomMenu reports a lower
 * level, and running it calls ZoomCommands.zoomOut, whose setZoom refreshes this item.
 */
package com.adobe.thermo.zoom;

import com.adobe.thermo.menus.UpdatableMenuItem;

public class ZoomOutMenuItem extends UpdatableMenuItem {

    private static final String commandName = "com.adobe.thermo.zoom.ZoomOut"; //$NON-NLS-1$

	private static ZoomOutMenuItem _instance = new ZoomOutMenuItem();
	
	private ZoomOutMenuItem() {
		
	}
	
	public static ZoomOutMenuItem getInstance() {
		return _instance;
	}
	
	public boolean wantsUpdateOnSelectionChange() {
		return false;
	}

	public boolean wantsUpdateOnWindowChange() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.adobe.thermo.menus.UpdatableMenuItem#computeEnabled()
	 */
	@Override
	public boolean computeEnabled() {
		boolean enabled = false;
    	// getNextLowerZoomLevel returns -1 when no listed level lies below the current zoom. At
    	// 25% or below it finds none, so the item is disabled.
    	if (ZoomMenu.getNextLowerZoomLevel() > 0)
    		enabled = true;

    	return enabled; 
	}

	/* (non-Javadoc)
	 * @see com.adobe.thermo.menus.UpdatableMenuItem#execute()
	 */
	@Override
	public void execute() {
    	ZoomCommands.getInstance().zoomOut();
	}

	@Override
	public String getCommandName() {
		return commandName;
	}

}
