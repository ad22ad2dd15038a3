/*
 * Describes and edits a selected item's properties through propertiescommands and
 * richtextpropertiescommands, checking the MXML text after each change. Two forms of item
 * reference are used: property queries and revertPokes take sharing ids from UIModel, while edits
 * take node descriptions built by node. Some effects show only after pending work runs, so idle
 * comes before those checks. The rich-text test imitates the movie by sending callbacks to the
 * external player, and it captures standard output to count what is sent back.
 */
package com.adobe.thermo.tests;

import static com.adobe.thermo.tests.TestDocument.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexide.designitems.surface.DesignSurface;
import com.adobe.flexide.playerview.PlayerViewer;
import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.models.UIModel;

/** The properties panel: a selected item's properties described and edited through propertiescommands. */
public class PropertiesTest
{
	/**
	 * Each test gets its own document through JUnit's default per-method instances.
	 */
	private final TestDocument doc = new TestDocument();

	@AfterEach
	void close() throws Exception
	{
		// Closing after each test drops the open document and its selection.
		doc.close();
	}

	@Test
	public void anItemsPropertiesAreDescribedAndEdited() throws Exception
	{
		IStatefulMXMLModel model = doc.open("\t<s:states>\n\t\t<s:State name=\"A\"/>\n\t\t<s:State name=\"B\"/>\n\t</s:states>\n\t<s:transitions>\n\t\t<s:Transition fromState=\"A\" toState=\"B\">\n"
			+ "\t\t\t<s:Fade target=\"{go}\" alphaTo=\"0.5\" duration=\"200\"/>\n\t\t</s:Transition>\n\t</s:transitions>\n\t<s:Button id=\"go\" label=\"Go\" x=\"5\"/>\n");
		// The states and transitions blocks are non-attribute children too, so the button is child
		// 2.
		IMXMLItem button = model.getRoot().getNonAttributeChildren().get(2);
		String id = UIModel.getInstance().mxmlItemToSharingId(button, model);
		// getSupportedProperties is passed an array of sharing ids and describes each property in
		// its own property element.
		String described = call("propertiescommands.getSupportedProperties", "<array>" + prop("0", str(id)) + "</array>");
		assertTrue(described.contains("<property id=\"label\">") && described.contains("<property id=\"x\">"), described);

		String items = "<array>" + prop("0", node(button, model)) + "</array>";
		call("propertiescommands.setProperty", str("label"), str("Start"), items, "<true/>");
		assertTrue(text(model).contains("label=\"Start\""), text(model));
		// clearProperty removes the x attribute entirely rather than setting a value.
		call("propertiescommands.clearProperty", str("x"), items, "<true/>");
		assertFalse(text(model).contains("x=\"5\""), text(model));
		// The button is looked up again from the model for each id change, not reused from items.
		call("propertiescommands.setProperty", str("id"), str("start"), "<array>" + prop("0", node(model.getRoot().getNonAttributeChildren().get(2), model)) + "</array>", "<true/>");
		// The Fade's target binding is checked only after pending work runs, because that is when
		// it shows {start}.
		idle();
		assertTrue(text(model).contains("<s:Fade target=\"{start}\""), "the fade follows the renamed id: " + text(model));
		// The id is set to empty and then to square. The check after idle requires that no broken
		// binding such as square{ is produced.
		for (String newId : new String[] { "", "square" })
			call("propertiescommands.setProperty", str("id"), str(newId), "<array>" + prop("0", node(model.getRoot().getNonAttributeChildren().get(2), model)) + "</array>", "<true/>");
		idle();
		assertFalse(text(model).contains("square{"), "an emptied id renames nothing when set again: " + text(model));
	}

