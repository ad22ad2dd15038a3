/*
 * Checks the component commands against a shared MAIN document whose project lives for the whole
 * class: converting selected artwork to a custom component, a skin or an optimized graphic,
 * editing it in place, breaking it apart, assigning and unassigning skin parts, and making list
 * items dynamic. Most commands are sent as remoting requests, through call here or
 * TestDocument.call, and are checked by reading back the serialized MXML. Tests that open their
 * own TestDocument must call reopen in finally, so that the class's main file is the current
 * document again for the next test.
 */
package com.adobe.thermo.tests;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.thermo.application.actions.ThermoActionManager;
import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.core.remoteobject.RemotingManager;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.createcomponent.UnassignPartMenuItem;
import com.adobe.thermo.editcomponent.AutoSizeComponentMenuItem;
import com.adobe.thermo.editcomponent.ClipComponentMenuItem;
import com.adobe.thermo.editcomponent.EditComponentMenuItem;
import com.adobe.thermo.editcomponent.ExitEditingMenuItem;
import com.adobe.thermo.editcomponent.MakeFixedOrResizableMenuItem;
import com.adobe.thermo.modelmanipulation.MXMLModelManipulations;
import com.adobe.thermo.models.UIModel;

/**
 * The component jobs: artwork converted to a custom component, a skin or an optimized graphic, edited in place
 * and back, broken apart; skin parts assigned and unassigned; auto-size, clip and resizability of a component; list
 * items made dynamic or static and the lists' design-time data.
 */
public class CreateComponentTest
{
	/**
	 * The group g sits at 5,5 and holds the rects a and b, which the class's tests look up by id.
	 */
	private static final String MAIN = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<s:Application xmlns:fx=\"http://ns.adobe.com/mxml/2009\" xmlns:s=\"library://ns.adobe.com/flex/spark\" width=\"800\" height=\"600\">\n"
			+ "\t<s:Group id=\"g\" x=\"5\" y=\"5\">\n"
			+ "\t\t<s:Rect id=\"a\" x=\"10\" y=\"20\" width=\"100\" height=\"30\"/>\n"
			+ "\t\t<s:Rect id=\"b\" x=\"200\" y=\"100\" width=\"50\" height=\"40\"/>\n"
			+ "\t</s:Group>\n"
			+ "</s:Application>\n";
	/**
	 * Set once in openDocument and shared by every test; closeDocument deletes this project with
	 * all the files the tests made in it.
	 */
	private static IProject project;
	private static IFile main;

	@BeforeAll
	public static void openDocument() throws Exception
	{
		// The project is taken from the opened file, so every file a test creates lands next to
		// MAIN.
		main = TestDocument.openMain("Components", MAIN);
		project = main.getProject();
	}

	@AfterAll
	public static void closeDocument() throws Exception
	{
		// The open document is closed before its project is deleted.
		WorkspaceManager.getInstance().close();
		project.delete(true, null);
	}

	private static IStatefulMXMLModel model()
	{
		// Returns whichever document is current, so after an edit in place this is the component's
		// model, not MAIN's.
		return WorkspaceManager.getInstance().getCurrentModel();
	}

	private static String text(IFile file) throws Exception
	{
		// With force set to true the read goes ahead even when the workspace is out of sync with
		// the disk; the bytes are decoded as UTF-8.
		return new String(file.getContents(true).readAllBytes(), StandardCharsets.UTF_8);
	}

	private static String saved() throws Exception
	{
		// The model is saved first, so the returned text shows edits that so far exist only in
		// memory.
		WorkspaceManager.getInstance().saveModelForProjectFile(model());
		return text(main);
	}

	private static String call(String name, String args)
	{
		// Wraps the raw argument XML in an invoke envelope that asks for an XML reply; commands
		// that return nothing answer "<undefined/>".
		return RemotingManager.getInstance().handleRequest("<invoke name=\"" + name + "\" returntype=\"xml\"><arguments>" + args + "</arguments></invoke>");
	}

