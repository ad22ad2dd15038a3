/*
 * Exercises FXG import and export in a running workbench, with the tests run in a fixed order
 * because later ones build on what earlier ones leave. createProject makes one project with an
 * assets folder that holds images and graphics subfolders. It opens FXGJobs.mxml in the art board
 * and copies the bundled pages.fxg and photo.png into a temporary data folder, which every import
 * reads from. The insertion-point imports and the exports share the workspace's current model, so
 * exportSelection and pagesAtTheEndOfTheRootAddStates see what importAtInsertionPoint added.
 * convertAndRoundTrip reads the Drawing.mxml and Star.fxg that importIntoNewDocument wrote.
 * Exports go through a modal save dialog, which saveInTheDialog answers with timed key presses.
 */
package com.adobe.thermo.tests;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.adobe.flexbuilder.designmodel.DesignModelManager;
import com.adobe.flexbuilder.mxmlmodel.IBaseComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IDesignLayer;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstanceHolder;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IState;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexide.designitems.utils.FloatRectangle;
import com.adobe.flexide.fcproject.FCProjectCreator;
import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.core.flashviews.FlexDialogTracker;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.editincs.ExportAsFXGMenuItem;
import com.adobe.thermo.exportfxg.FXGExporter;
import com.adobe.thermo.fxg.FXGMessages;
import com.adobe.thermo.geometry.ITransformManager;
import com.adobe.thermo.importfxg.FXGImportFolders;
import com.adobe.thermo.importfxg.FXGImportStatsCounter;
import com.adobe.thermo.importfxg.FXGImporter;
import com.adobe.thermo.importfxg.IImportStats;
import com.adobe.thermo.preferences.DSMASettingPrefs;
import com.adobe.thermo.utils.FileUIUtils;
import com.adobe.thermo.utils.FolderCreationResults;

