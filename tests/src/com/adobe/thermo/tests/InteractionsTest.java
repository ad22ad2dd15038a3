package com.adobe.thermo.tests;

import static com.adobe.thermo.tests.Doc002.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.thermo.core.sharedmodel.SharedModelManager;
import com.adobe.thermo.interactions.Interaction;
import com.adobe.thermo.interactions.InteractionsManager;
import com.adobe.thermo.interactions.InteractionsModel;

/** Interactions (002): an interaction created on a button and deleted through interactionscommands. */
public class InteractionsTest
{
	private final Doc002 doc = new Doc002();

	@AfterEach
	void close() throws Exception
	{
		doc.close();
	}

	@Test
	public void anInteractionIsCreatedAndDeleted() throws Exception
	{
		IStatefulMXMLModel model = doc.open("\t<s:Button id=\"go\" label=\"Go\"/>\n");
		IMXMLModel base = model.getBaseModel();
		IMXMLItem button = base.getRoot().getNonAttributeChildren().get(0);
		String context = call("interactionscommands.serializeSourceContext", node(button, base));
		String props = "<object>" + prop("event", str("click")) + prop("action", str("goto-url")) + prop("targetURL", str("http://example.com/"))
			+ prop("gotoURLWindow", str("_blank")) + prop("targetApp", "<true/>") + "</object>";
		call("interactionscommands.createInteraction", context, props);
		String text = text(model);
		assertTrue(text.contains("navigateToURL") && text.contains("http://example.com/") && text.contains("click=\""), text);
		assertEquals(text.indexOf("<fx:Script"), text.lastIndexOf("<fx:Script"), "in the one script block");

		idle();
		InteractionsModel im = InteractionsManager.getInstance().getModel(base);
		Interaction created = im.getBehaviors().get(0).getContents().get(0);
		String id = InteractionsManager.getInstance().getInteractionID(im, created);
		call("interactionscommands.removeInteractions", str(SharedModelManager.getInstance().findModelId(im)), "<array>" + prop("0", str(id)) + "</array>");
		assertFalse(text(model).contains("navigateToURL") || text(model).contains("click="), text(model));
	}
}
