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

/** 002's jobs of an external editor with reimport, the component library and font embedding. */
public class EditLibraryFontsTest
{
	private static final String EDITOR = "thermo.bridgetalk.illustrator-15.1";

	@Test
	public void externalEditIsReimported() throws Exception
	{
		Path script = Files.createTempFile("editor", ".sh");
		Files.writeString(script, "#!/bin/sh\nsed -i 's/#FF0000/#00AA00/' \"$1\"\n");
		script.toFile().setExecutable(true);
		System.setProperty(EDITOR, script.toString());
		Doc002 doc = new Doc002();
		try
		{
			IStatefulMXMLModel model = doc.open("<s:Rect id=\"box\" x=\"10\" y=\"10\" width=\"50\" height=\"40\"><s:fill><s:SolidColor color=\"#FF0000\"/></s:fill></s:Rect>");
			WorkspaceManager.getInstance().setSelection(model, Collections.singletonList((IInstance)model.findItemByID("box")));
			assertTrue(EditInAICS5MenuItem.getInstance().computeEnabled());
			EditInAICS5MenuItem.getInstance().execute();
			for (long end = System.currentTimeMillis() + 20000; !Doc002.text(model).contains("#00AA00") && System.currentTimeMillis() < end;)
				if (!Display.getCurrent().readAndDispatch())
					Display.getCurrent().sleep();
			String text = Doc002.text(model);
			assertTrue(text.contains("<s:SolidColor color=\"#00AA00\"/>"), text);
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
		Doc002 doc = new Doc002();
		try
		{
			IStatefulMXMLModel model = doc.open("");
			String rows = Doc002.call("componentlibrarycommands.getCommonComponentLibraryData");
			assertTrue(rows.contains("<string>spark.components.Button</string>") && rows.contains("<string>Pie Chart</string>"), rows);
			PlayerViewer.getLatest().getExternalPlayer().handleRequest("<invoke name=\"addNewObject\" returntype=\"xml\"><arguments>"
				+ String.join("", Doc002.str("object"), Doc002.str("com.adobe.thermo.componentlibrary.ComponentLibraryCommands"), Doc002.str("50"),
					Doc002.str("120"), Doc002.str("NativeComponentLibrary"), Doc002.str("spark.components.Button"), Doc002.str("Button"), Doc002.str("Button"))
				+ "</arguments></invoke>");
			Doc002.idle();
			String text = Doc002.text(model);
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
		Doc002 doc = new Doc002();
		try
		{
			IStatefulMXMLModel model = doc.open("");
			int placed = 0;
			for (IComponentLibrary library : ComponentLibraryManager.getInstance().getLibraries())
				for (ILibraryComponent c : library instanceof FPOComponentLibrary ? library.getComponents() : new ArrayList<ILibraryComponent>())
				{
					PlayerViewer.getLatest().getExternalPlayer().handleRequest("<invoke name=\"addNewObject\" returntype=\"xml\"><arguments>" + String.join("",
						Doc002.str("object"), Doc002.str(ComponentLibraryCommands.class.getName()), Doc002.str("10"), Doc002.str("10"), Doc002.str(library.getName()),
						Doc002.str(c.getQualifiedName()), Doc002.str(c.getUIFriendlyName()), Doc002.str(c.getComponentName())) + "</arguments></invoke>");
					Doc002.idle();
					List<IMXMLItem> items = model.getRoot().getNonAttributeChildren();
					assertTrue(items.size() == ++placed && items.get(placed - 1) instanceof IComponentInstance, c.getComponentName() + " places an item: " + Doc002.text(model));
				}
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
		Doc002 doc = new Doc002();
		try
		{
			doc.open("<s:RichText id=\"t\" x=\"20\" y=\"20\" text=\"Hello\" fontFamily=\"DejaVu Sans\"/>");
			String font = "<object>" + Doc002.prop("postScriptName", Doc002.str("DejaVuSans")) + Doc002.prop("fontFamily", Doc002.str("DejaVu Sans"))
				+ Doc002.prop("fontWeight", Doc002.str("normal")) + Doc002.prop("fontStyle", Doc002.str("normal"))
				+ Doc002.prop("url", Doc002.str("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf")) + Doc002.prop("embedFont", "<true/>")
				+ Doc002.prop("charRangeIdArray", "<array>" + Doc002.prop("0", Doc002.str("basicLatin")) + "</array>")
				+ Doc002.prop("cssStr", Doc002.str("U+0020-007E")) + "</object>";
			Doc002.answerDialog("FontEmbeddingDialog", "<object>" + Doc002.prop("fontList", "<array>" + Doc002.prop("0", font) + "</array>") + "</object>");
			Doc002.call("fontcommands.showFontEmbeddingDlg");
			String data = new String(doc.project.getFile("src/PrivateData.mxml").getContents(true).readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(data.contains("<d:FontFace fontFamily=\"DejaVu Sans\"") && data.contains("unicodeRange=\"U+0020-007E\""), data);
		}
		finally
		{
			doc.close();
		}
	}
}
