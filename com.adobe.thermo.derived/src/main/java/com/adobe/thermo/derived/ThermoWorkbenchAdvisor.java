/*
 * Drives the workbench's life cycle: it names the first perspective and makes a window advisor for
 * each window. Before a window opens, that advisor starts the panels' plug-in; after the window is
 * created, it makes the art board view exist; its action bar advisor builds the menu bar. Once
 * startup ends the workspace manager is put in its welcome state, and the resources workspace is
 * saved after shutdown.
 */
package com.adobe.thermo.derived;

import com.adobe.thermo.application.actions.ThermoMenuCreator;
import com.adobe.thermo.core.workspace.WorkspaceManager;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

/**
 * Opens the design perspective and gives the window its menu bar: the main menus of
 * ThermoMenuCreator, with Reset Workspace in the Window menu.
 */
public class ThermoWorkbenchAdvisor extends WorkbenchAdvisor
{
	/**
	 * Also public, so other code can refer to the perspective opened first.
	 */
	public static final String DESIGN_PERSPECTIVE_ID = "com.adobe.thermo.workspace.DesignWorkspace";

	@Override
	public String getInitialWindowPerspectiveId()
	{
		return DESIGN_PERSPECTIVE_ID;
	}

	@Override
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer)
	{
		return new WorkbenchWindowAdvisor(configurer)
		{
			@Override
			public void preWindowOpen()
			{
				// the panels' plug-in starts before the window opens, as when the design perspective's layout loads it on a
				// first start, so that it sees the window open (the HUD floats) also when the window is restored
				try
				{
					// START_TRANSIENT starts the bundle for this session only, without changing
					// its recorded autostart setting.
					Platform.getBundle("com.adobe.thermo").start(Bundle.START_TRANSIENT);
				}
				catch (BundleException e)
				{
					// A failure is only logged; the window still opens without the panels.
					Platform.getLog(ThermoWorkbenchAdvisor.class).error("Cannot start the panels", e);
				}
			}

			@Override
			public void postWindowCreate()
			{
				// a restored window is reported open before its parts are made: the art board is made first, as on a first
				// start, for the panels' plug-in's window listeners (HUD, menu items) that read it then
				getWindowConfigurer().getWindow().getActivePage().findView("com.adobe.thermo.artboard.ArtBoardPart");
			}

			@Override
			public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer actionBarConfigurer)
			{
				return new ThermoActionBarAdvisor(actionBarConfigurer);
			}
		};
	}

	@Override
	public void postStartup()
	{
		WorkspaceManager.getInstance().setWorkspace(WorkspaceManager.UIWorkspaceType.WELCOME); // no document is open at the start
	}

	@Override
	public void postShutdown()
	{
		try
		{
			// A full save (true) once the workbench has closed; a failure is only printed and
			// doesn't stop the shutdown.
			ResourcesPlugin.getWorkspace().save(true, null);
		}
		catch (CoreException e)
		{
			e.printStackTrace();
		}
	}

	private static class ThermoActionBarAdvisor extends ActionBarAdvisor
	{
		/**
		 * Set in makeActions, which the base class calls before fillMenuBar, so it isn't null when
		 * the Window menu is filled.
		 */
		private ResetPerspectiveAction resetPerspectiveAction;

		ThermoActionBarAdvisor(IActionBarConfigurer configurer)
		{
			super(configurer);
		}

		@Override
		protected void makeActions(IWorkbenchWindow window)
		{
			resetPerspectiveAction = new ResetPerspectiveAction(window);
			// Registering it lets the action bar advisor dispose of it with the window.
			register(resetPerspectiveAction);
		}

		@Override
		protected void fillMenuBar(IMenuManager menuBar)
		{
			// The additions slot stays in front of the Window menu, and ThermoMenuCreator adds its
			// menus after both.
			menuBar.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
			MenuManager windowMenu = new MenuManager(DerivedMessages.getString("Menu.window"), IWorkbenchActionConstants.M_WINDOW);
			// An additions slot inside Window lets contributions go in ahead of Reset Workspace.
			windowMenu.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
			windowMenu.add(resetPerspectiveAction);
			menuBar.add(windowMenu);
			ThermoMenuCreator.fillMenuBar(menuBar, getActionBarConfigurer().getWindowConfigurer().getWindow());
		}
	}
}
