/*
 * Builds interactions through the interactionscommands remoting calls and checks the MXML text
 * they write. It then removes or edits them using the ids that InteractionsManager gives for items
 * of the interactions model. Each test opens its own document through TestDocument and closes it
 * afterwards. The interactions model is read only after idle(), and the ids come from that model,
 * so the calls must run in this order: create, idle, then look up an id.
 */
package com.adobe.thermo.tests;

import static com.adobe.thermo.tests.TestDocument.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.thermo.core.sharedmodel.SharedModelManager;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.interactions.Interaction;
import com.adobe.thermo.interactions.InteractionsManager;
import com.adobe.thermo.interactions.InteractionsModel;
import com.adobe.thermo.interactions.PlayTransitionInteraction;

/** Interactions: an interaction created on a button and deleted through interactionscommands. */
public class InteractionsTest
{
	private final TestDocument doc = new TestDocument();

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
		// The button is the only child, at index 0.
		IMXMLItem button = base.getRoot().getNonAttributeChildren().get(0);
		String context = call("interactionscommands.serializeSourceContext", node(button, base));
		// A goto-url action on click that opens the address in a new window.
		String props = "<object>" + prop("event", str("click")) + prop("action", str("goto-url")) + prop("targetURL", str("http://example.com/"))
			+ prop("gotoURLWindow", str("_blank")) + prop("targetApp", "<true/>") + "</object>";
		call("interactionscommands.createInteraction", context, props);
		String text = text(model);
		assertTrue(text.contains("navigateToURL") && text.contains("http://example.com/") && text.contains("click=\""), text);
		// Equal first and last positions mean that adding the handler did not create a second
		// script block.
		assertEquals(text.indexOf("<fx:Script"), text.lastIndexOf("<fx:Script"), "in the one script block");

		idle();
		InteractionsModel im = InteractionsManager.getInstance().getModel(base);
		// The first behavior's first interaction is the one just created.
		Interaction created = im.getBehaviors().get(0).getContents().get(0);
		String id = InteractionsManager.getInstance().getInteractionID(im, created);
		// The removal names the shared model id and an array holding one interaction id, and both
		// the handler and the click attribute go.
		call("interactionscommands.removeInteractions", str(SharedModelManager.getInstance().findModelId(im)), "<array>" + prop("0", str(id)) + "</array>");
		assertFalse(text(model).contains("navigateToURL") || text(model).contains("click="), text(model));

		call("interactionscommands.createInteraction", context, props);
		idle();
		// This time the behavior's own id is removed, not its interaction's id.
		String behavior = InteractionsManager.getInstance().getInteractionID(im, im.getBehaviors().get(0));
		call("interactionscommands.removeInteractions", str(SharedModelManager.getInstance().findModelId(im)), "<array>" + prop("0", str(behavior)) + "</array>");
		assertFalse(text(model).contains("navigateToURL") || text(model).contains("click="), "the whole behavior goes with its handler: " + text(model));
	}

	@Test
	public void aStateChangeIsCreatedOnATargetThenEdited() throws Exception
	{
		IStatefulMXMLModel model = doc.open("\t<s:states>\n\t\t<s:State name=\"A\"/>\n\t\t<s:State name=\"B\"/>\n\t</s:states>\n\t<s:Button id=\"go\" label=\"Go\"/>\n");
		IMXMLModel base = model.getBaseModel();
		// The button is at index 1, because the states block is the first non-attribute child.
		IMXMLItem button = base.getRoot().getNonAttributeChildren().get(1);
		call("interactionscommands.editorOpenedForSourceComp", node(button, base));
		// With the button opened in the editor and the root remembered, determineActualTarget is
		// given a null target and must report a localTarget.
		call("interactionscommands.rememberItem", node(base.getRoot(), base));
		String target = call("interactionscommands.determineActualTarget", "<null/>", str(SharedModelManager.getInstance().findModelId(InteractionsManager.getInstance().getModel(base))));
		assertTrue(target.contains("localTarget"), "the application is the target: " + target);
		// createInteraction gets a null context here and follows the editor calls above.
		call("interactionscommands.createInteraction", "<null/>", "<object>" + prop("event", str("rollOver")) + prop("action", str("play-transition"))
			+ prop("targetState", str("B")) + prop("targetApp", "<true/>") + "</object>");
		assertTrue(text(model).contains("currentState='B'") && text(model).contains("rollOver=\""), text(model));

		idle();
		InteractionsModel im = InteractionsManager.getInstance().getModel(base);
		Interaction created = im.getBehaviors().get(0).getContents().get(0);
		assertTrue(created instanceof PlayTransitionInteraction, "read back as a state change: " + created);
		call("interactionscommands.editorOpenedForSourceComp", node(button, base));
		// updateInteractions takes an object keyed by interaction id, each entry holding the
		// properties to change; only targetState and targetApp are sent.
		call("interactionscommands.updateInteractions", "<null/>", "<object>" + prop(InteractionsManager.getInstance().getInteractionID(im, created),
			"<object>" + prop("targetState", str("A")) + prop("targetApp", "<true/>") + "</object>") + "</object>");
		assertTrue(text(model).contains("currentState='A'") && !text(model).contains("currentState='B'"), text(model));

		idle();
		Interaction edited = im.getBehaviors().get(0).getContents().get(0);
		call("interactionscommands.viewCustomCode", str(SharedModelManager.getInstance().findModelId(im)), str(InteractionsManager.getInstance().getInteractionID(im, edited)));
		// viewCustomCode switches the workspace to code.
		assertEquals(WorkspaceManager.UIWorkspaceType.CODE, WorkspaceManager.getInstance().getWorkspace(), "the handler is shown in code");
		idle();
		// Switches back to design, so the workspace singleton is not left in code after the test.
		WorkspaceManager.getInstance().setWorkspace(WorkspaceManager.UIWorkspaceType.DESIGN);
	}
}
