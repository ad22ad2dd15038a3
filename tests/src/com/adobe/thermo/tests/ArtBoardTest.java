/*
 * Drives an opened MXML document through the art board end to end and checks the saved text after
 * each edit. A single project, file and art board part are made once before all tests and shared;
 * each test starts from the original document because every undo step is rolled back first. Player
 * movies are imitated by sending invoke XML to the latest player's external handler, panels by
 * sending it to the remoting manager, and the UI by pumping the SWT event loop in short slices.
 * Most tests edit, read the saved tag, undo once and read it again to prove the edit was a single
 * undo step.
 */
package com.adobe.thermo.tests;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexide.fcproject.FCProjectCreator;
import com.adobe.flexide.playerview.PlayerViewer;
import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.artboard.EyedropperManager;
import com.adobe.thermo.artboard.IArtBoardListener;
import com.adobe.thermo.modelmanipulation.MXMLModelManipulations;
import com.adobe.thermo.batching.EditBatchingManager;
import com.adobe.thermo.core.remoteobject.RemotingManager;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.geometry.GeometryCommands;
import com.adobe.thermo.geometry.GeometryManager;
import com.adobe.thermo.geometry.IGeometryHelper;
import com.adobe.thermo.geometry.NormalizeModelPass0;
import com.adobe.thermo.geometry.PathHelper;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.undo.ThermoUndoSystem;

/**
 * A document opened on the design stack shows on the art board; moving,
 * constraining and normalizing change the saved file, each one undo step. The test plays the movies'
 * part (the player's start-up calls, the art board's moveItems callback, the panels' remote calls).
 */
public class ArtBoardTest
{
	/**
	 * Fixture document. Its numbers feed the expected values below: the application is 800 by 600,
	 * btn sits at 10,20 with size 100 by 30, grp holds two rects, and turned and skewed carry
	 * transform matrices for the normalize test.
	 */
	private static final String MAIN = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<s:Application xmlns:fx=\"http://ns.adobe.com/mxml/2009\" xmlns:s=\"library://ns.adobe.com/flex/spark\" width=\"800\" height=\"600\">\n"
			+ "\t<s:Button id=\"btn\" x=\"10\" y=\"20\" width=\"100\" height=\"30\" label=\"Go\"/>\n"
			+ "\t<s:Group id=\"grp\" x=\"300\" y=\"200\">\n"
			+ "\t\t<s:Rect id=\"r1\" x=\"40\" y=\"50\" width=\"20\" height=\"10\"/>\n"
			+ "\t\t<s:Rect id=\"r2\" x=\"60\" y=\"70\" width=\"20\" height=\"10\"/>\n"
			+ "\t</s:Group>\n"
			+ "\t<s:Rect id=\"turned\" width=\"40\" height=\"20\"><s:transform><s:Transform><s:matrix><s:Matrix a=\"0\" b=\"2\" c=\"-1\" d=\"0\" tx=\"100\" ty=\"50\"/></s:matrix></s:Transform></s:transform></s:Rect>\n"
			+ "\t<s:Rect id=\"skewed\" x=\"5\" width=\"40\" height=\"20\"><s:transform><s:Transform><s:matrix><s:Matrix c=\"1\" tx=\"10\"/></s:matrix></s:Transform></s:transform></s:Rect>\n"
			+ "</s:Application>\n";
	/**
	 * Shared by every test; set in openDocument and deleted in closeDocument.
	 */
	private static IProject project;
	private static IFile main;
	private static ArtBoardPart part;

	/**
	 * Sends an invoke request to the latest player as a movie would and returns its XML reply.
	 * Each argument is wrapped as a string; the ampersand is escaped before the angle brackets so
	 * the entities made for them are not escaped a second time.
	 */
	private static String movie(String name, String... args) throws Exception
	{
		StringBuilder b = new StringBuilder("<invoke name=\"" + name + "\" returntype=\"xml\"><arguments>");
		for (String a : args)
			b.append("<string>").append(a.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</string>");
		return PlayerViewer.getLatest().getExternalPlayer().handleRequest(b.append("</arguments></invoke>").toString());
	}

	/**
	 * Calls a geometrycommands method through the remoting manager as a panel would; args is
	 * already argument XML and is inserted without escaping.
	 */
	private static String remote(String name, String args)
	{
		return RemotingManager.getInstance().handleRequest("<invoke name=\"geometrycommands." + name + "\" returntype=\"xml\"><arguments>" + args + "</arguments></invoke>");
	}

	/**
	 * Pumps the UI thread for about 300 ms so asynchronous work such as player callbacks, timers
	 * and menus can run; when no event is waiting it sleeps until one arrives instead of busy
	 * looping.
	 */
	private static void spin()
	{
		Display d = Display.getCurrent();
		for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end;)
			if (!d.readAndDispatch())
				d.sleep();
	}

