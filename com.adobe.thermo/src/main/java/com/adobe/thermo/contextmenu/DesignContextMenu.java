/*
 * Builds the design view's right-click menu, either for the artboard or for the layers panel, and
 * sends the chosen item back to the inherited command dispatcher. createMenu finds the current
 * model, the constructor records selections from that model's selection manager, and render adds
 * groups of items in a fixed order. Each group decides whether its items appear and whether they
 * are enabled at the moment they are added, so the menu shows the state at build time. Selecting
 * an item turns its stored command name back into a Commands constant and passes it, with the
 * item's attached data, to execute.
 */
package com.adobe.thermo.contextmenu;

import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.ISelectionManager;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.util.CollectionsUtil;
import com.adobe.flexide.designitems.utils.ItemUtils;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.application.actions.Messages;
import com.adobe.thermo.application.actions.ThermoActionManager;
import com.adobe.thermo.core.menus.ContextMenu;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.createcomponent.CreateComponentCommands;
import com.adobe.thermo.createcomponent.CreateComponentMenus;
import com.adobe.thermo.createcomponent.OptimizedGraphicCommands;
import com.adobe.thermo.datacollections.DataCollectionsManager;
import com.adobe.thermo.editcomponent.AutoSizeComponentMenuItem;
import com.adobe.thermo.editcomponent.ClipComponentMenuItem;
import com.adobe.thermo.editcomponent.EditComponentMenuItem;
import com.adobe.thermo.editcomponent.ExitEditingMenuItem;
import com.adobe.thermo.editincs.EditInAICS5MenuItem;
import com.adobe.thermo.editincs.EditInPSCS5MenuItem;
import com.adobe.thermo.externaledit.LaunchEditFXG;
import com.adobe.thermo.externaledit.Reimporter;
import com.adobe.thermo.graphics.AlignmentCommands;
import com.adobe.thermo.graphics.GraphicsCommands;
import com.adobe.thermo.interfaces.HUDFlexInterface;
import com.adobe.thermo.interfaces.InteractionsFlexInterface;
import com.adobe.thermo.library.ReplaceCommands;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.states.MakeSameMenuItem;
import com.adobe.thermo.states.StateMenuUtils;
import com.adobe.thermo.zoom.ZoomMenu;

import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Uses currentModel, forArtboard, artboardSelection, stateSharingSelectionAsBaseItems, the
 * Commands enum and the three-argument execute from DesignContextMenuCommands; the constructor is
 * private, so instances come only from createMenu.
 */
public class DesignContextMenu extends DesignContextMenuCommands
{
	/**
	 * Every item is added with a Commands constant's name(), so valueOf maps the string back to
	 * the same constant; a string that matches no constant would make valueOf throw
	 * IllegalArgumentException.
	 */
	private final ContextMenu menu = new ContextMenu(new ContextMenu.Listener()
	{
		@Override
		public void itemSelected(String commandName, MenuItem menuItem) throws Exception
		{
			DesignContextMenuCommands.Commands command = DesignContextMenuCommands.Commands.valueOf(commandName);
			execute(command, menuItem);
		}

	});
	
	/**
	 * Read once from the selection manager at construction and used only for the group and ungroup
	 * checks.
	 */
	private List <? extends IInstance> groupingSelection;
	
	// deleteSelection - for artboard, this is the current selection.
	// for layers panel, it's the layers panel selection.
	private List <? extends IInstance> deleteSelection;

	/**
	 * Returns null when no MXML model is open, so callers must handle null. Each call builds a
	 * fresh instance and renders it at once; afterwards the instance is reachable only through the
	 * menu's listener.
	 */
	public static ContextMenu createMenu(boolean forArtboard) 
	{
		IStatefulMXMLModel currentModel = UIModel.getInstance().getCurrentMXMLModel();
		if (currentModel == null)
		{
			return null;
		}
		DesignContextMenu dcm = new DesignContextMenu(currentModel, forArtboard);
		dcm.render();
		return dcm.menu;
	}
	
