/*
 * Calls the remote objects exactly as a movie does: an XML invoke request is passed to the art
 * board's external player, or to the global remoting handler when no player viewer exists. Before
 * any test, one project is created and the ready callbacks designViewInitialized and
 * runtimeStylesLoaded are sent. All tests then share that project, so items and states added by
 * one remain for the others. After the last test, the current document is closed and the workspace
 * project named Project is deleted.
 */
package com.adobe.thermo.tests;

import static org.junit.jupiter.api.Assertions.*;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adobe.flexide.embeddedplayer.ExternalPlayer;
import com.adobe.flexide.playerview.PlayerViewer;
import com.adobe.thermo.Activator;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.undo.ThermoUndoSystem;

/**
 * The remote objects com.adobe.thermo's Activator registers, called as a movie calls them: through the player's
 * entry, after the welcome screen created a project and the art board's movie reported itself ready.
 */
public class RemoteObjectsTest
{
	/**
	 * Builds an invoke request with xml return type around the given arguments. Checked exceptions
	 * are rethrown unchecked so callers, including the BeforeAll method, declare none.
	 */
	static String call(String name, String args)
	{
		String request = "<invoke name=\"" + name + "\" returntype=\"xml\"><arguments>" + args + "</arguments></invoke>";
		try
		{
			PlayerViewer artBoard = PlayerViewer.getLatest();
			// getLatest returns the art board's viewer when there is one. Otherwise the request
			// goes through ExternalPlayer's remoting handler, which receives the same request
			// text.
			return artBoard == null ? ExternalPlayer.getRemotingHandler().apply(request) : artBoard.getExternalPlayer().handleRequest(request);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	static String s(String text)
	{
		// For example, s("Demo") yields <string>Demo</string>.
		return "<string>" + text + "</string>";
	}

	@BeforeAll
	static void createProject()
	{
		assertNotNull(Activator.getInstance(), "com.adobe.thermo has started and registered its remote objects");
		// Methods with no return value answer <undefined/>.
		assertEquals("<undefined/>", call("projectcommands.createNewProject", s("Demo")));
		// The movie's ready callbacks are sent after the project exists, as the art board's movie
		// would send them.
		assertEquals("<undefined/>", call("designViewInitialized", ""));
		assertEquals("<undefined/>", call("runtimeStylesLoaded", s("")));
	}

	@AfterAll
	static void closeProject() throws Exception
	{
		WorkspaceManager.getInstance().close();
		ResourcesPlugin.getWorkspace().getRoot().getProject("Project").delete(true, null);
	}

	@Test
	public void everyRegisteredNameAnswers()
	{
		// remote object -> a call and the start of its answer ("" where only reaching the object counts)
		Map<String, String[]> calls = new LinkedHashMap<String, String[]>();
		// Each value holds the method to call, its argument elements and the prefix the answer
		// must start with.
		calls.put("dialogTracker", new String[] { "dialogOpened", s("Nothing"), "<undefined/>" });
		calls.put("popupTracker", new String[] { "isPopupOpen", "", "<false/>" });
		calls.put("tooltipTracker", new String[] { "areToolTipsEnabled", "", "<true/>" });
		// messageDialog opens a real dialog titled Remote. The timer below presses its default
		// button, and the answer is then the string 0.
		calls.put("dialogcommands", new String[] { "messageDialog", s("Saved") + s("Remote") + "<true/>", "<string>0</string>" });
		calls.put("codemodelqueries", new String[] { "isCustomComponentRemote", s("spark.components.Button"), "<false/>" });
		calls.put("componentprogressadvisorcommands", new String[] { "getPartsProgress", "", "<object>" });
		calls.put("designstackcommands", new String[] { "getFrames", "", "<array><property id=\"0\"><object>" });
		calls.put("mxmldocumentcommands", new String[] { "insertImport", s("x") + s("y"), "<undefined/>" });
		calls.put("projectcommands", new String[] { "isValidProjectName", s("Good"), "<true/>" });
		calls.put("thumbnailcommands", new String[] { "unwatchState", s("d") + s("s"), "<undefined/>" });
		calls.put("testutilscommands", new String[] { "notifyDone", "", "<undefined/>" });
		calls.put("componentscommands", new String[] { "createInstance", s("spark.components.Button"), "<undefined/>" });
		calls.put("optimizedgraphiccommands", new String[] { "canBreakApartFXGAsset", "", "<false/>" });
		calls.put("createcomponentcommands", new String[] { "documentHasItem", s("nothere"), "<false/>" });
		calls.put("timelinemodelcommands", new String[] { "getStates", "", "<array>" });
		// An empty prefix matches any answer, so for this entry only the no-remote-function check
		// can fail.
		calls.put("graphicscommands", new String[] { "unGroupGraphics", "", "" });
		calls.put("hudcommands", new String[] { "getApplicationStates", "", "<object><property id=\"componentSharingId\">" });
		calls.put("layerscommands", new String[] { "getElapsedTime", "", "<number>" });
		calls.put("propertiescommands", new String[] { "getCommonHierarchy", "<array></array>", "<array></array>" });
		calls.put("richtextpropertiescommands", new String[] { "isRichTextEditorActive", "", "<false/>" });
		calls.put("statescommands", new String[] { "isValidStateName", s("Over"), "<true/>" });
		calls.put("librarycommands", new String[] { "validateComponentName", s("Good"), "<null/>" });
		calls.put("loggercommands", new String[] { "writeToLog", s("hello"), "<undefined/>" });
		calls.put("thermoaboutboxcommands", new String[] { "getThermoVersion", "", "<string>1." });
		calls.put("interactionscommands", new String[] { "getEventsForType", s("spark.components.Button"), "<array>" });
		calls.put("datacollectionscommands", new String[] { "getMakeStaticTypeRemote", "<array></array>", "" });
		calls.put("zoomcommands", new String[] { "getZoom", "", "<number>" });
		calls.put("eyedroppermanager", new String[] { "deactivateEyedropperTool", "", "<undefined/>" });
		calls.put("helpcommands", new String[] { "searchHelp", s("states"), "" });
		calls.put("fontcommands", new String[] { "showFontEmbeddingDlg", "", "<undefined/>" });
		calls.put("preferencescommands", new String[] { "enabledResetWarning", "", "<" });
		calls.put("geometrycommands", new String[] { "unconstrainSelectionAll", "", "<undefined/>" });
		calls.put("componentlibrarycommands", new String[] { "getCommonComponentCategories", "", "<array><property id=\"0\"><string>FLEX</string>" });
		calls.put("alignmentcommands", new String[] { "isAlignEnabled", "", "<false/>" });
		// LinkedHashMap.put replaces the value for a repeated key, so the count of 34 catches an
		// object entered twice.
		assertEquals(34, calls.size());

		// the message dialog is a real one: its OK button is pressed once it is open
		Display d = Display.getCurrent();
		// The timer fires on the UI thread while the dialog runs its own event loop. It presses
		// the default button of any shell titled Remote.
		d.timerExec(500, () -> {
			for (Shell shell : d.getShells())
				if ("Remote".equals(shell.getText()))
					shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
		});
		// Entries are called in insertion order, so the message dialog is opened while the timer
		// is still pending.
		for (Map.Entry<String, String[]> c : calls.entrySet())
		{
			String answer = call(c.getKey() + "." + c.getValue()[0], c.getValue()[1]);
			// An answer starting with exception and no remote function means the name is not
			// registered.
			assertFalse(answer.startsWith("<exception>no remote function"), answer);
			assertTrue(answer.startsWith(c.getValue()[2]), c.getKey() + ": " + answer);
		}
	}

	@Test
	public void groupFromMovieWrapsTheNewSelection()
	{
		// The new Button becomes the selection, and groupGraphics with no arguments then wraps it.
		assertEquals("<undefined/>", call("componentscommands.createInstance", s("spark.components.Button")));
		assertEquals("<undefined/>", call("graphicscommands.groupGraphics", ""));
		String text = WorkspaceManager.getInstance().getCurrentModel().getTextProvider().getText();
		// The (?s) flag lets .* span line breaks, so the Button must sit directly inside a Group
		// anywhere in the text.
		assertTrue(text.matches("(?s).*<s:Group[^>]*>\\s*<s:Button[^>]*/>\\s*</s:Group>.*"), text);
	}

	@Test
	public void commandFromMovieIsUndoneAsOneStep() throws Exception
	{
		// addState takes a properties object and the name. The new state becomes current, as
		// getCurrentState then shows.
		assertEquals("<undefined/>", call("statescommands.addState", "<object></object>" + s("Down")));
		assertEquals(s("Down"), call("statescommands.getCurrentState", ""));
		assertTrue(call("timelinemodelcommands.getStates", "").contains(s("Down")));
		// A single undo on the undo system's history, in its context, must remove the state the
		// remote command added.
		assertTrue(ThermoUndoSystem.getInstance().getHistory().undo(ThermoUndoSystem.getContext(), null, null).isOK());
		assertFalse(call("timelinemodelcommands.getStates", "").contains(s("Down")), "one undo removes the state the command added");
	}
}
