/*
 * Menu item that ungroups graphics through the shared GraphicsCommands instance. It enables itself
 * only when a model is current and GraphicsCommands.canUngroup accepts that model and its group
 * selection. All three update hooks return true, so the enabled state can be recomputed whenever
 * the model or selection it reads may have changed.
 */
package com.adobe.thermo.graphics;

import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.ISelectionManager;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.menus.UpdatableMenuItem;
import com.adobe.thermo.models.UIModel;

import java.util.List;

/**
 * A menuitem implementation for the command com.adobe.thermo.graphics.grouping.Ungroup
 * 
 */
public class UngroupGraphicsMenuItem extends UpdatableMenuItem {
	private static final String commandName =
		"com.adobe.thermo.graphics.grouping.Ungroup";

	/** Singleton */
	private static UngroupGraphicsMenuItem _instance = null;
	/** Private ctor */
	private UngroupGraphicsMenuItem() {
	}

	/** Get the sole instance */
	public static UngroupGraphicsMenuItem getInstance() {
		// Created lazily on first call rather than at class load, unlike the other items here.
		if (_instance == null) {
			_instance = new UngroupGraphicsMenuItem();
		}
		return _instance;
	}
	
	public void execute() {
	    GraphicsCommands.getInstance().unGroupGraphics();
	}

	public boolean wantsUpdateOnDesignStackChange() {
		return true;
	}

	public boolean wantsUpdateOnWindowChange() {
		return true;
	}

	public boolean wantsUpdateOnSelectionChange() {
		return true;
	}

	public boolean computeEnabled() {
		// Stays false when no MXML model is current, so the item is disabled with nothing open.
		boolean enableMe = false;
		IMXMLModel currentModel =
			UIModel.getInstance().getCurrentMXMLModel();
		if (currentModel != null) {
			ISelectionManager sm = WorkspaceManager.getSelectionManager(currentModel);
			// Takes the selection-for-group list from the selection manager tied to this model,
			// and canUngroup decides from the model and that list.
			List<? extends IInstance> sel = sm
					.getSelectionForGroup();
			enableMe = GraphicsCommands.getInstance().canUngroup(
					currentModel, sel);
		}
		return enableMe;
	}

	public String getCommandName() {
		return commandName;
	}
}