	/**
	 * Runs super first so the inherited fields are set before the selections here are read.
	 */
	private DesignContextMenu(IStatefulMXMLModel currentModel, boolean forArtboard) 
	{
		super(currentModel, forArtboard);
		ISelectionManager sm = WorkspaceManager.getSelectionManager(currentModel);
		groupingSelection = sm.getSelectionForGroup();
		// On the artboard, delete acts on the artboard selection; in the layers panel it uses the
		// panel's own selection.
		deleteSelection = forArtboard ? artboardSelection : sm.getSelectionForLayersPanel();
	}
		
	/**
	 *  Fills the context menu. The enablement of each item is computed
	 *  here when the item is added.
	 */
	private void render()
	{
		// Layer commands appear only in the layers panel, while clipboard, zoom, arrange, align
		// and size items appear only on the artboard; the groups after this branch are added in
		// both cases, in this order.
		if (!forArtboard)
		{
			addLayerCommands();
		}
		else
		{
			addClipboardCommands();
			addZoomCommands();
			menu.addSeparator();
			addArrangeSubmenu();
			addAlignmentSubmenu();
			
			addSizeAndConstraintCommands();
		}
		
		addConvertCommands();
		
		addRoundtripCommands();
		addStateCommands();
		addGroupingCommands();
		addInteractionsCommands();
	}
	
	private void addLayerCommands()
	{
		menu.addItem(ThermoMessages.getString("Layers.mnuNewLayer"), Commands.addNewLayer.name());
		menu.addItem(ThermoMessages.getString("Layers.mnuNewSublayer"), Commands.addNewSublayer.name());
		MenuItem deleteMenuItem = menu.addItem(ThermoMessages.getString("Layers.mnuDelete"), Commands.delete.name());
		
		// Delete is enabled for any non-empty selection, except a single selection that is the
		// model root or the root's base item. For example, a two-item selection that includes the
		// root stays enabled, because the root checks run only when the size is 1.
		boolean enable = deleteSelection.size() > 0;
		if (deleteSelection.size() == 1)
		{
			IInstance sel = deleteSelection.get(0);
			if (sel == currentModel.getRoot()) 
			{
				enable = false;
			}
			else if (currentModel.getBaseItem(currentModel.getRoot()) == sel) 
			{
				enable = false;
			}
		}
		deleteMenuItem.setEnabled(enable);
	}
	
	private void addClipboardCommands()
	{
		MenuItem menuItem = menu.addItem(ThermoMessages.getString("Edit.mnuCut"), Commands.cut.name());
		// Enablement copies the current state of the shared edit actions instead of working it out
		// again.
		menuItem.setEnabled(DesignEditActions.getInstance().getCutAction().isEnabled());
		menuItem = menu.addItem(ThermoMessages.getString("Edit.mnuCopy"), Commands.copy.name());
		menuItem.setEnabled(DesignEditActions.getInstance().getCopyAction().isEnabled());
		menuItem = menu.addItem(ThermoMessages.getString("Edit.mnuPaste"), Commands.paste.name());
		menuItem.setEnabled(DesignEditActions.getInstance().getPasteAction().isEnabled());
	}
	
	private void addZoomCommands()
	{
		menu.addSeparator();		
		MenuItem menuItem = menu.addItem(ThermoMessages.getString("Zoom.mnuZoomIn"), Commands.zoomIn.name());
		// Each zoom item is enabled only when the next zoom level in its direction is a positive
		// value.
		menuItem.setEnabled(ZoomMenu.getNextHigherZoomLevel() > 0);
		menuItem = menu.addItem(ThermoMessages.getString("Zoom.mnuZoomOut"), Commands.zoomOut.name());
		menuItem.setEnabled(ZoomMenu.getNextLowerZoomLevel() > 0);
	}
	
	private void addArrangeSubmenu()
	{
		if (currentModel == null) 
		{
			return;
		}

		// The arrange sub-menu is only shown when exactly one item is selected.
		if (artboardSelection.size() != 1)
		{
			return;
		}
		
		Menu subMenu = menu.addSubMenu(ThermoMessages.getString("Arrange.mnuArrange"));
		menu.addItem(subMenu, ThermoMessages.getString("Arrange.mnuArrangeBringToFront"), Commands.arrangeBringToFront.name());
		menu.addItem(subMenu, ThermoMessages.getString("Arrange.mnuArrangeBringForward"), Commands.arrangeBringForward.name());
		menu.addItem(subMenu, ThermoMessages.getString("Arrange.mnuArrangeSendBackward"), Commands.arrangeSendBackward.name());
		menu.addItem(subMenu, ThermoMessages.getString("Arrange.mnuArrangeSendToBack"), Commands.arrangeSendToBack.name());	
	}

