/*
 * Menu item for grouping. execute runs GraphicsCommands.groupGraphics. computeEnabled asks
 * canGroup about the current model's group selection, and returns false when no model is open. The
 * item asks to be re-evaluated on design stack, selection and window changes.
 */
package com.adobe.thermo.graphics;

import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.ISelectionManager;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.menus.UpdatableMenuItem;
import com.adobe.thermo.models.UIModel;

import java.util.List;

public class GroupGraphicsMenuItem extends UpdatableMenuItem
{
	private static final String commandName = "com.adobe.thermo.graphics.grouping.Group";
	/**
	 * Created lazily on the first getInstance call; the private constructor leaves that call as
	 * the only way to reach it.
	 */
	private static GroupGraphicsMenuItem _instance = null; 

	private GroupGraphicsMenuItem() {
		
	}
	
	public static GroupGraphicsMenuItem getInstance() {
		if(_instance == null) {
			_instance = new GroupGraphicsMenuItem();
		}
		return _instance;
	}

	public void execute() {
		GraphicsCommands.getInstance().groupGraphics();
	}

	/**
	 * Called in order to determine if the command is currently enabled
	 */
	public boolean computeEnabled() {
		boolean enableMe = false;
		IMXMLModel currentModel = UIModel.getInstance().getCurrentMXMLModel();
		if(currentModel != null)
		{
			ISelectionManager sm = WorkspaceManager.getSelectionManager(currentModel);
			List<? extends IInstance> sel = sm.getSelectionForGroup();
				
			enableMe = GraphicsCommands.getInstance().canGroup(currentModel, sel);
		}
		
		return enableMe;
	}
	
	public String getCommandName() {
		return commandName;
	}

	public boolean wantsUpdateOnDesignStackChange() {
		return true;
	}

	public boolean wantsUpdateOnSelectionChange() {
		return true;
	}

	public boolean wantsUpdateOnWindowChange() {
		return true;
	}

}
