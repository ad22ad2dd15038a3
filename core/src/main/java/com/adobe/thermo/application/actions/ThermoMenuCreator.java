/*
 * Builds the application's menu bar from one table of command ids. createMenus turns each row of
 * LAYOUT into a MenuManager once and caches the top-level ones. fillMenuBar takes a copy of that
 * list, adds an Edit menu built from workbench action factories, and places every menu relative to
 * Window: the Window row's items go into the existing Window menu, Help goes last, and every other
 * menu goes before Window. A menu listener keeps the enablement of Window's items in step with the
 * command service whenever the workspace is not Code.
 */
package com.adobe.thermo.application.actions;

import com.adobe.thermo.core.keyboard.GlobalEditActions;
import com.adobe.thermo.core.workspace.WorkspaceManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.commands.ICommandService;

/**
 * Builds the main menus from the layout below: each menu lists command ids ("-" is a separator,
 * ">id" a submenu, itself laid out here when nobody else fills it). The Edit menu holds the
 * workbench's edit commands, whose handlers the active part supplies.
 */
public class ThermoMenuCreator
{
	/**
	 * Prefix shared by the application's command ids; the Eclipse ids in the Window and Help rows
	 * carry no prefix.
	 */
	private static final String P = "com.adobe.thermo.";

	/**
	 * Each row starts with the menu's id, which also serves as its label key, and then lists its
	 * entries. Row order matters: fillMenuBar reads row 4 as the Window menu, and TOP_MENUS counts
	 * the leading rows. The later rows fill the submenus that the Modify row names with '>'
	 * entries of the same id, e.g. the entry ">" + P + "graphics.arrange" and the row that starts
	 * with P + "graphics.arrange".
	 */
	private static final String[][] LAYOUT = {
		{ IWorkbenchActionConstants.M_FILE, P + "fxp.Save", P + "fxp.SaveAs", P + "fxp.SaveAsCopy", P + "fxp.Revert",
			P + "fxp.Close", "-", ">" + P + "import.media", ">" + P + "export.media", "-", P + "RunProject", P + "Publish" },
		{ IWorkbenchActionConstants.M_VIEW, P + "zoom.ZoomIn", P + "zoom.ZoomOut", P + "zoom.ZoomToFit",
			">" + P + "view.magnification", "-", P + "guides.ShowRulers", "-", P + "guides.ShowGrid", P + "guides.SnapToGrid",
			"-", P + "guides.ShowGuides", P + "guides.SnapToGuides", P + "guides.LockGuides", P + "guides.ClearGuides",
			P + "guides.Settings", "-", P + "view.HideShowDecorations", P + "RefreshArtboard" },
		{ P + "menu.modify", ">" + P + "createcomponent.convertToComponent", ">" + P + "createcomponent.convertToPart",
			P + "createcomponent.UnassignPart", P + "library.ReplaceWithAsset", "-", P + "editcomponent.EditComponent",
			P + "editcomponent.ExitEditing", "-", P + "createcomponent.BreakApart", P + "createcomponent.ConvertToFXG",
			P + "createcomponent.BreakApartFXG", P + "graphics.Rasterize", "-", P + "datacollections.MakeDynamic",
			P + "datacollections.MakeStatic", "-", P + "graphics.grouping.Group", P + "graphics.grouping.Ungroup", "-",
			">" + P + "graphics.alignment", ">" + P + "graphics.arrange", ">" + P + "graphics.constraints", "-",
			P + "layers.Hide", ">" + P + "states.shareToState", ">" + P + "states.removeFromState", P + "DeleteFromBaseModel",
			"-", P + "projectproperties.CanvasSize", P + "editcomponent.AutoSizeComponent", P + "editcomponent.ClipComponent",
			P + "editcomponent.MakeFixedOrResizable", "-", P + "editincs.EditInAICS4", P + "editincs.EditInAICS5",
			P + "editincs.EditInPSCS5" },
		{ P + "menu.states", P + "states.NewBlankState", P + "states.DuplicateState", P + "states.MakeSame", "-",
			P + "behaviors.NewInteraction", ">" + P + "interactions.editState", "-", P + "timeline.AddSelectionToTimeline",
			P + "timeline.PlayOrStopTimeline" },
		{ IWorkbenchActionConstants.M_WINDOW, P + "ToDesignWorkspace", P + "ToCodeWorkspace", P + "SwitchCodeDesign", "-",
			P + "view.HUD", P + "HideShowPanels", "-", "org.eclipse.ui.window.preferences", "-" },
		{ IWorkbenchActionConstants.M_HELP, "org.eclipse.ui.help.aboutAction" },
		{ P + "graphics.alignment", P + "graphics.alignment.AlignLeft", P + "graphics.alignment.AlignHorizontalCenter",
			P + "graphics.alignment.AlignRight", "-", P + "graphics.alignment.AlignTop",
			P + "graphics.alignment.AlignVerticalCenter", P + "graphics.alignment.AlignBottom", "-",
			P + "graphics.alignment.DistributeLeft", P + "graphics.alignment.DistributeHCenter",
			P + "graphics.alignment.DistributeRight", "-", P + "graphics.alignment.DistributeTop",
			P + "graphics.alignment.DistributeVCenter", P + "graphics.alignment.DistributeBottom", "-",
			P + "graphics.alignment.MatchWidth", P + "graphics.alignment.MatchHeight",
			P + "graphics.alignment.MatchWidthAndHeight", "-", P + "graphics.alignment.SpaceHorizontal",
			P + "graphics.alignment.SpaceVertical", "-", P + "graphics.alignment.AlignToArtboard" },
		{ P + "graphics.arrange", P + "graphics.arrange.ArrangeBringToFront", P + "graphics.arrange.ArrangeBringForwards",
			P + "graphics.arrange.ArrangeSendBackwards", P + "graphics.arrange.ArrangeSendToBack" },
		{ P + "graphics.constraints", P + "graphics.ConstrainLeft", P + "graphics.ConstrainHCenter",
			P + "graphics.ConstrainRight", P + "graphics.ConstrainTop", P + "graphics.ConstrainVCenter",
			P + "graphics.ConstrainBottom", "-", P + "graphics.UnConstrain" },
	};