	@Test
	public void convertEditInPlaceAndBreakApart() throws Exception
	{
		List<IInstance> items = new ArrayList<IInstance>();
		items.add((IInstance)model().findItemByID("a"));
		items.add((IInstance)model().findItemByID("b"));
		// Both rects must be selected together, because the conversion acts on the current
		// selection.
		WorkspaceManager.getInstance().setSelection(model(), items);
		assertEquals("<undefined/>", call("createcomponentcommands.convertSelectionToCustomComponent", "<string>spark.components.Group</string><false/>"));
		List<IFile> made = new ArrayList<IFile>();
		// Collects every MXML file except MAIN and PrivateData.mxml, which are assumed to be the
		// only ones before the conversion; returning true makes the visitor go down into folders.
		project.accept(r -> { if (r.getType() == IResource.FILE && "mxml".equals(r.getFileExtension()) && !r.equals(main) && !r.getName().equals("PrivateData.mxml")) made.add((IFile)r); return true; });
		// Exactly one new file is expected; a second one would mean the conversion wrote more than
		// one component.
		assertEquals(1, made.size(), made.toString());
		String component = text(made.get(0));
		assertTrue(component.contains("<s:Group") && component.contains("id=\"a\"") && component.contains("id=\"b\""), component);
		String text = saved();
		String name = made.get(0).getName().replace(".mxml", "");
		// The component's name with ".mxml" removed, preceded by a namespace colon and followed by
		// a space, matches its tag in MAIN, where the two rects no longer appear.
		assertTrue(!text.contains("<s:Rect") && text.contains(":" + name + " "), text);

		EditComponentMenuItem.getInstance().execute();
		// The design stack holds MAIN plus the component being edited in place, so its depth is 2,
		// and it drops back to 1 on exit.
		assertEquals(2, WorkspaceManager.getInstance().getDesignStack().size(), "editing the component in place");
		assertEquals(made.get(0), WorkspaceManager.getInstance().getCurrentFile());
		ExitEditingMenuItem.getInstance().execute();
		assertEquals(1, WorkspaceManager.getInstance().getDesignStack().size());
		assertEquals(main, WorkspaceManager.getInstance().getCurrentFile());

		// Breaking apart puts a and b back in MAIN and removes the component's tag; this also
		// leaves MAIN as other tests expect it.
		assertEquals("<undefined/>", call("createcomponentcommands.breakSelectionApart", "<true/>"));
		text = saved();
		assertTrue(text.contains("id=\"a\"") && text.contains("id=\"b\"") && !text.contains(":" + name + " "), text);
	}
	@Test
	public void aSkinOfADeveloperComponentLacksItsRequiredPart() throws Exception
	{
		// Only a handle is made here; the dev folder is created further down, after the snapshot
		// is taken.
		IFile gauge = project.getFolder("src").getFolder("dev").getFile("Gauge.as");
		List<IResource> before = new ArrayList<IResource>();
		// ArrayList.add returns true, so the visitor walks the whole tree and records every
		// resource that exists before this test.
		project.accept(r -> before.add(r));
		project.getFolder("src").getFolder("dev").create(true, true, null);
		// Gauge declares one required part, needle, and one optional part, face; the skin made
		// from the artwork assigns neither of them.
		gauge.create(new ByteArrayInputStream(("package dev\n{\n\timport spark.components.supportClasses.SkinnableComponent;\n\timport spark.primitives.Rect;\n"
				+ "\tpublic class Gauge extends SkinnableComponent\n\t{\n\t\t[SkinPart(required=\"true\")]\n\t\tpublic var needle:Rect;\n"
				+ "\t\t[SkinPart]\n\t\tpublic var face:Rect;\n\t}\n}\n").getBytes(StandardCharsets.UTF_8)), true, null);
		try
		{
			select(model(), "a", "b");
			assertEquals("<undefined/>", call("createcomponentcommands.convertSelectionToComponent", "<string>dev.Gauge</string><false/>"));
			// Converting leaves the new instance selected, and its sharing id is the key the
			// progress commands take.
			String id = UIModel.getInstance().mxmlItemToSharingId(selected(model()));
			// Both parts report false because nothing in the new skin is assigned to either one;
			// they are listed as face, then needle.
			assertEquals("<object><property id=\"face\"><false/></property><property id=\"needle\"><false/></property></object>",
					call("componentprogressadvisorcommands.getPartsProgressForInstance", "<string>" + id + "</string>"));
			// The answer is false because the required needle is unassigned; the optional face
			// alone would not cause this.
			assertEquals("<false/>", call("componentprogressadvisorcommands.hasRequiredSkinParts", "<string>" + id + "</string>"));
			assertEquals("<undefined/>", call("createcomponentcommands.breakSelectionApart", "<true/>"));
		}
		finally
		{
			project.getFolder("src").getFolder("dev").delete(true, null);
			// Removes the skin that the conversion wrote, which is any MXML file missing from the
			// snapshot, so no later test finds it.
			project.accept(r -> { if (!before.contains(r) && "mxml".equals(r.getFileExtension())) r.delete(true, null); return true; });
		}
	}

