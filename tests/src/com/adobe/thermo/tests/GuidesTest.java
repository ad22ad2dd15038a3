/*
 * Opens an empty document, flips the grid with the View menu item, then drives the settings dialog
 * with a scripted answer and reads the results back from the art board's guides manager. A second
 * run of the dialog, closed with OK and no data, checks that the applied settings stay in place.
 */
package com.adobe.thermo.tests;

import static com.adobe.thermo.tests.TestDocument.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.adobe.thermo.artboard.ArtBoardGuidesManager;
import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.guides.GridGuideSettingsMenuItem;
import com.adobe.thermo.guides.ShowGridMenuItem;

/** Grid and guides: the View menu's toggle and the settings dialog applied to the art board. */
public class GuidesTest
{
	/**
	 * A fresh document helper for each test, closed after each test.
	 */
	private final TestDocument doc = new TestDocument();

	@AfterEach
	void close() throws Exception
	{
		doc.close();
	}

	@Test
	public void gridIsToggledAndSettingsApplied() throws Exception
	{
		doc.open("");
		ArtBoardGuidesManager guides = ArtBoardPart.getCurrentInstance().getGuidesManager();
		boolean shown = guides.getGridVisible();
		ShowGridMenuItem.getInstance().execute();
		// Only the flip is checked, because the starting visibility depends on the defaults.
		assertEquals(!shown, guides.getGridVisible());

		// The answer is queued before the menu item runs; the colors and alphas are sent as
		// strings and are read back as numbers, 0xFF0000 and 0.5.
		answerDialog("GuideSettings", "<object>" + prop("gridVisible", "<true/>") + prop("snapToGrid", "<true/>") + prop("guidesVisible", "<true/>")
			+ prop("snapToGuides", "<false/>") + prop("guidesLocked", "<true/>") + prop("gridWidth", "<number>20</number>")
			+ prop("gridHeight", "<number>25</number>") + prop("gridColor", str("0xFF0000")) + prop("gridAlpha", str("0.5"))
			+ prop("gridDotted", "<true/>") + prop("guideColor", str("0x00FF00")) + prop("guideAlpha", str("1")) + prop("guideDotted", "<false/>") + "</object>");
		GridGuideSettingsMenuItem.getInstance().execute();
		assertTrue(guides.getGridVisible() && guides.getSnapToGrid() && guides.getGuidesLocked() && !guides.getSnapToGuides());
		assertEquals(20, guides.getGridXSpacing());
		assertEquals(25, guides.getGridYSpacing());
		assertEquals(0xFF0000, guides.getGridColor());
		assertEquals(0.5, guides.getGridAlpha());
		assertEquals(0x00FF00, guides.getGuideColor());

		// The script's answer waits for its dialog, which the menu opens; OK without data gives back what the movie was sent.
		script("<invoke name=\"dialogTracker.dialogClosed\" returntype=\"xml\"><arguments>" + str("GuideSettings") + str("ID_OK") + "</arguments></invoke>");
		idle();
		GridGuideSettingsMenuItem.getInstance().execute();
		// The spacing stays at 20, as set by the first dialog.
		assertEquals(20, guides.getGridXSpacing());
	}
}
