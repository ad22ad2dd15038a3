/*
 * Builds project zips in older formats, opens or imports them, and checks what the upgrade changed
 * in the expanded workspace project and in the counters of FXPUpdateStats. writeFXP writes the
 * zip, and oldProjectFiles supplies one file for each kind of upgrade step. openHost makes a
 * current-format project and opens it on a ready art board, which opening and importing expect as
 * the current document. movieOfNextPlayerWorld answers for the player that the art board creates
 * while a project opens. canUpdate asks only for the converter's verdict from the properties.
 * After each test the document is closed and both option keys are removed, so options set by one
 * test do not reach the next.
 */
package com.adobe.thermo.tests;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.service.prefs.Preferences;

import com.adobe.flexbuilder.project.IFlexProject;
import com.adobe.flexbuilder.project.fxp.FXPUtility;
import com.adobe.flexide.playerview.PlayerViewer;
import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.core.fxp.CatalystFXPProperties;
import com.adobe.thermo.core.fxp.FXPConversionManager;
import com.adobe.thermo.core.fxp.IFXPUpdate;
import com.adobe.thermo.core.fxp.OpenFXP;
import com.adobe.thermo.core.fxp.OpenProject;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.fxpupdate.FXPUpdateStats;
import com.adobe.thermo.library.ThermoImportLibraryOperation;

/**
 * Project files of older formats are upgraded to format 15 when opened or imported.
 */
public class FXPUpdateTest
{
	/**
	 * The upgrade must replace this namespace, and the tests assert that it is gone afterwards.
	 */
	private static final String HALO = "library://ns.adobe.com/flex/halo";

	@BeforeAll
	static void suppressDialogs()
	{
		// The property is set once, before any test, so the code under test sees it from the first
		// open.
		System.setProperty("thermo.unittests", "true");
	}

	@AfterEach
	void resetOptions() throws Exception
	{
		WorkspaceManager.getInstance().close();
		// The refusal test sets these two keys. Removing them and flushing returns the next test
		// to the default options.
		Preferences core = InstanceScope.INSTANCE.getNode("com.adobe.thermo.core");
		core.remove("fxp.allow10");
		core.remove("fxp.upgradeForeign");
		core.flush();
	}