	/**
	 * Registers the two remote services, creates the project with Main.mxml, shows the art board
	 * and opens the file. The player's start-up calls designViewInitialized and
	 * runtimeStylesLoaded are played by hand, then the loop waits up to twenty spins, about six
	 * seconds, for the part to report it is ready.
	 */
	@BeforeAll
	public static void openDocument() throws Exception
	{
		// As com.adobe.thermo's Activator registers them.
		RemotingManager.getInstance().registerImplementation("geometrycommands", GeometryCommands.getInstance(), "GeometryInterface");
		RemotingManager.getInstance().registerImplementation("eyedroppermanager", EyedropperManager.getInstance(), "EyedropperManagerInterface");
		project = FCProjectCreator.createProject("ArtBoard", false).getProject();
		main = project.getFolder("src").getFile("Main.mxml");
		main.create(new ByteArrayInputStream(MAIN.getBytes(StandardCharsets.UTF_8)), true, null);
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// showView needs a perspective on the page, so the resource perspective is set when none
		// is open.
		if (page.getPerspective() == null)
			page.setPerspective(PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId("org.eclipse.ui.resourcePerspective"));
		part = (ArtBoardPart)page.showView("com.adobe.thermo.artboard.ArtBoardPart");
		WorkspaceManager.getInstance().open(main);
		assertNotNull(PlayerViewer.getLatest(), "the pushed frame starts the player world without the movie");
		assertEquals("<undefined/>", movie("designViewInitialized"));
		assertEquals("<undefined/>", movie("runtimeStylesLoaded", ""));
		for (int i = 0; i < 20 && !part.isReady(); i++)
			spin();
		assertTrue(part.isReady());
	}

	@AfterAll
	public static void closeDocument() throws Exception
	{
		// Closes the open document before the project holding it is deleted.
		WorkspaceManager.getInstance().close();
		project.delete(true, null);
	}

	/**
	 * Undoes every step left by the previous test and clears the selection, so each test sees MAIN
	 * exactly as written.
	 */
	@BeforeEach
	public void reload() throws Exception
	{
		IStatefulMXMLModel model = WorkspaceManager.getInstance().getCurrentModel();
		while (ThermoUndoSystem.getInstance().getHistory().canUndo(ThermoUndoSystem.getContext()))
			ThermoUndoSystem.getInstance().getHistory().undo(ThermoUndoSystem.getContext(), null, null);
		WorkspaceManager.getInstance().clearSelection(model);
	}

	private static IStatefulMXMLModel model()
	{
		return WorkspaceManager.getInstance().getCurrentModel();
	}

	/**
	 * Looks the id up in the current model and fails the test unless it is a component instance.
	 */
	private static IComponentInstance item(String id)
	{
		IMXMLItem i = model().findItemByID(id);
		assertTrue(i instanceof IComponentInstance, id);
		return (IComponentInstance)i;
	}

