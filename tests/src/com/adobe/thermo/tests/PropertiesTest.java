package com.adobe.thermo.tests;

import static com.adobe.thermo.tests.Doc002.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.thermo.models.UIModel;

/** The properties panel (002): a selected item's properties described and edited through propertiescommands. */
public class PropertiesTest
{
	private final Doc002 doc = new Doc002();

	@AfterEach
	void close() throws Exception
	{
		doc.close();
	}

	@Test
	public void anItemsPropertiesAreDescribedAndEdited() throws Exception
	{
		IStatefulMXMLModel model = doc.open("\t<s:states>\n\t\t<s:State name=\"A\"/>\n\t\t<s:State name=\"B\"/>\n\t</s:states>\n\t<s:transitions>\n\t\t<s:Transition fromState=\"A\" toState=\"B\">\n"
			+ "\t\t\t<s:Fade target=\"{go}\" alphaTo=\"0.5\" duration=\"200\"/>\n\t\t</s:Transition>\n\t</s:transitions>\n\t<s:Button id=\"go\" label=\"Go\" x=\"5\"/>\n");
		IMXMLItem button = model.getRoot().getNonAttributeChildren().get(2);
		String id = UIModel.getInstance().mxmlItemToSharingId(button, model);
		String described = call("propertiescommands.getSupportedProperties", "<array>" + prop("0", str(id)) + "</array>");
		assertTrue(described.contains("<property id=\"label\">") && described.contains("<property id=\"x\">"), described);

		String items = "<array>" + prop("0", node(button, model)) + "</array>";
		call("propertiescommands.setProperty", str("label"), str("Start"), items, "<true/>");
		assertTrue(text(model).contains("label=\"Start\""), text(model));
		call("propertiescommands.clearProperty", str("x"), items, "<true/>");
		assertFalse(text(model).contains("x=\"5\""), text(model));
		call("propertiescommands.setProperty", str("id"), str("start"), "<array>" + prop("0", node(model.getRoot().getNonAttributeChildren().get(2), model)) + "</array>", "<true/>");
		idle();
		assertTrue(text(model).contains("<s:Fade target=\"{start}\""), "the fade follows the renamed id: " + text(model));
	}

	@Test
	public void aPokedValueShowsOnTheBoardUntilRevertedAndSectionsStayExpandedOrNot() throws Exception
	{
		IStatefulMXMLModel model = doc.open("\t<s:Button id=\"go\" label=\"Go\"/>\n");
		IMXMLItem button = model.getRoot().getNonAttributeChildren().get(0);
		String items = "<array>" + prop("0", node(button, model)) + "</array>", label = "<array>" + prop("0", str("label")) + "</array>";
		call("propertiescommands.pokeProperty", str("label"), str("Stop"), items);
		assertTrue(call("propertiescommands.getDefaultValues", items, label).contains(str("Stop")), "the board shows the poke");
		assertFalse(text(model).contains("Stop"), "the document does not: " + text(model));
		call("propertiescommands.revertPokes", "<array>" + prop("0", str(UIModel.getInstance().mxmlItemToSharingId(button, model))) + "</array>");
		assertTrue(call("propertiescommands.getDefaultValues", items, label).contains(str("Go")), "reverted");

		call("propertiescommands.setSectionExpanded", str("Appearance"), "<false/>");
		assertFalse(call("propertiescommands.getExpandedSections").contains(str("Appearance")));
		call("propertiescommands.setSectionExpanded", str("Appearance"), "<true/>");
		assertTrue(call("propertiescommands.getExpandedSections").contains(str("Appearance")));
	}
}
