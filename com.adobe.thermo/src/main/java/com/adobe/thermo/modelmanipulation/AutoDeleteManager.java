/*
 * Gives the rich-text editor's singleton the rule for whether an item may be auto-deleted. An item
 * qualifies only if the edit-conflict check allows deleting it from the current state and it is
 * not a skin part.
 */
package com.adobe.thermo.modelmanipulation;

import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.util.CollectionsUtil;
import com.adobe.thermo.artboard.ArtBoardRichTextEditor;
import com.adobe.thermo.artboard.IArtBoardAutoDeleteManager;
import com.adobe.thermo.modelmanipulation.editconflictmanager.EditConflictManager;
import com.adobe.thermo.project.SkinnableComponentManager;

import java.util.List;

public class AutoDeleteManager {

	public static void init() {
		ArtBoardRichTextEditor.getInstance().setAutoDeleteManager(new IArtBoardAutoDeleteManager() {
			public boolean canAutoDeleteFromCurrentState(IMXMLItem instance)
			{
				IComponentInstance compInst = null;
				if(instance instanceof IComponentInstance)
					compInst = (IComponentInstance) instance;
					
				// The conflict check works on a list of items, so the single item is wrapped in a
				// one-element list.
				List<IMXMLItem> selectedInstances = CollectionsUtil.singletonList(instance);
				boolean canBeDeleted = EditConflictManager.canDeleteFromCurrentState(selectedInstances);
				if (canBeDeleted && !SkinnableComponentManager.getInstance().isSkinPart(compInst))
				{
					return true;
				}			
				return false;
			}	
		});
	}

}
