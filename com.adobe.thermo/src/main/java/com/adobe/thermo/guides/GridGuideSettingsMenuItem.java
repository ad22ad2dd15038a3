/*
 * Edits the current art board's grid and guide settings through a modal dialog. execute snapshots
 * the guides manager into a string-keyed map, shows the "GuideSettings" dialog with it, and writes
 * the returned values back to the same manager. It does so only when the dialog is dismissed with
 * "ID_OK" and returns data. Related values are written in groups, so keys missing from the result
 * keep their current settings. Afterwards the lock, show and snap menu items are told to refresh.
 * Enabled only while an MXML model is current.
 */
package com.adobe.thermo.guides;

import com.adobe.thermo.artboard.ArtBoardGuidesManager;
import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.core.flashviews.FlexDialogResultHandler;
import com.adobe.thermo.interfaces.FlexDialogManagerInterface;
import com.adobe.thermo.menus.UpdatableMenuItem;
import com.adobe.thermo.models.UIModel;

import java.util.HashMap;
import java.util.Map;

/**
 * An implementation of the command com.adobe.thermo.guides.Settings. This implementation shows a dialog containing the guide settings and sets any applied changes in the art board's guides manager.
 * 
 */
public class GridGuideSettingsMenuItem extends UpdatableMenuItem {
	private static final String commandName =
		"com.adobe.thermo.guides.Settings";

	/** Singleton */
	private static GridGuideSettingsMenuItem _instance = new GridGuideSettingsMenuItem();

	/** Private ctor */
	private GridGuideSettingsMenuItem() {
	}

	/** Get the sole instance */
	public static GridGuideSettingsMenuItem getInstance() {
		return _instance;
	}

	@Override
	public boolean computeEnabled() {
	    // Enabled exactly when an MXML model is current. Selection changes are ignored, since
	    // wantsUpdateOnSelectionChange returns false.
	    if (UIModel.getInstance().getCurrentMXMLModel() != null) {
	        return true;
	    }
	    
	    return false;
	}
	
	public void execute() {
	    // get initial dialog data
		final Map<String, Object> initialData = getInitialData();
		
		// show the guide settings dialog modally
		FlexDialogResultHandler resultHandler = FlexDialogManagerInterface.getInstance().doModal("GuideSettings", initialData);
		
		// retrieve the return data from the dialog
		Map<String, Object> resultData = resultHandler.getData();
		// Any dismisser other than "ID_OK", such as a cancel, leaves the guides manager untouched,
		// and a null data map is skipped as well.
		if (resultHandler.getDismisser().equals("ID_OK") && resultData != null) {
		    // apply returned data
		    applyResults(resultData);
		}
	}

	public boolean wantsUpdateOnDesignStackChange() {
		return true;
	}

	public boolean wantsUpdateOnWindowChange() {
		return true;
	}

	public boolean wantsUpdateOnSelectionChange() {
		return false;
	}

	public String getCommandName() {
		return commandName;
	}
	
	/** H E L P E R   M E T H O D S */
	
    private Map<String, Object> getInitialData() {
        // applyResults reads back these same key names, so renaming a key here needs the matching
        // change there.
        Map<String, Object> result = new HashMap<String, Object>();
        
        ArtBoardPart artBoard = ArtBoardPart.getCurrentInstance();
        ArtBoardGuidesManager guidesManager = artBoard.getGuidesManager();
        
        result.put("gridVisible", guidesManager.getGridVisible());
        result.put("snapToGrid", guidesManager.getSnapToGrid());
        result.put("guidesVisible", guidesManager.getGuidesVisible());
        result.put("snapToGuides", guidesManager.getSnapToGuides());
        result.put("guidesLocked", guidesManager.getGuidesLocked());
        result.put("gridWidth", guidesManager.getGridXSpacing());
        result.put("gridHeight", guidesManager.getGridYSpacing());
        // Colors and alphas travel as strings: a color of 255 is sent as "255" and an alpha of 0.5
        // as "0.5", and applyResults parses them back from strings.
        result.put("gridColor", (Integer.valueOf(guidesManager.getGridColor())).toString());
        result.put("gridAlpha", (Double.valueOf(guidesManager.getGridAlpha())).toString());
        result.put("gridDotted", guidesManager.getGridDotted());
        result.put("guideColor", (Integer.valueOf(guidesManager.getGuideColor())).toString());
        result.put("guideAlpha", (Double.valueOf(guidesManager.getGuideAlpha())).toString());
        result.put("guideDotted", guidesManager.getGuideDotted());
        
        return result;
    }
    
