/*
 * Tests the project's asset library. Images are copied into src/assets/images through
 * ImportManager, then placed, renamed, deleted, linked, embedded, compressed, duplicated or
 * replaced by calling commands by name through TestDocument's call helper, with arguments built as
 * text by str, prop and node. Each test opens its own document through the doc field, and close
 * shuts it after every test. Dialogs that a command opens are answered beforehand with
 * answerDialog. The last test exports a library package and imports it into a newly opened
 * document's project, then checks the assets, the fonts in private data and the component name
 * rules.
 */
package com.adobe.thermo.tests;

import static com.adobe.thermo.tests.TestDocument.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.eclipse.core.resources.IFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.adobe.flexbuilder.codemodel.internal.design.ComponentDescriptor;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexide.fonts.FontMapEntry;
import com.adobe.thermo.core.fonts.ThermoFontManager;
import com.adobe.thermo.importnativeartwork.importer.ImportManager;
import com.adobe.thermo.library.ExportLibraryAction;
import com.adobe.thermo.library.ExternalizedAssetManager;
import com.adobe.thermo.library.ImportLibraryAction;
import com.adobe.thermo.library.LibraryCommands;
import com.adobe.thermo.library.ReplaceWithAssetMenuItem;
import com.adobe.thermo.library.ThermoLibraryImportFontHandler;
import com.adobe.thermo.models.ThermoProjectPrivateDataManager;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.project.ProjectModelSharingAdapter;

/** The library: media imported into the project, then inserted, renamed and deleted through librarycommands. */
public class LibraryTest
{
	/**
	 * JUnit makes a new instance for each test by default, so each test gets its own TestDocument.
	 */
	private final TestDocument doc = new TestDocument();

	@AfterEach
	void close() throws Exception
	{
		// Runs after every test, including one that failed an assertion.
		doc.close();
	}

	@Test
	public void anImportedImageIsInsertedRenamedAndDeleted() throws Exception
	{
		// An empty document, so the placed image is its only content.
		IStatefulMXMLModel model = doc.open("");
		File png = new File(Files.createTempDirectory("lib").toFile(), "photo.png");
		// An 8×6 RGB PNG; the width is checked again after compression in a later test.
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", png);
		ImportManager manager = new ImportManager();
		// copyToAssetsFolder is bracketed by PreImport and PostImport, as in asset().
		manager.PreImport();
		assertTrue(manager.copyToAssetsFolder(png, true).isOK());
		manager.PostImport();
		IFile asset = doc.project.getFile("src/assets/images/photo.png");
		assertTrue(asset.exists());
		// Library commands name an asset by its absolute file system path.
		String path = asset.getLocation().toOSString();

		// Places the asset at x 10, y 20 in the open document.
		call("librarycommands.createAssetInstance", str(path), "<false/><number>10</number><number>20</number><true/>");
		String text = text(model);
		assertTrue(text.contains("<s:BitmapImage") && text.contains("photo.png") && text.contains("x=\"10\""), text);

		// Only the new file name is given; the file stays in its folder.
		call("librarycommands.renameAsset", str(path), str("sky.png"));
		assertFalse(asset.exists());
		IFile renamed = doc.project.getFile("src/assets/images/sky.png");
		assertTrue(renamed.exists(), "the file is renamed");
		assertTrue(text(model).contains("sky.png") && !text(model).contains("photo.png"), "and its uses: " + text(model));

		// The renamed file is deleted by its new path.
		call("librarycommands.deleteAsset", str(renamed.getLocation().toOSString()));
		assertFalse(renamed.exists());
		assertFalse(text(model).contains("BitmapImage"), "the images using it go with it: " + text(model));
	}

	/** An image imported into the project's assets, as the library's import does. */
	private IFile asset(String name) throws Exception
	{
		// Each call makes its own temporary folder, so sources with different names never meet
		// before copying.
		File png = new File(Files.createTempDirectory("lib").toFile(), name);
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", png);
		ImportManager manager = new ImportManager();
		manager.PreImport();
		assertTrue(manager.copyToAssetsFolder(png, true).isOK());
		manager.PostImport();
		// Returns the handle at the expected path without checking that it exists; callers assert
		// that where it matters.
		return doc.project.getFile("src/assets/images/" + name);
	}