	/** The first rows are the top-level menus, the others submenus. */
	private static final int TOP_MENUS = 6;

	/**
	 * Cached result of the first createMenus call; it is read and written only inside that
	 * synchronized method, so the layout is built once per run.
	 */
	private static List<MenuManager> topMenus = null;

	/** Off unless the system property com.adobe.thermo.editInAICS4 is true: CS5 supersedes it. */
	public static boolean allowEditInIllustratorCS4()
	{
		// Boolean.getBoolean is true only when the property's value equals "true", ignoring case.
		// createMenus consults it only while first building the menus, so a later change to the
		// property does not alter them.
		return Boolean.getBoolean(P + "editInAICS4");
	}

	/**
	 * Puts File, Edit, View, Modify and States before the Window menu of the menu bar (made if
	 * absent), the workspace items and Preferences at the top of Window, Help after it.
	 */
	public static void fillMenuBar(IMenuManager menuBar, IWorkbenchWindow window)
	{
		List<MenuManager> menus = createMenus();
		// Window is the anchor for every other menu, so it must exist before the insertions below.
		IMenuManager windowMenu = menuBar.findMenuUsingPath(IWorkbenchActionConstants.M_WINDOW);
		if (windowMenu == null)
		{
			windowMenu = new MenuManager(Messages.getString(IWorkbenchActionConstants.M_WINDOW), IWorkbenchActionConstants.M_WINDOW);
			// Window's own items are inserted before this additions separator, so a newly made
			// Window menu needs it as well.
			windowMenu.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
			menuBar.add(windowMenu);
		}
		// Outside Code, Window's items take their handlers' enablement when shown: opening a document
		// changes no perspective, so items that follow the workspace are not told of it.
		windowMenu.addMenuListener(m -> {
			// Runs each time Window is about to show. It starts at 1 to skip the row's menu id,
			// and it skips separators because they have no command.
			for (int i = 1; i < LAYOUT[4].length; i++)
				if (!LAYOUT[4][i].equals("-") && WorkspaceManager.getInstance().getWorkspace() != WorkspaceManager.UIWorkspaceType.CODE)
					ThermoActionManager.getAction(LAYOUT[4][i]).setEnabled(window.getService(ICommandService.class).getCommand(LAYOUT[4][i]).isEnabled());
		});
		MenuManager edit = new MenuManager(Messages.getString(IWorkbenchActionConstants.M_EDIT), IWorkbenchActionConstants.M_EDIT);
		// A null entry marks where a separator goes; the order of this array is the order of the
		// Edit menu.
		ActionFactory[] editActions = { ActionFactory.UNDO, ActionFactory.REDO, null, ActionFactory.CUT, ActionFactory.COPY,
				ActionFactory.PASTE, ActionFactory.DELETE, null, ActionFactory.SELECT_ALL };
		for (ActionFactory factory : editActions)
		{
			if (factory == null)
				edit.add(new Separator());
			else
				edit.add(factory.create(window));
		}
		// Deselect All comes from GlobalEditActions rather than from an ActionFactory, and it
		// follows Select All.
		edit.add(GlobalEditActions.getInstance().getDeselectAllAction());
		// the groups the text editors' contributors fill
		edit.add(new GroupMarker(IWorkbenchActionConstants.FIND_EXT));
		edit.add(new Separator(IWorkbenchActionConstants.ADD_EXT));
		edit.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
		// Index 1 puts Edit right after File, so the bar reads File, Edit, View, Modify, States,
		// Window, Help.
		menus.add(1, edit);
		// Each menu is inserted just before Window, after the ones inserted before it, so the list
		// order is kept on the bar.
		for (MenuManager menu : menus)
		{
			if (menu.getId().equals(IWorkbenchActionConstants.M_WINDOW))
			{
				// The Window row is not added as a menu of its own; its items join the existing
				// Window menu ahead of its additions separator.
				for (IContributionItem item : menu.getItems())
					windowMenu.insertBefore(IWorkbenchActionConstants.MB_ADDITIONS, item);
			}
			else if (menu.getId().equals(IWorkbenchActionConstants.M_HELP))
				menuBar.add(menu);
			else
				menuBar.insertBefore(IWorkbenchActionConstants.M_WINDOW, menu);
		}
	}

