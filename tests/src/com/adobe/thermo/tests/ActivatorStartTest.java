/*
 * Checks what the plug-in's start leaves registered, with the workbench up. The first test calls a
 * missing function on each remote object, because the error the remoting manager returns names the
 * interface that object sits under, then asks two functions for their start-up answers. The second
 * reads the menu manager's private item list by reflection, matches it with the command
 * contributions whose default handler names a menu item class, and runs the manager's update entry
 * points while the platform log must stay silent.
 */
package com.adobe.thermo.tests;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

import com.adobe.thermo.Activator;
import com.adobe.thermo.application.actions.ThermoMenuCreator;
import com.adobe.thermo.core.remoteobject.RemotingManager;
import com.adobe.thermo.menus.MenuItemManager;
import com.adobe.thermo.states.RemoveFromStateMenu;
import com.adobe.thermo.states.ShareToStateMenu;

/** The activator's start registers the remote objects and the main menu items. */
public class ActivatorStartTest
{
	/**
	 * Pairs of a remote object's name and the interface its error must name; the loop below steps
	 * by two, so the array must keep an even length.
	 */
	private static final String[] REMOTES = { "dialogTracker", "FlexDialogTracker", "popupTracker", "FlexPopupTracker",
		"tooltipTracker", "FlexToolTipTracker", "dialogcommands", "DialogInterface", "codemodelqueries", "CodeModelQueriesInterface",
		"componentprogressadvisorcommands", "ComponentProgressAdvisorInterface", "designstackcommands", "DesignStackInterface",
		"mxmldocumentcommands", "MXMLDocumentInterface", "projectcommands", "ProjectModelInterface", "thumbnailcommands",
		"ThumbnailInterface", "testutilscommands", "TestUtilsInterface", "componentscommands", "ComponentsInterface",
		"optimizedgraphiccommands", "OptimizedGraphicInterface", "createcomponentcommands", "CreateComponentInterface",
		"timelinemodelcommands", "TimelineModelInterface", "graphicscommands", "GraphicsCommandsInterface", "hudcommands",
		"HUDInterface", "layerscommands", "LayersInterface", "propertiescommands", "PropertiesInterface",
		"richtextpropertiescommands", "RichTextPropertiesInterface", "statescommands", "StatesInterface", "librarycommands",
		"LibraryInterface", "loggercommands", "LoggerInterface", "thermoaboutboxcommands", "ThermoAboutBoxInterface",
		"interactionscommands", "InteractionsInterface", "datacollectionscommands", "DataCollectionsInterface", "zoomcommands",
		"ZoomInterface", "eyedroppermanager", "EyedropperManagerInterface", "helpcommands", "HelpInterface", "fontcommands",
		"FontInterface", "preferencescommands", "PreferencesInterface", "geometrycommands", "GeometryInterface",
		"componentlibrarycommands", "ComponentLibraryInterface", "alignmentcommands", "AlignInterface" };

	/**
	 * Wraps a call and its already encoded XML arguments in an ExternalInterface request and
	 * returns the remoting manager's raw answer, e.g. remote("zoomcommands.none", "") sends an
	 * empty arguments element.
	 */
	static String remote(String call, String args)
	{
		return RemotingManager.getInstance().handleRequest("<invoke name=\"" + call + "\" returntype=\"xml\"><arguments>" + args + "</arguments></invoke>");
	}

	@Test
	public void everyRemoteObjectIsRegisteredUnderItsInterface()
	{
		assertNotNull(Activator.getInstance());
		assertEquals(Bundle.ACTIVE, Platform.getBundle(Activator.PLUGIN_ID).getState());
		// For i = 0 the request is dialogTracker.none and the expected answer ends
		// "dialogTracker.none in FlexDialogTracker</exception>".
		for (int i = 0; i < REMOTES.length; i += 2)
			assertEquals("<exception>no remote function " + REMOTES[i] + ".none in " + REMOTES[i + 1] + "</exception>", remote(REMOTES[i] + ".none", ""));
		String categories = remote("componentlibrarycommands.getCommonComponentCategories", "");
		// The answer must be an XML array holding at least one string element.
		assertTrue(categories.startsWith("<array>") && categories.contains("<string>"), "the library is loaded at start: " + categories);
		assertEquals("<false/>", remote("alignmentcommands.isAlignEnabled", ""), "nothing to align without a document");
	}

	@Test
	public void everyMainMenuItemIsRegisteredAndUpdatesWithoutErrors() throws Exception
	{
		// Renaming the manager's private registeredItems field makes this throw
		// NoSuchFieldException.
		Field f = MenuItemManager.class.getDeclaredField("registeredItems");
		f.setAccessible(true);
		List<?> items = (List<?>)f.get(MenuItemManager.getInstance());
		int commands = 0;
		List<String> missing = new ArrayList<String>();
		for (IConfigurationElement c : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.commands"))
		{
			String handler = c.getAttribute("defaultHandler");
			if (handler == null || !handler.startsWith("com.adobe.thermo.menus.MenuItemHandler:"))
				continue;
			// The class named after the colon is loaded through the plug-in's bundle and its
			// static getInstance gives the item, e.g. a handler
			// "com.adobe.thermo.menus.MenuItemHandler:x.Y" loads x.Y.
			Object item = Platform.getBundle(Activator.PLUGIN_ID).loadClass(handler.substring(handler.indexOf(':') + 1)).getMethod("getInstance").invoke(null);
			if (!items.contains(item))
				missing.add(c.getAttribute("id"));
			commands++;
		}
		assertTrue(commands > 80, "commands " + commands);
		// the one command setupMainMenus leaves out (its item is refreshed by TimelineModel), and Edit in Illustrator CS4 unless allowed
		List<String> left = new ArrayList<String>(Arrays.asList("com.adobe.thermo.editincs.EditInAICS4", "com.adobe.thermo.timeline.SmoothTransition"));
		if (ThermoMenuCreator.allowEditInIllustratorCS4())
			left.remove(0);
		missing.sort(null);
		assertEquals(left, missing);
		assertTrue(items.contains(ShareToStateMenu.getInstance()) && items.contains(RemoveFromStateMenu.getInstance()));

		List<IStatus> logged = new ArrayList<IStatus>();
		ILogListener listener = (status, plugin) -> logged.add(status);
		Platform.addLogListener(listener);
		try
		{
			// These calls pass null arguments, so each item's update must cope without them.
			MenuItemManager.getInstance().perspectiveActivated(null, null);
			MenuItemManager.getInstance().framePushed(null);
			MenuItemManager.getInstance().windowActivated(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		}
		finally
		{
			// Removed in finally so a failing update does not leave the listener collecting for
			// later tests.
			Platform.removeLogListener(listener);
		}
		// Comparing with an empty list makes a failure print the logged statuses.
		assertEquals(new ArrayList<IStatus>(), logged, "each item updates without a document");
	}
}