	/** An instance of the library's red.png placed in the document and selected. */
	private IFile selectedImage(IStatefulMXMLModel model) throws Exception
	{
		IFile red = asset("red.png");
		call("librarycommands.createAssetInstance", str(red.getLocation().toOSString()), "<false/><number>10</number><number>20</number><true/>");
		// In an empty document the placed image is the root's first non-attribute child.
		IMXMLItem image = model.getRoot().getNonAttributeChildren().get(0);
		// Selects it through the design stack command, passing the item as element 0 of an array.
		call("designstackcommands.setSelection", "<number>0</number>", "<array>" + prop("0", node(image, model)) + "</array>");
		return red;
	}

	@Test
	public void aSelectedImageIsLinkedAndEmbeddedAgain() throws Exception
	{
		IStatefulMXMLModel model = doc.open("");
		IFile red = selectedImage(model);
		assertEquals("<true/>", call("hudcommands.canConvertSelectionToLinkedImage"));
		// The warning dialog is answered, with an empty answer, before the command that opens it.
		answerDialog("ConvertToLinkedAssetWarning", "");
		call("hudcommands.convertSelectionToLinkedImage");
		assertTrue(text(model).contains("source=\"assets/images/red.png\""), "linked: " + text(model));
		assertEquals("<true/>", call("librarycommands.isAssetExternalized", str(red.getLocation().toOSString())));
		// This call turns the link back into an @Embed source with a path from the project root.
		ExternalizedAssetManager.getInstance().externalizeAsset(red, false, false);
		assertTrue(text(model).contains("source=\"@Embed('/assets/images/red.png')\""), "embedded: " + text(model));
	}

	@Test
	public void aSelectedImageIsCompressedToAJpegItsUsesFollow() throws Exception
	{
		IStatefulMXMLModel model = doc.open("");
		IFile red = selectedImage(model);
		assertEquals("<true/>", call("hudcommands.canCompressSelection"));
		// The compression dialog is answered with a value of 50.
		answerDialog("AssetCompressionSettings", "<object>" + prop("compressionValue", "<number>50</number>") + "</object>");
		call("hudcommands.compressSelection");
		// The JPEG goes beside the PNG with 1 appended to the base name: red.png → red1.jpg.
		IFile jpg = doc.project.getFile("src/assets/images/red1.jpg");
		// Same width as the 8-pixel source.
		assertTrue(jpg.exists() && ImageIO.read(jpg.getLocation().toFile()).getWidth() == 8, "a JPEG copy beside the image");
		assertTrue(text(model).contains("red1.jpg") && !text(model).contains("red.png"), "the image uses it: " + text(model));
	}

	@Test
	public void aComponentIsInsertedAnAssetDuplicatedFiledAndAnImageReplacedWithAnother() throws Exception
	{
		IStatefulMXMLModel model = doc.open("");
		IFile red = asset("red.png"), blue = asset("blue.png");
		// The CheckBox becomes the root's first child, so the image placed later sits at index 1.
		call("librarycommands.createComponentInstance", str("spark.components.CheckBox"), "<false/><number>5</number><number>5</number><true/>");
		assertTrue(text(model).contains("<s:CheckBox"), text(model));
		LibraryCommands.getInstance().duplicateAsset(red.getLocation().toOSString());
		// A duplicate gets Copy and a number: red.png → redCopy1.png.
		assertTrue(doc.project.getFile("src/assets/images/redCopy1.png").exists(), "the copy beside the asset");
		// createFolder takes the parent folder's path, and the new folder is named after it with a
		// number: images → imagesFolder1.
		call("librarycommands.createFolder", str(red.getParent().getLocation().toOSString()));
		assertTrue(doc.project.getFolder("src/assets/images/imagesFolder1").exists(), "a new folder in the folder");

		call("librarycommands.createAssetInstance", str(red.getLocation().toOSString()), "<false/><number>10</number><number>20</number><true/>");
		IMXMLItem image = model.getRoot().getNonAttributeChildren().get(1);
		call("designstackcommands.setSelection", "<number>0</number>", "<array>" + prop("0", node(image, model)) + "</array>");
		// The asset chooser is answered with blue.png's path relative to src before the menu item
		// opens it.
		answerDialog("AssetSelector", "<object>" + prop("path", str("assets/images/blue.png")) + "</object>");
		ReplaceWithAssetMenuItem.getInstance().execute();
		assertTrue(text(model).contains("blue.png") && !text(model).contains("red.png"), "the image shows the other asset: " + text(model));
		assertTrue(blue.exists());
	}