	/**
	 * Every id must exist in the model, because findItemByID's result is cast and added without a
	 * check.
	 */
	private static void select(IStatefulMXMLModel model, String... ids)
	{
		List<IInstance> items = new ArrayList<IInstance>();
		for (String id : ids)
			items.add((IInstance)model.findItemByID(id));
		WorkspaceManager.getInstance().setSelection(model, items);
	}

	/** Closes a test's own document and opens the class's again. */
	private static void reopen(TestDocument doc) throws Exception
	{
		doc.close();
		WorkspaceManager.getInstance().open(main);
		TestDocument.artBoardReady(ArtBoardPart.getCurrentInstance());
	}

	private static IInstance selected(IStatefulMXMLModel model)
	{
		// Takes the first item of the art board's selection; after a conversion this is the new
		// instance.
		return WorkspaceManager.getSelectionManager(model).getSelectionForArtboard().get(0);
	}

	/**
	 * The rect k covers x 200 to 320 and y 20 to 50, so the selection's top-left corner is 200,20,
	 * and the text t at 210,28 lies inside it.
	 */
	private static final String ARTWORK = "<s:Rect id=\"k\" x=\"200\" y=\"20\" width=\"120\" height=\"30\"/><s:RichText id=\"t\" x=\"210\" y=\"28\" text=\"Press\"/>";

	@Test
	public void convertArtworkToASkinThenAssignAndUnassignItsPart() throws Exception
	{
		TestDocument doc = new TestDocument();
		IStatefulMXMLModel main = doc.open(ARTWORK);
		try
		{
			select(main, "k", "t");
			// Converting to Button writes a skin class under components and puts a Button in place
			// of the artwork.
			TestDocument.call("createcomponentcommands.convertSelectionToComponent", TestDocument.str("spark.components.Button"), "<false/>");
			String text = TestDocument.text(main);
			// The Button takes the selection's top-left corner, 200,20, and the original Rect tag
			// is gone.
			assertTrue(text.contains("<s:Button skinClass=\"components.Button") && text.contains("x=\"200\" y=\"20\"") && !text.contains("<s:Rect"), text);
			TestDocument.call("hudcommands.editInPlace", TestDocument.node(selected(main), main));
			TestDocument.idle();
			IStatefulMXMLModel skin = WorkspaceManager.getInstance().getCurrentModel();
			text = TestDocument.text(skin);
			// Inside the skin the artwork is moved by minus 200,20, so k moves from 200,20 to 0,0.
			assertTrue(text.contains("HostComponent(\"spark.components.Button\")") && text.contains("<s:Rect id=\"k\" x=\"0\" y=\"0\""), text);

			select(skin, "t");
			// The arguments are the part's required type and the part's id.
			String[] labelPart = { TestDocument.str("spark.core.IDisplayText"), TestDocument.str("labelDisplay") };
			assertEquals("<true/>", TestDocument.call("createcomponentcommands.canConvertSelectionToPart", labelPart));
			TestDocument.call("createcomponentcommands.convertSelectionToPart", labelPart);
			text = TestDocument.text(skin);
			// t moves from 210,28 to 10,8 and is renamed labelDisplay; its string "Press" leaves
			// the skin.
			assertTrue(text.contains("<s:RichText id=\"labelDisplay\" x=\"10\" y=\"8\"") && !text.contains("Press"), text);
			assertTrue(TestDocument.text(main).contains("label=\"Press\""), "the text goes to the host's label");

			// Unassigning gives the text a free id, labelDisplay1, and puts "Press" back in it,
			// which frees the labelDisplay id.
			UnassignPartMenuItem.getInstance().execute();
			text = TestDocument.text(skin);
			assertTrue(text.contains("<s:RichText id=\"labelDisplay1\"") && text.contains("text=\"Press\""), text);
			TestDocument.call("componentscommands.createInstance", TestDocument.str("spark.components.RichText"));
			// The RichText created just before is now converted with the same part arguments.
			TestDocument.call("createcomponentcommands.convertSelectionToPart", labelPart);
			assertTrue(TestDocument.text(skin).contains("id=\"labelDisplay\""), "a text placed without any becomes the part: " + TestDocument.text(skin));
			ExitEditingMenuItem.getInstance().execute();
		}
		finally
		{
			// Runs even after a failed assertion, so the next test still starts on MAIN.
			reopen(doc);
		}
	}

