/*
 * Drives the graphics commands against one shared document of three rectangles and checks the
 * saved MXML after each command. The document is opened once for the class. Before each test every
 * undo step is rolled back, so each test starts from MAIN. Commands run either through the
 * remoting bridge with an empty argument list (call) or directly on the command singletons, and
 * they always act on the selection that select sets. Results are read from the text that saved
 * writes, and most tests undo once to show that a command is a single undo step.
 */
package com.adobe.thermo.tests;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.thermo.core.remoteobject.RemotingManager;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.graphics.ArrangeZOrderCommands;
import com.adobe.thermo.graphics.GraphicsCommands;
import com.adobe.thermo.undo.ThermoUndoSystem;

/** The graphics jobs as the Align panel and the Modify menu call them: align, distribute, match size, group, arrange and rasterize. */
public class GraphicsCommandsTest
{
	/**
	 * Rect a is at 10,20 and 100x30, b is at 200,100 and 50x40, and c is at 400,300 and 20x20; the
	 * align and distribute numbers below follow from these.
	 */
	private static final String MAIN = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<s:Application xmlns:fx=\"http://ns.adobe.com/mxml/2009\" xmlns:s=\"library://ns.adobe.com/flex/spark\" width=\"800\" height=\"600\">\n"
			+ "\t<s:Rect id=\"a\" x=\"10\" y=\"20\" width=\"100\" height=\"30\"/>\n"
			+ "\t<s:Rect id=\"b\" x=\"200\" y=\"100\" width=\"50\" height=\"40\"/>\n"
			+ "\t<s:Rect id=\"c\" x=\"400\" y=\"300\" width=\"20\" height=\"20\"/>\n"
			+ "</s:Application>\n";
	private static IProject project;
	private static IFile main;

	@BeforeAll
	public static void openDocument() throws Exception
	{
		main = TestDocument.openMain("Graphics", MAIN);
		project = main.getProject();
	}

	@AfterAll
	public static void closeDocument() throws Exception
	{
		WorkspaceManager.getInstance().close();
		project.delete(true, null);
	}

	@BeforeEach
	public void undoAll() throws Exception
	{
		// Undoes until the history has nothing left, so the shared document and its history are
		// back at MAIN; the tests also call this part-way through to reset.
		while (ThermoUndoSystem.getInstance().getHistory().canUndo(ThermoUndoSystem.getContext()))
			ThermoUndoSystem.getInstance().getHistory().undo(ThermoUndoSystem.getContext(), null, null);
	}

	private static IStatefulMXMLModel model()
	{
		return WorkspaceManager.getInstance().getCurrentModel();
	}

	/**
	 * Looks each id up in the current model and replaces the selection with those items, in the
	 * order given.
	 */
	private static void select(String... ids)
	{
		List<IInstance> items = new ArrayList<IInstance>();
		for (String id : ids)
			items.add((IInstance)model().findItemByID(id));
		WorkspaceManager.getInstance().setSelection(model(), items);
	}

	/**
	 * Saves the model to its project file and reads that file back, so every call writes the
	 * document to disk.
	 */
	static String saved() throws Exception
	{
		WorkspaceManager.getInstance().saveModelForProjectFile(model());
		return new String(main.getContents(true).readAllBytes(), StandardCharsets.UTF_8);
	}

	private static String tag(String id) throws Exception
	{
		String text = saved();
		int at = text.indexOf("id=\"" + id + "\"");
		// Cuts from the last '<' before the id attribute to the next '>', which gives the item's
		// whole start tag.
		return text.substring(text.lastIndexOf('<', at), text.indexOf('>', at) + 1);
	}

	private static String call(String name)
	{
		// Sends an invoke request with no arguments and returns the XML reply as text, for example
		// <true/>, or <undefined/> for a command that returns nothing.
		return RemotingManager.getInstance().handleRequest("<invoke name=\"" + name + "\" returntype=\"xml\"><arguments></arguments></invoke>");
	}

	@Test
	public void alignDistributeAndMatchTheSelection() throws Exception
	{
		select("a", "b");
		assertEquals("<true/>", call("alignmentcommands.isAlignEnabled"));
		// Left edges move to the leftmost one, 10, so only b moves.
		assertEquals("<undefined/>", call("alignmentcommands.alignSelectionLeft"));
		assertEquals("<s:Rect id=\"b\" x=\"10\" y=\"100\" width=\"50\" height=\"40\"/>", tag("b"));
		assertEquals("<s:Rect id=\"a\" x=\"10\" y=\"20\" width=\"100\" height=\"30\"/>", tag("a"));
		// The bottoms are 50 and 140, so a moves to 140 - 30 = 110.
		call("alignmentcommands.alignSelectionBottom");
		assertTrue(tag("a").contains("y=\"110\""), tag("a"));
		// A single undo takes back only the bottom alignment.
		ThermoUndoSystem.getInstance().getHistory().undo(ThermoUndoSystem.getContext(), null, null);
		assertTrue(tag("a").contains("y=\"20\""), "one undo step");

		undoAll();
		select("a", "b", "c");
		// The outer left edges, 10 and 400, stay put, and b goes midway to 205.
		call("alignmentcommands.distributeSelectionLeft");
		assertTrue(tag("b").contains("x=\"205\""), tag("b"));
		// The bottoms are 50, 140 and 320, so b's bottom goes to 185 and its y becomes 185 - 40 =
		// 145.
		call("alignmentcommands.distributeSelectionBottom");
		assertTrue(tag("b").contains("y=\"145\""), tag("b"));

		undoAll();
		select("a", "b");
		assertEquals("<true/>", call("alignmentcommands.isMatchingEnabled"));
		call("alignmentcommands.matchSelectionWidthAndHeight");
		String a = tag("a"), b = tag("b");
		// Compares each tag from its width attribute onward, so width and height must agree while
		// x and y may differ.
		assertEquals(a.substring(a.indexOf("width")), b.substring(b.indexOf("width")), a + b);
	}