	/** Makes the menus of the layout once; returns the top-level ones, Window's items and Help last. */
	static synchronized List<MenuManager> createMenus()
	{
		if (topMenus == null)
		{
			topMenus = new ArrayList<MenuManager>();
			for (int row = 0; row < LAYOUT.length; row++)
			{
				String[] menu = LAYOUT[row];
				MenuManager manager = ThermoActionManager.getSubmenu(Messages.getString(menu[0]), menu[0]);
				// Rows from TOP_MENUS on are filled here but not returned; the Modify row reaches
				// them by the same id through getSubmenu.
				if (row < TOP_MENUS)
					topMenus.add(manager);
				for (int i = 1; i < menu.length; i++)
				{
					// There are three kinds of entry. "-" adds a separator. A leading '>' names a
					// submenu whose id, without the '>', is also its label key, e.g. ">" + P +
					// "import.media" gives P + "import.media". Anything else is an action id, but
					// an id ending in EditInAICS4 is skipped unless the system property allows it.
					String entry = menu[i];
					if (entry.equals("-"))
						manager.add(new Separator());
					else if (entry.startsWith(">"))
						manager.add(ThermoActionManager.getSubmenu(Messages.getString(entry.substring(1)), entry.substring(1)));
					else if (allowEditInIllustratorCS4() || !entry.endsWith("EditInAICS4"))
						manager.add(ThermoActionManager.getAction(entry));
				}
			}
		}
		// Returns a copy, so fillMenuBar can insert Edit without altering the cached list.
		return new ArrayList<MenuManager>(topMenus);
	}
}