	/**
	 * Saves the current model and returns the file's bytes as UTF-8 text, so assertions check what
	 * is written to disk rather than the model.
	 */
	private static String saved() throws Exception
	{
		WorkspaceManager.getInstance().saveModelForProjectFile(model());
		return new String(main.getContents(true).readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void undoOneStep() throws Exception
	{
		ThermoUndoSystem.getInstance().getHistory().undo(ThermoUndoSystem.getContext(), null, null);
	}

	@Test
	public void theDocumentShowsOnTheArtBoard()
	{
		assertNotNull(part.getSurfaceForModel(model()));
		assertSame(part.getSurfaceForModel(model()), part.getActiveSurface());
		assertSame(WorkspaceManager.getSelectionManager(model().getBaseModel()), com.adobe.flexide.designitems.surface.DesignSelection.getSelectionManager(model()),
			"the workspace and the surfaces share one selection per document");
	}

	@Test
	public void refreshReloadsThePlayerAndInstallsTheDocumentAgain() throws Exception
	{
		// Collects every art board notification during the refresh; the first must be Refreshing
		// and AllSurfacesInstalled must follow once the new player has been started again by hand.
		List<IArtBoardListener.NotificationType> heard = new ArrayList<IArtBoardListener.NotificationType>();
		IArtBoardListener listener = heard::add;
		ArtBoardPart.addArtBoardListener(listener);
		try
		{
			PlayerViewer before = PlayerViewer.getLatest();
			part.refreshArtBoard();
			assertNotSame(before, PlayerViewer.getLatest());
			movie("designViewInitialized");
			movie("runtimeStylesLoaded", "");
			spin();
		}
		finally
		{
			ArtBoardPart.removeArtBoardListener(listener);
		}
		assertEquals(IArtBoardListener.NotificationType.Refreshing, heard.get(0));
		assertTrue(heard.contains(IArtBoardListener.NotificationType.AllSurfacesInstalled), heard.toString());
		assertSame(part.getSurfaceForModel(model()), part.getActiveSurface());
		assertNotNull(part.getActiveSurface());
	}

	@Test
	public void moveItemsFromThePanelsAndFromTheArtBoard() throws Exception
	{
		// Panels name items by their sharing id, while the movie below names them by the surface's
		// item id; the move is checked both ways, each with its own undo.
		String node = UIModel.getInstance().mxmlItemToSharingId(item("btn"));
		assertEquals("<undefined/>", remote("moveItems", "<object><property id=\"" + node + "\"><object><property id=\"x\"><number>50</number></property>"
			+ "<property id=\"y\"><number>60</number></property></object></property></object>"), "a map keyed by items takes node ids");
		String text = saved();
		assertTrue(text.contains("id=\"btn\" x=\"50\" y=\"60\""), text);
		undoOneStep();
		assertTrue(saved().contains("id=\"btn\" x=\"10\" y=\"20\""));

		String id = part.getActiveSurface().getItemID(item("btn"));
		String dict = "<object><property id=\"" + id + "\"><object><property id=\"x\"><number>70</number></property>"
			+ "<property id=\"y\"><number>5</number></property></object></property></object>";
		assertEquals("<undefined/>", movie("moveItems", dict));
		spin();
		assertTrue(saved().contains("id=\"btn\" x=\"70\" y=\"5\""), saved());
		undoOneStep();
		assertTrue(saved().contains("id=\"btn\" x=\"10\" y=\"20\""), "the callback's move is one undo step");
	}

	/** The saved tag of the item. */
	private static String tag(String id) throws Exception
	{
		// Finds the id attribute, then takes text from the nearest preceding '<' to the next '>'.
		// For a container such as grp this is only its opening tag, for example <s:Group id="grp"
		// x="300" y="200">.
		String text = saved();
		int at = text.indexOf("id=\"" + id + "\"");
		return text.substring(text.lastIndexOf('<', at), text.indexOf('>', at) + 1);
	}

	@Test
	public void editsFromTheCanvasAreOneUndoStep() throws Exception
	{
		String id = part.getActiveSurface().getItemID(item("btn"));
		// Arguments alternate command and data; the updateProperties data is the item id followed
		// by name;value pairs, here x=25 and width=120, committed together.
		assertEquals("<undefined/>", movie("batchEdits", "updateProperties", id + ";x;25;width;120", "refresh", id));
		spin();
		assertEquals("<s:Button id=\"btn\" x=\"25\" y=\"20\" width=\"120\" height=\"30\" label=\"Go\"/>", tag("btn"));
		undoOneStep();
		assertEquals("<s:Button id=\"btn\" x=\"10\" y=\"20\" width=\"100\" height=\"30\" label=\"Go\"/>", tag("btn"));
		// The first updateProperties ends in an empty value for label; the test expects the batch
		// to keep going so the following x=25 still lands.
		assertEquals("<undefined/>", movie("batchEdits", "updateProperties", id + ";label;", "updateProperties", id + ";x;25", "refresh", id));
		spin();
		assertTrue(tag("btn").contains("x=\"25\""), "an empty last value keeps the rest of the batch: " + tag("btn"));
	}

	@Test
	public void constrainAndUnconstrainTheSelection() throws Exception
	{
		WorkspaceManager.getInstance().setSelection(model(), item("btn"));
		// Constraining the right edge swaps x for right. Worked: the 800 wide application minus x
		// 10 minus width 100 gives right="690".
		assertEquals("<undefined/>", remote("constrainSelection", "<string>right</string>"));
		assertEquals("<s:Button id=\"btn\" y=\"20\" width=\"100\" height=\"30\" label=\"Go\" right=\"690\"/>", tag("btn"));
		undoOneStep();
		assertEquals("<s:Button id=\"btn\" x=\"10\" y=\"20\" width=\"100\" height=\"30\" label=\"Go\"/>", tag("btn"), "one undo step");

		GeometryCommands.getInstance().constrainSelectionAll();
		// All four edges: left 10, top 20, right 690, and bottom 600 - 20 - 30 = 550, with width
		// and height dropped.
		assertEquals("<s:Button id=\"btn\" label=\"Go\" left=\"10\" top=\"20\" right=\"690\" bottom=\"550\"/>", tag("btn"));
		assertEquals("<undefined/>", remote("unconstrainSelection", "<string>right</string>"));
		// Freeing the right edge alone brings back the width of 100 while the other three edges
		// stay.
		assertEquals("<s:Button id=\"btn\" label=\"Go\" left=\"10\" top=\"20\" bottom=\"550\" width=\"100\"/>", tag("btn"), "the width comes back with the right edge free");
		assertEquals("<undefined/>", remote("unconstrainSelectionAll", ""));
		assertEquals("<s:Button id=\"btn\" label=\"Go\" width=\"100\" x=\"10\" height=\"30\" y=\"20\"/>", tag("btn"));
		undoOneStep();
		assertTrue(tag("btn").contains("bottom=\"550\""), "unconstrainSelectionAll is one undo step");

		assertTrue(remote("constrainSelection", "<string>diagonal</string>").startsWith("<exception>"), "an unknown constraint name fails");

		// Sets a baseline of 400 on btn via the properties service; unconstrainSelectionAll must
		// then turn it back into a plain y with no baseline left.
		TestDocument.call("propertiescommands.setProperty", TestDocument.str("baseline"), TestDocument.str("400"), "<array>" + TestDocument.prop("0", TestDocument.node(item("btn"), model())) + "</array>", "<true/>");
		remote("unconstrainSelectionAll", "");
		assertTrue(tag("btn").contains("y=\"389\"") && !tag("btn").contains("baseline"), "placed by its baseline: " + tag("btn"));
	}

	@Test
	public void twoRequestsOfTheScriptAreTwoUndoSteps() throws Exception
	{
		// The art board reloads: the script's first constrain waits for its movie, which starts up meanwhile.
		WorkspaceManager.getInstance().setSelection(model(), item("btn"));
		// The refresh makes the art board reload, so the script's requests arrive before the new
		// movie is up and must wait for the start-up calls queued after them.
		part.refreshArtBoard();
		String c = "<invoke name=\"geometrycommands.constrainSelection\" returntype=\"xml\"><arguments><string>%s</string></arguments></invoke>\n";
		TestDocument.script(String.format(c, "right") + String.format(c, "bottom") + "<invoke name=\"designViewInitialized\" returntype=\"xml\"><arguments></arguments></invoke>\n"
			+ "<invoke name=\"runtimeStylesLoaded\" returntype=\"xml\"><arguments><string></string></arguments></invoke>\n");
		// Polls up to twenty spins for the second constraint; one undo must then remove only
		// bottom, leaving right from the first request.
		for (int i = 0; i < 20 && !tag("btn").contains("bottom="); i++)
			spin();
		undoOneStep();
		assertTrue(tag("btn").contains("right=\"690\"") && !tag("btn").contains("bottom="), "two requests, two undo steps: " + tag("btn"));
	}

	/**
	 * Delivers a key-down straight to the player control's listeners, then spins so the nudge is
	 * processed.
	 */
	private static void key(int keyCode, int stateMask)
	{
		Event e = new Event();
		e.keyCode = keyCode;
		e.stateMask = stateMask;
		part.getPlayerControl().notifyListeners(SWT.KeyDown, e);
		spin();
	}

	/** Longer than the nudge delay (500 ms). */
	private static void pause()
	{
		// Four spins give at least 1200 ms, well past the 500 ms delay after which pending nudges
		// are committed.
		for (int i = 0; i < 4; i++)
			spin();
	}

	@Test
	public void arrowKeysNudgeTheSelectionAsOneStepAfterAPause() throws Exception
	{
		WorkspaceManager.getInstance().setSelection(model(), item("btn"));
		// Shift moves by ten, so x goes from 10 to 20; two plain down arrows move one each, y from
		// 20 to 22, and all three are committed as one edit.
		key(SWT.ARROW_RIGHT, SWT.SHIFT);
		key(SWT.ARROW_DOWN, 0);
		key(SWT.ARROW_DOWN, 0);
		pause();
		assertEquals("<s:Button id=\"btn\" x=\"20\" y=\"22\" width=\"100\" height=\"30\" label=\"Go\"/>", tag("btn"), "one commit 500 ms after the last nudge");
		undoOneStep();
		assertEquals("<s:Button id=\"btn\" x=\"10\" y=\"20\" width=\"100\" height=\"30\" label=\"Go\"/>", tag("btn"));

		// nudges that cancel out change nothing; the next selection alone moves
		key(SWT.ARROW_LEFT, 0);
		key(SWT.ARROW_RIGHT, 0);
		pause();
		WorkspaceManager.getInstance().setSelection(model(), item("grp"));
		// Only grp is selected now, so its y drops from 200 to 199 while btn keeps its original
		// place.
		key(SWT.ARROW_UP, 0);
		pause();
		assertEquals("<s:Button id=\"btn\" x=\"10\" y=\"20\" width=\"100\" height=\"30\" label=\"Go\"/>", tag("btn"));
		assertEquals("<s:Group id=\"grp\" x=\"300\" y=\"199\">", tag("grp"));
	}

	@Test
	public void eyedropperColorsTheNodesThePanelNamed() throws Exception
	{
		// The panel names the targets by sharing id in an indexed array; the eyedropper mode is
		// color and the last argument is false.
		String btn = UIModel.getInstance().mxmlItemToSharingId(item("btn"));
		String grp = UIModel.getInstance().mxmlItemToSharingId(item("grp"));
		String ids = "<array><property id=\"0\"><string>" + btn + "</string></property><property id=\"1\"><string>" + grp + "</string></property></array>";
		assertEquals("<undefined/>", RemotingManager.getInstance().handleRequest("<invoke name=\"eyedroppermanager.setEyedropperData\" returntype=\"xml\"><arguments>"
			+ "<string>color</string>" + ids + "<false/></arguments></invoke>"));
		// The movie reports the picked color; both named nodes get it and one undo removes it from
		// both.
		movie("setEyedropperColor", "#FF0000");
		spin();
		assertEquals("<s:Button id=\"btn\" x=\"10\" y=\"20\" width=\"100\" height=\"30\" label=\"Go\" color=\"#FF0000\"/>", tag("btn"));
		assertEquals("<s:Group id=\"grp\" x=\"300\" y=\"200\" color=\"#FF0000\">", tag("grp"));
		undoOneStep();
		assertFalse(saved().contains("#FF0000"), "one undo step");

		// a second pick without fresh data from the panel colors nothing, and fails nowhere
		List<IStatus> logged = new ArrayList<IStatus>();
		// Records anything logged while a second pick arrives with no fresh panel data; the list
		// must stay empty and the color must not be written.
		ILogListener listener = (status, plugin) -> logged.add(status);
		Platform.addLogListener(listener);
		try
		{
			movie("setEyedropperColor", "#00FF00");
			spin();
		}
		finally
		{
			Platform.removeLogListener(listener);
		}
		assertFalse(saved().contains("#00FF00"));
		assertEquals(Arrays.asList(), logged);
	}

	@Test
	public void copyAndPasteTheSelectionAsOneStep() throws Exception
	{
		WorkspaceManager.getInstance().setSelection(model(), item("btn"));
		MXMLModelManipulations.getInstance().copy();
		List<IStatus> logged = new ArrayList<IStatus>();
		// Any status logged during paste fails the test, as the pasted items must be fixed up
		// without errors.
		ILogListener listener = (status, plugin) -> logged.add(status);
		Platform.addLogListener(listener);
		try
		{
			MXMLModelManipulations.getInstance().paste();
		}
		finally
		{
			Platform.removeLogListener(listener);
		}
		assertEquals(Arrays.asList(), logged, "the pasted items are fixed up in the viewed model");
		List<?> selected = WorkspaceManager.getInstance().getSelection(model());
		assertEquals(1, selected.size());
		assertNotSame(item("btn"), selected.get(0), "the copy is selected");
		// Splitting on the label gives one more piece than there are matches, so subtracting one
		// counts buttons: two after the paste, one after undo.
		assertEquals(2, saved().split("label=\"Go\"").length - 1);
		undoOneStep();
		assertEquals(1, saved().split("label=\"Go\"").length - 1, "one undo step");
	}

	@Test
	public void guidesFromTheCanvasAreSavedInThePrivateData() throws Exception
	{
		// Guide calls take the surface id, a position and a flag; per the assertions, true gives a
		// Guide with x and false a Guide with y. The move from 40 to 45 must replace the first y
		// guide, not add a second.
		String surface = part.getActiveSurface().getID();
		movie("guideAdded", surface, "120", "true");
		movie("guideAdded", surface, "40", "false");
		movie("guideChanged", surface, "40", "45", "false");
		movie("commitGuideChanges", surface);
		String text = saved();
		assertTrue(text.contains("<fc:Guide x=\"120\"/>") && text.contains("<fc:Guide y=\"45\"/>") && !text.contains("y=\"40\"/>"), text);
		movie("guideRemoved", surface, "120", "true");
		movie("commitGuideChanges", surface);
		text = saved();
		assertTrue(!text.contains("<fc:Guide x=") && text.contains("<fc:Guide y=\"45\"/>"), text);
		// Removes the last guide too, so no guide is left in the private data for later tests.
		movie("guideRemoved", surface, "45", "false");
		movie("commitGuideChanges", surface);
	}

	@Test
	public void normalizeImportedContent() throws Exception
	{
		// As the FXG importer (NormalizationUtils) runs it: pass 0, then the passes and groups.
		ThermoUndoSystem.getInstance().beginUndoTransaction("normalize");
		Collection<String> warnings;
		IGeometryHelper gh = GeometryManager.newOffscreenGeometryHelper(model());
		try
		{
			model().beginEditBatch();
			NormalizeModelPass0 pass0 = new NormalizeModelPass0(gh);
			try
			{
				// Pass 0 visits every item inside an edit batch; the helper must finish updating
				// before normalizeModel reads the geometry.
				model().getRootItem().visit(pass0);
			}
			finally
			{
				model().endEditBatch();
			}
			warnings = pass0.getWarningKeys();
			gh.waitForUpdateComplete();
			warnings.addAll(gh.normalizeModel(false));
		}
		finally
		{
			gh.dispose();
			ThermoUndoSystem.getInstance().endUndoTransaction();
		}
		String text = saved();
		assertEquals(Arrays.asList("ImportArtwork.FXGImporter.SkewDiscarded"), Arrays.asList(warnings.toArray()));
		// The group's content is moved to start at 0,0 and the group shifts to match: r1 at 40,50
		// gives grp 300+40 and 200+50, and r2 becomes 60-40, 70-50 = 20,20.
		assertTrue(text.contains("id=\"grp\" x=\"340\" y=\"250\""), text);
		assertTrue(text.contains("id=\"r1\" x=\"0\" y=\"0\"") && text.contains("id=\"r2\" x=\"20\" y=\"20\""), text);
		// Worked from the matrix a=0 b=2 c=-1 d=0: the first column length is 2 giving scaleX 2,
		// the second is 1 giving scaleY 1, the first column points along y giving rotation 90, and
		// tx, ty become x 100, y 50.
		assertEquals("<s:Rect id=\"turned\" width=\"40\" height=\"20\" scaleX=\"2\" scaleY=\"1\" rotation=\"90\" x=\"100\" y=\"50\"/>", tag("turned"));
		// c=1 is a skew, which is dropped with the single SkewDiscarded warning; tx 10 is added to
		// x 5, giving 15.
		assertEquals("<s:Rect id=\"skewed\" x=\"15\" width=\"40\" height=\"20\" scaleX=\"1\" scaleY=\"1\" rotation=\"0\" y=\"0\"/>", tag("skewed"));
		undoOneStep();
		// Whitespace between tags is collapsed on both sides because restored tags are laid out
		// again rather than kept byte for byte.
		assertEquals(MAIN.replaceAll(">\\s+<", "><"), saved().replaceAll(">\\s+<", "><"), "one undo step (the tags put back are laid out afresh)");
	}
	/** Path data is read as absolute segments: a relative command after a close starts from the subpath's start, and an arc or a leading number is skipped, not read forever. */
	@Test
	public void pathDataIsReadAsAbsoluteSegments()
	{
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			// After z the current point is back at the subpath start 10,10, so the relative l 1 1
			// gives L 11 11, not 16 11.
			assertEquals("M 10 10 L 15 10 Z L 11 11", PathHelper.encodePath(PathHelper.decodePath("m 10 10 l 5 0 z l 1 1")));
			// The leading 5 and the arc are both dropped; the preemptive timeout turns an endless
			// read into a failure instead of a hang.
			assertEquals("M 0 0 L 5 5", PathHelper.encodePath(PathHelper.decodePath("5 M 0 0 A 5 5 0 0 1 9 9 L 5 5")));
		});
	}

