/*
 * Builds the layers context menu by delegating to DesignContextMenu with false.
 */
package com.adobe.thermo.layers;

import com.adobe.thermo.contextmenu.DesignContextMenu;
import com.adobe.thermo.core.menus.ContextMenu;

public class LayerContextMenu
{

	public static ContextMenu createMenu()
	{
		return DesignContextMenu.createMenu(false);
	}

}
