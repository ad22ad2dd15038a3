/*
 * Builds a three-item check menu of fixed, center and none for one edge constraint of the
 * art-board selection, and applies the chosen item through GeometryCommands. The static factory
 * reads the current MXML model, and render loads the selection before addConstraintCommands sets
 * the check marks, because both constraint checks read that selection. Check marks come from a
 * single selected component's properties. With zero or several items selected, only none is
 * checked.
 */
package com.adobe.thermo.contextmenu;

import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.ISelectionManager;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.core.menus.ContextMenu;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.geometry.GeometryCommands;
import com.adobe.thermo.models.UIModel;

import java.util.List;

import org.eclipse.swt.widgets.MenuItem;

public class ConstraintContextMenu {
	public static ContextMenu createMenu(String type) {
		
		IStatefulMXMLModel currentModel = UIModel.getInstance().getCurrentMXMLModel(); 
		if (currentModel == null) {
			return null;
		}
		
		ConstraintContextMenu ccm = new ConstraintContextMenu(currentModel, type);
		ccm.render();
		
		return ccm.menu;
	}
	
	private ConstraintContextMenu(IStatefulMXMLModel currentModel, String type) {
		this.currentModel = currentModel;
		this.constraintType = type;
		menu = new ContextMenu(new ContextMenu.Listener() {
			@Override
			public void itemSelected(String commandName, MenuItem item)
					throws Exception {
				// Items are registered under the enum constant names, so valueOf maps a selection
				// back to its command.
				Commands command = Commands.valueOf(commandName);
				execute(command, item);
			}
		});
	}
	
	public static enum Commands {
		fixed,
		center,
		none
	}
	
	private static final String VERTICAL_CENTER = "verticalCenter";
	private static final String HORIZONTAL_CENTER = "horizontalCenter";
	public static String TOP = "top";
	public static String LEFT = "left";
	public static String RIGHT = "right";
	public static String BOTTOM = "bottom";
	
	private final ContextMenu menu;
	private final String constraintType;
	private final IStatefulMXMLModel currentModel;
	/**
	 * Filled by render. The none command reads it again when it runs, so it keeps the selection
	 * that was current when the menu was built.
	 */
	private List<? extends IInstance> artboardSelection;

	
	private void render() {			
    	ISelectionManager sm = WorkspaceManager.getSelectionManager(currentModel);
    	artboardSelection = sm.getSelectionForArtboard();
    	
    	addConstraintCommands();
	}
	
	private void addConstraintCommands() {
		MenuItem fixedMenuItem = menu.addCheckItem(ThermoMessages.getString("Constraints.fixed"), Commands.fixed.name(), false);
		MenuItem centerMenuItem = menu.addCheckItem(ThermoMessages.getString("Constraints.center"), Commands.center.name(), false);
		MenuItem noneMenuItem = menu.addCheckItem(ThermoMessages.getString("Constraints.none"),Commands.none.name(), false);
		
		boolean isFixed = hasFixedConstraint(artboardSelection);
		boolean isCenter = hasCenterConstraint(artboardSelection);
		
		fixedMenuItem.setSelection(isFixed);
		centerMenuItem.setSelection(isCenter);
		// None is checked only when neither a fixed nor a center constraint applies to this edge.
		noneMenuItem.setSelection(!isFixed && !isCenter);
	}
	
	private boolean hasCenterConstraint(List<? extends IInstance> selection)
	{
		// Only a single selection is inspected; zero or several selected items report no
		// constraint.
		if (selection.size() != 1)
			return false;
		
		IDesignItem di = selection.get(0);
		
		if (di instanceof IComponentInstance)
		{
			IComponentInstance ci = (IComponentInstance)di;
				
			// A horizontal center counts for left and right menus, and a vertical center counts
			// for top and bottom menus. For example, type top with verticalCenter set returns
			// true, while type left with only verticalCenter set returns false.
			if ((ci.getProperty("horizontalCenter") != null) && (constraintType.equals(LEFT) || constraintType.equals(RIGHT)) ||
				(ci.getProperty("verticalCenter") != null) && (constraintType.equals(TOP) || constraintType.equals(BOTTOM)))
					return true;
				
		}
		return false;
	}

	private boolean hasFixedConstraint(List<? extends IInstance> selection)
	{
		if (selection.size() != 1)
			return false;
		
		IDesignItem di = selection.get(0);
		
		if (di instanceof IComponentInstance)
		{
			IComponentInstance ci = (IComponentInstance)di;
				
			// The set property must match the menu's own edge. For example, left set while the
			// type is right returns false.
			if ((ci.getProperty("left") != null) && constraintType.equals(LEFT) ||
				(ci.getProperty("right") != null) && constraintType.equals(RIGHT) ||
				(ci.getProperty("top") != null) && constraintType.equals(TOP) ||
				(ci.getProperty("bottom") != null) && constraintType.equals(BOTTOM))
			{
					return true;
			}
		}
		return false;
	}
	
	private void execute(Commands command, MenuItem item) throws ModelEditException {
		switch (command) { 
			case fixed: GeometryCommands.getInstance().constrainSelection(constraintType); break;
			// The edge is first converted to horizontalCenter or verticalCenter, and that property
			// is then constrained.
			case center: GeometryCommands.getInstance().constrainSelection(constrainTypeToCenterStr(constraintType)); break;
			// If a center constraint applies to this edge, that center is removed; otherwise the
			// edge constraint itself is removed.
			case none: GeometryCommands.getInstance().unconstrainSelection(constrainTypeToStr(constraintType)); break;
			default: break;
		}
	}

	private String constrainTypeToCenterStr(String type)
	{
		// Any type other than left or right, including top, bottom or an unknown value, maps to
		// verticalCenter.
		if( (!type.equals(LEFT) && (!type.equals(RIGHT))))
		{
			return VERTICAL_CENTER;
		}
		return HORIZONTAL_CENTER;
	}
	
	private String constrainTypeToStr(String type)
	{
		// For example, type bottom on a component with verticalCenter set returns verticalCenter;
		// without it, the result is bottom.
		boolean isCenter = hasCenterConstraint(artboardSelection);
		String typeStr = "";
		if (isCenter && (type.equals(LEFT) || type.equals(RIGHT))){
			typeStr = HORIZONTAL_CENTER;
		} else if (isCenter && (type.equals(TOP) || type.equals(BOTTOM))) {
			typeStr = VERTICAL_CENTER;
		} else {
			typeStr = type;
		}
		
		return typeStr;
	}
}