	/**
	 * A project file as an older version wrote it: a zip of the project with its .fxpProperties
	 * (format version, authoring tool, library or not) and .actionScriptProperties.
	 */
	static File writeFXP(String name, int version, String tool, boolean library, Map<String, byte[]> files) throws IOException
	{
		// Libraries get the .fxpl suffix and applications .fxp. Entries are written in a fixed
		// order: .fxpProperties, then .actionScriptProperties, then the given files in map order.
		// A library has no mainApplication setting.
		File fxp = File.createTempFile(name, library ? ".fxpl" : ".fxp");
		fxp.deleteOnExit();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(fxp)))
		{
			Properties props = new Properties();
			props.setProperty("version", Integer.toString(version));
			props.setProperty("authoringTool", tool);
			props.setProperty("projectName", name);
			props.setProperty("sdkVersion", "4.0.0");
			props.setProperty("library", Boolean.toString(library));
			put(zip, ".fxpProperties", props);
			Properties settings = new Properties();
			settings.setProperty("sourceFolder", "src");
			settings.setProperty("flexSDK", "Flex 4.0");
			if (!library)
				settings.setProperty("mainApplication", name + ".mxml");
			put(zip, ".actionScriptProperties", settings);
			for (Map.Entry<String, byte[]> e : files.entrySet())
			{
				zip.putNextEntry(new ZipEntry(e.getKey()));
				zip.write(e.getValue());
				zip.closeEntry();
			}
		}
		return fxp;
	}

	/**
	 * Properties.store writes key=value lines into the current entry and does not close the
	 * stream, so the zip can go on to the next entry.
	 */
	private static void put(ZipOutputStream zip, String entry, Properties props) throws IOException
	{
		zip.putNextEntry(new ZipEntry(entry));
		props.store(zip, null);
		zip.closeEntry();
	}

	private static byte[] png() throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Encodes a 4×4 transparent ARGB image, giving the asset entries real PNG bytes that can
		// be decoded.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", out);
		return out.toByteArray();
	}

	private static byte[] utf8(String s)
	{
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The files of an old project: an FXG 1.0 graphic, the halo namespace, a font style block and a
	 * css file, an asset whose name has a comma, an importer's private tag, a stray text editor,
	 * transitions to the same and to a missing state, a TextInput skin without prompt states, the old
	 * utility library and mx Images.
	 */
	static Map<String, byte[]> oldProjectFiles(String main) throws IOException
	{
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		files.put("src/" + main + ".mxml", utf8("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<s:Application xmlns:fx=\"http://ns.adobe.com/mxml/2009\" xmlns:s=\"library://ns.adobe.com/flex/spark\" xmlns:mx=\"" + HALO + "\" xmlns:graphics=\"assets.graphics.*\" xmlns:ai=\"http://ns.adobe.com/ai/2009\" width=\"800\" height=\"600\">\n"
				+ "\t<fx:Style>\n\t\t@namespace s \"library://ns.adobe.com/flex/spark\";\n\t\t@font-face { src: local(\"Arial\"); fontFamily: Arial; embedAsCFF: true; }\n\t</fx:Style>\n"
				+ "\t<mx:Image x=\"10\" y=\"10\" resizeMode=\"noScale\" source=\"assets/images/photo.png\"/>\n"
				+ "\t<s:BitmapImage x=\"100\" y=\"10\" source=\"@Embed('assets/images/plane,1.png')\"/>\n"
				+ "\t<graphics:Shape x=\"200\" y=\"10\"/>\n"
				+ "\t<ai:Artwork/>\n"
				+ "\t<s:states>\n\t\t<s:State name=\"one\"/>\n\t\t<s:State name=\"two\"/>\n\t</s:states>\n"
				+ "\t<s:transitions>\n\t\t<s:Transition fromState=\"one\" toState=\"one\"/>\n\t\t<s:Transition fromState=\"one\" toState=\"gone\"/>\n"
				+ "\t\t<s:Transition fromState=\"one\" toState=\"two\"/>\n\t</s:transitions>\n"
				+ "\t<s:RichEditableText id=\"note\" text=\"Note\"/>\n"
				+ "\t<s:Group id=\"noteFrame\" target=\"{ note }\"/>\n"
				+ "</s:Application>\n"));
		// This second document also uses the halo namespace and mx:Image, which is why the format
		// 8 test expects two namespace fixups.
		files.put("src/components/Photo.mxml", utf8("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<s:Group xmlns:fx=\"http://ns.adobe.com/mxml/2009\" xmlns:s=\"library://ns.adobe.com/flex/spark\" xmlns:mx=\"" + HALO + "\">\n"
				+ "\t<mx:Image source=\"../assets/images/photo.png\"/>\n</s:Group>\n"));
		// The skin targets TextInput but has only normal and disabled states, so the update has to
		// add the prompt states.
		files.put("src/components/FieldSkin.mxml", utf8("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<s:Skin xmlns:fx=\"http://ns.adobe.com/mxml/2009\" xmlns:s=\"library://ns.adobe.com/flex/spark\">\n"
				+ "\t<fx:Metadata>[HostComponent(\"spark.components.TextInput\")]</fx:Metadata>\n"
				+ "\t<s:states>\n\t\t<s:State name=\"normal\"/>\n\t\t<s:State name=\"disabled\"/>\n\t</s:states>\n"
				+ "\t<s:RichEditableText id=\"textDisplay\" left=\"2\" right=\"2\"/>\n</s:Skin>\n"));
		files.put("src/assets/graphics/Shape.fxg", utf8("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<Graphic version=\"1.0\" xmlns=\"http://ns.adobe.com/fxg/2008\">\n"
				+ "\t<Rect width=\"40\" height=\"20\">\n\t\t<fill>\n\t\t\t<SolidColor color=\"#FF0000\"/>\n\t\t</fill>\n\t</Rect>\n"
				+ "</Graphic>\n"));
		// The comma in this name is what the format 8 and library tests expect to become an
		// underscore, in both the file name and its reference.
		files.put("src/assets/images/plane,1.png", png());
		files.put("src/assets/images/photo.png", png());
		files.put("src/" + main + ".css", utf8("@namespace s \"library://ns.adobe.com/flex/spark\";\ns|Button { color: #FF0000; }\n"));
		// This css file sits outside src. The format 8 test asserts that it survives while the src
		// css is deleted.
		files.put("html-template/history/history.css", utf8("#ie_historyFrame { display: none; }\n"));
		files.put("libs/FlashCatalyst.swc", new byte[] { 'C', 'W', 'S', 10 });
		files.put("src/com/adobe/flashcatalyst/Util.as", utf8("package com.adobe.flashcatalyst { public class Util {} }\n"));
		return files;
	}

	private static String text(IProject project, String path) throws Exception
	{
		IFile file = project.getFile(path);
		// Refreshes this one file from disk (depth 0) before reading, so content written straight
		// to the file system is read and not a stale workspace state.
		file.refreshLocal(0, null);
		try (InputStream in = file.getContents(true))
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * A project of the current format with its main document open on a ready art board, as when the
	 * user works in the program: FXG import and library import use the art board and current project.
	 */
	private static IFlexProject openHost(String name) throws Exception
	{
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		files.put("src/" + name + ".mxml", utf8("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<s:Application xmlns:fx=\"http://ns.adobe.com/mxml/2009\" xmlns:s=\"library://ns.adobe.com/flex/spark\"/>\n"));
		// Written at format 15, which canUpdate reports as CAN_NOT_CONVERT, and expanded into a
		// workspace project.
		IFlexProject host = (IFlexProject)FXPUtility.expandFXP(writeFXP(name, 15, "Catalyst", false, files));
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// showView needs a perspective, and a fresh test workbench page may have none.
		if (page.getPerspective() == null)
			page.setPerspective(PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId("org.eclipse.ui.resourcePerspective"));
		ArtBoardPart part = (ArtBoardPart)page.showView("com.adobe.thermo.artboard.ArtBoardPart");
		WorkspaceManager.getInstance().open(host.getProject().getFile("src/" + name + ".mxml"));
		// Waits until the art board is ready, so that a later open or import finds it usable.
		TestDocument.artBoardReady(part);
		return host;
	}

	/** The art board's movie reports it is loaded. */
	private static void movieLoaded(PlayerViewer player)
	{
		try
		{
			// This runs inside asyncExec, where a checked exception cannot be thrown, so it is
			// wrapped.
			TestDocument.movieLoaded(player);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Plays the movie of the next player world the art board makes, as the real one reports in while the program waits. */
	private static Thread movieOfNextPlayerWorld()
	{
		// Captured before the thread starts, so only a player created after this call counts. The
		// thread polls every 100 ms and hands the first new player to movieLoaded on the display
		// thread, which SWT requires. An interrupt, during the sleep or between polls, ends the
		// thread without acting, so callers interrupt it once the open returns.
		PlayerViewer before = PlayerViewer.getLatest();
		Thread movie = new Thread(() -> {
			for (PlayerViewer p; !Thread.interrupted();)
				if ((p = PlayerViewer.getLatest()) != null && p != before)
				{
					PlayerViewer player = p;
					Display.getDefault().asyncExec(() -> movieLoaded(player));
					return;
				}
				else
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
						return;
					}
		});
		movie.start();
		return movie;
	}

	private static IFXPUpdate.Result canUpdate(int version, String tool, boolean library) throws Exception
	{
		// The zip has no files because the verdict comes from its properties only. It is judged
		// against OpenFXP.CURRENT_VERSION.
		File fxp = writeFXP("Check", version, tool, library, new LinkedHashMap<String, byte[]>());
		return FXPConversionManager.getInstance().canUpdate(OpenFXP.CURRENT_VERSION, new CatalystFXPProperties(fxp));
	}

	/** A pure project file of format 8 is upgraded step by step while it is opened. */
	@Test
	void oldProjectFileIsUpgradedInOrderMarkedAndSavedWhileOpening() throws Exception
	{
		// A host is opened first, so opening the old file closes a real current document and the
		// art board is ready to make the new player world.
		openHost("Work");
		File fxp = writeFXP("Old8", 8, "Catalyst", false, oldProjectFiles("Old8"));
		// opening closes the current document; the FXG step waits for the art board's new player world
		Thread movie = movieOfNextPlayerWorld();
		OpenProject.OpenProjectResult result = OpenFXP.openFXP(fxp, new OpenFXP.OpenFXPOptions(), new NullProgressMonitor());
		// Stops the polling thread in case no new player appeared during the open.
		movie.interrupt();
		IProject project = result.getProject().getProject();
		FXPUpdateStats stats = FXPUpdateStats.getInstance();

		// settings first: the SDK the updaters work with, the wireframe theme
		String settings = text(project, ".actionScriptProperties");
		// The SDK setting is rewritten from the value that writeFXP stored.
		assertTrue(settings.contains("flexSDK=Flex 4.5"), settings);
		assertTrue(settings.contains("validateFlashCatalystCompatibility=true"), settings);
		// FXG 1.0 re-imported and written again as FXG 2
		assertFalse(text(project, "src/assets/graphics/Shape.fxg").contains("version=\"1.0\""));
		// oldProjectFiles holds exactly one FXG 1.0 graphic, so the count is 1.
		assertEquals(1, stats.fxgUpdateCount);
		// the halo namespace was replaced before the class updater ran: only then is mx:Image a BitmapImage
		String main = text(project, "src/Old8.mxml");
		assertFalse(main.contains(HALO), main);
		assertFalse(main.contains("mx:Image"), main);
		assertTrue(main.contains("BitmapImage x=\"10\""), main);
		assertEquals(2, stats.haloNamepsaceFixups); // the main file and Photo.mxml
		// and the per-state renames ran after the type change, flushed to plain attributes
		assertTrue(main.matches("(?s).*BitmapImage x=\"10\"[^>]* fillMode=\"clip\"[^>]* smooth=\"true\".*"), main);
		assertFalse(main.contains("resizeMode"), main);
		// No attributes qualified by state (.one= or .two=) may remain after the flush.
		assertFalse(main.contains(".one=") || main.contains(".two="), main);
		// css files gone but the history page's; the font style block removed
		assertFalse(project.getFile("src/Old8.css").exists());
		assertTrue(project.getFile("html-template/history/history.css").exists());
		assertFalse(main.contains("@font-face"), main);
		// the comma went from the asset's name and from its reference
		assertFalse(project.getFile("src/assets/images/plane,1.png").exists());
		assertTrue(project.getFile("src/assets/images/plane_1.png").exists());
		assertTrue(main.contains("plane_1.png"), main);
		// the importers' private tags dropped
		assertFalse(main.contains("ai:Artwork"), main);
		assertEquals(1, stats.privateItemsRemoved);
		// a stray text editor dropped with what targets it; transitions to the same or a missing state dropped
		assertFalse(main.contains("RichEditableText") || main.contains("noteFrame"), main);
		assertEquals(1, stats.richEditableTextRemovals);
		assertEquals(1, stats.targetRefsDeleted);
		assertFalse(main.contains("toState=\"one\"") || main.contains("toState=\"gone\""), main);
		assertTrue(main.contains("toState=\"two\""), main);
		// Two transitions are dropped, one to one and one to gone, while one to two remains.
		assertEquals(2, stats.transitionsDeleted);
		// a TextInput skin keeps its text editor and gets the prompt states
		String skin = text(project, "src/components/FieldSkin.mxml");
		assertTrue(skin.contains("textDisplay") && skin.contains("\"normalWithPrompt\"") && skin.contains("\"disabledWithPrompt\""), skin);
		// the old utility library removed last
		assertFalse(project.getFile("libs/FlashCatalyst.swc").exists());
		assertFalse(project.getFolder("src/com").exists());
		// marked as updated by this bundle's version, and saved for the build: a file with no style block has its edits on disk
		String updated = new ProjectScope(project).getNode("com.adobe.thermo.fxpupdate").node("com.adobe.thermo.FXPUpdater").get("updated", "");
		assertTrue(updated.matches(".+ version-1\\.0\\.0.*"), updated);
		// Photo.mxml has no style block, so its on-disk content shows that the edits were saved.
		String photo = text(project, "src/components/Photo.mxml");
		assertTrue(photo.contains("BitmapImage") && !photo.contains("mx:Image"), photo);
	}

	/** Format 9 is not pure: only the steps for every file run, so its FXG, names and namespaces stay. */
	@Test
	void format9FileGetsOnlyTheStepsForEveryProject() throws Exception
	{
		File fxp = writeFXP("Old9", 9, "Catalyst", false, oldProjectFiles("Old9"));
		// Same files as the format 8 test, but at format 9. The assertions that follow show which
		// steps ran and which were skipped.
		IProject project = OpenFXP.openFXP(fxp, new OpenFXP.OpenFXPOptions(), new NullProgressMonitor()).getProject().getProject();

		assertTrue(text(project, ".actionScriptProperties").contains("flexSDK=Flex 4.5"));
		assertTrue(text(project, "src/assets/graphics/Shape.fxg").contains("version=\"1.0\""));
		assertTrue(project.getFile("src/assets/images/plane,1.png").exists());
		assertTrue(project.getFile("src/Old9.css").exists());
		assertTrue(project.getFile("libs/FlashCatalyst.swc").exists());
		String main = text(project, "src/Old9.mxml");
		assertTrue(main.contains(HALO) && main.contains("ai:Artwork"), main);
		// For format 9 the font block removal, the prompt states, the SDK rewrite and the updated
		// marker still run.
		assertFalse(main.contains("@font-face"), main);
		assertTrue(text(project, "src/components/FieldSkin.mxml").contains("\"normalWithPrompt\""));
		assertFalse(new ProjectScope(project).getNode("com.adobe.thermo.fxpupdate").node("com.adobe.thermo.FXPUpdater").get("updated", "").isEmpty());
	}

	/** Files too old, of a foreign tool, or of version 1.0 where the options say so are refused. */
	@Test
	void tooOldOrForeignFilesAreRefusedAsTheOptionsSay() throws Exception
	{
		// Reading the pairs: an application passes at 3 but not 2, a library needs at least 4, and
		// 15 needs no conversion.
		assertEquals(IFXPUpdate.Result.CAN_CONVERT, canUpdate(3, "Catalyst", false));
		assertEquals(IFXPUpdate.Result.CAN_NOT_CONVERT, canUpdate(2, "Catalyst", false));
		assertEquals(IFXPUpdate.Result.CAN_NOT_CONVERT, canUpdate(3, "Catalyst", true));
		assertEquals(IFXPUpdate.Result.CAN_CONVERT, canUpdate(4, "Catalyst", true));
		assertEquals(IFXPUpdate.Result.CAN_NOT_CONVERT, canUpdate(15, "Catalyst", false));
		// foreign files: from the code IDE only, and from its format 9 on
		assertEquals(IFXPUpdate.Result.CAN_NOT_CONVERT, canUpdate(9, "Other", false));
		assertEquals(IFXPUpdate.Result.CAN_NOT_CONVERT, canUpdate(8, "Builder", false));
		assertEquals(IFXPUpdate.Result.CAN_CONVERT, canUpdate(9, "Builder", true));
		Preferences core = InstanceScope.INSTANCE.getNode("com.adobe.thermo.core");
		// With fxp.upgradeForeign on, even format 5 from another tool passes. With fxp.allow10
		// false, a format 8 file from the home tool is refused.
		core.putBoolean("fxp.upgradeForeign", true);
		assertEquals(IFXPUpdate.Result.CAN_CONVERT, canUpdate(5, "Other", false));
		core.putBoolean("fxp.allow10", false);
		assertEquals(IFXPUpdate.Result.CAN_NOT_CONVERT, canUpdate(8, "Catalyst", false));

		// opening a refused file fails without leaving a project behind
		int projects = ResourcesPlugin.getWorkspace().getRoot().getProjects().length;
		File old = writeFXP("TooOld", 2, "Catalyst", false, oldProjectFiles("TooOld"));
		assertThrows(OpenFXP.OpenFXPException.class, () -> OpenFXP.openFXP(old, new OpenFXP.OpenFXPOptions(), new NullProgressMonitor()));
		assertEquals(projects, ResourcesPlugin.getWorkspace().getRoot().getProjects().length);
	}

	/** An old library package is upgraded when it is imported into a project. */
	@Test
	void oldLibraryIsUpgradedOnImport() throws Exception
	{
		IFlexProject host = openHost("Host");
		Map<String, byte[]> lib = new LinkedHashMap<String, byte[]>();
		lib.put("src/components/Card.mxml", utf8("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<s:Group xmlns:fx=\"http://ns.adobe.com/mxml/2009\" xmlns:s=\"library://ns.adobe.com/flex/spark\" xmlns:mx=\"" + HALO + "\">\n"
				+ "\t<mx:Image resizeMode=\"noScale\" source=\"../assets/images/card,front.png\"/>\n</s:Group>\n"));
		lib.put("src/assets/images/card,front.png", png());
		File fxpl = writeFXP("Cards", 8, "Catalyst", true, lib);

		// Imports the library into the host's first source container. run executes on this thread
		// with a NullProgressMonitor.
		ThermoImportLibraryOperation op = new ThermoImportLibraryOperation(fxpl.getPath(), host.getSourceContainers()[0], false);
		op.run(new NullProgressMonitor());

		// A null error means the import succeeded. The library's files then sit in the host
		// project and must show the namespace, image and comma upgrades.
		assertNull(op.getError());
		IProject project = host.getProject();
		String card = text(project, "src/components/Card.mxml");
		assertFalse(card.contains(HALO), card);
		assertFalse(card.contains("mx:Image"), card);
		assertTrue(card.contains("BitmapImage"), card);
		assertTrue(card.contains("card_front.png"), card);
		assertTrue(project.getFile("src/assets/images/card_front.png").exists());
	}
}