	@Test
	public void groupTheSelection() throws Exception
	{
		select("a", "b");
		// System.out is swapped for a buffer during the call and restored in finally, so the proxy
		// traffic that grouping prints can be matched below.
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try
		{
			assertEquals("<undefined/>", call("graphicscommands.groupGraphics"));
		}
		finally
		{
			System.setOut(console);
		}
		// the edit holds the panels' updates; the new group reaches the movies when it ends
		assertTrue(printed.toString().matches("(?s).*GenericModelProxyInterface.nodeAdded[^\n]*<string>spark.components.Group</string>.*"), printed.toString());
		String text = saved();
		// The group must open before a and close after b, and c must stay outside it.
		int group = text.indexOf("<s:Group");
		assertTrue(group > 0 && text.indexOf("id=\"a\"") > group && text.indexOf("id=\"b\"") < text.indexOf("</s:Group>")
			&& text.indexOf("id=\"c\"") > text.indexOf("</s:Group>"), text);
		assertEquals(1, WorkspaceManager.getSelectionManager(model()).getSelectionForArtboard().size(), "the group is selected");

		ThermoUndoSystem.getInstance().getHistory().undo(ThermoUndoSystem.getContext(), null, null);
		// Whitespace between tags is removed, so the layout that saving produces does not affect
		// the comparison.
		assertEquals(MAIN.replaceAll(">\\s+<", "><"), saved().replaceAll(">\\s+<", "><"), "one undo step");
	}

	@Test
	public void ungroupAGroupAtTheTopLevel() throws Exception
	{
		select("a", "b");
		call("graphicscommands.groupGraphics");
		assertEquals("<undefined/>", call("graphicscommands.unGroupGraphics"));
		String text = saved();
		// The ungrouped children come back at their own coordinates.
		assertTrue(!text.contains("<s:Group") && text.contains("<s:Rect id=\"a\" x=\"10\" y=\"20\"") && text.contains("<s:Rect id=\"b\" x=\"200\" y=\"100\""), text);
		assertEquals(2, WorkspaceManager.getSelectionManager(model()).getSelectionForArtboard().size(), "the children are selected");
		ThermoUndoSystem.getInstance().getHistory().undo(ThermoUndoSystem.getContext(), null, null);
		// The undo takes back only the ungroup, so the group is there again.
		assertTrue(saved().contains("<s:Group"), "one undo step");
	}

	private static String order() throws Exception
	{
		// Collects the Rect ids in document order; an item later in the text is further in front,
		// as bringToFront putting a last shows.
		Matcher m = Pattern.compile("<s:Rect id=\"(\\w+)\"").matcher(saved());
		StringBuilder b = new StringBuilder();
		while (m.find())
			b.append(m.group(1));
		return b.toString();
	}

	@Test
	public void arrangeTheSelectedItem() throws Exception
	{
		select("a");
		ArrangeZOrderCommands.getInstance().bringToFront();
		assertEquals("bca", order());
		ArrangeZOrderCommands.getInstance().sendBackward();
		// sendBackward moves a back by one step, past c only.
		assertEquals("bac", order());
		assertEquals(1, WorkspaceManager.getSelectionManager(model()).getSelectionForArtboard().size(), "the item stays selected");
		ThermoUndoSystem.getInstance().getHistory().undo(ThermoUndoSystem.getContext(), null, null);
		assertEquals("bca", order(), "one undo step");
	}

	@Test
	public void rasterizeTheSelection() throws Exception
	{
		select("c");
		GraphicsCommands.getInstance().rasterize();
		String text = saved();
		assertTrue(!text.contains("id=\"c\"") && text.contains("<s:BitmapImage source=\"@Embed('/assets/images/") && text.contains("smooth=\"true\" x=\"400\" y=\"300\""), text);
		// Pulls the embedded image path, relative to src, out of the saved text.
		String png = text.replaceAll("(?s).*@Embed\\('/(assets/images/[^']+)'.*", "$1");
		// The bitmap is as wide as c, which is 20 pixels.
		assertEquals(20, ImageIO.read(project.getFolder("src").getFile(png).getLocation().toFile()).getWidth(), png);
	}
}
