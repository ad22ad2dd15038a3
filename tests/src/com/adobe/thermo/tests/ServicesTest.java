/*
 * Exercises services around an open document: publishing to folders and an AIR package, a failed
 * publish with embedded fonts, and release export errors. It also covers the help search command,
 * warning reset and locale choice, channel pairing in the socket relay, thumbnail requests, id
 * renaming and the refusal to delete. Six of the nine tests open a document through the doc field,
 * which the after-each hook closes. Dialog answers are registered with answerDialog before the
 * action that shows the dialog. Native dialogs are closed by a timer or asyncExec that is queued
 * before the call that blocks. The relay tests open raw sockets through client, whose first
 * written byte names the channel.
 */
package com.adobe.thermo.tests;

import static com.adobe.thermo.tests.TestDocument.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.IExecutionListener;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.project.compiler.internal.ReleaseProblemStatus;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.thermo.core.flashviews.FlashPanelsHostView;
import com.adobe.thermo.core.fonts.FontOperations;
import com.adobe.thermo.core.fonts.ThermoFontManager;
import com.adobe.thermo.core.fxp.FXPSaveManager;
import com.adobe.thermo.models.ThermoProjectPrivateDataManager;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.preferences.LocaleSettingsManager;
import com.adobe.thermo.publish.PublishMenuItem;
import com.adobe.thermo.publish.ThermoExportReleaseVersionManager;
import com.adobe.thermo.relayserver.SocketRelayServer;

/** The services: publish, help search, preferences, the socket relay and thumbnails, the project fixer and edit approval. */
public class ServicesTest
{
	/**
	 * JUnit creates a new test instance for each test by default, so each test gets its own
	 * TestDocument.
	 */
	private final TestDocument doc = new TestDocument();

	@AfterEach
	void close() throws Exception
	{
		doc.close();
	}

	@Test
	public void publishWritesTheSwfFoldersAndTheAirPackage() throws Exception
	{
		doc.open("\t<s:Button label=\"Go\"/>\n");
		FXPSaveManager.getInstance().setCurrentProjectDisplayName("Pub");
		File out = Files.createTempDirectory("publish").toFile();
		// The answer for the PublishToSWF dialog is set before publishing runs. It turns on all
		// four build kinds, leaves fonts unembedded and points output at the temporary folder.
		answerDialog("PublishToSWF", "<object>" + prop("outputDirectory", str(out.getPath())) + prop("buildAccessible", "<true/>")
			+ prop("buildDeployable", "<true/>") + prop("buildRedistributable", "<true/>") + prop("buildForAIR", "<true/>")
			+ prop("embedFonts", "<false/>") + "</object>");
		PublishMenuItem.getInstance().execute();
		// Output goes under a folder named by the display name, for example out/Pub/run-local.
		// Only the first entry listed in each folder is checked.
		for (String folder : new String[] { "deploy-to-web", "run-local" })
			assertTrue(new File(out, "Pub/" + folder).list()[0].endsWith(".swf"), folder);
		// The AIR package is opened as a zip file and must hold the application descriptor.
		try (ZipFile air = new ZipFile(new File(out, "Pub/AIR/Pub.air")))
		{
			assertNotNull(air.getEntry("META-INF/AIR/application.xml"), "the package holds its descriptor");
		}
	}

	@Test
	public void aFailedPublishEndsTheFontEmbeddingBuild() throws Exception
	{
		doc.open("");
		// A font map entry gives the embedding build a font to work with. The unclosed "<a>" file
		// then makes the build fail.
		new ThermoFontManager(doc.project).addToFontMap(java.util.Collections.singleton(FontOperations.getFontMapEntry("DejaVu Sans", "Regular")));
		doc.project.getFile("src/Broken.mxml").create(new java.io.ByteArrayInputStream("<a>".getBytes("UTF-8")), true, null);
		answerDialog("PublishToSWF", "<object>" + prop("outputDirectory", str(Files.createTempDirectory("publish").toString())) + prop("buildAccessible", "<false/>")
			+ prop("buildDeployable", "<true/>") + prop("buildRedistributable", "<false/>") + prop("buildForAIR", "<false/>") + prop("embedFonts", "<true/>") + "</object>");
		PublishMenuItem.getInstance().execute();
		File data = ThermoProjectPrivateDataManager.getInstance().getPrivateDataFile(doc.project).getLocation().toFile();
		// After the failed build the project's private data file must contain no FontFace text, so
		// anything the embedding step wrote there is gone.
		assertFalse(Files.readString(data.toPath()).contains("FontFace"), "no font-face rule is left");
	}

