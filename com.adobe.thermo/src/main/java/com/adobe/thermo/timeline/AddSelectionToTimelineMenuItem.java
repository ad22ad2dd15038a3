/*
 * Singleton menu command that adds the current design selection to the timeline selected in
 * TransitionManager. computeEnabled decides whether the command is available, and execute relies
 * on that check. The wantsUpdate methods ask for that check to rerun on design-stack and selection
 * changes but not on window changes.
 */
package com.adobe.thermo.timeline;

import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.ITransition;
import com.adobe.thermo.core.remoteobject.OutgoingCommandHandler;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.menus.UpdatableMenuItem;
import com.adobe.thermo.models.UIModel;

import java.util.List;

public class AddSelectionToTimelineMenuItem extends UpdatableMenuItem
{
	// public interface
	
	static public AddSelectionToTimelineMenuItem getInstance() {
		// Created on the first call and reused afterwards; the private constructor keeps this the
		// only instance.
		if (_instance == null) {
			_instance = new AddSelectionToTimelineMenuItem();
		}
		return _instance;
	}
	
	@Override
	public void execute()
	{
		// preconditions are checked by computeEnabled
		TimelineModel.getInstance().addCurrentSelectionToCurrentTimeline();
	}

	@Override
	public boolean computeEnabled() {
		boolean retVal = false;
		IBaseMXMLModel baseModel = UIModel.getInstance().getCurrentBaseModel();
		// With no open base model the command stays disabled.
		if (baseModel != null) {
			try {
				IComponentInstance selectedTimeline = TransitionManager.getInstance().getSelectionManager().getSelectedTimeline();
				ITransition selectedTransition = TransitionManager.getInstance().getSelectionManager().getSelectedTransition();
				// Enabled only when no transition is selected, a timeline is selected and at least
				// one design item is selected.
				if (selectedTransition != null) {
					// if a transition is selected, disable
					return false;
				}
				List<? extends IInstance> selectedItems = WorkspaceManager.getInstance().getSelection( baseModel );
				if (selectedTimeline != null && selectedItems.size() > 0) {
					retVal = true;
				}
			} catch (OutgoingCommandHandler.OutgoingCommandException e) {
				// nothing to do. Just don't enable it.
			}
		}

		return retVal;
	}

	@Override
	public String getCommandName()
	{
		// Fixed identifier under which the menu framework looks up this command.
		return m_command_name;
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

	private AddSelectionToTimelineMenuItem() { }

	private static AddSelectionToTimelineMenuItem _instance = null;
	
	private final static String m_command_name = "com.adobe.thermo.timeline.AddSelectionToTimeline";
}
