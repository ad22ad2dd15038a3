package com.adobe.thermo.zoom;

import com.adobe.thermo.application.actions.IThermoMenuConstants;
import com.adobe.thermo.application.actions.ThermoActionManager;
import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.core.keyboard.FocusCommands;
import com.adobe.thermo.core.menus.ContextMenu;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.models.UIModel;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.MenuItem;

/**
 * This class is responsible for populating the zoom menu and putting up the context menu.
 */
public class ZoomMenu implements IMenuListener {
	
	//===========================================================================
	// Public Static methods
	//===========================================================================
	
	/**
	 * Initializes the magnification submenu and the zoom listeners
	 */
    static public void init()
    {
        // create the main menu bar's view menu
        MenuManager menu = ThermoActionManager.getSubmenu(
        		IThermoMenuConstants.M_VIEW_MAGNIFICATION_LABEL, 
        		"com.adobe.thermo.view.magnification"
        );
                
        // Each action is created once and shared. The map keyed by percent serves getAction, and
        // the list keeps table order for menuAboutToShow.
        ZoomMenu.actionMap = new HashMap<Integer, Action>();
        ZoomMenu.zoomActions = new Vector<ZoomMenuAction>(ZoomMenu.zoomLevels.length);
        for (int zoomLevel : ZoomMenu.zoomLevels)
        {
        	ZoomMenuAction action = new ZoomMenuAction(zoomLevel);
        	ZoomMenu.actionMap.put(zoomLevel, action);
        	ZoomMenu.zoomActions.add(action);
        	menu.add(action);
        }
        
        
        // Registered so that menuAboutToShow can rebuild the submenu every time it opens.
        menu.addMenuListener(new ZoomMenu());
        
		UIModel.getInstance().addListener(
				new UIModel.IUIModelListener() {
					public void currentWorkspaceChanged() {
						// does nothing
					}

					public void currentToolChanged() {
						// does nothing
					}

					// Keeps the stepping items in sync with zoom changes from any source, not only
					// setZoom.
					public void currentZoomChanged() {
						ZoomOutMenuItem.getInstance().updateUI();
						ZoomInMenuItem.getInstance().updateUI();
					}

					public void currentProjectModelChanged() {
						// does nothing
					}

					public void autoSizeChanged() {
						// does nothing
					}

					public void clipComponentChanged() {
						// does nothing
					}

					public void resizabilityChanged() {
						// does nothing
					}
				}
		);
    }
    
	/* (non-Javadoc)
     * @see org.eclipse.jface.action.IMenuListener#menuAboutToShow(org.eclipse.jface.action.IMenuManager)
     */
	@SuppressWarnings("deprecation")
	public void menuAboutToShow(IMenuManager manager) {
        // Rebuilt on every open so that it lists only the levels allowed by the current surface
        // maximum, with disabled levels left out.
        manager.removeAll();
        for (ZoomMenuAction item : ZoomMenu.zoomActions)
		{
        	item.updateEnabledState();
        	item.updateCheckedState();
        	if (item.isEnabled())
        		manager.add(item);
		}
        // when nothing is enabled, show every level so the menu is not empty
        if (manager.getItems().length == 0)
        {
        	for (ZoomMenuAction item : ZoomMenu.zoomActions)
        	{
        		manager.add(item);
        	}
        }
    }
	
	/**
	 * Gets the minimum zoom level
     * 
	 * @return minimum zoom level
	 */
	public static double getMinZoomLevel()
	{
		// zoomLevels is ascending, so the first entry is the minimum.
		return ZoomMenu.zoomLevels[0] / 100.0;
	}

	/**
	 * Gets the maximum zoom level
     * 
	 * @return maximum zoom level
	 */
	public static double getMaxZoomLevel()
	{
        // The top table entry of 1600 gives 16.0. It is lowered to the active surface's maximum
        // when one is open, so a maximum of 5.0 gives 5.0.
        double maxZoom = ZoomMenu.zoomLevels[ZoomMenu.zoomLevels.length - 1] / 100.0;
        if (ArtBoardPart.getCurrentInstance().getActiveSurface() != null)
        	maxZoom = Math.min(ArtBoardPart.getCurrentInstance().getActiveSurface().getMaximumZoom(), maxZoom);
        return maxZoom;
	}
	
