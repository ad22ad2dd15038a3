/*
 * Wraps an SWT pop-up menu built on the active shell, or on the first shell when none is active.
 * Items go into the root menu or a submenu, and each is bound to a command string. Choosing an
 * item calls the current listener inside an undo transaction named after the command. show()
 * places and opens the menu and remembers the point for getMenuLocation().
 */
package com.adobe.thermo.core.menus;

import com.adobe.thermo.core.ThermoCorePlugin;
import com.adobe.thermo.undo.ThermoUndoSystem;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/** A pop-up menu whose items each carry a command string, handed to the listener when chosen (as one undo step). */
public class ContextMenu
{
	public interface Listener
	{
		/**
		 * May throw; the selection handler logs the failure instead of passing it on.
		 */
		void itemSelected(String inCommand, MenuItem inItem) throws Exception;
	}

	private final Menu myMenu;
	/**
	 * Read when an item is chosen, so setExternalListener also redirects items added earlier.
	 */
	private Listener myListener;
	/**
	 * Stays null until show() is first called.
	 */
	private Point myLocation;

	public ContextMenu(Listener inListener)
	{
		myListener = inListener;
		Display display = Display.getCurrent();
		// Must be constructed on the UI thread, since Display.getCurrent() is null elsewhere.
		Shell shell = display.getActiveShell() != null ? display.getActiveShell() : display.getShells()[0];
		myMenu = new Menu(shell, SWT.POP_UP);
	}

	/** The constant of that name, or null if the enum has none. */
	public static <E extends Enum<E>> E toEnum(String inName, Class<E> inEnum)
	{
		// Searches the constants linearly for an exact name match. An unknown or null name gives
		// null, where Enum.valueOf would throw.
		for (E e : inEnum.getEnumConstants())
			if (e.name().equals(inName))
				return e;
		return null;
	}

	public Listener getExternalListener()
	{
		return myListener;
	}

	public void setExternalListener(Listener inListener)
	{
		myListener = inListener;
	}

	public MenuItem addItem(String inLabel, String inCommand)
	{
		return addItem(myMenu, inLabel, inCommand);
	}

	public MenuItem addItem(Menu inMenu, String inLabel, String inCommand)
	{
		return add(inMenu, SWT.PUSH, inLabel, inCommand);
	}

	public MenuItem addCheckItem(String inLabel, String inCommand, boolean inChecked)
	{
		return addCheckItem(myMenu, inLabel, inCommand, inChecked);
	}

	public MenuItem addCheckItem(Menu inMenu, String inLabel, String inCommand, boolean inChecked)
	{
		MenuItem item = add(inMenu, SWT.CHECK, inLabel, inCommand);
		item.setSelection(inChecked);
		return item;
	}

	public void addSeparator()
	{
		addSeparator(myMenu);
	}

	public void addSeparator(Menu inMenu)
	{
		new MenuItem(inMenu, SWT.SEPARATOR);
	}

	public Menu addSubMenu(String inLabel)
	{
		// Submenus hang only from the root menu; items are put into the returned menu through the
		// overloads that take a Menu.
		MenuItem item = new MenuItem(myMenu, SWT.CASCADE);
		item.setText(inLabel);
		Menu sub = new Menu(item);
		item.setMenu(sub);
		return sub;
	}

	/** Shows the menu at that point of the screen. */
	public void show(int inX, int inY)
	{
		myLocation = new Point(inX, inY);
		myMenu.setLocation(inX, inY);
		myMenu.setVisible(true);
	}

	/** Where the menu was last shown. */
	public Point getMenuLocation()
	{
		return myLocation;
	}

	private MenuItem add(Menu inMenu, int inStyle, String inLabel, final String inCommand)
	{
		final MenuItem item = new MenuItem(inMenu, inStyle);
		// As in the menu bar's actions, a label the movies did not give (none runs here) is empty.
		item.setText(inLabel == null ? "" : inLabel);
		item.addListener(SWT.Selection, e ->
		{
			// One command, one undo step, as for a movie's @Command request.
			ThermoUndoSystem.getInstance().beginUndoTransaction(inCommand);
			try
			{
				myListener.itemSelected(inCommand, item);
			}
			catch (Exception x)
			{
				// The failure is logged and not rethrown.
				ThermoCorePlugin.log("Menu command " + inCommand + " failed", x);
			}
			finally
			{
				ThermoUndoSystem.getInstance().endUndoTransaction();
			}
		});
		return item;
	}
}
