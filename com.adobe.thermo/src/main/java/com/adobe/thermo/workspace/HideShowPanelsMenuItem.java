/*
 * Hides or shows the panels around the main part of the active page by zooming that part: the
 * active editor in the Code workspace, otherwise the art board view. Outside the Code workspace it
 * also closes the HUD when hiding and restores the user's last HUD choice when showing.
 * computeEnabled relabels the action from the page's zoom state and is rerun on workspace changes
 * and after each toggle.
 */
package com.adobe.thermo.workspace;

import com.adobe.thermo.application.actions.Messages;
import com.adobe.thermo.application.actions.ThermoActionManager;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.hud.HUDCommands;
import com.adobe.thermo.menus.UpdatableMenuItem;

import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.IPresentationEngine;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class HideShowPanelsMenuItem extends UpdatableMenuItem implements HUDCommands.IHUDListener
{
	public static UpdatableMenuItem getInstance()
	{
		return instance;
	}

	private static UpdatableMenuItem instance = new HideShowPanelsMenuItem();
	/**
	 * HUD state to restore when panels are shown again; set by user HUD changes and captured just
	 * before panels are hidden.
	 */
	private boolean userHUDOpen;

	private HideShowPanelsMenuItem()
	{
		// The single instance is created in the static field, so this listener is registered once.
		HUDCommands.getInstance().addHUDListener(this);
	}

	public String getCommandName()
	{
		return "com.adobe.thermo.HideShowPanels"; //$NON-NLS-1$
	}

	public boolean computeEnabled()
	{
		WorkspaceManager.UIWorkspaceType currentWorkspace = WorkspaceManager.getWorkspace(SwitchCodeDesignMenuItem.getCurrentPerspective());
		IAction itemAction = ThermoActionManager.getAction(getCommandName());

		IWorkbench workbench = PlatformUI.getWorkbench();
		if (workbench != null)
		{
			IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
			if (window != null)
			{
				IWorkbenchPage page = window.getActivePage();
				if (page != null)
				{
					// A zoomed page means the panels are hidden, so the label offers to show them.
					// The label is set even when the method then returns false.
					if (page.isPageZoomed())
					{
						itemAction.setText(Messages.getString("Action.ShowPanels")); //$NON-NLS-1$
					}
					else
					{
						itemAction.setText(Messages.getString("Action.HidePanels")); //$NON-NLS-1$
					}

					// Enabled only in the Code or Design workspace; with no workbench, window or
					// page it is disabled.
					if (currentWorkspace == WorkspaceManager.UIWorkspaceType.CODE || currentWorkspace == WorkspaceManager.UIWorkspaceType.DESIGN)
					{
						return true;
					}
				}
			}
		}

		return false;
	}

	public boolean wantsUpdateOnWindowChange()
	{
		return false;
	}

	public boolean wantsUpdateOnSelectionChange()
	{
		return false;
	}

	@Override
	public boolean wantsUpdateOnWorkspaceChange()
	{
		return true;
	}

	@Override
	public boolean wantsUpdateOnDesignStackChange()
	{
		return false;
	}

	public void execute()
	{
		WorkspaceManager.UIWorkspaceType currentWorkspace = WorkspaceManager.getWorkspace(SwitchCodeDesignMenuItem.getCurrentPerspective());
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		
		IWorkbenchPart partToZoom = null;
		if (currentWorkspace == WorkspaceManager.UIWorkspaceType.CODE)
		{
			partToZoom = page.getActiveEditor();	
		}
		else
		{
			partToZoom = page.findView("com.adobe.thermo.artboard.ArtBoardPart");	 //$NON-NLS-1$
		
			// Zoomed means panels are hidden and this call will show them, so the remembered HUD
			// state is restored.
			if (page.isPageZoomed())
			{
				HUDCommands.getInstance().setHUDOpen(userHUDOpen, false);
			}
			else
			{
				// The state is saved before the HUD is closed; hudOpenChanged ignores non-user
				// changes, so closing here keeps the saved value.
				userHUDOpen = HUDCommands.getInstance().isHUDOpen();
				HUDCommands.getInstance().setHUDOpen(false, false);
			}
		}
		
		if (partToZoom != null)
		{
			// The art board, a standalone view without title, sits in no stack (its placeholder holds
			// the standalone tag), and the workbench zooms stacks only: the placeholder takes the tag.
			MUIElement placeholder = partToZoom.getSite().getService(MPart.class).getCurSharedRef();
			// Without a standalone placeholder the normal page zoom is used. Otherwise the
			// MAXIMIZED tag is toggled by hand: remove returns false when the tag was absent, and
			// only then is it added.
			if (placeholder == null || !placeholder.getTags().contains(IPresentationEngine.STANDALONE))
				page.toggleZoom(page.getReference(partToZoom));
			else if (!placeholder.getTags().remove(IPresentationEngine.MAXIMIZED))
				placeholder.getTags().add(IPresentationEngine.MAXIMIZED);
			// Rerun so the label flips to match the new zoom state at once; the returned flag is
			// not used here.
			computeEnabled();
		}
		
	}

	public void hudOpenChanged(boolean userChange)
	{
		// Only user-made changes are recorded, so the HUD opening and closing done in execute
		// never overwrites the remembered choice.
		if (userChange)
			userHUDOpen = HUDCommands.getInstance().isHUDOpen();
	}

}
