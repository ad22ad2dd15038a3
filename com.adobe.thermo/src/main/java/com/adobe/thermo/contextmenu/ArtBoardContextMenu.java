/*
 * Registers one callback with ArtBoardPart that builds a context menu and shows it at a stage
 * position. A non-empty menu type selects the constraint menu and an empty one selects the design
 * menu. Either way, the menu's listener is wrapped so that a delete command runs the global delete
 * action. Every other command is passed to the original listener.
 */
package com.adobe.thermo.contextmenu;

import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.core.keyboard.GlobalEditActions;
import com.adobe.thermo.core.menus.ContextMenu;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.MenuItem;

public class ArtBoardContextMenu implements ArtBoardPart.IContextMenuCallback {
	public static void initialize() {
		ArtBoardPart.setContextMenuCallback(new ArtBoardContextMenu());
	}
	
	private ArtBoardContextMenu() {
	}
	
	@Override
	public void showContextMenu(int stageX, int stageY, String menuType) {
		ContextMenu menu;
		if (menuType.length() > 0) {
			menu = ConstraintContextMenu.createMenu(menuType);
		} else {
			menu = DesignContextMenu.createMenu(true);
		}
		
		// Either factory may return null; the constraint menu does so when no MXML model is open.
		if (menu == null) {
			return;
		}
		
		// Interpose to catch the delete command.
		menu.setExternalListener(new MyMenuListener(menu.getExternalListener()));
		
		// Stage coordinates are offsets from the art board's position, so that position is added
		// to place the menu.
		Point origin = ArtBoardPart.getCurrentInstance().getPosition();
		menu.show(origin.x + stageX, origin.y + stageY);
	}
	
	private class MyMenuListener implements ContextMenu.Listener {
		private ContextMenu.Listener defaultListener;
		
		public MyMenuListener(ContextMenu.Listener defaultListener) {
			this.defaultListener = defaultListener;
		}

		@Override
		public void itemSelected(String command, MenuItem item)
				throws Exception {
			// The command name is matched against the DesignContextMenuCommands names, so delete
			// is intercepted before the wrapped listener sees it.
			DesignContextMenuCommands.Commands designCommand = ContextMenu.toEnum(command, DesignContextMenuCommands.Commands.class);
			if (designCommand == DesignContextMenuCommands.Commands.delete) {
				GlobalEditActions.getInstance().getDeleteAction().run();
			} else {
				defaultListener.itemSelected(command, item);
			}
		}
		
	}
}