	/** The item of that text in the menu or its submenus, or null. */
	private static MenuItem find(Menu menu, String text)
	{
		// Depth first; a match inside a submenu is returned by searching that submenu a second
		// time.
		for (MenuItem i : menu.getItems())
			if (text.equals(i.getText()))
				return i;
			else if (i.getMenu() != null && find(i.getMenu(), text) != null)
				return find(i.getMenu(), text);
		return null;
	}

	@Test
	public void theContextMenuRunsItsCommandsOnTheSelection() throws Exception
	{
		WorkspaceManager.getInstance().setSelection(model(), item("btn"));
		// A real right click after an edit batch (the art board draws nothing until the player says it has laid out).
		EditBatchingManager.getInstance().editBatchBegin();
		EditBatchingManager.getInstance().editBatchEnd();
		Control control = PlayerViewer.getLatest().getPlayerControl();
		// The control's centre in display coordinates, as posted events need screen positions.
		Point p = control.toDisplay(control.getSize().x / 2, control.getSize().y / 2);
		List<Menu> shown = new ArrayList<Menu>();
		Listener onShow = e -> shown.add((Menu)e.widget);
		// A display filter on Show catches the context menu whichever widget opens it.
		Display.getCurrent().addFilter(SWT.Show, onShow);
		try
		{
			// A real move, press and release of the right button are posted to the OS, with a spin
			// after each so the menu can open.
			for (int type : new int[] { SWT.MouseMove, SWT.MouseDown, SWT.MouseUp })
			{
				Event e = new Event();
				e.type = type;
				e.x = p.x;
				e.y = p.y;
				e.button = 3;
				Display.getCurrent().post(e);
				spin();
			}
			for (int i = 0; i < 10 && shown.isEmpty(); i++)
				spin();
		}
		finally
		{
			Display.getCurrent().removeFilter(SWT.Show, onShow);
		}
		assertEquals(1, shown.size(), "the right click shows the art board's menu");
		MenuItem bringToFront = find(shown.get(0), "Bring to Front");
		assertNotNull(bringToFront);
		// The menu is hidden before its item is fired so the selection does not run inside a still
		// open popup.
		shown.get(0).setVisible(false);
		bringToFront.notifyListeners(SWT.Selection, new Event());
		String text = saved();
		// skewed is the last child of the application, so after Bring to Front btn must be written
		// after it.
		assertTrue(text.indexOf("id=\"btn\"") > text.indexOf("id=\"skewed\""), text);
	}
}
