/*
 * Drives the layer commands through TestDocument's static call helper on a document opened per
 * test, then checks the resulting MXML text after each step. Items are taken by their position
 * among the root's non-attribute children, so the markup given to doc.open decides which index is
 * which item. Most commands take a node description built by node for either the base model or the
 * stateful model, and some act on the workspace selection instead, so the selection is set just
 * before them. The deletion check reads standard output, where the notification about the deleted
 * node appears.
 */
package com.adobe.thermo.tests;

import static com.adobe.thermo.tests.TestDocument.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.thermo.core.workspace.WorkspaceManager;

/** Layers: the layers panel's calls to layerscommands on a document of its own. */
public class LayersTest
{
	/**
	 * JUnit creates a new test instance for each test method by default, so every test gets its
	 * own document.
	 */
	private final TestDocument doc = new TestDocument();

	@AfterEach
	void close() throws Exception
	{
		// Closing after every test keeps one test's layers and selection from reaching the next.
		doc.close();
	}

	/**
	 * Non-attribute children skip the root's attributes, so a states block counts. In the second
	 * test, index 0 is s:states, 1 is rect c and 2 is the design layer.
	 */
	private static IMXMLItem child(IMXMLModel model, int i)
	{
		return model.getRoot().getNonAttributeChildren().get(i);
	}

	@Test
	public void layersAreAddedNamedHiddenLockedReorderedAndDeleted() throws Exception
	{
		IStatefulMXMLModel model = doc.open("\t<s:Rect id=\"a\" width=\"10\" height=\"10\"/>\n\t<s:Rect id=\"b\" x=\"20\" width=\"10\" height=\"10\"/>\n");
		IMXMLModel base = model.getBaseModel();
		// Two addLayer calls must yield Layer1 and Layer2. The following addSublayer yields
		// Layer3, so sublayers take their numbers from the same sequence.
		call("layerscommands.addLayer");
		call("layerscommands.addLayer");
		String text = text(model);
		assertTrue(text.contains("\"Layer1\"") && text.contains("\"Layer2\"") && text.contains("<fx:DesignLayer"), "each new layer gets the next number: " + text);
		call("layerscommands.addSublayer");
		assertTrue(text(model).contains("\"Layer3\""), text(model));

		IMXMLItem a = child(base, 0);
		call("layerscommands.setNameProperty", node(a, base), str("Square"));
		assertTrue(text(model).contains("userLabel=\"Square\""), text(model));

		call("layerscommands.setVisible", node(a, base), "<false/>");
		assertTrue(text(model).contains("visible=\"false\""), text(model));
		// isVisible is asked through the stateful item, while setVisible wrote through the base
		// model, so the flag is seen from both views.
		assertEquals("<false/>", call("layerscommands.isVisible", node(model.getStatefulItem(a), model)));
		call("layerscommands.setVisible", node(a, base), "<true/>");
		// Setting visible back to true removes the attribute instead of writing visible="true".
		assertFalse(text(model).contains("visible=\"false\""));

		call("layerscommands.setLocked", node(a, base), "<true/>");
		assertEquals("<true/>", call("layerscommands.isLocked", node(a, base)));
		call("layerscommands.setLocked", node(a, base), "<false/>");
		assertEquals("<false/>", call("layerscommands.isLocked", node(a, base)));

		IMXMLItem b = child(base, 1);
		// moveBaseModelSelection moves what is selected, not a node it is given, so b is selected
		// first. It is then passed the root and a, and the assertion shows that b ends up before
		// a.
		WorkspaceManager.getInstance().setSelection(base, Arrays.asList((IInstance)b));
		call("layerscommands.moveBaseModelSelection", node(base.getRoot(), base), node(a, base));
		assertTrue(text(model).indexOf("id=\"b\"") < text(model).indexOf("id=\"a\""), "b is moved before a: " + text(model));

		// deleteLayer takes no arguments and deletes the selection, so b is selected again.
		WorkspaceManager.getInstance().setSelection(base, Arrays.asList((IInstance)b));
		// The regex reduces b's stateful node description to its modelId and nodeId strings, which
		// is the argument prefix the deletion notification must carry. It has to be taken before
		// the delete, while b still exists.
		String shown = node(model.getStatefulItem(b), model).replaceAll(".*modelId\"><string>([^<]*).*nodeId\"><string>([^<]*).*", "<string>$1</string><string>$2</string>");
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush pushes each print into the buffer. The finally block restores the console even
		// if the call throws.
		System.setOut(new PrintStream(printed, true));
		try
		{
			call("layerscommands.deleteLayer");
		}
		finally
		{
			System.setOut(console);
		}
		assertTrue(printed.toString().contains("nodeDeleted\" returntype=\"xml\"><arguments>" + shown), "the art board's view of the document drops the item: " + shown);
		assertFalse(text(model).contains("id=\"b\""), text(model));
		assertTrue(text(model).contains("id=\"a\""));
	}

	@Test
	public void aLayerIsDuplicatedAndAnItemPulledIntoTheViewedState() throws Exception
	{
		IStatefulMXMLModel model = doc.open("\t<s:states>\n\t\t<s:State name=\"A\"/>\n\t\t<s:State name=\"B\"/>\n\t</s:states>\n\t<s:Rect id=\"c\" width=\"10\" height=\"10\" includeIn=\"B\"/>\n"
			+ "\t<fx:DesignLayer xmlns:d=\"http://ns.adobe.com/fxg/2008/dt\" d:userLabel=\"Layer1\">\n\t\t<s:Rect id=\"box\" width=\"10\" height=\"10\"/>\n\t</fx:DesignLayer>\n");
		IMXMLModel base = model.getBaseModel();
		IMXMLItem layer = child(base, 2);
		WorkspaceManager.getInstance().setSelection(base, Arrays.asList((IInstance)layer));
		call("layerscommands.duplicateLayers");
		// Splitting with limit -1 keeps trailing pieces, so n occurrences give n+1 pieces: two
		// layers give 3, minus 1 gives 2.
		assertEquals(2, text(model).split("<fx:DesignLayer", -1).length - 1, "two layers: " + text(model));
		assertTrue(text(model).contains("\"Layer2\""), "the copy gets the next name: " + text(model));
		// A split length of 2 means id="box" appears exactly once. The copy's rect must therefore
		// carry a new id, box1.
		assertTrue(text(model).split("id=\"box\"", -1).length == 2 && text(model).contains("id=\"box1\""), "the copy's items get fresh ids: " + text(model));

		IMXMLItem c = child(base, 1);
		// In state A, c is excluded because of includeIn="B", so isInCurrentState first answers
		// false.
		call("statescommands.setCurrentState", str("A"));
		assertEquals("<false/>", call("layerscommands.isInCurrentState", node(c, base), str("A")));
		call("layerscommands.pullIntoCurrentState", "<array>" + prop("0", node(c, base)) + "</array>");
		assertEquals("<true/>", call("layerscommands.isInCurrentState", node(c, base), str("A")));
		// After the pull, c belongs to both A and B, so pulling adds the viewed state and keeps B.
		String states = call("layerscommands.getIncludedStates", node(c, base));
		assertTrue(states.contains(str("A")) && states.contains(str("B")), states);
	}
}
