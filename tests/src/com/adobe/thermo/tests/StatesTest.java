package com.adobe.thermo.tests;

import static com.adobe.thermo.tests.Doc002.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;

/** States (002): the states panel's calls to statescommands on a document of its own. */
public class StatesTest
{
	private static final String NONE = "<object></object>";
	private final Doc002 doc = new Doc002();

	@AfterEach
	void close() throws Exception
	{
		doc.close();
	}

	@Test
	public void statesAreAddedDuplicatedRenamedMadeDefaultAndRemoved() throws Exception
	{
		IStatefulMXMLModel model = doc.open("\t<s:Rect id=\"a\" width=\"10\" height=\"10\"/>\n");
		call("statescommands.addState", NONE, str("Over"));
		assertTrue(text(model).contains("<s:State name=\"Over\"/>"), text(model));
		assertEquals(str("Over"), call("statescommands.getCurrentState"), "the new state is viewed");
		assertEquals("<false/>", call("statescommands.isValidStateName", str("Over")), "a name in use is not valid");

		call("statescommands.duplicateState", NONE, str("Copy"), str("Over"));
		assertTrue(text(model).contains("<s:State name=\"Copy\"/>"), text(model));
		call("statescommands.renameState", NONE, str("Copy"), str("Down"));
		assertTrue(text(model).contains("<s:State name=\"Down\"/>") && !text(model).contains("\"Copy\""), text(model));

		call("statescommands.setAsDefaultState", str("Down"));
		assertTrue(text(model).contains("currentState=\"Down\""), text(model));
		call("statescommands.removeState", NONE, str("Over"));
		assertFalse(text(model).contains("\"Over\""), text(model));
		assertTrue(text(model).contains("<s:State name=\"Down\"/>"), text(model));
	}
}