	/**
	 * returns the zoom level immediately below the current zoom level
	 * @return the next lower zoom level; -1 if we are at the lowest possible zoom level
	 */
	public static double getNextLowerZoomLevel()
	{
		// -1 means no lower level. The scan runs from the top so the first hit is the highest
		// level below the current zoom.
		double result = -1;
		double currentZoom = UIModel.getInstance().getCurrentZoom();
        for (int i = ZoomMenu.zoomLevels.length - 1; i >= 0; i--)
        {
        	// Compared in percent with strict less-than, so a zoom of 1.0 (100) steps to 0.66
        	// rather than staying at 1.0.
        	if (ZoomMenu.zoomLevels[i] < (currentZoom * 100.0))
        	{
        		result = ZoomMenu.zoomLevels[i] / 100.0;
        		break;        		
        	}
        }
		
		return result;
	}
	
	/**
	 * returns the zoom level immediately above the current zoom level
	 * @return the next higher zoom level; -1 if we are at the highest possible zoom level
	 */
	public static double getNextHigherZoomLevel()
	{
		double result = -1;
		double currentZoom = UIModel.getInstance().getCurrentZoom();
		// A maximum of 0 is treated as unknown and replaced by the table's top entry.
		double maxZoom = ZoomMenu.getMaxZoomLevel();
		if (maxZoom == 0)
			maxZoom = ZoomMenu.zoomLevels[ZoomMenu.zoomLevels.length - 1] / 100.0;

		for (int i = 0; i < ZoomMenu.zoomLevels.length; i++)
        {
        	// Strict greater-than, so 1.0 steps to 1.5, and an in-between zoom such as 1.2 also
        	// goes to 1.5.
        	if (ZoomMenu.zoomLevels[i] > (currentZoom * 100.0))
        	{
        		result = ZoomMenu.zoomLevels[i] / 100.0;
        		break;        		
        	}
        }
		
		// When the next level overshoots the maximum, step to the maximum itself if still below
		// it. With a maximum of 3.0, a zoom of 2.0 gives 3.0 and a zoom of 3.0 gives -1.
		if (result > maxZoom)
		{
			if (currentZoom < maxZoom)
				result = (double)maxZoom;
			else
				result = -1;
		}
		
		return result;
	}

	/**
	 * Gets the menu action for a zoom level.
	 * 
	 * @param zoomLevel zoom level in percent
	 * @return the action, or null if there is none for that level
	 */
	public static Action getAction(int zoomLevel) {
		Action result = null;
		// Null before init has run, or for a percent that is not in the table.
		if ((ZoomMenu.actionMap != null) && ZoomMenu.actionMap.containsKey(zoomLevel))
			result = ZoomMenu.actionMap.get(zoomLevel);
		return result;
	}
	
	/**
	 * Creates the zoom context menu
	 */
	public static ContextMenu createContextMenu() {
    	// get the implementation menu
    	ContextMenu result = new ContextMenu(ZoomMenu.contextMenuListener);
    	
    	// With no active surface both stay 0, so no level passes the filter below and the menu has
    	// no items.
    	double currentZoom = 0d;
    	double maxZoom = 0d;
    	if (ArtBoardPart.getCurrentInstance().getActiveSurface() != null) 
    	{
    		currentZoom = UIModel.getInstance().getCurrentZoom();
    		maxZoom = ArtBoardPart.getCurrentInstance().getActiveSurface().getMaximumZoom();
    	}  	    	
    	
        // add a set of menu items based on the zoom level
        for( int zoom : ZoomMenu.zoomLevels )
        {
        	// Only levels up to the surface maximum are listed. An item is checked only when the
        	// zoom equals its factor exactly.
        	if ((double)zoom / 100.0 <= maxZoom)
        		result.addCheckItem(ZoomMenu.getZoomLabel((double)zoom / 100.0), Integer.toString( zoom ), (currentZoom == (double)zoom / 100.0));
        }
        return result;
	}