    /**
     * Applies only the keys present in resultData. Each value must have the type its cast or
     * parser below expects, or a ClassCastException or NumberFormatException is thrown, and a
     * present key mapped to null throws NullPointerException when unboxed.
     */
    private void applyResults(Map<String, Object> resultData) {
        // get the guides manager for the current art board
        ArtBoardPart artBoard = ArtBoardPart.getCurrentInstance();
        ArtBoardGuidesManager guidesManager = artBoard.getGuidesManager();
        
        // Each boolean setting has its own setter, so it is set alone whenever its key is present.
        if (resultData.containsKey("gridVisible")) {
            guidesManager.setGridVisible((Boolean)resultData.get("gridVisible"));
        }
        if (resultData.containsKey("snapToGrid")) {
            guidesManager.setSnapToGrid((Boolean)resultData.get("snapToGrid"));
        }
        if (resultData.containsKey("guidesVisible")) {
            guidesManager.setGuidesVisible((Boolean)resultData.get("guidesVisible"));
        }
        if (resultData.containsKey("snapToGuides")) {
            guidesManager.setSnapToGuides((Boolean)resultData.get("snapToGuides"));
        }
        if (resultData.containsKey("guidesLocked")) {
            guidesManager.setGuidesLocked((Boolean)resultData.get("guidesLocked"));
        }
        // Width and height share one setGridSpacing call, so an absent one is filled from the
        // manager's current value. For example, only gridWidth 12.0 with a current spacing of 10
        // by 10 gives setGridSpacing(12, 10).
        if (resultData.containsKey("gridWidth") || resultData.containsKey("gridHeight")) {
            int xSpacing = guidesManager.getGridXSpacing();
            int ySpacing = guidesManager.getGridYSpacing();
            
            if (resultData.containsKey("gridWidth")) {
                // The dialog value is read as a Double and truncated toward zero by intValue, so
                // 12.9 becomes 12.
                xSpacing = ((Double) resultData.get("gridWidth")).intValue();
            }
            if (resultData.containsKey("gridHeight")) {
                ySpacing = ((Double) resultData.get("gridHeight")).intValue();
            }
            guidesManager.setGridSpacing(xSpacing, ySpacing);
        }
        // Color, alpha and dotted are set together through setGridProperties, and any key not
        // returned keeps the manager's current value.
        if (resultData.containsKey("gridColor") || resultData.containsKey("gridAlpha") || resultData.containsKey("gridDotted")) {
            int gridColor = guidesManager.getGridColor();
            double gridAlpha = guidesManager.getGridAlpha();
            boolean gridDotted = guidesManager.getGridDotted();
            
            if (resultData.containsKey("gridColor")) {
                // Integer.decode accepts the decimal form getInitialData produces as well as "0x"
                // or "#" hex, so "#FF0000" and "16711680" give the same color.
                gridColor = Integer.decode((String)resultData.get("gridColor")).intValue();
            }
            if (resultData.containsKey("gridAlpha")) {
                // Alpha comes back as a string and is parsed with Double.parseDouble, so "0.5"
                // gives 0.5.
                gridAlpha = Double.parseDouble((String)resultData.get("gridAlpha"));
            }
            if (resultData.containsKey("gridDotted")) {
                gridDotted = (Boolean)resultData.get("gridDotted");
            }
            guidesManager.setGridProperties(gridColor, gridAlpha, gridDotted);
        }
        // Same fill-from-current pattern as the grid block, applied to the guide line properties
        // through setGuideProperties.
        if (resultData.containsKey("guideColor") || resultData.containsKey("guideAlpha") || resultData.containsKey("guideDotted")) {
            int guideColor = guidesManager.getGuideColor();
            double guideAlpha = guidesManager.getGuideAlpha();
            boolean guideDotted = guidesManager.getGuideDotted();
            
            if (resultData.containsKey("guideColor")) {
                guideColor = Integer.decode((String)resultData.get("guideColor")).intValue();
            }
            if (resultData.containsKey("guideAlpha")) {
                guideAlpha = Double.parseDouble((String)resultData.get("guideAlpha"));
            }
            if (resultData.containsKey("guideDotted")) {
                guideDotted = (Boolean)resultData.get("guideDotted");
            }
            guidesManager.setGuideProperties(guideColor, guideAlpha, guideDotted);
        }
        // update show/hide menu item checkboxes
        LockGuidesMenuItem.getInstance().updateUI();
        ShowGridMenuItem.getInstance().updateUI();
        ShowGuidesMenuItem.getInstance().updateUI();
        SnapToGridMenuItem.getInstance().updateUI();
        SnapToGuidesMenuItem.getInstance().updateUI();
    }
	
}
