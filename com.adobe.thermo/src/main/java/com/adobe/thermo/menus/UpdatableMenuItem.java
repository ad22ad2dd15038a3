/*
 * Base class for menu items that drive an action looked up by command name: updateUI sets the
 * action's enabled state and, for check-box or radio styles, its checked state from computeEnabled
 * and computeChecked. Defaults require a document, commit pending edits before running, and
 * refresh on design-stack and workspace changes but not on document changes.
 */
package com.adobe.thermo.menus;

import com.adobe.thermo.application.actions.ThermoActionManager;
import com.adobe.thermo.core.workspace.WorkspaceManager;

import org.eclipse.jface.action.IAction;

public abstract class UpdatableMenuItem implements IUpdatableUI {
	public abstract String getCommandName();

	public abstract void execute();

	public abstract boolean computeEnabled();

	public boolean computeChecked() {
		return false;
	}

	public boolean commitPendingEditsBeforeExecuting() {
		return true;
	}

	public void updateUI() {
		IAction itemAction = ThermoActionManager.getAction(getCommandName());
		if (itemAction != null) {
			if (WorkspaceManager.getInstance().getCurrentDocument() == null
					&& requiresDocument()) {
				itemAction.setEnabled(false);
			} else if (WorkspaceManager.getInstance().getWorkspace() == WorkspaceManager.UIWorkspaceType.CODE) {
				itemAction.setEnabled(false);
				for (String action : filterActionsCodeView) {
					if (action.equals(getCommandName())) {
						itemAction.setEnabled(computeEnabled());
						break;
					}
				}
			} else {
				itemAction.setEnabled(computeEnabled());
			}
		}

		// Checked state is updated even when the document check has disabled the action.
		if (itemAction != null
				&& (itemAction.getStyle() == IAction.AS_CHECK_BOX || itemAction
						.getStyle() == IAction.AS_RADIO_BUTTON)) {
			itemAction.setChecked(computeChecked());
		}
	}

	protected boolean requiresDocument() {
		return true;
	}

	public boolean wantsUpdateOnDesignStackChange() {
		return true;
	}

	public boolean wantsUpdateOnWorkspaceChange() {
		return true;
	}

	public boolean wantsUpdateOnCurrentDocumentChange() {
		return false;
	}
	private static final String filterActionsCodeView[] = { "com.adobe.thermo.Publish",
		"com.adobe.thermo.RunProject", "com.adobe.thermo.fxp.SaveAsCopy",
		"com.adobe.thermo.fxp.SaveAs", "com.adobe.thermo.fxp.Save",
		"com.adobe.thermo.fxp.Revert", "com.adobe.thermo.SwitchCodeDesign",
		"com.adobe.thermo.ToCodeWorkspace", "com.adobe.thermo.ToDesignWorkspace",
		"com.adobe.thermo.fxp.Close" };
}
