/*
 * Changes the stacking order of the single item selected on the artboard. The no-argument remote
 * commands take the current base model from UIModel and delegate to the model overloads, which act
 * only when exactly one item is selected. Those overloads then call arrange, which maps the
 * requested move to an index among the parent's non-property children. It moves the selection
 * there inside one undo transaction with UI updates held, then reselects the moved item.
 * ArrangeMenuItem ties menu enablement to canArrange, which applies the same one-item rule.
 */
package com.adobe.thermo.graphics;

import com.adobe.flexbuilder.designmodel.DesignModelSelection;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstanceHolder;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.VirtualArray;
import com.adobe.thermo.UI;
import com.adobe.thermo.core.Command;
import com.adobe.thermo.core.RemoteFunction;
import com.adobe.thermo.core.remoteobject.IRemoteObjectImplementation;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.menus.UpdatableMenuItem;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.undo.ThermoUndoSystem;

import java.util.List;

public class ArrangeZOrderCommands implements IRemoteObjectImplementation {
	private static ArrangeZOrderCommands _instance = new ArrangeZOrderCommands();

	public static ArrangeZOrderCommands getInstance() {
		return _instance;
	}

	private ArrangeZOrderCommands() { }

	/**
	 * Base class for the four arrange menu items. It is enabled only when the current base model
	 * has exactly one artboard selection, and it refreshes on design stack, selection and window
	 * changes so that this test is rerun.
	 */
	public static abstract class ArrangeMenuItem extends UpdatableMenuItem {
		public boolean computeEnabled() {
			return ArrangeZOrderCommands.getInstance().canArrange(UIModel.getInstance().getCurrentBaseModel());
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
	
	// "layer" to move
	private enum ArrangeType {
		/**
		 * In arrange, bringToFront maps to index -1 and sendToBack to index 0. The two one-step
		 * moves are computed from the item's current index.
		 */
		bringToFront,
		bringForward,
		sendToBack,
		sendBackward,
	}

	@Command
	@RemoteFunction
	public void bringToFront() {
		bringToFront(UIModel.getInstance().getCurrentBaseModel());
	}

	@Command
	@RemoteFunction
	public void bringForward() {
		bringForward(UIModel.getInstance().getCurrentBaseModel());
	}

	@Command
	@RemoteFunction
	public void sendToBack() {
		sendToBack(UIModel.getInstance().getCurrentBaseModel());
	}
	
	@Command
	@RemoteFunction
	public void sendBackward() {
		sendBackward(UIModel.getInstance().getCurrentBaseModel());
	}

	/**
	 * Does nothing unless exactly one item is selected on the artboard, which is the same test
	 * canArrange uses. The three sibling overloads below follow the same rule.
	 */
	public void bringToFront(IBaseMXMLModel model) {
		if (WorkspaceManager.getSelectionManager(model).getSelectionForArtboard().size()==1) {
		    arrange(model, ArrangeType.bringToFront);
		}
	}

	public void bringForward(IBaseMXMLModel model) {
		if (WorkspaceManager.getSelectionManager(model).getSelectionForArtboard().size()==1) {
		    arrange(model, ArrangeType.bringForward);
		}
	}

	public void sendToBack(IBaseMXMLModel model) {
		if (WorkspaceManager.getSelectionManager(model).getSelectionForArtboard().size()==1) {
		    arrange(model, ArrangeType.sendToBack);
		}
	}

	public void sendBackward(IBaseMXMLModel model) {
		if (WorkspaceManager.getSelectionManager(model).getSelectionForArtboard().size()==1) {
		    arrange(model, ArrangeType.sendBackward);
		}
	}

	/**
	 * UI updates are held and an undo transaction is opened first. Nested finally blocks then end
	 * the transaction and release updates in reverse order, even if the move fails. A
	 * ModelEditException is printed and not rethrown.
	 */
	public void arrange(IBaseMXMLModel model, ArrangeType type) {
		UI.holdUpdates();

		try {
			ThermoUndoSystem.getInstance().beginUndoTransaction("arrange");

			try {
				DesignModelSelection selection = getItemsToArrange(model);
				IDesignItem selectionParent = selection.getParent();
				IDesignItem myItem = selection.getFirstElement();
				// This index is subtracted below to turn an index in the full child list into one
				// counted from the first non-property child.
				int firstNonPropertyChildIndex = selectionParent.getChildren().indexOf(selectionParent.getFirstNonPropertyChild());
				{

					// these index values cannot be used as is
					// because of the way the model adds or removes
					// the item. adjust for that also.
					int pos;
					switch (type) {
					case bringToFront:
						pos = -1;
						break;
					case bringForward:
						if (selectionParent instanceof VirtualArray) {
							// Worked example with 5 children, the first non-property child at
							// index 1 and the item at index 3: pos = 3 + 2 - 1 = 4, which is under
							// 5 and kept. With the item at index 4, pos = 5, which is clamped to
							// 5.
							pos = selectionParent.getChildren().indexOf(myItem) + 2;
							// subtract the index of the first non-property child
							// AKA as the number of property items
							pos = pos - firstNonPropertyChildIndex;
							pos = pos >= selectionParent.getChildren().size() ? 
									selectionParent.getChildren().size() : pos;
						} else {
							// Works out to the same index + 2 - first as the VirtualArray branch,
							// but the clamp caps at size - 1. With 5 children, the first
							// non-property child at 1 and the item at 4: 4 + 1 - 1 + 1 = 5, which
							// becomes 4.
							pos = selectionParent.getChildren().indexOf(myItem) + 1;
							pos = pos - firstNonPropertyChildIndex;
							pos = pos + 1; // compensate for removal
							pos = pos >= selectionParent.getChildren().size() ?
									selectionParent.getChildren().size() - 1 : pos;
						}
						break;
					case sendToBack:
						pos = 0;
						break;
					case sendBackward:
						if (selectionParent instanceof VirtualArray) {
							// Worked example: the item at index 3 with the first non-property
							// child at 1 gives 3 - 1 - 1 = 1. The item at index 1 gives -1, which
							// is clamped to 0.
							pos = selectionParent.getChildren().indexOf(myItem) - 1;
							pos = pos - firstNonPropertyChildIndex;
							pos = pos < 0 ? 0 : pos;
						} else {
							// This branch also works out to index - 1 - first, and both branches
							// clamp at 0.
							pos = selectionParent.getChildren().indexOf(myItem) - 2;
							pos = pos - firstNonPropertyChildIndex;
							pos = pos + 1; // compensate for removal
							pos = pos < 0 ? 0 : pos;
						}
						break;
					default:
						pos = -1;
					}
					// The model turns the adjusted index into a position under the parent, and
					// moveSelection then relocates the whole selection to it.
					IDesignModel.IModelPosition newPosition = model.findInsertionPosition((IMXMLItem) selectionParent, pos);

					// they are all siblings so we will only compute new position for one.
					assert selectionParent instanceof IInstanceHolder;
					model.moveSelection(selection, null, newPosition);

					// After the move, the selection manager is reset to the same item, so the item
					// stays selected.
					WorkspaceManager.getSelectionManager(model).set((IInstance)myItem);
				}
			} catch (ModelEditException e) {	    	
				e.printStackTrace();
			} finally {
				ThermoUndoSystem.getInstance().endUndoTransaction();
			}
		} finally {
			UI.releaseUpdates();
		}	
	}

	/**
	 * Builds a DesignModelSelection from the base artboard selection and keeps only IMXMLItem
	 * entries. The value returned by add is reassigned each time, and an empty selection yields an
	 * empty result.
	 */
	private DesignModelSelection getItemsToArrange(IBaseMXMLModel model) {
		DesignModelSelection result = new DesignModelSelection();

		// This reads the base selection, while the one-item guards and canArrange count
		// getSelectionForArtboard.
		List<? extends IInstance> selection = WorkspaceManager.getSelectionManager(model).getBaseSelectionForArtboard();
		if (selection.size()>0) {
			for (IDesignItem item : selection) {
				if (item instanceof IMXMLItem) {
					result = result.add((IMXMLItem)item);
				}
			}
			return result;
		}
		return result;
	}

	/**
	 * A null model gives false. Otherwise the result is true only for exactly one artboard
	 * selection, so zero or several selected items give false.
	 */
	public boolean canArrange(IBaseMXMLModel baseModel) {
		if (baseModel == null) 
			return false;

		if (WorkspaceManager.getSelectionManager(baseModel).getSelectionForArtboard().size() == 1) 
			return true;

		return false;
	}
}