	/**
	 * Handles the context menu listener responses
	 */
	private final static ContextMenu.Listener contextMenuListener = new ContextMenu.Listener() {

		/* (non-Javadoc)
		 * @see com.adobe.thermo.core.menus.ContextMenuListener#itemSelected(java.lang.String, org.eclipse.swt.widgets.MenuItem)
		 */
		public void itemSelected(String command, MenuItem item) throws Exception {
			// first we need to convert the id to the zoom multiple
        	int zoomPercent = Integer.parseInt( command );
        	// The command id is the percent string set in createContextMenu, so "150" becomes 1.5.
        	double zoomFactor = ((double)zoomPercent) / 100.0;
        	
        	ZoomCommands.getInstance().setZoom(zoomFactor);
        	// Returns keyboard focus to the art board after a pick from the popup menu.
        	FocusCommands.getInstance().focusArtBoard();
		}
		
	};
	
	//===========================================================================
	// Private Static methods
	//===========================================================================
	
	/**
	 * Formats a zoom factor as a whole percentage
	 */
	private static String getZoomLabel(double zoomFactor)
	{
    	// The percent format multiplies by 100 and rounds to whole digits, so 0.66 becomes "66%"
    	// in the default locale's style.
    	NumberFormat percentFormat = NumberFormat.getPercentInstance();
    	percentFormat.setMinimumFractionDigits(0);
    	percentFormat.setMaximumFractionDigits(0);
		return percentFormat.format(zoomFactor);
	}

	//===========================================================================
	// Private Static fields
	//===========================================================================
	
	private static final int[] zoomLevels =
		new int[] { 25, 50, 66, 100, 150, 200, 400, 800, 1600 };
	
	/**
	 * Both fields stay null until init has run.
	 */
	private static Map<Integer, Action> actionMap = null;
	private static List<ZoomMenuAction> zoomActions = null;
	
	//===========================================================================
	// Private inner classes
	//===========================================================================

	/**
	 * implements the zoom menu item action
	 */
	private static class ZoomMenuAction extends Action {
		private String zoomLabel;
		private double zoomLevel;
		
		public ZoomMenuAction(int zoomPercent) {
			this.zoomLevel = (double)zoomPercent / 100.0;
			this.zoomLabel = ZoomMenu.getZoomLabel(this.zoomLevel);
			// The definition id ends with the percent, for example
			// "com.adobe.thermo.zoom.Zoom150".
			this.setActionDefinitionId("com.adobe.thermo.zoom.Zoom" + zoomPercent); //$NON-NLS-1$
			this.setText(this.zoomLabel);
		}
		
		public void updateEnabledState()
		{
			// Disabled when there is no surface or when the CODE workspace is shown.
			if ((ArtBoardPart.getCurrentInstance().getActiveSurface() == null) ||
				(WorkspaceManager.getInstance().getWorkspace() == WorkspaceManager.UIWorkspaceType.CODE))
				this.setEnabled(false);
			else
			{
				double maxZoom = ArtBoardPart.getCurrentInstance().getActiveSurface().getMaximumZoom();
				this.setEnabled(this.zoomLevel <= maxZoom);
			}
		}
		
		public void updateCheckedState()
		{
			if (ArtBoardPart.getCurrentInstance().getActiveSurface() == null)
				this.setChecked(false);
			else
			{
				double currentZoom = ArtBoardPart.getCurrentInstance().getActiveSurface().getZoom();
				// Exact double comparison, so a zoom between levels checks no item.
				this.setChecked(currentZoom == this.zoomLevel);
			}
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.action.Action#run()
		 */
		@Override
		public void run() {
			// The maximum is rechecked here because run can also be reached through
			// ZoomMenuItemHandler, which skips the enabled state.
			if ((ArtBoardPart.getCurrentInstance().getActiveSurface() != null)
					&& (ArtBoardPart.getCurrentInstance().getActiveSurface().getMaximumZoom() >= this.zoomLevel))
				ZoomCommands.getInstance().setZoom(this.zoomLevel);
		}	
	}
}
