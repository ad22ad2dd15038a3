/*
 * Exercises a document's zoom commands through the call helper, which returns each answer as a
 * number element. The test sets zoom 2, reads it back, steps in and out expecting 2 again, then
 * checks the bounds around it.
 */
package com.adobe.thermo.tests;

import static com.adobe.thermo.tests.TestDocument.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Zoom: the zoom control's calls to zoomcommands on a document of its own. */
public class ZoomTest
{
	/**
	 * JUnit builds a new test instance per test, so each test gets its own document.
	 */
	private final TestDocument doc = new TestDocument();

	@AfterEach
	void close() throws Exception
	{
		doc.close();
	}

	@Test
	public void zoomSetsStepsAndAnswers() throws Exception
	{
		doc.open("");
		call("zoomcommands.setZoom", "<number>2</number>");
		assertEquals("<number>2</number>", call("zoomcommands.getZoom"));
		call("zoomcommands.zoomIn");
		String in = call("zoomcommands.getZoom");
		assertNotEquals("<number>2</number>", in, "zoom in goes to the next higher level");
		call("zoomcommands.zoomOut");
		assertEquals("<number>2</number>", call("zoomcommands.getZoom"), "zoom out comes back");
		// The regex strips the tags, so "<number>0.5</number>" parses as 0.5.
		assertTrue(Double.parseDouble(call("zoomcommands.getMinimumZoom").replaceAll("<[^>]*>", "")) < 1);
		assertTrue(Double.parseDouble(call("zoomcommands.getMaximumZoom").replaceAll("<[^>]*>", "")) > 2);
	}
}