	@Test
	public void publishingAProjectWithErrorsReportsTheErrors() throws Exception
	{
		doc.open("");
		doc.project.getFile("src/pic.png").create(new java.io.ByteArrayInputStream(new byte[] { 1 }), true, null); // copied beside the output
		// The Group element is never closed, so the release build reports an error that names
		// Broken.mxml.
		doc.project.getFile("src/Broken.mxml").create(new java.io.ByteArrayInputStream("<s:Group xmlns:s=\"library://ns.adobe.com/flex/spark\">".getBytes("UTF-8")), true, null);
		IActionScriptProject project = UIModel.getInstance().getCurrentActionScriptProject();
		// doExport runs the release export into bin-release directly, without the publish dialog.
		// Its children are cast to ReleaseProblemStatus so their Ant messages can be searched.
		IStatus status = ThermoExportReleaseVersionManager.getInstance().doExport(null, project, project.getApplicationFiles(), new Path("bin-release"), null, new NullProgressMonitor());
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertTrue(java.util.Arrays.stream(status.getChildren()).anyMatch(s -> ((ReleaseProblemStatus)s).getAntMessage().contains("Broken.mxml")), "the build's own errors: " + status);
	}

	@Test
	public void helpSearchRunsTheHelpCommandWithTheQuery() throws Exception
	{
		// A one-element array lets the anonymous listener hand back the query, because a local
		// captured by an inner class must be effectively final.
		String[] query = new String[1];
		ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
		IExecutionListener listener = new IExecutionListener()
		{
			public void preExecute(String commandId, ExecutionEvent event)
			{
				// Only a command whose id ends in .searchHelp is captured, and its query parameter
				// is looked up as the command id plus "Query".
				if (commandId.endsWith(".searchHelp"))
					query[0] = event.getParameter(commandId + "Query");
			}

			public void postExecuteSuccess(String commandId, Object returnValue)
			{
			}

			public void postExecuteFailure(String commandId, ExecutionException exception)
			{
			}

			public void notHandled(String commandId, NotHandledException exception)
			{
			}
		};
		// The listener is removed in finally, so a failing request does not leave it registered
		// with the workbench command service.
		commands.addExecutionListener(listener);
		try
		{
			// whether a web browser opens is the machine's matter
			FlashPanelsHostView.getInstance().getPlayer().handleRequest("<invoke name=\"helpcommands.searchHelp\" returntype=\"xml\"><arguments>"
				+ str("view states") + "</arguments></invoke>");
		}
		finally
		{
			commands.removeExecutionListener(listener);
		}
		assertEquals("view states", query[0]);
	}

	@Test
	public void warningsAreResetAndTheLanguageIsChosen() throws Exception
	{
		// Setting one don't-show flag enables the reset action, and resetting all warning dialogs
		// disables it again.
		call("timelinemodelcommands.setDontShowAutoReverseWarning", "<true/>");
		assertEquals("<true/>", call("preferencescommands.enabledResetWarning"));
		call("preferencescommands.resetAllWarningDialogs");
		assertEquals("<false/>", call("preferencescommands.enabledResetWarning"));

		// The current locale is kept so that finally can restore it whatever the assertion finds.
		String locale = LocaleSettingsManager.getCurrentLocale();
		answerDialog("PreferencesDialog", "<object>" + prop("locale", str("de_DE")) + prop("chineseMode", "<false/>") + "</object>");
		// the restart prompt is a real dialog: "restart later" is its default button
		Display d = Display.getCurrent();
		// The timer is queued before the preferences command because that command does not return
		// while its dialog is open. After 1.5 seconds the timer presses the default button of
		// every shell except the workbench window.
		d.timerExec(1500, () -> {
			for (Shell shell : d.getShells())
				if (shell.getDefaultButton() != null && shell != PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell())
					shell.getDefaultButton().notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
		});
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("org.eclipse.ui.window.preferences", null);
		try
		{
			assertEquals("de_DE", LocaleSettingsManager.getCurrentLocale());
		}
		finally
		{
			LocaleSettingsManager.setLocale(locale);
		}
	}

	@Test
	public void theRelayPairsTwoClientsOfAChannel() throws Exception
	{
		// Four clients connect. The first two on channel 60 should be paired, while the third on
		// 60 and the one on 10 should be closed.
		int port = SocketRelayServer.getInstance().getPort();
		try (Socket a = client(port, 60); Socket b = client(port, 60); Socket third = client(port, 60); Socket low = client(port, 10))
		{
			// Bytes flow both ways between the paired clients. A read that gets too few bytes
			// throws once the five-second timeout set in client expires.
			a.getOutputStream().write("image".getBytes());
			assertEquals("image", new String(b.getInputStream().readNBytes(5)));
			b.getOutputStream().write("ok".getBytes());
			assertEquals("ok", new String(a.getInputStream().readNBytes(2)));
			assertTrue(SocketRelayServer.getInstance().isChannelInitiailized((byte)60));
			// read returning -1 means the server closed the connection. A connection that stayed
			// open but silent would time out instead.
			assertEquals(-1, third.getInputStream().read(), "a third client of the channel is refused");
			assertEquals(-1, low.getInputStream().read(), "channels below 50 are refused");
		}
	}

