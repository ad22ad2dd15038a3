/*
 * Covers three jobs that reach outside the document: an external editor whose change is
 * reimported, placing items from the component library, and writing embedded fonts into the
 * project's private data. Each test opens its own TestDocument and closes it in finally, so the
 * tests do not depend on each other. The external edit and library placement both wait, by pumping
 * the SWT event queue, for asynchronous work to reach the model.
 */
package com.adobe.thermo.tests;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexide.playerview.PlayerViewer;
import com.adobe.thermo.componentlibrary.ComponentLibraryCommands;
import com.adobe.thermo.componentlibrary.FPOComponentLibrary;
import com.adobe.thermo.core.workspace.ComponentLibraryManager;
import com.adobe.thermo.core.workspace.IComponentLibrary;
import com.adobe.thermo.core.workspace.ILibraryComponent;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.editincs.EditInAICS5MenuItem;

/** The jobs of an external editor with reimport, the component library and font embedding. */
public class EditLibraryFontsTest
{
	/**
	 * The test points this system property at its own script so the menu item runs that script as
	 * the editor; finally clears it again.
	 */
	private static final String EDITOR = "thermo.bridgetalk.illustrator-15.1";

	@Test
	public void externalEditIsReimported() throws Exception
	{
		Path script = Files.createTempFile("editor", ".sh");
		// The script rewrites the file it is given as its first argument in place, changing the
		// fill color #FF0000 to #00AA00.
		Files.writeString(script, "#!/bin/sh\nsed -i 's/#FF0000/#00AA00/' \"$1\"\n");
		script.toFile().setExecutable(true);
		System.setProperty(EDITOR, script.toString());
		TestDocument doc = new TestDocument();
		try
		{
			IStatefulMXMLModel model = doc.open("<s:Rect id=\"box\" x=\"10\" y=\"10\" width=\"50\" height=\"40\"><s:fill><s:SolidColor color=\"#FF0000\"/></s:fill></s:Rect>");
			// The menu item works on the selection, so the rect must be selected before it can be
			// enabled.
			WorkspaceManager.getInstance().setSelection(model, Collections.singletonList((IInstance)model.findItemByID("box")));
			assertTrue(EditInAICS5MenuItem.getInstance().computeEnabled());
			EditInAICS5MenuItem.getInstance().execute();
			// Pumps SWT events for at most 20 seconds until the reimported color shows up,
			// sleeping whenever the queue is empty so the wait does not spin.
			for (long end = System.currentTimeMillis() + 20000; !TestDocument.text(model).contains("#00AA00") && System.currentTimeMillis() < end;)
				if (!Display.getCurrent().readAndDispatch())
					Display.getCurrent().sleep();
			String text = TestDocument.text(model);
			assertTrue(text.contains("<s:SolidColor color=\"#00AA00\"/>"), text);
			// The fc:id attributes used to match items during the round trip must be removed when
			// the file is reimported.
			assertFalse(text.contains("fc:id"), "the round trip ids stay out of the document: " + text);
		}
		finally
		{
			System.clearProperty(EDITOR);
			doc.close();
		}
	}

	@Test
	public void libraryComponentIsPlaced() throws Exception
	{
		TestDocument doc = new TestDocument();
		try
		{
			IStatefulMXMLModel model = doc.open("");
			// The common library's rows must include both a Spark class name and a display name.
			String rows = TestDocument.call("componentlibrarycommands.getCommonComponentLibraryData");
			assertTrue(rows.contains("<string>spark.components.Button</string>") && rows.contains("<string>Pie Chart</string>"), rows);
			// The addNewObject arguments are "object", the command class, x 50, y 120, the library
			// name, the qualified class, the friendly name and the component name.
			PlayerViewer.getLatest().getExternalPlayer().handleRequest("<invoke name=\"addNewObject\" returntype=\"xml\"><arguments>"
				+ String.join("", TestDocument.str("object"), TestDocument.str("com.adobe.thermo.componentlibrary.ComponentLibraryCommands"), TestDocument.str("50"),
					TestDocument.str("120"), TestDocument.str("NativeComponentLibrary"), TestDocument.str("spark.components.Button"), TestDocument.str("Button"), TestDocument.str("Button"))
				+ "</arguments></invoke>");
			TestDocument.idle();
			String text = TestDocument.text(model);
			assertTrue(text.contains("<s:Button label=\"Button\" x=\"50\" y=\"120\"/>"), text);
		}
		finally
		{
			doc.close();
		}
	}

