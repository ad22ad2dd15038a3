package com.adobe.thermo.artboard;

import com.adobe.flexide.playerview.PlayerStageViewer;
import com.adobe.thermo.core.flashviews.FlashPanelsHostView;
import com.adobe.thermo.core.flashviews.FlashViewIds;
import com.adobe.thermo.core.keyboard.PanelKeyboardBehavior;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPartSite;

/**
 * Lays out the Flash panels into the PartView.
 */
public class ArtBoardLayout 
{
	
	/**
	 * Standard constructor.
	 * @param inPartSite Workbench PartSite object for ArtBoardPart.
	 */
	public ArtBoardLayout(IWorkbenchPartSite inPartSite) {
		
	}
	
	/**
	 * Creates the full layout and returns the composite that the Artboard content should
	 * be placed into.
	 * @param inPartViewParent Composite that contains the ArtBoardComponent.
	 * @return The composite that artboard elements should be placed into.
	 */
	public Composite createLayout(Composite inPartViewParent) {
		// One column, so the context bar, part view and HUD stack vertically in child order.
		final GridLayout gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 0; // keep the ArtBoard composite flush with the parent composite
		inPartViewParent.setLayout(gl);
		
		/*
		 * Create the artboard composite.
		 */
		myPartView = new Composite(inPartViewParent, SWT.NONE);
		
		/*
		 * Create the context bar at the top.
		 */
		PlayerStageViewer myCBStageViewer = new PlayerStageViewer(
				FlashPanelsHostView.getInstance().getPlayer(), 
				String.valueOf(FlashViewIds.ContextBar.ordinal()), 
				inPartViewParent, 
				SWT.NONE);
		myContextBar = myCBStageViewer.getStageControl();
		
		// fixed height, no special layout needed
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.heightHint = CONTEXT_BAR_HEIGHT;
		myContextBar.setLayoutData(gd);
		// The context bar is created after the part view; moving it above puts it first in child
		// order, so the grid places it on top.
		myContextBar.moveAbove(myPartView);		
		
		/*
		 * Layout the part view using a FillLayout
		 */
		gd = new GridData(GridData.FILL_BOTH);
		myPartView.setLayoutData(gd);		
		myPartView.setLayout(new FillLayout());
        
        /*
         * Create the HUD.
         */
		if (showHUD) {
			// Created after the part view, so the HUD lands below it in the grid.
			createHUDPanel(inPartViewParent);
		}

		/*
		 * Add listener for resize.
		 */
		inPartViewParent.addControlListener(new ControlAdapter() {
			// Reapplies the fixed panel bounds on every resize of the parent.
			public void controlResized(ControlEvent e) {
				layoutFlashPanels();
			}
		});
		
		layoutFlashPanels();
		
		return myPartView;
	}
	
	private void createHUDPanel(Composite inPartViewParent) {
		myHUDStageViewer = new PlayerStageViewer(FlashPanelsHostView.getInstance().getPlayer(), 
				String.valueOf(FlashViewIds.HUD.ordinal()), inPartViewParent, SWT.NONE);
		myDockedHUD = myHUDStageViewer.getStageControl();
		PanelKeyboardBehavior.attach(myHUDStageViewer, FlashViewIds.HUD.ordinal());
				
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		// Height follows the current collapse state, which defaults to collapsed (26 px).
		gd.heightHint = (hudCollapsed) ? COLLAPSED_HUD_HEIGHT : DOCKED_HUD_HEIGHT;
		myDockedHUD.setLayoutData(gd);
	}
	
	private void layoutFlashPanels() {
		// Precondition: createLayout has already run and set myPartView and myContextBar.
		final Composite t_parent = myPartView.getParent();
				
		/*
		 * Lay out the overlaid panels.
		 */
		Rectangle bounds = t_parent.getClientArea();
		myContextBar.setBounds(0, 0, bounds.width, CONTEXT_BAR_HEIGHT);
		
		if (showHUD) {
			final int h = (hudCollapsed) ? COLLAPSED_HUD_HEIGHT : DOCKED_HUD_HEIGHT;
			// Pinned to the bottom edge, e.g. client height 600: collapsed y = 600 - 26 = 574,
			// docked y = 600 - 125 = 475.
			myDockedHUD.setBounds(0, bounds.height-h, bounds.width, h);
		}		
	}

	/**
	 * Gets the location of the upper right corner of the part view in display coordinates.
	 */
	public Point getUpperRight() {
		Point pt = myPartView.toDisplay(myPartView.getSize().x, 0);
		return pt;
	}

	/**
	 * Collapses and expands the Artboard HUD.
	 * Has no effect on the layout if the docked HUD is not displayed.
	 * @param value If true, the docked HUD is collapsed to its minimal height.
	 * If false, its docked height is restored.
	 */
	public void setHUDCollapsed(boolean value) {
		hudCollapsed = value;
		// When the HUD is hidden, only the flag changes; the next createHUDPanel uses it.
		if (showHUD) {
			final GridData gd = ((GridData)myDockedHUD.getLayoutData());
			gd.heightHint = (hudCollapsed) ? COLLAPSED_HUD_HEIGHT : DOCKED_HUD_HEIGHT;
			// The new heightHint takes effect only after layout(true); the panel bounds are then
			// reapplied.
			myDockedHUD.getParent().layout(true);
			layoutFlashPanels();
		}
	}
	
	public void setHUDDisplayed(boolean value) {
		if (showHUD == value) {
			// don't do anything
			return;
		}
		
		// change state
		showHUD = value;
		
		// layout the new contents
		if (showHUD) {
			// show the HUD
			Composite parent = myPartView.getParent();
			// A new HUD is built each time it is shown, using the current collapse state.
			createHUDPanel(parent); // create new hud component
			parent.layout(true);
		} else {
			// hide the HUD
			Composite parent = myDockedHUD.getParent();
			// Disposed and both references cleared; showHUD being false guards every later use of
			// myDockedHUD.
			myDockedHUD.dispose(); // destroy the hud component
			myHUDStageViewer = null;
			myDockedHUD = null;
			parent.layout(true);
		}
	}

	
	private static final int CONTEXT_BAR_HEIGHT = 30;
	private static final int DOCKED_HUD_HEIGHT = 125;	
	private static final int COLLAPSED_HUD_HEIGHT = 26;
		
	private Composite myPartView;
		
	// context bar control
	private Control myContextBar;

	// docked HUD control and its viewer
	private Control myDockedHUD;
	private PlayerStageViewer myHUDStageViewer;
	
	// state for docked HUD
	private boolean hudCollapsed = true;
	/**
	 * Hidden by default, so createLayout builds only the context bar and part view.
	 */
	private boolean showHUD = false;	
}