/** FXG import into a new document and at the insertion point, import size, FXG export. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class FXGTest
{
	/**
	 * The starting document is an 800×600 application whose group at (300, 200) holds the one
	 * rectangle r1; importAtInsertionPoint inserts relative to r1 and then checks that grp still
	 * has exactly this one child.
	 */
	private static final String MAIN = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<s:Application xmlns:fx=\"http://ns.adobe.com/mxml/2009\" xmlns:s=\"library://ns.adobe.com/flex/spark\" width=\"800\" height=\"600\">\n"
			+ "\t<s:Group id=\"grp\" x=\"300\" y=\"200\">\n"
			+ "\t\t<s:Rect id=\"r1\" x=\"40\" y=\"50\" width=\"20\" height=\"10\"/>\n"
			+ "\t</s:Group>\n"
			+ "</s:Application>\n";
	/**
	 * Shared by all tests and set once in createProject; data is a temporary folder outside the
	 * workspace that holds the FXG sources and receives the exported files.
	 */
	private static IProject project;
	private static IFolder src, assets;
	private static IFile main;
	private static File data;

	/**
	 * Copies a resource from the fxg folder beside this class into data, replacing any earlier
	 * copy, and returns the copy; for a missing resource the stream is null and Files.copy throws.
	 */
	private static File copy(String name) throws Exception
	{
		File f = new File(data, name);
		try (InputStream in = FXGTest.class.getResourceAsStream("fxg/" + name))
		{
			Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return f;
	}

	/**
	 * Reads the file's bytes straight from its location on disk, decoded as UTF-8, the
	 * Files.readString default.
	 */
	private static String read(IFile f) throws Exception
	{
		return Files.readString(f.getLocation().toFile().toPath());
	}

	@BeforeAll
	public static void createProject() throws Exception
	{
		project = FCProjectCreator.createProject("FXGJobs", true).getProject();
		src = project.getFolder("src");
		assets = src.getFolder("assets");
		// The assets folder and its images and graphics subfolders are the targets that folders()
		// hands to every import, and the tests check for copied files there.
		assets.create(true, true, null);
		assets.getFolder("images").create(true, true, null);
		assets.getFolder("graphics").create(true, true, null);
		// A fresh temporary directory each run, so existence checks on exported files start with
		// no leftovers.
		data = Files.createTempDirectory("fxgtest").toFile();
		// Geometry is measured on the art board's surfaces, as in the design workspace; the test plays
		// the movie's start-up calls.
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// When the page has no perspective yet, the resource perspective is set before the art
		// board view is shown.
		if (page.getPerspective() == null)
			page.setPerspective(PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId("org.eclipse.ui.resourcePerspective"));
		ArtBoardPart part = (ArtBoardPart) page.showView("com.adobe.thermo.artboard.ArtBoardPart");
		main = src.getFile("FXGJobs.mxml");
		// setContents, unlike create, needs FXGJobs.mxml to exist already; its text is replaced
		// with MAIN before the document is opened, so the art board shows that layout.
		main.setContents(new java.io.ByteArrayInputStream(MAIN.getBytes(StandardCharsets.UTF_8)), true, false, null);
		WorkspaceManager.getInstance().open(main);
		TestDocument.artBoardReady(part);
		// Only these two resources are copied; the other FXG sources are written by the tests
		// themselves.
		copy("photo.png");
		copy("pages.fxg");
	}

	@AfterAll
	public static void deleteProject() throws Exception
	{
		// The open document is closed before the project that contains it is deleted.
		WorkspaceManager.getInstance().close();
		project.delete(true, true, null);
	}

	/**
	 * The target folders for an import, in order: the assets folder, then its images and graphics
	 * subfolders, where the tests look for the copied photo.png and the written Star.fxg.
	 */
	private static FXGImportFolders folders()
	{
		return new FXGImportFolders(new FolderCreationResults(assets, false),
				new FolderCreationResults(assets.getFolder("images"), false), new FolderCreationResults(assets.getFolder("graphics"), false));
	}

	/** Import into a new document: pages become states, the Definition a component, the bitmap is copied. */
	@Test
	@Order(1)
	public void importIntoNewDocument() throws Exception
	{
		// The destination starts with no content; the importer fills it as a new document with
		// Application as its root.
		IFile dest = src.getFile("Drawing.mxml");
		dest.create(new java.io.ByteArrayInputStream(new byte[0]), true, null);
		// The destination is the file's workspace path rather than a position in a model, and no
		// insert area is given.
		FXGImporter.ImportResult r = new FXGImporter(new Path(new File(data, "pages.fxg").getAbsolutePath()), dest.getFullPath(), folders())
				.importFXG(null, "spark.components.Application", FXGImporter.NormalizeOption.NormalizeAll, false, null,
						FXGImporter.FileUndoOption.NoFileUndo, true, true, true, false, 800);
		assertTrue(r.status.isOK(), () -> String.valueOf(r.status));
		String mxml = read(dest);
		assertTrue(mxml.contains("<s:Path") && mxml.contains("<s:RichText") && mxml.contains("Hello FXG"), mxml);
		assertTrue(mxml.contains("@Embed('/assets/images/photo.png')"), mxml);
		assertTrue(assets.getFile("images/photo.png").exists());
		// The Definition is written to the graphics folder as a file of its own and used in the
		// document through a :Star tag.
		assertTrue(assets.getFile("graphics/Star.fxg").exists());
		assertTrue(mxml.contains(":Star"), mxml);
		IBaseComponentInstance root = (IBaseComponentInstance) DesignModelManager.getPrivateMXMLModel(dest).getRoot();
		List<String> states = root.getStates().stream().map(IState::getStateName).toList();
		assertEquals(List.of("Home", "About"), states);
		// The document opens on the About state; convertAndRoundTrip relies on this when it
		// converts Drawing.mxml.
		assertTrue(mxml.contains("currentState=\"About\""), mxml);
		assertTrue(r.missingImages.isEmpty());
		assertTrue(read(project.getFile("src/PrivateData.mxml")).contains("postScriptName=\"ArialMT\""), "the font map joins the project's private data");
	}

	/** Import at the insertion point: multi-page content goes to the top level, pages become the document's states. */
	@Test
	@Order(2)
	public void importAtInsertionPoint() throws Exception
	{
		// Still FXGJobs.mxml, the document opened in createProject.
		IStatefulMXMLModel model = WorkspaceManager.getInstance().getCurrentModel();
		IMXMLItem r1 = model.findItemByID("r1");
		ITransformManager.InsertArea area = new ITransformManager.InsertArea();
		// The viewport and art board bounds are both the same 800×600 rectangle as the application
		// in MAIN.
		area.viewportBounds = area.artBoardBounds = new FloatRectangle(0, 0, 800, 600);
		// The destination is a position taken from r1 rather than a file path, and AllFileUndo is
		// passed where the new-document import used NoFileUndo.
		FXGImporter.ImportResult r = new FXGImporter(new Path(new File(data, "pages.fxg").getAbsolutePath()), r1.getPosition(1), folders())
				.importFXG(null, "spark.components.Application", FXGImporter.NormalizeOption.NormalizeAll, false, area,
						FXGImporter.FileUndoOption.AllFileUndo, true, true, true, false, 800);
		assertTrue(r.status.isOK(), () -> String.valueOf(r.status));
		String text = model.getTextProvider().getText();
		assertTrue(text.contains("Hello FXG") && text.contains("<s:Path") && text.contains("BitmapImage"), text);
		// normalizing labels the rich text with its text
		assertTrue(text.contains("d:userLabel=\"Hello FXG\""), text);
		IBaseComponentInstance root = (IBaseComponentInstance) model.getBaseModel().getRoot();
		assertEquals(List.of("Home", "About"), root.getStates().stream().map(IState::getStateName).toList());
		// The group keeps its one child; the content follows it at the top level.
		assertEquals(1, ((IInstanceHolder) model.findItemByID("grp")).getInstances().size(), text);
		// Comparing offsets in the text proves the content follows the group's closing tag instead
		// of sitting inside the group.
		assertTrue(text.indexOf("Hello FXG") > text.indexOf("</s:Group>"), text);
		// The new items are selected, the page layers giving way to what they hold.
		List<String> selected = new java.util.ArrayList<String>();
		// Each selected item is reported by its tag's local name, e.g. BitmapImage for
		// s:BitmapImage; the expected list holds no page layer.
		r.selection.forEach(i -> selected.add(((IMXMLItem) i).getName().getName()));
		assertEquals(List.of("Group", "RichText", "BitmapImage"), selected);
	}

	/** Import size: objects (definition uses count once) and bitmap pixels, against the importer's 500/6500 and 5e6/2e7 limits. */
	@Test
	@Order(3)
	public void countImportSize() throws Exception
	{
		// pages.fxg is only counted here, not imported.
		IImportStats stats = new FXGImportStatsCounter().countStats(new Path(new File(data, "pages.fxg").getAbsolutePath()));
		assertEquals(7, stats.getTotalObjectCount());
		assertEquals(12, stats.getTotalImagePixels());
		// 600 one-pixel rectangles give an object count above the warning limit but within the
		// refusal limit.
		StringBuilder b = new StringBuilder("<Graphic version=\"2.0\" xmlns=\"http://ns.adobe.com/fxg/2008\">");
		for (int i = 0; i < 600; i++)
			b.append("<Rect width=\"1\" height=\"1\"/>");
		File many = new File(data, "many.fxg");
		Files.writeString(many.toPath(), b.append("</Graphic>").toString());
		stats = new FXGImportStatsCounter().countStats(new Path(many.getAbsolutePath()));
		assertTrue(stats.getTotalObjectCount() > 500 && stats.getTotalObjectCount() <= 6500, "warned, not refused");
		File big = new File(data, "big.fxg");
		Files.writeString(big.toPath(), "<Graphic version=\"2.0\" xmlns=\"http://ns.adobe.com/fxg/2008\"><BitmapImage source=\"a.png\" width=\"5000.5\" height=\"5000\"/></Graphic>");
		// The fractional width counts as 5000, so 5000 × 5000 = 25,000,000 rather than the
		// 25,002,500 of 5000.5 × 5000.
		assertEquals(25000000, new FXGImportStatsCounter().countStats(new Path(big.getAbsolutePath())).getTotalImagePixels(), "refused over 2e7");
	}

	/** Selects what the viewed page shows and exports it, answering the save prompt with its default name. */
	private static String exportShown(IStatefulMXMLModel model) throws Exception
	{
		// The selection is built from the root's children, with each design layer replaced by the
		// instances it holds (one level deep), so with a page in view it is what that page shows.
		List<IInstance> shown = new java.util.ArrayList<IInstance>();
		for (IInstance i : ((IInstanceHolder) model.getRoot()).getInstances())
			if (i instanceof IDesignLayer)
				shown.addAll(((IInstanceHolder) i).getInstances());
			else
				shown.add(i);
		WorkspaceManager.getInstance().setSelection(model, shown);
		// The save dialog starts in data and offers the document's name, so pressing Enter writes
		// FXGJobs.fxg there.
		FileUIUtils.setCwdForType(FileUIUtils.CwdType.FILE, data.getAbsolutePath());
		File out = new File(data, "FXGJobs.fxg");
		// Any file from an earlier export is removed first, because saveInTheDialog stops pressing
		// Enter as soon as the file exists.
		out.delete();
		// Must be scheduled before exportSelection, which blocks in the dialog; the timer then
		// fires from inside the dialog's event loop.
		saveInTheDialog(out);
		FXGExporter exporter = new FXGExporter();
		try
		{
			assertTrue(exporter.exportSelection(assets));
		}
		finally
		{
			// dispose runs even when the export or its assertion fails.
			exporter.dispose();
		}
		return Files.readString(out.toPath());
	}

	/** Presses Enter in the save dialog (at the file name it offers) until the file is written. */
	private static void saveInTheDialog(File out)
	{
		// Display.getCurrent() returns the display of the calling UI thread and null on any other
		// thread, so this must be called on the UI thread, where the timers then run.
		Display d = Display.getCurrent();
		// Each run posts a full Enter press, KeyDown then KeyUp, and reschedules itself every 500
		// ms until out exists; it keeps posting for as long as the file is not written.
		Runnable enter = new Runnable()
		{
			public void run()
			{
				for (int type : new int[] { SWT.KeyDown, SWT.KeyUp })
				{
					Event e = new Event();
					e.type = type;
					e.character = SWT.CR;
					e.keyCode = SWT.CR;
					d.post(e);
				}
				if (!out.exists())
					d.timerExec(500, this);
			}
		};
		// The first press comes after 1000 ms, and the later ones every 500 ms.
		d.timerExec(1000, enter);
	}

	/** Export the selection as FXG 2.0, page by page: the group, path and rich text, then the bitmap copied to the assets folder. */
	@Test
	@Order(4)
	public void exportSelection() throws Exception
	{
		IStatefulMXMLModel model = WorkspaceManager.getInstance().getCurrentModel();
		// Home must be in view so that exportShown selects that page's content.
		model.setViewedState("Home");
		String fxg = exportShown(model);
		// The export holds both the rectangle from MAIN and the imported path and rich text.
		assertTrue(fxg.contains("version=\"2.0\"") && fxg.contains("<Rect") && fxg.contains("<Path") && fxg.contains("data=\"M 0 0 L 100 0 L 100 50 Z\""), fxg);
		assertTrue(fxg.contains("<RichText") && fxg.contains("<span>Hello FXG</span>"), fxg);
		// the instance of the library Definition (an optimized graphic of the project) becomes a proxy
		assertTrue(fxg.contains("d:userLabel=\"" + FXGMessages.getString("FXGExporter.Placeholder") + " Star1\""), fxg);
		model.setViewedState("About");
		fxg = exportShown(model);
		// The bitmap is copied next to the export into FXGJobs.assets/images under the new name
		// photo_1.png and referenced by that relative path.
		assertTrue(fxg.contains("<BitmapImage source=\"@Embed('FXGJobs.assets/images/photo_1.png')\""), fxg);
		assertTrue(new File(data, "FXGJobs.assets/images/photo_1.png").isFile());
		// The About page does not show the rich text, so its export leaves it out.
		assertFalse(fxg.contains("Hello FXG"), fxg);
	}

	/** An MXML file converts to FXG; the round trip writes FXG 1 for the CS4 mode, FXG 2 for CS5. */
	@Test
	@Order(5)
	public void convertAndRoundTrip() throws Exception
	{
		// The document shows its default page, About.
		String fxg = FXGExporter.convertMXMLFileToFXG(src.getFile("Drawing.mxml"));
		// The bitmap is embedded by its path relative to src, and the About page has no rich text.
		assertTrue(fxg.contains("<BitmapImage source=\"@Embed('assets/images/photo.png')\"") && !fxg.contains("<RichText"), fxg);
		// an instance of the library symbol keeps its Definition, read from the symbol's .fxg file
		IFile symbol = src.getFile("UsesStar.mxml");
		// A component that places the library symbol Star through the assets.graphics package
		// written by the first test.
		symbol.create(new java.io.ByteArrayInputStream("<s:Group xmlns:s=\"library://ns.adobe.com/flex/spark\" xmlns:lib=\"assets.graphics.*\"><lib:Star x=\"7\"/></s:Group>"
				.getBytes(StandardCharsets.UTF_8)), true, null);
		fxg = FXGExporter.convertMXMLFileToFXG(symbol);
		// (?s) lets . match across lines; the Library's Definition, holding a group and a path,
		// must come before the Star instance at x=7.
		assertTrue(fxg.matches("(?s).*<Library>\\s*<Definition name=\"Star\">\\s*<Group>\\s*<Path .*</Library>\\s*<Star x=\"7\".*"), fxg);
		IStatefulMXMLModel model = WorkspaceManager.getInstance().getCurrentModel();
		// Both round-trip exports below use this one list, chosen for the first mode.
		List<IInstance> list = FXGExporter.determineExportList(FXGExporter.ExportMode.ROUNDTRIP_TO_ILLUSTRATOR_CS4, model);
		File out = new File(data, "roundtrip");
		// The folder the round-trip exports write their images into.
		out.mkdirs();
		FXGExporter exporter = new FXGExporter();
		try
		{
			String cs4 = exporter.exportList(model, list, FXGExporter.ExportMode.ROUNDTRIP_TO_ILLUSTRATOR_CS4, true, null, new Path(out.getAbsolutePath()), assets);
			// The first round-trip mode writes FXG 1.0 names such as BitmapGraphic, marks the
			// export root and adds fc:id attributes.
			assertTrue(cs4.contains("version=\"1.0\"") && cs4.contains("<BitmapGraphic") && !cs4.contains("<BitmapImage") && cs4.contains("fc:exportRoot=\"true\"") && cs4.contains("fc:id"), cs4);
			assertTrue(new File(out, "TemporaryImageFile1.png").isFile(), "the background proxy image");
		}
		finally
		{
			exporter.dispose();
		}
		// A fresh exporter, because the first one was disposed after its single export.
		exporter = new FXGExporter();
		try
		{
			String cs5 = exporter.exportList(model, list, FXGExporter.ExportMode.ROUNDTRIP_TO_ILLUSTRATOR_CS5, true, null, new Path(out.getAbsolutePath()), assets);
			// The second mode writes FXG 2.0: BitmapImage, not BitmapGraphic.
			assertTrue(cs5.contains("version=\"2.0\"") && cs5.contains("<BitmapImage") && !cs5.contains("<BitmapGraphic"), cs5);
		}
		finally
		{
			exporter.dispose();
		}
	}

	/**
	 * Writes fxg to a file in data and imports it into dest as a new document; dest is created
	 * empty when missing, so a failed import still leaves that empty file behind.
	 */
	private static FXGImporter.ImportResult importFile(String name, String fxg, IFile dest) throws Exception
	{
		File f = new File(data, name);
		Files.writeString(f.toPath(), fxg);
		if (!dest.exists())
			dest.create(new java.io.ByteArrayInputStream(new byte[0]), true, null);
		return new FXGImporter(new Path(f.getAbsolutePath()), dest.getFullPath(), folders()).importFXG(null, "spark.components.Application",
				FXGImporter.NormalizeOption.NormalizeAll, false, null, FXGImporter.FileUndoOption.NoFileUndo, true, true, true, false, 800);
	}

	/**
	 * Opening tag of an FXG 2.0 graphic with the d namespace that the page attributes use; callers
	 * append the content and the closing tag.
	 */
	private static final String HEAD = "<Graphic version=\"2.0\" xmlns=\"http://ns.adobe.com/fxg/2008\" xmlns:d=\"http://ns.adobe.com/fxg/2008/dt\">";

	/** A broken file gives an error status naming file and line, never an exception, and leaves no files behind. */
	@Test
	@Order(6)
	public void brokenFileFailsWithItsPlace() throws Exception
	{
		IFile dest = src.getFile("Broken.mxml");
		// The images folder is counted now, to show afterwards that the failed import copied
		// nothing into it.
		int images = assets.getFolder("images").members().length;
		FXGImporter.ImportResult r = importFile("broken.fxg", HEAD + "\n<Group>\n<BitmapImage source=\"photo.png\"/>\n</Graphic>", dest);
		assertFalse(r.status.isOK());
		assertTrue(r.status.getMessage().contains("broken.fxg") && r.status.getMessage().contains("4"), r.status.getMessage());
		assertEquals(images, assets.getFolder("images").members().length);
		// The destination that importFile created is still empty.
		assertEquals("", read(dest));
	}

	/** A bitmap that can't be found is listed as missing and left out; one page makes no states. */
	@Test
	@Order(7)
	public void missingBitmapAndSinglePage() throws Exception
	{
		IFile dest = src.getFile("Single.mxml");
		// One page layer labelled Only, holding a rectangle and a bitmap whose file is not in
		// data.
		FXGImporter.ImportResult r = importFile("single.fxg", HEAD + "<Group d:layerType=\"page\" d:userLabel=\"Only\"><Rect width=\"5\" height=\"5\"/>"
				+ "<BitmapImage source=\"@Embed('nothere.png')\"/></Group></Graphic>", dest);
		assertTrue(r.status.isOK(), () -> String.valueOf(r.status));
		// missingImages lists the source as written inside @Embed.
		assertEquals(List.of("nothere.png"), r.missingImages);
		String mxml = read(dest);
		// The rectangle is kept, while the missing bitmap and any states block are left out.
		assertTrue(mxml.contains("<s:Rect") && !mxml.contains("BitmapImage") && !mxml.contains("<s:states>"), mxml);
	}

	/** Illegal values are clamped, skew and vertical text are reported, FXG 1.0 text and bitmaps take their 2.0 names. */
	@Test
	@Order(8)
	public void valuesAreFixedAndLossesReported() throws Exception
	{
		IFile dest = src.getFile("Rules.mxml");
		// alpha 3 and radiusX -2 are out of range, the matrix with c=0.5 is a skew, rl block
		// progression is vertical text, and font size 2000 is too large.
		FXGImporter.ImportResult r = importFile("rules.fxg", HEAD + "<Rect width=\"5\" height=\"5\" alpha=\"3\" radiusX=\"-2\">"
				+ "<transform><Transform><matrix><Matrix a=\"1\" b=\"0\" c=\"0.5\" d=\"1\" tx=\"7\"/></matrix></Transform></transform></Rect>"
				+ "<RichText blockProgression=\"rl\" fontSize=\"2000\"><content>Up</content></RichText></Graphic>", dest);
		assertTrue(r.status.isOK(), () -> String.valueOf(r.status));
		// Compared as a set: exactly these two warnings, in any order.
		assertEquals(Set.of(FXGImporter.IMPORT_WARNING_SKEW_DISCARDED, FXGImporter.IMPORT_WARNING_VERTICAL_TEXT_UNSUPPORTED), r.warningKeys);
		String mxml = read(dest);
		// Each value is clamped to the nearest legal one: alpha 3 → 1, radiusX -2 → 0, fontSize
		// 2000 → 720; blockProgression is dropped.
		assertTrue(mxml.contains("alpha=\"1\"") && mxml.contains("radiusX=\"0\"") && mxml.contains("fontSize=\"720\"") && !mxml.contains("blockProgression"), mxml);
		dest = src.getFile("Old.mxml");
		// An FXG 1.0 file using the 1.0 names TextGraphic and BitmapGraphic, with repeat=false.
		FXGImporter.ImportResult old = importFile("old.fxg", "<Graphic version=\"1.0\" xmlns=\"http://ns.adobe.com/fxg/2008\"><TextGraphic><content>Old</content></TextGraphic>"
				+ "<BitmapGraphic source=\"@Embed('photo.png')\" repeat=\"false\"/></Graphic>", dest);
		assertTrue(old.status.isOK(), () -> String.valueOf(old.status));
		mxml = read(dest);
		// TextGraphic becomes RichText and gains fontFamily Times New Roman, which the source did
		// not set.
		assertTrue(mxml.contains("<s:RichText") && mxml.contains("fontFamily=\"Times New Roman\"") && mxml.contains("Old"), mxml);
		// repeat="false" turns into fillMode="clip".
		assertTrue(mxml.contains("<s:BitmapImage") && mxml.contains("fillMode=\"clip\""), mxml);
	}

	/** Pages imported again at the document's insertion point (the end of the root) become states of their own. */
	@Test
	@Order(9)
	public void pagesAtTheEndOfTheRootAddStates() throws Exception
	{
		// Still FXGJobs.mxml, which already has the Home and About states from
		// importAtInsertionPoint.
		IStatefulMXMLModel model = WorkspaceManager.getInstance().getCurrentModel();
		ITransformManager.InsertArea area = new ITransformManager.InsertArea();
		area.viewportBounds = area.artBoardBounds = new FloatRectangle(0, 0, 800, 600);
		// The position comes from the model's insertion position provider instead of an existing
		// item.
		FXGImporter.ImportResult r = new FXGImporter(new Path(new File(data, "pages.fxg").getAbsolutePath()),
				model.getBaseModel().getInsertionPositionProvider().getInsertionPosition(), folders())
				.importFXG(null, "spark.components.Application", FXGImporter.NormalizeOption.NormalizeAll, false, area,
						FXGImporter.FileUndoOption.AllFileUndo, true, true, true, false, 800);
		assertTrue(r.status.isOK(), () -> String.valueOf(r.status));
		IBaseComponentInstance root = (IBaseComponentInstance) model.getBaseModel().getRoot();
		// Page names already taken as states get a _1 suffix and are appended: Home → Home_1,
		// About → About_1.
		assertEquals(List.of("Home", "About", "Home_1", "About_1"), root.getStates().stream().map(IState::getStateName).toList());
	}

	/** Pages imported at the insertion point of an empty document become its states. */
	@Test
	@Order(10)
	public void pagesIntoAnEmptyDocument() throws Exception
	{
		IFile empty = src.getFile("Empty.mxml");
		// A root Application with no children and no states.
		empty.create(new java.io.ByteArrayInputStream("<s:Application xmlns:s=\"library://ns.adobe.com/flex/spark\"/>".getBytes(StandardCharsets.UTF_8)), true, null);
		// A stateful model over the file's shared model, separate from the document open in the
		// art board.
		IStatefulMXMLModel model = StatefulMXMLModelFactory.getStatefulModel(DesignModelManager.getSharedMXMLModel(empty));
		ITransformManager.InsertArea area = new ITransformManager.InsertArea();
		area.viewportBounds = area.artBoardBounds = new FloatRectangle(0, 0, 800, 600);
		FXGImporter.ImportResult r = new FXGImporter(new Path(new File(data, "pages.fxg").getAbsolutePath()),
				model.getInsertionPositionProvider().getInsertionPosition(), folders())
				.importFXG(null, "spark.components.Application", FXGImporter.NormalizeOption.NormalizeAll, false, area,
						FXGImporter.FileUndoOption.AllFileUndo, true, true, true, false, 800);
		assertTrue(r.status.isOK(), () -> String.valueOf(r.status));
		IBaseComponentInstance root = (IBaseComponentInstance) model.getBaseModel().getRoot();
		// With no states before, the pages give exactly Home and About, with no suffix.
		assertEquals(List.of("Home", "About"), root.getStates().stream().map(IState::getStateName).toList());
		assertTrue(model.getTextProvider().getText().contains("Hello FXG"), model.getTextProvider().getText());
	}

	/** Export as FXG (the menu) warns of a skinned component in the selection, and not again once the user asked so. */
	@Test
	@Order(11)
	public void theExportMenuKeepsTheChoiceNotToWarnAgain() throws Exception
	{
		// A separate document holding a skinned Button and a rectangle.
		TestDocument doc = new TestDocument();
		IStatefulMXMLModel model = doc.open("<s:Button skinClass=\"spark.skins.spark.ButtonSkin\"/><s:Rect width=\"5\" height=\"5\"/>");
		// Counts every dialog the tracker reports while the listener is registered; it is an array
		// so the lambda can change it.
		int[] alerts = { 0 };
		FlexDialogTracker.IDialogListener counter = () -> alerts[0]++;
		FlexDialogTracker.getInstance().addListener(counter);
		try
		{
			WorkspaceManager.getInstance().setSelection(model, ((IInstanceHolder) model.getRoot()).getInstances());
			FileUIUtils.setCwdForType(FileUIUtils.CwdType.FILE, data.getAbsolutePath());
			// First with the preference off, then on; the alert count below shows only the first
			// pass warned.
			for (boolean dontShowAgain : new boolean[] { false, true })
			{
				DSMASettingPrefs.getInstance().setDsmaSettingForKey(PROXY_WARNING, dontShowAgain);
				// The save dialog offers the project's name, so the export lands at this file.
				File out = new File(data, doc.project.getName() + ".fxg");
				out.delete();
				saveInTheDialog(out);
				ExportAsFXGMenuItem.getInstance().execute();
				assertTrue(out.exists());
			}
			assertEquals(1, alerts[0], "warned the first time only");
		}
		finally
		{
			FlexDialogTracker.getInstance().removeListener(counter);
			// Sets the preference back off, so the warning shows again later.
			DSMASettingPrefs.getInstance().setDsmaSettingForKey(PROXY_WARNING, false);
			doc.close();
		}
	}

	/**
	 * Preference key that stops the warning about exporting a component as a proxy.
	 */
	private static final String PROXY_WARNING = "thermo.pref.dsma.exportcomponentproxy";
}
