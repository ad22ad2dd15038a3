package com.adobe.thermo.zoom;

import com.adobe.thermo.menus.UpdatableMenuItem;

/**
 * Responsible for handling the zoom to fit menu item
 */
public class ZoomToFitMenuItem extends UpdatableMenuItem 
{
    private static final String commandName = "com.adobe.thermo.zoom.ZoomToFit"; //$NON-NLS-1$

    /**
     * Default ctor
     */
    private ZoomToFitMenuItem()
    {
    	
    }
    
    /**
     * Gets the zoom to fit menu item instance
     */
    public static ZoomToFitMenuItem getInstance()
    {
        // The instance is created when the class loads; the constructor is private.
        return ZoomToFitMenuItem.instance;
    }
    
	/**
	 * The enabled state never changes, so selection and window changes need no update.
	 */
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
		// Always enabled. zoomToFit itself does nothing when there is no art board or active
		// surface.
		boolean enabled = true;
    	return enabled; 
	}
	
	/* (non-Javadoc)
	 * @see com.adobe.thermo.menus.UpdatableMenuItem#execute()
	 */
	@Override
	public void execute() {
    	ZoomCommands.getInstance().zoomToFit();
	}
	
	@Override
	public String getCommandName() {
		return ZoomToFitMenuItem.commandName;
	}
	
	//===========================================================================
	// Private Static Fields
	//===========================================================================
	
    /**
     * The single instance
     */
    private static ZoomToFitMenuItem instance = new ZoomToFitMenuItem();
	
}