	@Test
	public void aLibraryPackageIsExportedAndImportedIntoAnotherProject() throws Exception
	{
		doc.open("");
		asset("red.png");
		// A component with one text in DejaVu Sans and one in Gone Font, which the resolver is
		// asked to map later.
		doc.project.getFile("src/Tag.mxml").create(new java.io.ByteArrayInputStream(("<s:Group xmlns:fx=\"http://ns.adobe.com/mxml/2009\" "
			+ "xmlns:s=\"library://ns.adobe.com/flex/spark\"><s:RichText text=\"Hi\" fontFamily=\"DejaVu Sans\"/><s:RichText text=\"Ho\" fontFamily=\"Gone Font\"/></s:Group>").getBytes("UTF-8")), true, null);
		// The private data model is loaded before the export.
		ThermoProjectPrivateDataManager.getInstance().getPrivateDataModel(doc.project);
		File fxpl = new File(Files.createTempDirectory("fxpl").toFile(), "Parts.fxpl");
		ExportLibraryAction.getInstance().doExport(fxpl.getPath());
		assertTrue(fxpl.exists(), "the package is written");
		// After closing and opening again, doc.project is the project the package is imported
		// into.
		doc.close();
		doc.open("");
		// The private data file is taken before the import, to show afterwards that the fonts were
		// merged into it rather than into a PrivateData1.mxml.
		IFile data = ThermoProjectPrivateDataManager.getInstance().getPrivateDataFile(doc.project);
		ThermoProjectPrivateDataManager.getInstance().getPrivateDataModel(doc.project);
		ImportLibraryAction.getInstance().doImport(fxpl.getPath());
		assertNull(ImportLibraryAction.getInstance().getLastError_forTesting());
		assertTrue(doc.project.getFile("src/assets/images/red.png").exists(), "its asset is in the other project");
		assertFalse(doc.project.getFile("src/PrivateData1.mxml").exists(), "one private data file");
		assertTrue(new String(data.getContents(true).readAllBytes(), "UTF-8").contains("postScriptName=\"DejaVuSans\""), "the library's fonts merged in it");
		// a font not installed here reaches the resolver too, which maps it by a library font map's PostScript name
		ThermoFontManager fonts = new ThermoFontManager(doc.project);
		fonts.setFontResolveHander(new ThermoLibraryImportFontHandler(doc.project));
		// Gone Font is mapped to the PostScript name DejaVuSans.
		fonts.resolveLibraryFonts(java.util.Collections.singleton(doc.project.getFile("src/Tag.mxml")), java.util.Collections.singleton(new FontMapEntry("Gone Font", "normal", "normal", "DejaVuSans")));
		assertTrue(new String(data.getContents(true).readAllBytes(), "UTF-8").contains("Gone Font"), "and the font it maps");
		ProjectModelSharingAdapter adapter = ProjectModelSharingAdapter.getAdapter(UIModel.getInstance().getCurrentActionScriptProject());
		String tag = null;
		// Keeps the sharing id of the last descriptor named Tag; tag stays null if there is none.
		for (ComponentDescriptor c : adapter.getAllDescriptors())
			tag = c.getDisplayName().equals("Tag") ? adapter.getSharingId(c) : tag;
		assertEquals("<false/>", call("librarycommands.isAvailableComponentName", str(tag), str("Tag")), "the name of a component is in use");
		doc.project.getFile("src/Card.mxml").create(new java.io.ByteArrayInputStream("<s:Group xmlns:s=\"library://ns.adobe.com/flex/spark\"/>".getBytes("UTF-8")), true, null);
		// An empty name and Card, the file just created, are both refused.
		for (String name : new String[] { "", "Card" })
			assertEquals("<false/>", call("librarycommands.isValidComponentFileName", str(tag), str(name)), "refused: '" + name + "'");
		// Renaming directly to an empty name throws InvocationTargetException, and Tag.mxml stays.
		assertThrows(java.lang.reflect.InvocationTargetException.class, () -> LibraryCommands.getInstance().renameComponent(doc.project.getFile("src/Tag.mxml"), ""));
		assertTrue(doc.project.getFile("src/Tag.mxml").exists(), "nothing is renamed");
		// Badge is free, so it is accepted and then used for the rename.
		assertEquals("<true/>", call("librarycommands.isValidComponentFileName", str(tag), str("Badge")));
		call("librarycommands.renameComponent", str(tag), str("Badge"));
		assertTrue(doc.project.getFile("src/Badge.mxml").exists(), "a free name renames");
	}
}
