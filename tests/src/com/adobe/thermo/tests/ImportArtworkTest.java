package com.adobe.thermo.tests;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adobe.flexbuilder.designmodel.DesignModelSelection;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.project.IFlexProject;
import com.adobe.flexide.fcproject.FCProjectCreator;
import com.adobe.flexide.playerview.PlayerViewer;
import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.core.clipboard.ThermoClipboardContext;
import com.adobe.thermo.core.flashviews.FlexDialogTracker;
import com.adobe.thermo.core.remoteobject.RemotingManager;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.importnativeartwork.ImportArtworkPlugin;
import com.adobe.thermo.importnativeartwork.clipboard.FireworksTransfer;
import com.adobe.thermo.importnativeartwork.importer.ImportManager;
import com.adobe.thermo.importnativeartwork.importer.ImportResult;
import com.adobe.thermo.undo.ThermoUndoSystem;
import com.adobe.thermo.models.UIModel;

/** Artwork and assets imported into a new project or the open document, and pasted. */
public class ImportArtworkTest
{
	private static final String FXG = "<?xml version=\"1.0\"?>\n<Graphic version=\"2.0\" xmlns=\"http://ns.adobe.com/fxg/2008\">\n"
		+ "\t<Rect width=\"30\" height=\"20\"><fill><SolidColor color=\"#FF0000\"/></fill></Rect>\n</Graphic>\n";
	private static int count;
	private IProject project;
	private File dir;

	private static ArtBoardPart part;

	@BeforeAll
	static void register() throws Exception
	{
		RemotingManager.getInstance().registerImplementation("dialogTracker", FlexDialogTracker.getInstance(), "FlexDialogTracker");
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		if (page.getPerspective() == null)
			page.setPerspective(PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId("org.eclipse.ui.resourcePerspective"));
		part = (ArtBoardPart)page.showView("com.adobe.thermo.artboard.ArtBoardPart");
	}