	private void addSizeAndConstraintCommands()
	{
		// The whole section, including its separator, is skipped for a null or empty selection.
		if (artboardSelection != null && artboardSelection.size() > 0)
		{
			menu.addSeparator();
			if (HUDFlexInterface.getInstance().isResetSizeAvailable())
			{
				menu.addItem(ThermoMessages.getString("Bounds.mnuResetSize"), Commands.resetSize.name());
			}
			
			// Add either the "unconstrain" or "constrain all" item based on whether there are constraints
			// on the selected items.
			if (hasConstraints(artboardSelection))
			{
				menu.addItem(ThermoMessages.getString("Constraints.mnuUnconstrain"), Commands.unconstrain.name());
			}
			else if (isConstrainable(artboardSelection))
			{
				// Add "constrain all" item only if constrain all is available for the selected items.
				menu.addItem(ThermoMessages.getString("Constraints.mnuConstrainAll"), Commands.constrainAll.name());
			}
		}
	}
	
	// Returns true if the IInstances in artboardSelection are constrainable.
	private boolean isConstrainable(List< ? extends IInstance> artboardSelection)
	{
		// Casts each element to IComponentInstance, so a selection element of another type would
		// throw ClassCastException. It stops at the first item that cannot be constrained and
		// returns true for an empty list.
		for (IDesignItem item : artboardSelection)
		{
			if (!ItemUtils.isConstrainable((IComponentInstance)item))
			{
				return false;
			}
		}
		return true;
	}
	
	// Returns true if any of the IInstances in artboardSelection have constraints.
	private boolean hasConstraints(List< ? extends IInstance> artboardSelection)
	{
		// Returns at the first constrained item; an empty list gives false.
		for (IDesignItem item : artboardSelection)
		{
			if (ItemUtils.isConstrained((IComponentInstance)item))
			{
				return true;
			}
		}
		return false;
	}