	@Test
	public void aPokedValueShowsOnTheBoardUntilRevertedAndSectionsStayExpandedOrNot() throws Exception
	{
		IStatefulMXMLModel model = doc.open("\t<s:Button id=\"go\" label=\"Go\"/>\n");
		IMXMLItem button = model.getRoot().getNonAttributeChildren().get(0);
		String items = "<array>" + prop("0", node(button, model)) + "</array>", label = "<array>" + prop("0", str("label")) + "</array>";
		// A poke changes what the board shows, which getDefaultValues reports, but leaves the
		// document text untouched.
		call("propertiescommands.pokeProperty", str("label"), str("Stop"), items);
		assertTrue(call("propertiescommands.getDefaultValues", items, label).contains(str("Stop")), "the board shows the poke");
		assertFalse(text(model).contains("Stop"), "the document does not: " + text(model));
		// revertPokes takes sharing ids, not node descriptions, and restores the value Go.
		call("propertiescommands.revertPokes", "<array>" + prop("0", str(UIModel.getInstance().mxmlItemToSharingId(button, model))) + "</array>");
		assertTrue(call("propertiescommands.getDefaultValues", items, label).contains(str("Go")), "reverted");

		// Section expansion is remembered by name, and getExpandedSections lists only the sections
		// left open.
		call("propertiescommands.setSectionExpanded", str("Appearance"), "<false/>");
		assertFalse(call("propertiescommands.getExpandedSections").contains(str("Appearance")));
		call("propertiescommands.setSectionExpanded", str("Appearance"), "<true/>");
		assertTrue(call("propertiescommands.getExpandedSections").contains(str("Appearance")));
	}

	@Test
	public void textStylesLandOnEachTextItsRichContentKeptAndAnEditTheMovieStartsIsActive() throws Exception
	{
		// t has plain text in an attribute, while u holds rich content with an italic span that
		// must survive the top-level styling.
		IStatefulMXMLModel model = doc.open("\t<s:RichText id=\"t\" text=\"One\" fontSize=\"14\"/>\n\t<s:RichText id=\"u\" y=\"50\" fontSize=\"14\"><s:content><s:p>Two <s:span fontStyle=\"italic\">it</s:span></s:p></s:content></s:RichText>\n");
		IMXMLItem t = model.getRoot().getNonAttributeChildren().get(0), u = model.getRoot().getNonAttributeChildren().get(1);
		call("richtextpropertiescommands.setTopLevelRichTextProperties", "<object>" + prop("fontSize", str("20")) + prop("fontWeight", str("bold")) + "</object>",
			"<array>" + prop("0", node(t, model)) + prop("1", node(u, model)) + "</array>");
		// Both texts must gain the pair of attributes. Two occurrences split the text into 3
		// pieces, and 3 minus 1 gives 2.
		assertEquals(2, text(model).split("fontSize=\"20\" fontWeight=\"bold\"").length - 1, text(model));
		assertTrue(text(model).contains("<s:span fontStyle=\"italic\">it</s:span>"), text(model));

		DesignSurface surface = ArtBoardPart.getCurrentInstance().getActiveSurface();
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try
		{
			// The two callbacks are sent as the movie sends them: straight to the external player,
			// with the surface id and t's item id as strings.
			for (String callback : new String[] { "richTextEditCanStart", "richTextEditStarted" })
				PlayerViewer.getLatest().getExternalPlayer().handleRequest("<invoke name=\"" + callback + "\" returntype=\"xml\"><arguments>" + str(surface.getID())
					+ str(surface.getItemID(t)) + "</arguments></invoke>");
			idle();
		}
		finally
		{
			System.setOut(console);
		}
		// One occurrence of editStarted in the printed output splits it into 2 pieces, so the
		// movie is told of the start exactly once.
		assertEquals(2, printed.toString().split("RichTextEditorInterface.editStarted").length, "the movie hears of the start once");
		assertEquals("<true/>", call("richtextpropertiescommands.isRichTextEditorActive"));
		// The editor's selection reports the fontSize of 20 applied above.
		assertEquals(str("20"), call("richtextpropertiescommands.getRichTextSelectionPropertyValue", str("fontSize")));
		call("richtextpropertiescommands.setRichTextSelectionPropertyValue", str("fontStyle"), str("italic"));
		// endEditing with true commits the edit. idle lets the commit reach the document before
		// the text is read.
		call("richtextpropertiescommands.endEditing", "<true/>");
		idle();
		assertTrue(text(model).contains("text=\"One\" fontSize=\"20\" fontWeight=\"bold\" fontStyle=\"italic\""), "the commit keeps the text: " + text(model));
	}
}