	/** Converts the artwork k and t to a new Group component (no size of its own) and edits it in place by a double-click on it. */
	private static void editNewGroupComponent(IStatefulMXMLModel main) throws Exception
	{
		select(main, "k", "t");
		TestDocument.call("createcomponentcommands.convertSelectionToCustomComponent", TestDocument.str("spark.components.Group"), "<false/>");
		Event e = new Event();
		e.button = 1;
		// The click lands at page point 300,40 scaled by the surface zoom; at a zoom of 1 that is
		// 300,40, which lies inside k (200 to 320, 20 to 50) and so inside the new component.
		e.x = (int)(300 * ArtBoardPart.getCurrentInstance().getActiveSurface().getZoom());
		e.y = (int)(40 * ArtBoardPart.getCurrentInstance().getActiveSurface().getZoom());
		// A mouse-down followed by a mouse-up carrying a count of 2 is taken as a double-click,
		// which starts editing in place.
		ArtBoardPart.getCurrentInstance().getPlayerControl().notifyListeners(SWT.MouseDown, e);
		e.count = 2;
		ArtBoardPart.getCurrentInstance().getPlayerControl().notifyListeners(SWT.MouseUp, e);
		// Lets the edit-in-place work that was queued finish before the design stack is checked.
		TestDocument.idle();
		assertEquals(2, WorkspaceManager.getInstance().getDesignStack().size(), "editing the component in place");
	}

	@Test
	public void autoSizeClipAndResizeAComponentEditedInPlace() throws Exception
	{
		TestDocument doc = new TestDocument();
		IStatefulMXMLModel main = doc.open(ARTWORK);
		try
		{
			editNewGroupComponent(main);
			IStatefulMXMLModel component = WorkspaceManager.getInstance().getCurrentModel();
			// Auto-size starts out on, so the first execute turns it off.
			assertTrue(UIModel.getInstance().getAutoSizeComponent());
			AutoSizeComponentMenuItem.getInstance().execute();
			// The reluctant prefix keeps only the first Group start tag, which is the component's
			// root tag; attributes on inner tags do not count.
			String root = TestDocument.text(component).replaceAll("(?s).*?(<s:Group[^>]*>).*", "$1");
			assertTrue(root.contains("fc:manageBounds=\"false\""), root);
			ClipComponentMenuItem.getInstance().execute();
			assertTrue(TestDocument.text(component).contains("clipAndEnableScrolling=\"true\""));
			boolean resizable = UIModel.getInstance().getIsResizable();
			MakeFixedOrResizableMenuItem.getInstance().execute();
			// The menu item flips resizability, so the attribute written is the negation of the
			// value read just before, for example "false" when it was resizable.
			assertTrue(TestDocument.text(component).contains("fc:resizable=\"" + !resizable + "\""), TestDocument.text(component));

			// A second toggle turns auto-size back on, and the root loses both manageBounds and
			// the clipping that was set while it was off.
			AutoSizeComponentMenuItem.getInstance().execute();
			root = TestDocument.text(component).replaceAll("(?s).*?(<s:Group[^>]*>).*", "$1");
			assertTrue(!root.contains("manageBounds") && !root.contains("clipAndEnableScrolling"), root);
			ExitEditingMenuItem.getInstance().execute();
		}
		finally
		{
			reopen(doc);
		}
	}

	@Test
	public void cutInAComponentEditedInPlaceEmptiesItsSelectionAndIsPastedInTheMainDocumentAtItsPagePosition() throws Exception
	{
		TestDocument doc = new TestDocument();
		IStatefulMXMLModel main = doc.open(ARTWORK);
		try
		{
			editNewGroupComponent(main);
			select(WorkspaceManager.getInstance().getCurrentModel(), "k", "t");
			IAction group = ThermoActionManager.getAction("com.adobe.thermo.graphics.grouping.Group");
			// Grouping is enabled here because two items are selected.
			assertTrue(group.isEnabled());
			MXMLModelManipulations.getInstance().cut();
			assertFalse(group.isEnabled(), "nothing is selected after the cut");
			ExitEditingMenuItem.getInstance().execute();
			MXMLModelManipulations.getInstance().paste();
			String text = TestDocument.text(main);
			// The pasted items come back at page coordinates 200,20 and 210,28, not at their
			// positions inside the component, which are 0,0 and 10,8.
			assertTrue(text.contains("<s:Rect id=\"k\" x=\"200\" y=\"20\"") && text.contains("<s:RichText id=\"t\" x=\"210\" y=\"28\""), text);
		}
		finally
		{
			reopen(doc);
		}
	}