	private void addAlignmentSubmenu()
	{
		if (currentModel == null) 
		{
			return;
		}
		// The submenu appears for one or more selected items. Its items are enabled by three flags
		// read once from AlignmentCommands: align flags the edge and center items, spacing flags
		// the distribute and space items, and matching flags the size-matching items.
		if (artboardSelection.size() >= 1)
		{
			Menu subMenu = menu.addSubMenu(ThermoMessages.getString("Align.mnuAlign"));

			boolean alignEnabled = AlignmentCommands.getInstance().isAlignEnabled();
			boolean spacingEnabled = AlignmentCommands.getInstance().isSpacingEnabled();
			boolean matchingEnabled = AlignmentCommands.getInstance().isMatchingEnabled();
			
			MenuItem item = menu.addItem(subMenu, ThermoMessages.getString("Align.mnuAlignLeft"), Commands.alignLeft.name());
			item.setEnabled(alignEnabled);
			item = menu.addItem(subMenu, ThermoMessages.getString("Align.mnuAlignHCenter"), Commands.alignHCenter.name());
			item.setEnabled(alignEnabled);
			item = menu.addItem(subMenu, ThermoMessages.getString("Align.mnuAlignRight"), Commands.alignRight.name());
			item.setEnabled(alignEnabled);

			menu.addSeparator(subMenu);

			item = menu.addItem(subMenu, ThermoMessages.getString("Align.mnuAlignTop"), Commands.alignTop.name());
			item.setEnabled(alignEnabled);
			item = menu.addItem(subMenu, ThermoMessages.getString("Align.mnuAlignVCenter"), Commands.alignVCenter.name());
			item.setEnabled(alignEnabled);
			item = menu.addItem(subMenu, ThermoMessages.getString("Align.mnuAlignBottom"), Commands.alignBottom.name());
			item.setEnabled(alignEnabled);
			
			menu.addSeparator(subMenu);

			item = menu.addItem(subMenu, ThermoMessages.getString("Align.mnuDistributeTop"), Commands.distributeTop.name());
			item.setEnabled(spacingEnabled);
			item = menu.addItem(subMenu, ThermoMessages.getString("Align.mnuDistributeVCenter"), Commands.distributeVCenter.name());
			item.setEnabled(spacingEnabled);
			item = menu.addItem(subMenu, ThermoMessages.getString("Align.mnuDistributeBottom"), Commands.distributeBottom.name());
			item.setEnabled(spacingEnabled);

			menu.addSeparator(subMenu);

			item = menu.addItem(subMenu, ThermoMessages.getString("Align.mnuDistributeLeft"), Commands.distributeLeft.name());
			item.setEnabled(spacingEnabled);
			item = menu.addItem(subMenu, ThermoMessages.getString("Align.mnuDistributeHCenter"), Commands.distributeHCenter.name());
			item.setEnabled(spacingEnabled);
			item = menu.addItem(subMenu, ThermoMessages.getString("Align.mnuDistributeRight"), Commands.distributeRight.name());
			item.setEnabled(spacingEnabled);

			menu.addSeparator(subMenu);

			item = menu.addItem(subMenu, ThermoMessages.getString("Align.mnuMatchWidth"), Commands.matchWidth.name());
			item.setEnabled(matchingEnabled);
			item = menu.addItem(subMenu, ThermoMessages.getString("Align.mnuMatchHeight"), Commands.matchHeight.name());
			item.setEnabled(matchingEnabled);
			item = menu.addItem(subMenu, ThermoMessages.getString("Align.mnuMatchWidthAndHeight"), Commands.matchWidthAndHeight.name());
			item.setEnabled(matchingEnabled);

			menu.addSeparator(subMenu);

			item = menu.addItem(subMenu, ThermoMessages.getString("Align.mnuSpaceHorizontal"), Commands.spaceHorizontal.name());
			item.setEnabled(spacingEnabled);
			item = menu.addItem(subMenu, ThermoMessages.getString("Align.mnuSpaceVertical"), Commands.spaceVertical.name());
			item.setEnabled(spacingEnabled);

			// The check item's initial state is the current align-to-artboard setting.
			menu.addCheckItem(subMenu, ThermoMessages.getString("Align.mnuAlignToArtboard"), Commands.alignToArtboard.name(), AlignmentCommands.getInstance().getAlignToArtboard());
		}
	}
	
