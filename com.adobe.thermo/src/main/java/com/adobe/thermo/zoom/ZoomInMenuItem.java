/*
 * Singleton menu item for zooming in one level. It is enabled only while ZoomMenu reports a higher
 * level, and running it calls ZoomCommands.zoomIn, whose setZoom refreshes this item.
 */
package com.adobe.thermo.zoom;

import com.adobe.thermo.menus.UpdatableMenuItem;

public class ZoomInMenuItem extends UpdatableMenuItem {

    private static final String commandName = "com.adobe.thermo.zoom.ZoomIn"; //$NON-NLS-1$
    
	private static ZoomInMenuItem _instance = new ZoomInMenuItem();
	
	private ZoomInMenuItem() {
		
	}
	
	public static ZoomInMenuItem getInstance() {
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
    	// getNextHigherZoomLevel returns -1 when no level fits under the maximum. A positive value
    	// therefore means a step up exists; at 1600% none does, so the item is disabled.
    	if (ZoomMenu.getNextHigherZoomLevel() > 0)
    		enabled = true;

    	return enabled; 
	}

	/* (non-Javadoc)
	 * @see com.adobe.thermo.menus.UpdatableMenuItem#execute()
	 */
	@Override
	public void execute() {
    	ZoomCommands.getInstance().zoomIn();
	}

	@Override
	public String getCommandName() {
		return commandName;
	}

}
