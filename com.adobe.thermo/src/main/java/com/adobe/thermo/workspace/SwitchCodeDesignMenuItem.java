/*
 * Menu command that toggles between the Code and Design workspaces, with a label naming the
 * workspace it will switch to. It is enabled only when the active perspective maps to one of those
 * two, and is refreshed on workspace changes. getCurrentPerspective is a shared static helper that
 * HideShowPanelsMenuItem also uses to read the active perspective.
 */
package com.adobe.thermo.workspace;

import com.adobe.thermo.application.actions.Messages;
import com.adobe.thermo.application.actions.ThermoActionManager;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.menus.UpdatableMenuItem;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class SwitchCodeDesignMenuItem extends UpdatableMenuItem
{
	/**
	 * Return the singleton instance.
	 * 
	 * @return the singleton instance
	 */
	public static UpdatableMenuItem getInstance()
	{
		return instance;
	}

	private static UpdatableMenuItem instance = new SwitchCodeDesignMenuItem();

	/**
	 * Construction
	 */
	private SwitchCodeDesignMenuItem()
	{
	};

	public String getCommandName()
	{
		return "com.adobe.thermo.SwitchCodeDesign"; //$NON-NLS-1$
	}

	public boolean computeEnabled()
	{
		WorkspaceManager.UIWorkspaceType currentWorkspace = WorkspaceManager.getWorkspace(getCurrentPerspective());
		IAction itemAction = ThermoActionManager.getAction(getCommandName());
		// In the Code workspace the label offers Design; in any other case, including an
		// unrecognised workspace, it offers Code, matching what execute does.
		if (currentWorkspace == WorkspaceManager.UIWorkspaceType.CODE)
		{
			itemAction.setText(Messages.getString("Action.SwitchToDesign")); //$NON-NLS-1$
		}
		else
		{
			itemAction.setText(Messages.getString("Action.SwitchToCode")); //$NON-NLS-1$
		}

		if (currentWorkspace == WorkspaceManager.UIWorkspaceType.CODE || currentWorkspace == WorkspaceManager.UIWorkspaceType.DESIGN)
		{
			return true;
		}

		return false;
	}

	@Override
	public boolean wantsUpdateOnWorkspaceChange()
	{
		return true;
	}

	public boolean wantsUpdateOnSelectionChange()
	{
		return false;
	}

	public boolean wantsUpdateOnWindowChange()
	{
		return false;
	}

	public void execute()
	{
		WorkspaceManager.UIWorkspaceType currentWorkspace = WorkspaceManager.getWorkspace(getCurrentPerspective());

		// Only the Code workspace leads to Design; every other result, including Design itself,
		// switches to Code.
		if (currentWorkspace == WorkspaceManager.UIWorkspaceType.CODE)
		{
			WorkspaceManager.getInstance().setWorkspace(WorkspaceManager.UIWorkspaceType.DESIGN);
		}
		else
		{
			WorkspaceManager.getInstance().setWorkspace(WorkspaceManager.UIWorkspaceType.CODE);
		}
	}

	/**
	 * Walks from the workbench to the active window and page; returns null when either is missing,
	 * and callers pass that on to WorkspaceManager.getWorkspace.
	 */
	public static IPerspectiveDescriptor getCurrentPerspective()
	{
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window != null)
		{
			IWorkbenchPage page = window.getActivePage();
			if (page != null)
			{
				return page.getPerspective();
			}
		}

		return null;
	}
}
