/*
 * Sets up a document for the panels' tests and plays the movies' side of the conversation. open
 * creates a new project and writes the given children into its main application before the closing
 * tag. It then opens the file and fakes the art board movie's start-up calls until the art board
 * reports ready; close closes the document and deletes the project. The static helpers build the
 * XML the player exchanges and hand it to the panels' player as invoke requests. They fail the
 * test whenever the answer is an exception.
 */
package com.adobe.thermo.tests;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.project.IFlexProject;
import com.adobe.flexide.embeddedplayer.ExternalPlayer;
import com.adobe.flexide.fcproject.FCProjectCreator;
import com.adobe.flexide.playerview.PlayerScript;
import com.adobe.flexide.playerview.PlayerViewer;
import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.core.flashviews.FlashPanelsHostView;
import com.adobe.thermo.core.sharedmodel.SharedModelManager;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.models.UIModel;

/** A document of the panels' tests: a new project's main application open on the art board, and the movies' calls. */
class TestDocument
{
	/**
	 * Shared by all instances and bumped on every open, which keeps project names apart even when
	 * two opens get the same nanoTime remainder.
	 */
	private static int count;
	/**
	 * Set by open and deleted by close; null until open runs.
	 */
	IProject project;

	/** Opens the main application of a new project whose application tag holds the given children. */
	IStatefulMXMLModel open(String children) throws Exception
	{
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		ArtBoardPart part = (ArtBoardPart)page.showView("com.adobe.thermo.artboard.ArtBoardPart");
		// Concatenated as text: a remainder of 4321 with count 2 gives the name Doc43212.
		IFlexProject p = FCProjectCreator.createProject("Doc" + System.nanoTime() % 100000 + count++, true);
		project = p.getProject();
		// Every </s:Application> in the text gets the children placed before it; if the tag is
		// missing, nothing is added.
		String text = new String(p.getMainApplication().getContents().readAllBytes(), "UTF-8").replace("</s:Application>", children + "</s:Application>");
		p.getMainApplication().setContents(new java.io.ByteArrayInputStream(text.getBytes("UTF-8")), true, false, null);
		WorkspaceManager.getInstance().open(p.getMainApplication());
		artBoardReady(part);
		return UIModel.getInstance().getCurrentMXMLModel();
	}

	/** Opens src/Main.mxml of a new project, holding the given text, on the art board. */
	static IFile openMain(String projectName, String text) throws Exception
	{
		IFile main = FCProjectCreator.createProject(projectName, false).getProject().getFolder("src").getFile("Main.mxml");
		main.create(new java.io.ByteArrayInputStream(text.getBytes("UTF-8")), true, null);
		ArtBoardPart part = (ArtBoardPart)PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("com.adobe.thermo.artboard.ArtBoardPart");
		WorkspaceManager.getInstance().open(main);
		artBoardReady(part);
		return main;
	}

	/** The art board's movie in the given player reports it is loaded. */
	static void movieLoaded(PlayerViewer player) throws Exception
	{
		for (String event : new String[] { "designViewInitialized", "runtimeStylesLoaded" })
			player.getExternalPlayer().handleRequest("<invoke name=\"" + event + "\" returntype=\"xml\"><arguments>"
				+ (event.startsWith("r") ? "<string></string>" : "") + "</arguments></invoke>");
	}

	/** Plays the art board movie's start-up calls and waits until the art board is ready. */
	static void artBoardReady(ArtBoardPart part) throws Exception
	{
		// The start-up calls go to the newest player viewer, which is the art board's.
		movieLoaded(PlayerViewer.getLatest());
		Display d = Display.getCurrent();
		// Up to 20 rounds of 300 ms, about six seconds in all, dispatching events and sleeping
		// when none are waiting, until the part is ready.
		for (int i = 0; i < 20 && !part.isReady(); i++)
			for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end;)
				if (!d.readAndDispatch())
					d.sleep();
		assertTrue(part.isReady());
	}

	void close() throws Exception
	{
		// Runs even if open never did, so the workspace is closed in any case.
		WorkspaceManager.getInstance().close();
		if (project != null)
			project.delete(true, true, null);
	}

	/** A movie's call to a remote object, answered as the player answers it. */
	static String call(String name, String... args) throws Exception
	{
		ExternalPlayer player = FlashPanelsHostView.getInstance().getPlayer();
		// Arguments are concatenated in order, already encoded as XML by str, prop and node.
		String answer = player.handleRequest("<invoke name=\"" + name + "\" returntype=\"xml\"><arguments>" + String.join("", args) + "</arguments></invoke>");
		assertFalse(answer.startsWith("<exception>"), name + ": " + answer);
		return answer;
	}

	/** What a movie's call makes Java print (its calls to the movies). */
	static String printed(String name, String... args) throws Exception
	{
		java.io.PrintStream console = System.out;
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// Autoflush is on, so everything printed is in the buffer by the time the stream is
		// restored.
		System.setOut(new java.io.PrintStream(out, true));
		try
		{
			call(name, args);
		}
		finally
		{
			System.setOut(console);
		}
		return out.toString();
	}

	/** Lets the events queued so far run, as between two calls of a movie. */
	static void idle()
	{
		// Returns as soon as no event is waiting; it never sleeps, so it does not wait for events
		// that arrive later.
		while (Display.getCurrent().readAndDispatch())
			;
	}

	/** The movie's answer to the next modal dialog: closed with ID_OK and the given data. */
	static void answerDialog(String name, String data)
	{
		// asyncExec defers the answer to the next event loop, which is the dialog's modal loop
		// when the code under test opens one right after this call.
		Display.getCurrent().asyncExec(() -> {
			try
			{
				call("dialogTracker.dialogClosed", str(name), str("ID_OK"), data);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
	}

	/** Plays these lines as the run's script (thermo.player.script) does. */
	static void script(String lines) throws Exception
	{
		// The lines go to a temp file, and the property points at that file only while
		// earlyStartup runs.
		System.setProperty(PlayerScript.PROPERTY, Files.writeString(Files.createTempFile("script", ".txt"), lines).toString());
		new PlayerScript().earlyStartup();
		System.clearProperty(PlayerScript.PROPERTY);
	}

	static String str(String s)
	{
		// The text goes in without escaping, so s must not hold < or &.
		return "<string>" + s + "</string>";
	}

	static String prop(String id, String value)
	{
		return "<property id=\"" + id + "\">" + value + "</property>";
	}

	/** An item as a movie names it: its shared model and node. */
	static String node(IMXMLItem item, IMXMLModel model)
	{
		String nodeId = UIModel.getInstance().mxmlItemToSharingId(item, model);
		// A movie names an item by two ids: the shared model's id and the item's sharing id in
		// that model.
		return "<object>" + prop("modelId", str(SharedModelManager.getInstance().findModelId(model))) + prop("nodeId", str(nodeId)) + "</object>";
	}

	static String text(IStatefulMXMLModel model)
	{
		// The base model is the one every state shares, so its text includes the state overrides
		// such as x.B.
		return model.getBaseModel().getTextProvider().getText();
	}
}
