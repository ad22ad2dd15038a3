package com.adobe.thermo.editcomponent;

import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.ISelectionManager;
import com.adobe.thermo.application.actions.Messages;
import com.adobe.thermo.application.actions.ThermoActionManager;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.menus.UpdatableMenuItem;
import com.adobe.thermo.models.UIModel;

import java.util.List;

import org.eclipse.jface.action.IAction;

/**
 * "Edit Component"
 * Menu item to invoke edit-in-place editing in the art board.
 */
public class EditComponentMenuItem extends UpdatableMenuItem
{
	/**
	 * Created on the first getInstance call; unlike sibling items, it registers no UIModel
	 * listener.
	 */
	private static EditComponentMenuItem _instance;
	
  
  private EditComponentMenuItem()
  {
  }
  
  public static EditComponentMenuItem getInstance()
  {
  	if (_instance == null)
  	{
  		_instance = new EditComponentMenuItem();
  	}

  	return _instance;
  }
  
  /**
   * Determines whether the selected component can be edited in place.
   * Also resets the label of the global menu action.
   * @param forArtboard -- true if we are determining return values for the artboard menu item
   *                       false if we are determining return values for the layers menu item.
   */
  public boolean computeEnabled(boolean forArtboard)
  {
  	IComponentInstance selectedComp = getSelectedComponent(forArtboard);
  	// The label is reset before any early return, so every enablement check undoes a label set
  	// elsewhere.
  	IAction itemAction = ThermoActionManager.getAction(getCommandName());
		itemAction.setText(Messages.getString("Action.EditComponent"));

  	if (selectedComp == null)
  	{
			return false;
  	}
  	else
  	{
  		// A single selected component may still be refused by the workspace.
  		return WorkspaceManager.getInstance().canEditItemInPlace(selectedComp);
  	}
  }
  
  @Override 
  public boolean computeEnabled()
  {
  	return computeEnabled(true);
  }
  
  /**
   * Called only for its side effect of resetting the action text; the enabled result is discarded.
   */
  public String getLabel()
  {
		// update the global menu action item
		computeEnabled();
  	return ThermoActionManager.getAction(getCommandName()).getText();
  }
  
  /**
   * Enters edit-in-place mode for the selected component, if there is exactly one.
   */
  public void execute(boolean forArtboard)
  {
  	IComponentInstance selectedComp = getSelectedComponent(forArtboard);
  	if (selectedComp == null)
  	{
  		return;
  	}
  	
  	WorkspaceManager.getInstance().editItemInPlace(selectedComp);
  }
  
	@Override
  public void execute()
  {
  	execute(true);
  }
  
	@Override
  public String getCommandName()
  {
  	return "com.adobe.thermo.editcomponent.EditComponent";
  }
  
	@Override
  public boolean wantsUpdateOnDesignStackChange()
  {
		return true;
  }

  public boolean wantsUpdateOnSelectionChange()
  {
		return true;
  }

  public boolean wantsUpdateOnWindowChange()
  {
		return false;
  }
	
	private IComponentInstance getSelectedComponent(boolean forArtboard)
	{
  	IMXMLModel currentModel = UIModel.getInstance().getCurrentMXMLModel();
  	if (currentModel == null)
  	{
			return null;
  	}

  	ISelectionManager selectionManager = WorkspaceManager.getSelectionManager(currentModel);
		// forArtboard picks the art board selection; otherwise the stateful layers panel selection
		// is used.
		@SuppressWarnings("unchecked")
		List<? extends IInstance> selection = 
				forArtboard ? selectionManager.getSelectionForArtboard() : 
											   selectionManager.getStatefulSelectionForLayersPanel();
		
  	// Both an empty selection and a multiple selection give null.
  	if (selection.size() != 1)
  	{
  		// You must have a single item selected in order to edit it in place.
			return null;
  	}
  	
  	// With exactly one item, this is index 0.
  	IDesignItem selectedItem = selection.get(selection.size() - 1);
  	
  	// A selected item that is not a component yields null, which disables the item.
  	return selectedItem instanceof IComponentInstance ? (IComponentInstance)selectedItem : null;
	}
 }
