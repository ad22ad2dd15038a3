/*
 * Menu command that removes the skin-part role from the selected component on the artboard of the
 * current document. computeEnabled turns the item on only when exactly one component instance is
 * selected and SkinnableComponentManager reports it as a skin part. execute passes the whole
 * selection to CreateComponentCommands.unassignParts and then selects the instances that come
 * back. One shared instance is reached through getInstance, and it asks to be refreshed when the
 * selection or the current document changes, but not when the window changes.
 */
package com.adobe.thermo.createcomponent;

import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.ISelectionManager;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.menus.UpdatableMenuItem;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.project.SkinnableComponentManager;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("nls")
public class UnassignPartMenuItem extends UpdatableMenuItem
{		
	/**
	 * Eagerly built shared instance; the class declares no constructor, so the implicit default
	 * one is used.
	 */
	private static final UnassignPartMenuItem instance = new UnassignPartMenuItem();
	public static UnassignPartMenuItem getInstance()
	{
		return instance;
	}
	
	@Override
	public boolean computeEnabled()
	{
		IStatefulMXMLModel model = UIModel.getInstance().getCurrentMXMLModel();
		if (model == null)
			return false;
		
		List<? extends IInstance> items = WorkspaceManager.getSelectionManager(model).getSelectionForArtboard();
		
		// A null selection or one with several items leaves the command disabled; for example, two
		// selected skin parts give false.
		if ((items != null) && (items.size() == 1))
		{
			IInstance instance = items.get(0);
			
			if (instance instanceof IComponentInstance)
				return SkinnableComponentManager.getInstance().isSkinPart((IComponentInstance) instance);
		}
		
		return false;
	}
	
	@Override
	public void execute()
	{
		IStatefulMXMLModel model = UIModel.getInstance().getCurrentMXMLModel();
		if (model == null)
			return;
		
		ISelectionManager sm = WorkspaceManager.getSelectionManager(model);
		List<? extends IInstance> items = sm.getSelectionForArtboard();
		// execute does not recheck the enablement rules, so the whole artboard selection is passed
		// on, however many items it holds.
		List<? extends IMXMLItem> result = CreateComponentCommands.getInstance().unassignParts(model, items);

		// Only instances can be selected, so keep just those from the result.
		List<IInstance> castResult = new ArrayList<IInstance>();
		for (IMXMLItem item : result)
		{
			if (item instanceof IInstance)
				castResult.add((IInstance) item);
		}
		
		// Replaces the artboard selection with the returned instances, so an empty result clears
		// the selection.
		sm.set(castResult);
	}
	
	@Override
	public String getCommandName() 
	{
		return "com.adobe.thermo.createcomponent.UnassignPart";
	}
	
	/**
	 * Selection changes can change the answer of computeEnabled, so the item is refreshed on them.
	 */
	public boolean wantsUpdateOnSelectionChange()
	{
		return true;
	}
	
	public boolean wantsUpdateOnWindowChange()
	{
		return false;
	}
	
	/**
	 * A new current document means a different model and selection, which computeEnabled reads
	 * afresh.
	 */
	@Override
	public boolean wantsUpdateOnCurrentDocumentChange()
	{
		return true;
	}
}
