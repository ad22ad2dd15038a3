package com.adobe.thermo.zoom;

import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.core.Command;
import com.adobe.thermo.core.RemoteFunction;
import com.adobe.thermo.core.Synchronous;
import com.adobe.thermo.core.menus.ContextMenu;
import com.adobe.thermo.core.remoteobject.IRemoteObjectImplementation;
import com.adobe.thermo.models.UIModel;

/**
 * Public remote object interface for zooming
 */
public class ZoomCommands implements IRemoteObjectImplementation {

	/**
	 * Single shared instance created when the class loads; the constructor is private so no other
	 * instance exists.
	 */
	public static ZoomCommands getInstance() {
		return _instance;
	}

	private static ZoomCommands _instance = new ZoomCommands();

	private ZoomCommands() {
	}

	/**
	 * Set the zoom value
	 * 
	 * @param zoom
	 *            Zoom value to set
	 */
	@Command
	@RemoteFunction("zoom")
	public void setZoom(double zoom) {
		// set it
		UIModel.getInstance().setCurrentZoom(zoom);
		// Both stepping items are refreshed because any zoom change can make a step possible or
		// impossible. For example, reaching 16.0 disables zoom in.
		ZoomOutMenuItem.getInstance().updateUI();
		ZoomInMenuItem.getInstance().updateUI();
	}

	/**
	 * Gets the current zoom value
	 * 
	 * @return Current zoom factor
	 */
	@RemoteFunction
	public @Synchronous double getZoom() {
		return UIModel.getInstance().getCurrentZoom();
	}

	/**
	 * Gets the minimum zoom value.
	 * 
	 * @return Current minimum zoom factor
	 */
	@RemoteFunction
	public @Synchronous double getMinimumZoom() {
		// The level table is in percent, so its first entry of 25 is returned as 0.25.
		return ZoomMenu.getMinZoomLevel();
	}

	/**
	 * Gets the maximum zoom value.
	 * 
	 * @return Current maximum zoom factor
	 */
	@RemoteFunction
	public @Synchronous double getMaximumZoom() {
		return ZoomMenu.getMaxZoomLevel();
	}

	/**
	 * Shows the popup menu for the zoom control
	 * 
	 * @param screenX
	 *            Screen x coordinate where the mouse press took place.
	 * @param screenY
	 *            Screen y coordinate where the mouse press took place.
	 */
	@RemoteFunction
	public void zoomMenu(double screenX, double screenY) {
		// get the implementation menu
		ContextMenu menu = ZoomMenu.createContextMenu();
		if (menu != null) {
			// show it at the specified screen coords
			menu.show((int) screenX, (int) screenY);
		}
	}

	/**
	 * Sets the zoom to the nearest higher public zoom level
	 */
	@Command
	@RemoteFunction
	public void zoomIn() {
		// Zooming needs an art board with an active surface; otherwise the command does nothing.
		if ((ArtBoardPart.getCurrentInstance() != null)
				&& (ArtBoardPart.getCurrentInstance().getActiveSurface() != null)) {
			// Returns -1 when no higher level is reachable, so the check below makes the command a
			// no-op at the top.
			double zoom = ZoomMenu.getNextHigherZoomLevel();
			if (zoom > 0)
				setZoom(zoom);
		}
	}

	/**
	 * Sets the zoom to the nearest lower public zoom level
	 */
	@Command
	@RemoteFunction
	public void zoomOut() {
		if ((ArtBoardPart.getCurrentInstance() != null)
				&& (ArtBoardPart.getCurrentInstance().getActiveSurface() != null)) {
			// Returns -1 when no lower level exists, so at 0.25 or below this does nothing.
			double zoom = ZoomMenu.getNextLowerZoomLevel();
			if (zoom > 0)
				setZoom(zoom);
		}
	}

	/**
	 * Sets the zoom to fit within the viewing area
	 */
	@Command
	@RemoteFunction
	public void zoomToFit() {
		if ((ArtBoardPart.getCurrentInstance() != null)
				&& (ArtBoardPart.getCurrentInstance().getActiveSurface() != null)) {
			ArtBoardPart.getCurrentInstance().getActiveSurface().zoomToFit();
		}
	}
}
