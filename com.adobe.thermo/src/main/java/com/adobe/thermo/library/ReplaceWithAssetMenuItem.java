/*
 * Enables the replace-with-asset command only when a document is open and the artboard selection
 * can be replaced. Executing it runs the replace through the ReplaceCommands singleton, which also
 * makes the enablement decision. It asks for updates on selection and document changes but not on
 * window changes.
 */
package com.adobe.thermo.library;

import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.menus.UpdatableMenuItem;
import com.adobe.thermo.models.UIModel;

import java.util.List;

public class ReplaceWithAssetMenuItem extends UpdatableMenuItem {
	
	private static final ReplaceWithAssetMenuItem instance = new ReplaceWithAssetMenuItem();
	public static ReplaceWithAssetMenuItem getInstance() {
		return instance;
	}
	
	@Override
	public boolean computeEnabled() {
		IStatefulMXMLModel model = UIModel.getInstance().getCurrentMXMLModel();
		// With no current document there is no selection manager to query, so the item is
		// disabled.
		if (model == null)
			return false;
		
		List<? extends IInstance> items = WorkspaceManager.getSelectionManager(model).getSelectionForArtboard();
		// A null selection disables the item. A selection containing a skin part is enabled only
		// if it is replaced by property swap.
		return ReplaceCommands.getInstance().canReplaceItemsWithAsset(items);
	}
	
	@Override
	public void execute() {
		ReplaceCommands.getInstance().replaceSelectionWithAsset();
	}
	
	@Override
	public String getCommandName() {
		return "com.adobe.thermo.library.ReplaceWithAsset";
	}

	public boolean wantsUpdateOnSelectionChange() {
		return true;
	}
	
	public boolean wantsUpdateOnWindowChange() {
		return false;
	}

	@Override
	public boolean wantsUpdateOnCurrentDocumentChange() {
		return true;
	}
}