	@Test
	public void convertArtworkToAnOptimizedGraphicAndBreakItApart() throws Exception
	{
		TestDocument doc = new TestDocument();
		// g1 starts at 400,20 and g2 at 420,40, so together they span from 400,20 to 480,80.
		IStatefulMXMLModel main = doc.open("<s:Rect id=\"g1\" x=\"400\" y=\"20\" width=\"60\" height=\"40\"/><s:Ellipse id=\"g2\" x=\"420\" y=\"40\" width=\"60\" height=\"40\"/>");
		try
		{
			select(main, "g1", "g2");
			TestDocument.call("optimizedgraphiccommands.convertSelectionToFXGAsset");
			// The optimized graphic takes the selection's top-left corner, 400,20.
			assertTrue(TestDocument.text(main).contains(":Graphic1 x=\"400\" y=\"20\""), TestDocument.text(main));
			String fxg = text(doc.project.getFile("src/assets/graphics/Graphic1.fxg"));
			// In the FXG file the shapes are relative to that corner: 400,20 becomes 0,0 and
			// 420,40 becomes 20,20.
			assertTrue(fxg.contains("<Rect x=\"0\" y=\"0\"") && fxg.contains("<Ellipse x=\"20\" y=\"20\""), fxg);

			assertEquals("<true/>", TestDocument.call("optimizedgraphiccommands.canBreakApartFXGAsset"));
			TestDocument.call("optimizedgraphiccommands.breakApartFXGAsset");
			String text = TestDocument.text(main);
			// Breaking apart restores the shapes at their page positions, and the Graphic1
			// instance is gone.
			assertTrue(!text.contains("Graphic1 ") && text.contains("<s:Rect x=\"400\" y=\"20\"") && text.contains("<s:Ellipse x=\"420\" y=\"40\""), text);
		}
		finally
		{
			reopen(doc);
		}
	}
	@Test
	public void convertArtworkInADesignLayerOfADocumentWithStatesToAnOptimizedGraphic() throws Exception
	{
		TestDocument doc = new TestDocument();
		IStatefulMXMLModel main = doc.open("<s:states><s:State name=\"Home\"/><s:State name=\"About\"/></s:states>"
			+ "<fx:DesignLayer><s:Rect id=\"g1\" x=\"400\" y=\"20\" width=\"60\" height=\"40\"/></fx:DesignLayer>");
		try
		{
			select(main, "g1");
			TestDocument.call("optimizedgraphiccommands.convertSelectionToFXGAsset");
			String text = TestDocument.text(main);
			// The graphic made from a rect inside a design layer, in a document with states, gets
			// no includeIn attribute, and the rect's id g1 is gone.
			assertTrue(text.contains(":Graphic1 x=\"400\" y=\"20\"") && !text.contains("includeIn") && !text.contains("id=\"g1\""), text);
			String fxg = text(doc.project.getFile("src/assets/graphics/Graphic1.fxg"));
			assertTrue(fxg.contains("<Rect x=\"0\" y=\"0\""), fxg);
		}
		finally
		{
			reopen(doc);
		}
	}

	/**
	 * The skin's dataGroup draws each row with components.RowRenderer, which is the link that the
	 * second edit in place follows.
	 */
	private static final String ROW_SKIN = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<s:Skin xmlns:fx=\"http://ns.adobe.com/mxml/2009\" xmlns:s=\"library://ns.adobe.com/flex/spark\">\n"
			+ "\t<fx:Metadata>[HostComponent(\"spark.components.List\")]</fx:Metadata>\n"
			+ "\t<s:states><s:State name=\"normal\"/><s:State name=\"disabled\"/></s:states>\n"
			+ "\t<s:DataGroup id=\"dataGroup\" width=\"100\" height=\"100\" itemRenderer=\"components.RowRenderer\"><s:layout><s:VerticalLayout/></s:layout></s:DataGroup>\n"
			+ "</s:Skin>\n";
	/**
	 * The renderer holds a single text, t, with the fixed string "Row", the value that the dynamic
	 * conversion spreads to the data.
	 */
	private static final String ROW_RENDERER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<s:ItemRenderer xmlns:fx=\"http://ns.adobe.com/mxml/2009\" xmlns:s=\"library://ns.adobe.com/flex/spark\" autoDrawBackground=\"false\">\n"
			+ "\t<s:RichText id=\"t\" x=\"2\" y=\"2\" text=\"Row\"/>\n"
			+ "</s:ItemRenderer>\n";

