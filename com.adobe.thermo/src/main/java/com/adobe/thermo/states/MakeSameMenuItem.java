/*
 * A singleton menu item that makes the selected instances the same across the states of the
 * current stateful MXML model. Enablement is recomputed whenever the selection changes and needs a
 * current model with a non-empty selection; execute reads that same selection and passes it, with
 * the model, to MakeSameUtils.
 */
package com.adobe.thermo.states;

import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.ISelectionManager;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.menus.UpdatableMenuItem;
import com.adobe.thermo.models.UIModel;

import java.util.List;

public class MakeSameMenuItem extends UpdatableMenuItem
{
	public static MakeSameMenuItem getInstance()
	{
		return instance;
	}

	private static MakeSameMenuItem instance = new MakeSameMenuItem();

	private MakeSameMenuItem()
	{
	}

	public String getCommandName()
	{
		return "com.adobe.thermo.states.MakeSame"; //$NON-NLS-1$
	}

	@Override
	public boolean computeEnabled()
	{
		IStatefulMXMLModel statefulModel = UIModel.getInstance().getCurrentMXMLModel();
		if (statefulModel != null)
		{
			// A single selected instance is enough to enable the item.
			List<? extends IInstance> sel = getSelection(statefulModel);
			if (sel.size() > 0)
				return true;
			else
				return false;
		}
		else
			return false;
	}

	public boolean wantsUpdateOnSelectionChange()
	{
		return true;
	}

	public boolean wantsUpdateOnWindowChange()
	{
		return false;
	}

	@Override
	public void execute()
	{
		IStatefulMXMLModel statefulModel = UIModel.getInstance().getCurrentMXMLModel();
		List<? extends IInstance> sel = getSelection(statefulModel);
		MakeSameUtils.makeSameAcrossStates(statefulModel, sel);
	}

	private List<? extends IInstance> getSelection(IMXMLModel currentModel)
	{
		ISelectionManager sm = WorkspaceManager.getSelectionManager(currentModel);
		// The five boolean flags choose which selection the manager returns; computeEnabled and
		// execute both go through this method, so they see the same items.
		return sm.getSelection(false, false, true, true, false);
	}
}