	@Test
	public void everyPlaceholderOfTheLibraryPlacesAnItem() throws Exception
	{
		TestDocument doc = new TestDocument();
		try
		{
			IStatefulMXMLModel model = doc.open("");
			int placed = 0;
			// Only FPOComponentLibrary contributes items; every other library yields an empty list
			// and is skipped.
			for (IComponentLibrary library : ComponentLibraryManager.getInstance().getLibraries())
				for (ILibraryComponent c : library instanceof FPOComponentLibrary ? library.getComponents() : new ArrayList<ILibraryComponent>())
				{
					PlayerViewer.getLatest().getExternalPlayer().handleRequest("<invoke name=\"addNewObject\" returntype=\"xml\"><arguments>" + String.join("",
						TestDocument.str("object"), TestDocument.str(ComponentLibraryCommands.class.getName()), TestDocument.str("10"), TestDocument.str("10"), TestDocument.str(library.getName()),
						TestDocument.str(c.getQualifiedName()), TestDocument.str(c.getUIFriendlyName()), TestDocument.str(c.getComponentName())) + "</arguments></invoke>");
					TestDocument.idle();
					List<IMXMLItem> items = model.getRoot().getNonAttributeChildren();
					// placed is raised inside the condition, so each placement must add exactly
					// one root child and that newest child must be a component instance.
					assertTrue(items.size() == ++placed && items.get(placed - 1) instanceof IComponentInstance, c.getComponentName() + " places an item: " + TestDocument.text(model));
				}
			// The total pins the number of placeholders the libraries offer, so adding or removing
			// one changes this count.
			assertEquals(12, placed);
		}
		finally
		{
			doc.close();
		}
	}

	@Test
	public void fontEmbeddingWritesTheFontFace() throws Exception
	{
		TestDocument doc = new TestDocument();
		try
		{
			doc.open("<s:RichText id=\"t\" x=\"20\" y=\"20\" text=\"Hello\" fontFamily=\"DejaVu Sans\"/>");
			// One font record: its names, the path to its TrueType file, the embed flag, and the
			// basic Latin range as an id and as a CSS range.
			String font = "<object>" + TestDocument.prop("postScriptName", TestDocument.str("DejaVuSans")) + TestDocument.prop("fontFamily", TestDocument.str("DejaVu Sans"))
				+ TestDocument.prop("fontWeight", TestDocument.str("normal")) + TestDocument.prop("fontStyle", TestDocument.str("normal"))
				+ TestDocument.prop("url", TestDocument.str("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf")) + TestDocument.prop("embedFont", "<true/>")
				+ TestDocument.prop("charRangeIdArray", "<array>" + TestDocument.prop("0", TestDocument.str("basicLatin")) + "</array>")
				+ TestDocument.prop("cssStr", TestDocument.str("U+0020-007E")) + "</object>";
			// The dialog's answer is queued before the command that opens it, so the dialog closes
			// with this font list.
			TestDocument.answerDialog("FontEmbeddingDialog", "<object>" + TestDocument.prop("fontList", "<array>" + TestDocument.prop("0", font) + "</array>") + "</object>");
			TestDocument.call("fontcommands.showFontEmbeddingDlg");
			String data = new String(doc.project.getFile("src/PrivateData.mxml").getContents(true).readAllBytes(), StandardCharsets.UTF_8);
			// The embedded font shows up as a FontFace in PrivateData.mxml, carrying the same
			// Unicode range.
			assertTrue(data.contains("<d:FontFace fontFamily=\"DejaVu Sans\"") && data.contains("unicodeRange=\"U+0020-007E\""), data);
		}
		finally
		{
			doc.close();
		}
	}
}