	/** The rows of the document's data list, as its String tags hold them. */
	private static String rows(IStatefulMXMLModel model)
	{
		// Collects the text of every String tag in document order and joins them with commas, for
		// example "One,Two"; a document with no String tags gives "".
		Matcher m = Pattern.compile("<fx:String>([^<]*)</fx:String>").matcher(TestDocument.text(model));
		StringBuilder b = new StringBuilder();
		while (m.find())
			b.append(b.length() == 0 ? "" : ",").append(m.group(1));
		return b.toString();
	}

	@Test
	public void makeAListItemDynamicOrStaticAndEditTheListData() throws Exception
	{
		TestDocument doc = new TestDocument();
		IStatefulMXMLModel main = doc.open("<s:List id=\"lst\" x=\"10\" y=\"10\" skinClass=\"components.RowSkin\"><s:dataProvider><s:ArrayCollection><s:source>"
			+ "<fx:String>One</fx:String><fx:String>Two</fx:String></s:source></s:ArrayCollection></s:dataProvider></s:List>");
		try
		{
			// The skin and renderer files are written only after the list is opened, and before
			// the first edit in place needs them.
			doc.project.getFolder("src/components").create(true, true, null);
			doc.project.getFile("src/components/RowSkin.mxml").create(new ByteArrayInputStream(ROW_SKIN.getBytes(StandardCharsets.UTF_8)), true, null);
			doc.project.getFile("src/components/RowRenderer.mxml").create(new ByteArrayInputStream(ROW_RENDERER.getBytes(StandardCharsets.UTF_8)), true, null);
			TestDocument.call("hudcommands.editInPlace", TestDocument.node((IInstance)main.findItemByID("lst"), main));
			TestDocument.idle();
			IStatefulMXMLModel skin = WorkspaceManager.getInstance().getCurrentModel();
			// The second edit in place goes one level deeper, from the list's skin into the
			// renderer of its data group.
			TestDocument.call("hudcommands.editInPlace", TestDocument.node((IInstance)skin.findItemByID("dataGroup"), skin));
			TestDocument.idle();
			IStatefulMXMLModel renderer = WorkspaceManager.getInstance().getCurrentModel();
			assertEquals(doc.project.getFile("src/components/RowRenderer.mxml"), renderer.getFile(), "a data group is edited in its item renderer");
			// The commands take an array of nodes keyed "0", "1" and so on; here it holds only the
			// text t.
			String nodes = "<array><property id=\"0\">" + TestDocument.node((IInstance)renderer.findItemByID("t"), renderer) + "</property></array>";

			assertEquals("<string>TEXT</string>", TestDocument.call("datacollectionscommands.getMakeDynamicTypeRemote", nodes));
			TestDocument.call("datacollectionscommands.makeDynamicRemote", nodes);
			assertTrue(TestDocument.text(renderer).contains("<s:RichText id=\"t\" x=\"2\" y=\"2\" text=\"{data}\"/>"), TestDocument.text(renderer));
			// Making t dynamic binds its text to data and fills each of the list's two rows with
			// the old value, "Row".
			assertEquals("Row,Row", rows(main), "the lists take the item's value as their column");

			// Row 1 becomes "Edited"; cloning it gives Row, Edited, Edited, and removing row 0
			// leaves Edited, Edited.
			TestDocument.call("datacollectionscommands.updateCell", TestDocument.str("1"), TestDocument.str(""), TestDocument.str("Edited"));
			TestDocument.call("datacollectionscommands.cloneRow", TestDocument.str("1"));
			TestDocument.call("datacollectionscommands.removeRow", TestDocument.str("0"));
			assertEquals("Edited,Edited", rows(main));

			assertEquals("<string>TEXT</string>", TestDocument.call("datacollectionscommands.getMakeStaticTypeRemote", nodes));
			TestDocument.call("datacollectionscommands.makeStaticRemote", nodes);
			// Making t static again writes the current data value, "Edited", back into the
			// renderer's text.
			assertTrue(TestDocument.text(renderer).contains("text=\"Edited\""), TestDocument.text(renderer));
			ExitEditingMenuItem.getInstance().execute();
		}
		finally
		{
			reopen(doc);
		}
	}
}
