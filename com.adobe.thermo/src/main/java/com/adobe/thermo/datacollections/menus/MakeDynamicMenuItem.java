/*
 * Provides one shared menu item that makes the current layers-panel selection dynamic through
 * DataCollectionsManager. Both its enabled state and its label come from getCommandType, which
 * asks DataCollectionsManager for the dynamic content type of the current model's selection. A
 * result of NONE disables the item. updateUI refreshes enablement and then relabels the action
 * registered under getCommandName, while execute performs the edit.
 */
package com.adobe.thermo.datacollections.menus;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.thermo.application.actions.ThermoActionManager;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.datacollections.DataCollectionsManager;
import com.adobe.thermo.datacollections.DataCollectionsManager.DynamicContentType;
import com.adobe.thermo.menus.UpdatableMenuItem;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Display;

public class MakeDynamicMenuItem extends UpdatableMenuItem {

	/**
	 * Eagerly created shared instance, handed out by getInstance.
	 */
	private static MakeDynamicMenuItem instance = new MakeDynamicMenuItem();

	public static MakeDynamicMenuItem getInstance() {
		return instance;
	}

	public void execute() {
		try {
			// A ModelEditException is caught and logged as fatal, not rethrown to the menu
			// framework.
			DataCollectionsManager.getInstance().makeSelectionDynamic(false);
		} catch (ModelEditException e) {
			GlobalLog.logFatal("Make dynamic failed");
		}
	}
	
	public void updateUI() {
		// The work is queued to run later on the UI thread. Display.getCurrent() returns null off
		// that thread, so updateUI must be called from it.
		Display.getCurrent().asyncExec(new Runnable() {
			public void run()
			{
				// default processing - enable/disable the menu item
				MakeDynamicMenuItem.super.updateUI();
						
				
				IAction itemAction = (IAction)ThermoActionManager.getAction(getCommandName());
				
				DynamicContentType type = getCommandType();
				// The label depends on the selection's content type, so it is recomputed on every
				// update rather than fixed.
				itemAction.setText(type.getMakeDynamicLabel());
			}
		});
	}
			
	public boolean computeEnabled()
	{
		DynamicContentType type = getCommandType();
	
		if (type != DynamicContentType.NONE) return true;
		return false;
	}
	
	public String getCommandName() {
		return "com.adobe.thermo.datacollections.MakeDynamic"; //$NON-NLS-1N$
	}
	

	/**
	 * The item is refreshed when the selection or the current document changes, the two inputs to
	 * getCommandType.
	 */
	public boolean wantsUpdateOnSelectionChange() { return true; }
	public boolean wantsUpdateOnWindowChange() { return false; }
	public boolean wantsUpdateOnCurrentDocumentChange() { return true; }
	
	
	private DynamicContentType getCommandType() {
		IStatefulMXMLModel model = WorkspaceManager.getInstance().getCurrentModel();
		// With no open model the selection is an empty list, not null, so getMakeDynamicType
		// always receives a list.
		List<? extends IInstance> sel = (model==null) ? new ArrayList<IInstance>() : WorkspaceManager.getSelectionManager(model).getSelectionForLayersPanel();
		return DataCollectionsManager.getInstance().getMakeDynamicType(sel);
	}

	
	
}
