/*
 * Two static caches keyed by id keep one IAction per command and one MenuManager per submenu for
 * the life of the class. Both are guarded by the class lock, so concurrent first requests still
 * share one object. Each action is a CommandAction whose style is fixed from CHECK_COMMANDS when
 * it is made, and whose run logs a failure instead of throwing.
 */
package com.adobe.thermo.application.actions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * The actions of the main menus, one per command id, and their submenus by id. An action is made
 * on first request and shared: its label is the command's entry in Messages, running it executes
 * the command through the workbench's handler service, and the menu items set its enabled and
 * checked states.
 */
public class ThermoActionManager
{
	/** Commands shown as check boxes. */
	private static final Set<String> CHECK_COMMANDS = new HashSet<String>(Arrays.asList(
			"com.adobe.thermo.guides.ShowRulers", "com.adobe.thermo.guides.ShowGrid",
			"com.adobe.thermo.guides.SnapToGrid", "com.adobe.thermo.guides.ShowGuides",
			"com.adobe.thermo.guides.SnapToGuides", "com.adobe.thermo.guides.LockGuides",
			"com.adobe.thermo.editcomponent.AutoSizeComponent", "com.adobe.thermo.editcomponent.ClipComponent",
			"com.adobe.thermo.editcomponent.MakeFixedOrResizable", "com.adobe.thermo.graphics.alignment.AlignToArtboard",
			"com.adobe.thermo.graphics.ConstrainLeft", "com.adobe.thermo.graphics.ConstrainRight",
			"com.adobe.thermo.graphics.ConstrainTop", "com.adobe.thermo.graphics.ConstrainBottom",
			"com.adobe.thermo.graphics.ConstrainHCenter", "com.adobe.thermo.graphics.ConstrainVCenter",
			"com.adobe.thermo.view.HUD"));

	/**
	 * Entries are never removed, so an action keeps its label and state across later requests.
	 */
	private static final Map<String, IAction> actions = new HashMap<String, IAction>();
	private static final Map<String, MenuManager> submenus = new HashMap<String, MenuManager>();

	public static synchronized IAction getAction(String commandId)
	{
		IAction action = actions.get(commandId);
		if (action == null)
		{
			action = new CommandAction(commandId);
			actions.put(commandId, action);
		}
		return action;
	}

	/** The submenu of that id, made with the label on first request. */
	public static synchronized MenuManager getSubmenu(String label, String id)
	{
		// A later call with another label returns the first menu unchanged; the label is used only
		// when the menu is made.
		MenuManager menu = submenus.get(id);
		if (menu == null)
		{
			menu = new MenuManager(label, id);
			submenus.put(id, menu);
		}
		return menu;
	}

	/** A submenu of the main menus' layout (ThermoMenuCreator), or null for an unknown id. */
	public static MenuManager getExistingSubmenu(String id)
	{
		// ThermoMenuCreator.createMenus runs first, outside the lock; only the map lookup is
		// synchronized, on the same lock as getSubmenu.
		ThermoMenuCreator.createMenus();
		synchronized (ThermoActionManager.class)
		{
			return submenus.get(id);
		}
	}

	private static class CommandAction extends Action
	{
		CommandAction(String commandId)
		{
			// The style cannot change after construction, so a command must be in CHECK_COMMANDS
			// before its first action is made if it is to show as a check box.
			super(Messages.getString(commandId), CHECK_COMMANDS.contains(commandId) ? AS_CHECK_BOX : AS_PUSH_BUTTON);
			setId(commandId);
			setActionDefinitionId(commandId);
		}

		@Override
		public void run()
		{
			try
			{
				// Executes by the definition id, which the constructor set to the command id, with
				// no triggering event.
				PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(getActionDefinitionId(), null);
			}
			catch (Exception e)
			{
				// Any failure, including a command that is undefined, disabled or unhandled, is
				// logged and the menu item simply does nothing.
				Platform.getLog(ThermoActionManager.class).error("Command " + getActionDefinitionId() + " failed", e);
			}
		}
	}
}
