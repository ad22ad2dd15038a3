/*
 * Rebuilds the Edit State submenu from the current selection: updateUI clears the submenu,
 * resolves the one selected object to a sharing ID, looks up the skin states for its component
 * class in the current project, and adds one action per state. Each action keeps the state name
 * and the sharing ID and, when run, resolves the ID back to a model item and asks HUDCommands to
 * edit that skin state. Refresh is requested on design stack, selection and workspace changes, and
 * the single instance is created on first call.
 */
package com.adobe.thermo.hud;

import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IStatefulMXMLItem;
import com.adobe.flexide.fcproject.FCSkinningInfo;
import com.adobe.thermo.application.actions.IThermoMenuConstants;
import com.adobe.thermo.application.actions.ThermoActionManager;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.menus.IUpdatableUI;
import com.adobe.thermo.models.UIModel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;

/*****************************************************************************
 *A class which manages the edit state menu of objects. 
 */
public class EditStateMenu implements IUpdatableUI{
private static EditStateMenu _instance;
	
	public static EditStateMenu getInstance() {
		if (_instance==null)
			_instance = new EditStateMenu();

		return _instance;
	}
	
	private EditStateMenu() {
	}

	@Override
	public void updateUI() {
		MenuManager menu = ThermoActionManager.getSubmenu(IThermoMenuConstants.M_INTERACTIONS_EDITSTATE_LABEL, "com.adobe.thermo.interactions.editState" );
		// Clearing first stops actions from an earlier selection piling up, since each refresh
		// adds a fresh set.
		menu.removeAll();
		
		//build the list of states
		List<String> states = new ArrayList<String>();
		String sharedID = getSelectedSharedID();
		IMXMLItem selectedItem = UIModel.getInstance().getBaseMXMLItemFromNodeId(sharedID);
		// Anything other than a component instance leaves the state list empty, so the submenu
		// ends up with no entries.
		if (selectedItem != null && selectedItem instanceof IComponentInstance)
		{
			String type = ((IComponentInstance)selectedItem).getAsClass();
			states = FCSkinningInfo.getSkinStatesForType(UIModel.getInstance().getCurrentProject(), type );
		}
		for (String state : states)
		{
			menu.add(new EditStateAction(state, sharedID));
		}
	}
	
	//return the shared Id of the currently selected object, or null unless exactly one object is selected
	private String getSelectedSharedID()
	{
		IMXMLModel model = UIModel.getInstance().getCurrentMXMLModel();
		// With no open document there is nothing selected to edit.
		if (model == null)
			return null;
		
		List<? extends IInstance> selectedItems = WorkspaceManager.getSelectionManager(model).getSelectionForArtboard();
		// With zero or several selected objects there is no single target, so null is returned.
		if (selectedItems.size() == 1)
		{
			IMXMLItem item = selectedItems.get(0);
			return UIModel.getInstance().mxmlItemToSharingId(item);
		}
		

		return null;
	}

	@Override
	public boolean wantsUpdateOnCurrentDocumentChange() {
		return false;
	}

	@Override
	public boolean wantsUpdateOnDesignStackChange() {
		return true;
	}

	@Override
	public boolean wantsUpdateOnSelectionChange() {
		return true;
	}

	@Override
	public boolean wantsUpdateOnWindowChange() {
		return false;
	}

	@Override
	public boolean wantsUpdateOnWorkspaceChange() {
		return true;
	}
	
	//private action class, one per skin state
	
	
	private static class EditStateAction extends Action {
		
		private String _state;
		private String _sharedID;
		/**
		 * The state name doubles as the menu text.
		 */
		public EditStateAction(String state, String sharedID) {
			_state = state;
			_sharedID = sharedID;
			setText(state);
		
		}
		
		public void run()
		{
			// The item is looked up again from the stored sharing ID when the action runs, so the
			// action holds no model object.
			HUDCommands.getInstance().editSkinState((IStatefulMXMLItem) UIModel.getInstance().sharingIdToIMXMLItem(_sharedID), _state);
		}

	}

}