	private void addStateCommands()
	{
		StateMenuUtils.MenuInfo menuInfo = StateMenuUtils.getStateSharingMenuInfo(currentModel, 
				CollectionsUtil.<IInstance>cast(stateSharingSelectionAsBaseItems, IInstance.class));

		// The state section is added only when the selection is non-empty and at least one of the
		// all-states or current-state items is enabled or at least one per-state entry exists.
		// Otherwise both submenus would contain nothing usable, so the method returns before
		// adding the separator.
		boolean enableStateSharing = 
		!stateSharingSelectionAsBaseItems.isEmpty() && 
		  (menuInfo.allStatesEnabled || menuInfo.currentStateOnlyEnabled || !menuInfo.statesInfo.isEmpty()) 
		;
		if (!enableStateSharing)
		{
			return; // Nothing can be enabled in here.
		}
		
		menu.addSeparator();
		Menu shareToStateSubMenu = menu.addSubMenu(ThermoMessages.getString("Layers.mnuShareToStates"));
		Menu removeFromStateSubMenu = menu.addSubMenu(ThermoMessages.getString("Layers.mnuRemoveFromState"));
			
		MenuItem allStatesItem = menu.addItem(shareToStateSubMenu, menuInfo.allStateLabel, Commands.shareInAllStates.name());
		// viewedState and stateName are read back through MenuItemDataProvider.get, which casts
		// every stored value to String, so values attached under these keys must be Strings or
		// null.
		allStatesItem.setData("viewedState", menuInfo.currentState);
		allStatesItem.setEnabled(menuInfo.allStatesEnabled);
		
		MenuItem currentStateItem = menu.addItem(shareToStateSubMenu, menuInfo.currentStateOnlyLabel, Commands.shareInCurrentStateOnly.name());
		currentStateItem.setEnabled(menuInfo.currentStateOnlyEnabled);
		currentStateItem.setData("viewedState", menuInfo.currentState);
		
		// The separator between the two fixed items and the per-state items is added only when
		// per-state items follow.
		if(!menuInfo.statesInfo.isEmpty())
		{
			menu.addSeparator(shareToStateSubMenu);
		}
		
		for (StateMenuUtils.MenuItemInfo stateItem : menuInfo.statesInfo)
		{
			// Each state adds one item under Share and one under Remove with the same label and
			// stateName. Only the share item also carries viewedState, and each item is enabled by
			// its own include or exclude flag.
			MenuItem shareToItem = menu.addItem(shareToStateSubMenu, stateItem.label, Commands.shareToState.name());
			shareToItem.setEnabled(stateItem.enableInclude);
			shareToItem.setData("stateName", stateItem.stateName);
			shareToItem.setData("viewedState", menuInfo.currentState);

			MenuItem removeFromItem = menu.addItem(removeFromStateSubMenu, stateItem.label, Commands.removeFromState.name());
			removeFromItem.setEnabled(stateItem.enableExclude);
			removeFromItem.setData("stateName", stateItem.stateName);
		}
		
		// Make Same is added only when enabled, rather than being shown disabled.
		if (MakeSameMenuItem.getInstance().computeEnabled())
		{
			menu.addItem(ThermoMessages.getString("Layers.mnuMakeSame"), Commands.makeSameAcrossStates.name());
		}
	}

