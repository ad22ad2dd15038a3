package com.adobe.thermo.library;

import com.adobe.thermo.application.actions.Messages;
import com.adobe.thermo.application.actions.ThermoActionManager;
import com.adobe.thermo.menus.IUpdatableUI;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;

/**
 * This class controls the Export submenu.
 * It updates the submenu if the designStack changes.
 * 
 */
public class ExportSubmenu implements IMenuListener, IUpdatableUI 
{
	/**
	 * Single eagerly created instance, reached through getInstance.
	 */
	private static ExportSubmenu _instance = new ExportSubmenu();
		
	private ExportSubmenu()	{
		
		// can't instantiate!
	}
	
	public static ExportSubmenu getInstance()
	{
		return _instance;
	}
	
	// Called when the menu is about to show
	public void menuAboutToShow(IMenuManager manager) {
		
		updateUI();
	}
	
	public void updateUI()
	{
		// get the Export submenu
		MenuManager menu = ThermoActionManager.getExistingSubmenu("com.adobe.thermo.export.media"); //$NON-NLS-1$
 		// Registers this object on the menu so that later showings call menuAboutToShow.
 		menu.addMenuListener(this);
        // Clearing first keeps repeated rebuilds from stacking duplicate entries.
        menu.removeAll();
		
		// create and append the actions
		IAction exportFXGAction = ThermoActionManager.getAction("com.adobe.thermo.editincs.ExportToFXG"); //$NON-NLS-1$
		exportFXGAction.setText(Messages.getString("Action.ExportLibrary.FXG")); //$NON-NLS-1$
		menu.add(exportFXGAction);
		// The separator keeps the FXG export apart from the library export.
		menu.add(new Separator());
		
		// create and append the actions
		IAction exportLibraryAction = ThermoActionManager.getAction("com.adobe.thermo.ExportLibraryPackage"); //$NON-NLS-1$
		exportLibraryAction.setText(Messages.getString("Action.ExportAsLibraryProject")); //$NON-NLS-1$
		menu.add(exportLibraryAction);
	}
	
	/**
	 * @return true if ExportSubmenu wants to be updated on current document changes
	 */
	public boolean wantsUpdateOnCurrentDocumentChange()
	{
		// The submenu is rebuilt only on design stack, window and workspace changes.
		return false;
	}

	/**
	 * @return true if ExportSubmenu wants to be updated on design stack changes
	 */
	public boolean wantsUpdateOnDesignStackChange()
	{
		return true;
	}

	/**
	 * @return true if ExportSubmenu wants to be updated on selection changes
	 */
	public boolean wantsUpdateOnSelectionChange()
	{
		return false;
	}

	/**
	 * @return always returns true
	 */
	public boolean wantsUpdateOnWindowChange()
	{
		return true;
	}
	
	/**
	 * @return whether the UI wants to be called on workspace changed events
	 */
	public boolean wantsUpdateOnWorkspaceChange()
	{
		return true;
	}
}