	@Test
	public void aWatchedNodeIsRequestedOnceTheThumbnailChannelIsOpen() throws Exception
	{
		IStatefulMXMLModel model = doc.open("\t<s:Button label=\"Go\"/>\n");
		IMXMLItem button = model.getRoot().getNonAttributeChildren().get(0);
		// The regex keeps the contents of the string element that follows modelId in the node
		// description.
		String modelId = node(button, model).replaceAll(".*modelId\"><string>([^<]*).*", "$1");
		// Output is captured because the request to the art board is detected from printed text.
		// The real stream is restored in finally.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		// the art board's movie and the thumbnail panel join the channel the program opened to them
		int port = SocketRelayServer.getInstance().getPort();
		try (Socket artBoard = client(port, 50); Socket panel = client(port, 50))
		{
			call("thumbnailcommands.watchNode", str(modelId), str(UIModel.getInstance().mxmlItemToSharingId(button, model)));
			// Pumps the display until the printed text mentions requestThumbnailForPanel or five
			// seconds pass. It sleeps 10 ms whenever no event was waiting.
			for (long end = System.currentTimeMillis() + 5000; !printed.toString().contains("requestThumbnailForPanel") && System.currentTimeMillis() < end;)
				if (!Display.getCurrent().readAndDispatch())
					Thread.sleep(10);
		}
		finally
		{
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("\"requestThumbnailForPanel\""), "the art board is asked for the thumbnail");
	}

	@Test
	public void aRenamedIdDropsTheScrollBarWiring() throws Exception
	{
		IStatefulMXMLModel model = doc.open("\t<s:Group id=\"content\"/>\n\t<s:VScrollBar viewport=\"{content}\"/>\n");
		IMXMLItem group = model.getRoot().getNonAttributeChildren().get(0);
		// Renames the group's id from content to body. The check then requires that no viewport
		// attribute remains at all.
		call("propertiescommands.setProperty", str("id"), str("body"), "<array>" + prop("0", node(group, model)) + "</array>", "<true/>");
		idle();
		assertTrue(text(model).contains("id=\"body\"") && !text(model).contains("viewport"), text(model));
	}

	@Test
	public void deletingAnItemTheCodeUsesIsRefused() throws Exception
	{
		IStatefulMXMLModel model = doc.open("\t<fx:Script><![CDATA[ private function f():void { go.label = 'x'; } ]]></fx:Script>\n"
			+ "\t<s:Button id=\"go\"/>\n\t<s:Button id=\"free\"/>\n");
		// Children 1 and 2 are the buttons go and free, since child 0 is the Script block.
		for (int i = 1; i <= 2; i++)
		{
			// the movie's selection, then the layers panel's delete; a refusal's alert is closed
			call("designstackcommands.setSelection", "<number>0</number>", "<array>" + prop("0", node(model.getRoot().getNonAttributeChildren().get(i), model)) + "</array>");
			// The alert close is queued with asyncExec, so it is sent from the event loop once
			// deleteLayer is under way rather than before it.
			Display.getCurrent().asyncExec(() -> dialogClosed("Alert", "ID_CANCEL"));
			call("layerscommands.deleteLayer");
			idle();
		}
		assertTrue(text(model).contains("id=\"go\""), "the item the code uses stays: " + text(model));
		assertFalse(text(model).contains("id=\"free\""), "an item no code uses goes: " + text(model));
	}

	/**
	 * Wraps the checked exception of call so this can run inside a Runnable.
	 */
	private static void dialogClosed(String name, String dismisser)
	{
		try
		{
			call("dialogTracker.dialogClosed", str(name), str(dismisser));
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Connects to the relay on loopback with a five-second read timeout and sends one byte as the
	 * channel. write(int) sends only the low eight bits, so 300 would arrive as 44. The 200 ms
	 * pause gives the server time to take in this client before the next one connects.
	 */
	private static Socket client(int port, int channel) throws Exception
	{
		Socket s = new Socket("127.0.0.1", port);
		s.setSoTimeout(5000);
		s.getOutputStream().write(channel);
		Thread.sleep(200);
		return s;
	}
}