	private void addConvertCommands()
	{
		// Reads the selections again from the selection manager. The local artboardSelection hides
		// the inherited field for the rest of this method.
		ISelectionManager sm = WorkspaceManager.getSelectionManager(currentModel);
		List< ? extends IInstance> convertToComponentSelection = sm.getSelectionForConvertToComponent();
		List< ? extends IInstance> artboardSelection = sm.getSelectionForArtboard();
		// Break-apart and the dynamic or static checks use the artboard selection on the artboard
		// and the grouping selection in the layers panel.
		List< ? extends IInstance> selection = forArtboard ? sm.getSelectionForArtboard() : sm.getSelectionForGroup();

		// All of the checks run before any item is added, so the order in which the items are
		// added does not affect what they report.
		boolean canConvert = CreateComponentCommands.getInstance().canConvertSelection(convertToComponentSelection);
		boolean canBreakApart = canBreakApart(selection);
		
		boolean canEditComponent = EditComponentMenuItem.getInstance().computeEnabled(forArtboard);
		boolean canExitEditing = ExitEditingMenuItem.getInstance().computeEnabled();
		
		DataCollectionsManager.DynamicContentType makeDynamicCmd = DataCollectionsManager.getInstance().getMakeDynamicType(selection);
		DataCollectionsManager.DynamicContentType makeStaticCmd = DataCollectionsManager.getInstance().getMakeStaticType(selection, true);

		boolean canToggleAutoSize = AutoSizeComponentMenuItem.getInstance().computeEnabled();
		boolean canConvertToFXG = OptimizedGraphicCommands.getInstance().canConvertSelectionToFXGAsset(artboardSelection, false);
		boolean canBreakApartFXG = OptimizedGraphicCommands.getInstance().canBreakApartFXGAsset(artboardSelection);
		boolean canRasterize = GraphicsCommands.getInstance().canRasterize(artboardSelection);
		boolean canReplace = ReplaceCommands.getInstance().canReplaceItemsWithAsset(artboardSelection);
		
		menu.addSeparator();
		
		if (canConvert)
		{
			CreateComponentMenus.MenuInfo componentMenuInfo = CreateComponentMenus.getComponentOptions();
			Menu convertSubMenu = menu.addSubMenu(componentMenuInfo.topMenuLabel);
			// Each option becomes a separator, a custom-component item, a developer-component item
			// or a plain convert item. Only plain items carry the target class under
			// componentClass. The checks run in that order, so an option marked as a separator is
			// never also added as an item.
			for (CreateComponentMenus.ConvertOption compOption : componentMenuInfo.items)
			{
				if (compOption.isSeparator)
				{
					menu.addSeparator(convertSubMenu); 
				}
				else if (compOption.isCustomComponent)
				{
					menu.addItem(convertSubMenu, compOption.getLabel(), Commands.convertToCustomComponent.name());
				}
				else if (compOption.isDeveloperDialog)
				{
					menu.addItem(convertSubMenu, compOption.getLabel(), Commands.convertToDeveloperComponent.name());
				}
				else
				{
					MenuItem menuItem = menu.addItem(convertSubMenu, compOption.getLabel(), Commands.convertToComponent.name());
					menuItem.setData("componentClass", compOption.asClass);
				}
			}
			
			CreateComponentMenus.MenuInfo partMenuInfo = CreateComponentMenus.getPartOptions();
			// The part submenu is added only when part options exist. Each part item stores partID
			// and partType and is enabled on its own by canConvertToPart.
			if (partMenuInfo != null)
			{
				Menu partSubMenu = menu.addSubMenu(partMenuInfo.topMenuLabel);
				for (CreateComponentMenus.ConvertOption partOption : partMenuInfo.items)
				{
					MenuItem menuItem = menu.addItem(partSubMenu, partOption.getLabel(), Commands.convertToPart.name());
					menuItem.setData("partID", partOption.partId);
					menuItem.setData("partType", partOption.asClass);
					menuItem.setEnabled(partOption.canConvertToPart());
				}			
			}
		}
		
		if (canReplace)
		{
			menu.addItem(ThermoMessages.getString("Replace.replaceWithAsset"), Commands.replaceWith.name());
		}

		menu.addSeparator();

		if (canBreakApart)
		{
			menu.addItem(ThermoMessages.getString("Layers.mnuConvert.BreakApart"), Commands.breakApart.name());
		}
		
		if (canEditComponent)
		{
			menu.addItem(EditComponentMenuItem.getInstance().getLabel(), Commands.editComponent.name());
		}

		if (canExitEditing && forArtboard)
		{
			menu.addItem(Messages.getString("Action.ExitEditing"), Commands.exitEditing.name());
		}
		
		if (canToggleAutoSize)
		{
			// The label comes from the text of the registered auto-size action. The check state is
			// the auto-size setting at build time.
			MenuItem item = menu.addCheckItem(
					ThermoActionManager.getAction(AutoSizeComponentMenuItem.getInstance().getCommandName()).getText(), 
					Commands.toggleAutoSize.name(), 
					AutoSizeComponentMenuItem.getInstance().computeChecked());
			// The clip toggle is offered only while auto-size is off, using the clip action's text
			// and its current checked state.
			if (!AutoSizeComponentMenuItem.getInstance().computeChecked())
			{
				item = menu.addCheckItem(
						ThermoActionManager.getAction(ClipComponentMenuItem.getInstance().getCommandName()).getText(), 
						Commands.toggleClipComponent.name(), 
						ClipComponentMenuItem.getInstance().computeChecked());
			}
		}
		
		menu.addSeparator();
		
		if (canConvertToFXG)
		{
			menu.addItem(ThermoMessages.getString("ConvertToFXG.mnuConvertToFXG"), Commands.convertToFXG.name());
		}

		if (canBreakApartFXG)
		{
			menu.addItem(ThermoMessages.getString("ConvertToFXG.mnuBreakApartFXG"), Commands.breakApartFXG.name());
		}
		
		if (canRasterize)
		{
			menu.addItem(ThermoMessages.getString("GraphicsCommands.mnuRasterize"), Commands.rasterize.name());
		}
		
		menu.addSeparator();
		
		// Make Dynamic and Make Static are added independently whenever their content type is not
		// NONE, and each label comes from that type.
		if (makeDynamicCmd != DataCollectionsManager.DynamicContentType.NONE || 
				makeStaticCmd != DataCollectionsManager.DynamicContentType.NONE)
		{
			if (makeDynamicCmd != DataCollectionsManager.DynamicContentType.NONE)
			{
				menu.addItem(makeDynamicCmd.getMakeDynamicLabel(), Commands.makeDynamic.name());
			}
			if (makeStaticCmd != DataCollectionsManager.DynamicContentType.NONE)
			{
				menu.addItem(makeStaticCmd.getMakeStaticLabel(), Commands.makeStatic.name());
			}
		}
	}

