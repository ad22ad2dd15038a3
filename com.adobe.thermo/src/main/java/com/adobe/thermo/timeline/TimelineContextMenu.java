/*
 * Builds the timeline's right-click menu with four commands (add or delete an effect, add or
 * delete a track). Each item carries its command's enum name, which the shared static listener
 * receives as commandName. No menu is built when there is no current MXML model.
 */
package com.adobe.thermo.timeline;

import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.core.menus.ContextMenu;
import com.adobe.thermo.models.UIModel;

import org.eclipse.swt.widgets.MenuItem;

public class TimelineContextMenu
{
	/**
	 * The constant names double as the command strings passed to the listener, so renaming one
	 * changes the string that itemSelected receives.
	 */
	private static enum Commands
	{
		addEffect, deleteEffect, addTrack, deleteTrack
	}
	
	public static ContextMenu createMenu()
	{
		IMXMLModel currentModel = UIModel.getInstance().getCurrentMXMLModel();
		
		// Returning null tells the caller that no menu can be shown without an open document
		// model.
		if (currentModel == null)
			return null;
		
		ContextMenu menu = new ContextMenu(listener);
		
		menu.addItem(ThermoMessages.getString("Timeline.addEffect"), Commands.addEffect.name());
		menu.addItem(ThermoMessages.getString("Timeline.deleteEffect"), Commands.deleteEffect.name());
		menu.addItem(ThermoMessages.getString("Timeline.addTrack"), Commands.addTrack.name());
		menu.addItem(ThermoMessages.getString("Timeline.deleteTrack"), Commands.deleteTrack.name());
		
		return menu;
	}
	
	private static final ContextMenu.Listener listener = new ContextMenu.Listener()
	{
		@Override
		public void itemSelected(String commandName, MenuItem item) throws Exception
		{
		}
	};
}