	/** The art board's movie reports it is loaded. */
	private static void movieLoaded()
	{
		try
		{
			TestDocument.movieLoaded(PlayerViewer.getLatest());
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/** The art board is ready for the document just opened. */
	private static void ready() throws Exception
	{
		TestDocument.artBoardReady(part);
	}

	@AfterEach
	void close() throws CoreException
	{
		WorkspaceManager.getInstance().close();
		if (project != null)
			project.delete(true, true, null);
	}

	private File file(String name, byte[] data) throws IOException
	{
		if (dir == null)
			dir = Files.createTempDirectory("art").toFile();
		File f = new File(dir, name);
		Files.write(f.toPath(), data);
		return f;
	}

	private static byte[] png(int w, int h, Color c) throws IOException
	{
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/**
	 * A PSD of 40x30 with two RGB layers: "Back" (all of it, blue) and "Dot" (10x10 at 5,5, red); in a grey
	 * document (as ImageMagick writes one), the layer data compressed as given (0 raw).
	 */
	private static byte[] psd(boolean grey, int compression) throws IOException
	{
		int[][] rects = { { 0, 0, 30, 40 }, { 5, 5, 15, 15 } };
		int[][] colors = { { 0, 0, 255 }, { 255, 0, 0 } };
		String[] names = { "Back", "Dot" };
		ByteArrayOutputStream info = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(info);
		o.writeShort(2);
		for (int l = 0; l < 2; l++)
		{
			int[] r = rects[l];
			int n = (r[2] - r[0]) * (r[3] - r[1]);
			for (int v : r)
				o.writeInt(v);
			o.writeShort(4);
			for (int ch = -1; ch < 3; ch++)
			{
				o.writeShort(ch);
				o.writeInt(2 + n);
			}
			o.writeBytes("8BIMnorm");
			o.write(new byte[] { (byte)255, 0, 0, 0 });
			int nameLen = (names[l].length() + 4) / 4 * 4;
			o.writeInt(8 + nameLen);
			o.writeInt(0);
			o.writeInt(0);
			o.writeByte(names[l].length());
			o.writeBytes(names[l]);
			o.write(new byte[nameLen - 1 - names[l].length()]);
		}
		for (int l = 0; l < 2; l++)
		{
			int n = (rects[l][2] - rects[l][0]) * (rects[l][3] - rects[l][1]);
			for (int ch = -1; ch < 3; ch++)
			{
				o.writeShort(compression);
				byte[] plane = new byte[n];
				java.util.Arrays.fill(plane, (byte)(ch < 0 ? 255 : colors[l][ch]));
				o.write(plane);
			}
		}
		if (info.size() % 2 != 0)
			o.writeByte(0);
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(all);
		d.writeBytes("8BPS");
		d.writeShort(1);
		d.write(new byte[6]);
		d.writeShort(grey ? 1 : 3);
		d.writeInt(30);
		d.writeInt(40);
		d.writeShort(8);
		d.writeShort(grey ? 1 : 3);
		d.writeInt(0);
		d.writeInt(0);
		d.writeInt(info.size() + 8);
		d.writeInt(info.size());
		info.writeTo(d);
		d.writeInt(0);
		d.writeShort(0);
		for (int ch = 0; ch < (grey ? 1 : 3); ch++)
			for (int i = 0; i < 1200; i++)
				d.writeByte(i % 40 >= 5 && i % 40 < 15 && i / 40 >= 5 && i / 40 < 15 ? colors[1][ch] : colors[0][ch]);
		return all.toByteArray();
	}

	/** An Illustrator file as the PDF it is compatible with: one 100x50 page with a red rectangle. */
	private static byte[] ai()
	{
		String[] objects = { "<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
			"<</Type/Page/Parent 2 0 R/MediaBox[0 0 100 50]/Contents 4 0 R>>", "<</Length 24>>stream\n1 0 0 rg 10 10 50 20 re f\nendstream" };
		StringBuilder b = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 5\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++)
		{
			xref.append(String.format("%010d 00000 n \n", b.length()));
			b.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int start = b.length();
		b.append(xref).append("trailer\n<</Size 5/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
		return b.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	private IFlexProject newProject(boolean mainApp) throws Exception
	{
		IFlexProject p = FCProjectCreator.createProject("Art" + count++, mainApp);
		project = p.getProject();
		return p;
	}

	private IStatefulMXMLModel openDocument() throws Exception
	{
		IFlexProject p = newProject(true);
		WorkspaceManager.getInstance().open(p.getMainApplication());
		ready();
		return UIModel.getInstance().getCurrentMXMLModel();
	}

	private static String text(IStatefulMXMLModel model)
	{
		return model.getBaseModel().getTextProvider().getText();
	}

	private static int occurrences(String s, String part)
	{
		int n = 0;
		for (int i = s.indexOf(part); i >= 0; i = s.indexOf(part, i + 1))
			n++;
		return n;
	}

	private List<IResource> files(String path) throws CoreException
	{
		List<IResource> r = new ArrayList<IResource>();
		IFolder f = project.getFolder(path);
		if (f.exists())
			for (IResource m : f.members())
				r.add(m);
		return r;
	}

	@Test
	public void newProjectFromArtworkFillsTheMainApplication() throws Throwable
	{
		Object[][] cases = { { "layers.psd", psd(false, 0), 2 }, { "photo.png", png(20, 10, Color.GREEN), 1 }, { "shape.fxg", FXG.getBytes(StandardCharsets.UTF_8), 0 },
			{ "art.ai", ai(), 1 } };
		for (Object[] c : cases)
		{
			File art = file((String)c[0], (byte[])c[1]);
			ImportManager manager = new ImportManager();
			manager.PreImport();
			assertTrue(ImportManager.isSupportedFileType(art));
			Map<String, Object> options = new HashMap<String, Object>();
			assertTrue(manager.getImportOptionsFromUser(art, true, false, options), "the options dialog answers OK: " + c[0]);
			options.put("nonVisLayers", 1);
			IFlexProject p = newProject(false);
			// the FXG import lays out its document on an offscreen surface of the art board, whose movie starts then
			Display.getCurrent().timerExec(500, ImportArtworkTest::movieLoaded);
			assertTrue(manager.importArtworkWithProgress(art, p, options, null).isOK(), "imported: " + c[0]);
			ready();
			manager.PostImport();
			String main = new String(p.getMainApplication().getContents(true).readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(occurrences(main, "BitmapImage") >= (Integer)c[2], c[0] + ": " + main);
			if (c[0].equals("shape.fxg"))
				assertTrue(main.contains("Rect"), main);
			assertEquals(p.getMainApplication(), WorkspaceManager.getInstance().getCurrentFile(), "the new document is open");
			close();
		}
	}

	@Test
	public void importIntoTheOpenDocumentSelectsTheNewItemsAndUndoesAtOnce() throws Exception
	{
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		ImageIO.write(ImageIO.read(new java.io.ByteArrayInputStream(png(8, 8, Color.BLUE))), "jpg", jpg);
		ByteArrayOutputStream gif = new ByteArrayOutputStream();
		ImageIO.write(ImageIO.read(new java.io.ByteArrayInputStream(png(8, 8, Color.BLUE))), "gif", gif);
		Object[][] cases = { { "layers.psd", psd(false, 0), "BitmapImage" }, { "grey.psd", psd(true, 0), "BitmapImage" }, { "photo.png", png(20, 10, Color.GREEN), "BitmapImage" },
			{ "photo.jpg", jpg.toByteArray(), "BitmapImage" }, { "shape.fxg", FXG.getBytes(StandardCharsets.UTF_8), "Rect" },
			{ "movie.swf", "FWS\u0009".getBytes(StandardCharsets.ISO_8859_1), "SWFLoader" }, { "sound.mp3", new byte[] { 'I', 'D', '3', 3, 0 }, null }, { "art.ai", ai(), "BitmapImage" },
			{ "anim.gif", gif.toByteArray(), "BitmapImage" }, { "clip.flv", new byte[] { 'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0 }, "VideoPlayer" } };
		List<String> failed = new ArrayList<String>();
		for (Object[] c : cases)
		try
		{
			IStatefulMXMLModel model = openDocument();
			String before = text(model);
			ImportResult result = new ImportManager().importArtworkIntoCurrentModel(file((String)c[0], (byte[])c[1]));
			assertTrue(result.isOK(), c[0] + ": " + result.status);
			String after = text(model);
			if (c[2] == null)
				assertEquals(1, files("src/assets/media").size(), "the sound is copied to the media assets");
			else
			{
				assertTrue(after.contains((String)c[2]), c[0] + ": " + after);
				assertFalse(WorkspaceManager.getInstance().getSelection(model).isEmpty(), "the new items are selected: " + c[0]);
			}
			assertEquals(1, occurrences(after, "<?xml"), "the document keeps its one prolog: " + c[0]);
			if (c[0].equals("layers.psd"))
			{
				// the saved document shows the two layers, each a bitmap of the project's assets
				WorkspaceManager.getInstance().saveModelForProjectFile(model);
				String saved = new String(model.getFile().getContents(true).readAllBytes(), StandardCharsets.UTF_8);
				java.util.regex.Matcher m = java.util.regex.Pattern.compile("source=\"@Embed\\('([^']*)'\\)\"").matcher(saved);
				List<String> sources = new ArrayList<String>();
				while (m.find())
					sources.add(m.group(1));
				assertEquals(2, sources.size(), saved);
				for (String source : sources)
					assertTrue(project.getFile("src" + source).exists(), source);
				assertTrue(saved.contains("d:userLabel=\"Dot\" x=\"5\" y=\"5\""), saved);
			}
			assertTrue(ThermoUndoSystem.getInstance().getHistory().undo(ThermoUndoSystem.getContext(), null, null).isOK());
			assertEquals(before, text(model), "one undo step takes the import back: " + c[0]);
			if (c[0].equals("layers.psd"))
				assertEquals("[]", files("src/assets/images/layers").toString(), "and its bitmaps");
			close();
		}
		catch (Throwable t)
		{
			failed.add(t.toString());
			close();
		}
		assertEquals("[]", failed.toString());
	}

	@Test
	public void assetsAreCopiedUnderUniqueNamesWithinTheLimits() throws Exception
	{
		openDocument();
		File photo = file("photo.png", png(20, 10, Color.GREEN));
		ImportManager manager = new ImportManager();
		assertTrue(manager.copyToAssetsFolder(photo, true).isOK());
		assertTrue(manager.copyToAssetsFolder(photo, true).isOK());
		List<IResource> images = files("src/assets/images");
		assertEquals(2, images.size(), images.toString());
		assertNotEquals(images.get(0).getName(), images.get(1).getName());

		assertFalse(manager.copyToAssetsFolder(file("wide.png", png(4001, 1, Color.RED)), true).isOK(), "a side over 4000 pixels is refused");
		assertFalse(manager.copyToAssetsFolder(file("big.png", png(2100, 2100, Color.RED)), true).isOK(), "over 4 megapixels is refused");
		assertEquals(2, files("src/assets/images").size());

		IStatefulMXMLModel model = UIModel.getInstance().getCurrentMXMLModel();
		String before = text(model);
		assertFalse(manager.importArtworkIntoCurrentModel(file("notes.txt", "text".getBytes(StandardCharsets.UTF_8))).isOK(), "an unsupported type is refused");
		assertFalse(manager.importArtworkIntoCurrentModel(file("wide2.png", png(4001, 1, Color.RED))).isOK(), "the document refuses an image over the limits too");
		assertEquals(before, text(model));
		assertEquals(2, files("src/assets/images").size());
	}

	@Test
	public void aFailedImportTakesItsAssetsFolderAway() throws Exception
	{
		openDocument();
		ImportManager manager = new ImportManager();
		assertFalse(manager.importArtworkIntoCurrentModel(file("broken.psd", psd(false, 1))).isOK(), "raw layer data said to be RLE");
		assertFalse(project.getFolder("src/assets/images/broken").getLocation().toFile().exists());
		assertTrue(manager.importArtworkIntoCurrentModel(file("photo.png", png(20, 10, Color.GREEN))).isOK(), "the next import makes its folders");
	}

	private static void clip(Object data, Transfer transfer)
	{
		Clipboard c = new Clipboard(Display.getCurrent());
		c.setContents(new Object[] { data }, new Transfer[] { transfer });
		c.dispose();
	}

	@Test
	public void plainTextPastesAsRichText() throws Exception
	{
		assertNotNull(ImportArtworkPlugin.getDefault(), "the activator registers the clipboard helper");
		IStatefulMXMLModel model = openDocument();
		clip("first line\r\nsecond", TextTransfer.getInstance());
		assertTrue(model.canPaste());
		model.paste(model.getInsertionPositionProvider().getInsertionPosition());
		String after = text(model);
		assertTrue(after.contains("RichText") && after.contains("first line  second"), after);

		clip(png(12, 12, Color.ORANGE), FireworksTransfer.getInstance());
		assertTrue(model.canPaste());
		DesignModelSelection pasted = model.paste(model.getInsertionPositionProvider().getInsertionPosition());
		assertTrue(text(model).contains("BitmapImage"), text(model));
		assertFalse(pasted.isEmpty());
	}

	@Test
	public void itemsCopiedInAnotherContextAreNotPasted() throws Exception
	{
		assertNotNull(ImportArtworkPlugin.getDefault());
		IStatefulMXMLModel model = openDocument();
		clip("text", TextTransfer.getInstance());
		model.paste(model.getInsertionPositionProvider().getInsertionPosition());
		model.copy(java.util.Collections.singletonList((com.adobe.flexbuilder.mxmlmodel.IMXMLItem)model.getRoot().getNonAttributeChildren().get(0)), null);
		assertTrue(model.canPaste());
		assertEquals(1, model.paste(model.getInsertionPositionProvider().getInsertionPosition()).size(), "a copy of this context pastes");
		assertEquals(2, occurrences(text(model), "RichText"));
		ThermoClipboardContext.clear();
		assertFalse(model.canPaste(), "a new context (a new project) refuses what was copied before");
		assertTrue(model.paste(model.getInsertionPositionProvider().getInsertionPosition()).isEmpty());
		assertEquals(2, occurrences(text(model), "RichText"));
	}
}
