/*
 * Opens an empty document through TestDocument, queues the answer the ResizeCanvas dialog will
 * return, and then runs the canvas-size menu item. The answer must be queued before execute,
 * because execute shows the dialog. The document's text must then carry the new width, height and
 * background color.
 */
package com.adobe.thermo.tests;

import static com.adobe.thermo.tests.TestDocument.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.thermo.projectproperties.CanvasSizeMenuItem;

/** Canvas size: the menu item's dialog answered, the application's size and color changed. */
public class CanvasSizeTest
{
	/**
	 * JUnit makes a new instance for each test, so each test gets its own document, which close
	 * releases even after a failed assertion.
	 */
	private final TestDocument doc = new TestDocument();

	@AfterEach
	void close() throws Exception
	{
		doc.close();
	}

	@Test
	public void theCanvasIsResized() throws Exception
	{
		IStatefulMXMLModel model = doc.open("");
		assertTrue(CanvasSizeMenuItem.getInstance().computeEnabled());
		answerDialog("ResizeCanvas", "<object>" + prop("widthData", str("640")) + prop("heightData", str("480")) + prop("isResizable", "<false/>")
			+ prop("bgcolor", str("#336699")) + "</object>");
		CanvasSizeMenuItem.getInstance().execute();
		String text = text(model);
		assertTrue(text.contains("width=\"640\"") && text.contains("height=\"480\"") && text.contains("backgroundColor=\"#336699\""), text);
	}
}
