/*
 * Command handler that binds a command to an UpdatableMenuItem singleton whose class name comes
 * from the extension's configuration data. setInitializationData stores that name; getMenuItem
 * lazily loads the class through the plugin bundle, calls its static getInstance and caches the
 * result. execute and isEnabled delegate to the item, and enablement also requires a current
 * document when the item asks for one.
 */
package com.adobe.thermo.menus;

import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.thermo.Activator;
import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.core.workspace.WorkspaceManager;

import java.lang.reflect.Method;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;

public class MenuItemHandler extends AbstractHandler implements
		IExecutableExtension {
	public Object execute(ExecutionEvent event) throws ExecutionException {
		UpdatableMenuItem menuItem = getMenuItem();
		if (menuItem != null) {
			ArtBoardPart.getCurrentInstance().clearShortcutTools();
			// When the item wants pending edits committed and some exist, running it is handed to
			// the art board as its close operation, and closeEditor(false) is called.
			if (menuItem.commitPendingEditsBeforeExecuting()
					&& ArtBoardPart.getCurrentInstance().editsPending()) {
				ArtBoardPart.getCurrentInstance().setEditorCloseOperation(
						new Runnable() {
							public void run() {
								getMenuItem().execute();
							}
						});
				ArtBoardPart.getCurrentInstance().closeEditor(false);
			} else {
				menuItem.execute();
			}
		}

		return null;
	}

	public boolean isEnabled() {
		UpdatableMenuItem menuItem = getMenuItem();
		if (menuItem == null)
			return false;

		if (menuItem.requiresDocument()
				&& (WorkspaceManager.getInstance().getCurrentDocument() == null))
			return false;

		return menuItem.computeEnabled();
	}

	public UpdatableMenuItem getMenuItem() {
		if (menuItem == null) {
			assert (menuItemClassName != null);
			// Any failure is logged and menuItem stays null, so the lookup is retried on the next
			// call and isEnabled reports false meanwhile.
			try {
				Class<?> menuItemClass = loadClass(menuItemClassName);
				assert (UpdatableMenuItem.class
						.isAssignableFrom(menuItemClass));

				Method getInstMethod = menuItemClass.getMethod("getInstance");
				menuItem = (UpdatableMenuItem) getInstMethod.invoke(null);
			} catch (NoSuchMethodException e) {
				GlobalLog
						.log("Menu item must have a public static getInstance() method",
								e);
			} catch (Exception e) {
				GlobalLog.log("Error instantiating menu item", e);
			}
		}

		return menuItem;
	}

	public void setInitializationData(IConfigurationElement config,
			String propertyName, Object data) throws CoreException {
		assert (propertyName.equals("defaultHandler"));

		menuItemClassName = (String) data;
	}

	protected Class<?> loadClass(String qualName) throws ClassNotFoundException {
		return Activator.getInstance().getBundle().loadClass(qualName);
	}

	private UpdatableMenuItem menuItem = null;
	private String menuItemClassName = null;
}