	private void addRoundtripCommands()
	{
		// Export as FXG is offered only when the export-list check for the Illustrator target
		// returns null. Any non-null result hides the item.
		final boolean exportToFXGEnabled = Reimporter.checkExportList(Reimporter.Target.ILLUSTRATOR_CS5_BT) == null;

		menu.addSeparator();
		// The Illustrator and Photoshop items are shown when the selection is eligible but are
		// disabled when the matching application is not installed.
		if (EditInAICS5MenuItem.eligibleForIllustrator())
		{
			MenuItem item = menu.addItem(Messages.getString("Action.EditInAICS5"), Commands.editInAICS5.name());
			item.setEnabled(LaunchEditFXG.isInstalled(Reimporter.Target.ILLUSTRATOR_CS5_BT));
		}
	
		if (exportToFXGEnabled)
		{
			menu.addItem(Messages.getString("Action.ExportAsFXG"), Commands.exportAsFXG.name());
		}
		
		if (EditInPSCS5MenuItem.eligibleForPhotoshop())
		{
			MenuItem item = menu.addItem(Messages.getString("Action.EditInPSCS5"), Commands.editInPSCS5.name());
			item.setEnabled(LaunchEditFXG.isInstalled(Reimporter.Target.PHOTOSHOP_CS5));
		}
	}

	private void addGroupingCommands() 
	{
		// Both checks use the grouping selection captured in the constructor, not the artboard
		// selection, so both menus behave the same.
		boolean canGroup = GraphicsCommands.getInstance().canGroup(currentModel, groupingSelection);
		boolean canUngroup = GraphicsCommands.getInstance().canUngroup(currentModel, groupingSelection);

		menu.addSeparator();
		if (canGroup)
		{
			menu.addItem(ThermoMessages.getString("Layers.mnuGroup"), Commands.groupGraphics.name());
		}
		if (canUngroup)
		{
			menu.addItem(ThermoMessages.getString("Layers.mnuUngroup"), Commands.ungroupGraphics.name());
		}
	}
	
	private void addInteractionsCommands()
	{
		// Uses the inherited artboardSelection even when building the layers-panel menu.
		if (canAddInteraction(artboardSelection))
		{
			menu.addSeparator();
			menu.addItem(ThermoMessages.getString("Interactions.mnuAdd"), Commands.addInteraction.name());
		}
	}

	/**
	 * Public and static so that other code can use the same rule. It gives true only for exactly
	 * one selected item while the interactions interface allows adding interactions.
	 */
	public static boolean canAddInteraction(List<? extends IInstance> artboardSelection) 
	{
		if (artboardSelection.size() == 1 && InteractionsFlexInterface.getInstance().canAddInteractions()) 
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Gives the command dispatcher key-based access to the data attached to the chosen menu item.
	 */
	private static class MenuItemDataProvider implements DesignContextMenuCommands.ICommandDataProvider
	{
		private MenuItem menuItem;
		
		public MenuItemDataProvider(MenuItem menuItem) 
		{
			this.menuItem = menuItem;
		}

		@Override
		public String get(String key)
		{
			// Casts the stored value to String, so a non-String value stored under a requested key
			// throws ClassCastException here.
			return (String) menuItem.getData(key);
		}
	}
	
	private void execute(Commands command, MenuItem menuItem) throws ModelEditException
	{
		// Wraps the chosen item so its attached data can be read by key, and passes the menu along
		// with it to the inherited dispatcher.
		execute(command, new MenuItemDataProvider(menuItem), menu);
	}

	private static boolean canBreakApart(List< ? extends IInstance> selection)
	{
		// Returns true as soon as any selected item can be broken apart; an empty selection gives
		// false.
		for (IDesignItem item : selection) 
		{	
			if (CreateComponentCommands.getInstance().canBreakApart(item))
			{
				return true;
			}
		}
		return false;
	}
}
