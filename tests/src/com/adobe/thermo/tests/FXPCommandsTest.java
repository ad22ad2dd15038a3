/*
 * Runs one project through the File menu's project-file commands in order: save as, save, save a
 * copy, revert, then close. After each command it checks the zip written to a temporary folder and
 * the file the save manager treats as current. entry reads a document back out of a saved zip, and
 * moveA changes rect "a" in the open model and saves only the workspace file. Each step relies on
 * the state the step before it left behind, so the calls must keep this order.
 */
package com.adobe.thermo.tests;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;

import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexide.fcproject.FCProjectCreator;
import com.adobe.thermo.core.fxp.FXPCommands;
import com.adobe.thermo.core.fxp.FXPSaveManager;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.fxp.CloseFXPProjectAction;
import com.adobe.thermo.fxp.RevertFXPProjectAction;
import com.adobe.thermo.fxp.SaveFXPProjectAction;

/** The project file jobs (File menu): save as, save, save a copy, revert and close. */
public class FXPCommandsTest
{
	/**
	 * The main document has one Rect with id "a", starting at x 10, so every later save can be
	 * told apart by the x value it holds.
	 */
	private static final String MAIN = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<s:Application xmlns:fx=\"http://ns.adobe.com/mxml/2009\" xmlns:s=\"library://ns.adobe.com/flex/spark\" width=\"800\" height=\"600\">\n"
			+ "\t<s:Rect id=\"a\" x=\"10\" y=\"20\" width=\"100\" height=\"30\"/>\n"
			+ "</s:Application>\n";

	/** The text of the project file's entry that ends with the name. */
	private static String entry(File fxp, String name) throws Exception
	{
		// Takes the first entry whose name ends with name, because entries are stored under their
		// project path. It returns null when nothing matches, and the callers' contains() would
		// then throw a NullPointerException.
		try (ZipFile zip = new ZipFile(fxp))
		{
			for (ZipEntry e : java.util.Collections.list(zip.entries()))
				if (e.getName().endsWith(name))
					return new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
		}
		return null;
	}

	/**
	 * Sets x on "a" in all states and saves the model to the workspace file only. The assertion
	 * proves the edit is on disk, so any later zip holds it only if a save command writes it.
	 */
	private static void moveA(String x) throws Exception
	{
		IFile file = WorkspaceManager.getInstance().getCurrentFile();
		((IComponentInstance)WorkspaceManager.getInstance().getCurrentModel().findItemByID("a")).setPropertyInAllStates("x", x);
		WorkspaceManager.getInstance().saveModelForProjectFile(WorkspaceManager.getInstance().getCurrentModel());
		assertTrue(new String(file.getContents(true).readAllBytes(), StandardCharsets.UTF_8).contains("x=\"" + x + "\""));
	}

	@Test
	public void saveAsSaveCopyRevertAndClose() throws Exception
	{
		File dir = Files.createTempDirectory("fxp").toFile();
		IProject project = FCProjectCreator.createProject("Saved", true).getProject();
		IFile main = project.getFolder("src").getFile("Saved.mxml");
		main.setContents(new ByteArrayInputStream(MAIN.getBytes(StandardCharsets.UTF_8)), true, false, null);
		WorkspaceManager.getInstance().open(main);

		File named = new File(dir, "Named.fxp");
		// With false this is a save as: Named.fxp becomes current, and the display name is taken
		// from the file name, not from the project name "Saved".
		assertTrue(FXPCommands.getInstance().saveFXP(named, project, false), "save as");
		assertEquals(named, FXPSaveManager.getInstance().getCurrentFXPFile());
		assertEquals("Named", FXPSaveManager.getInstance().getCurrentProjectDisplayName());
		assertTrue(entry(named, "Saved.mxml").contains("id=\"a\" x=\"10\""), entry(named, "Saved.mxml"));

		moveA("70");
		SaveFXPProjectAction.getInstance().execute();
		assertTrue(entry(named, "Saved.mxml").contains("id=\"a\" x=\"70\""), "save writes the project's file");

		moveA("90");
		File copy = new File(dir, "Copy.fxp");
		// With true only a copy is made: Copy.fxp gets x 90, while Named.fxp keeps 70 and remains
		// the current file.
		assertTrue(FXPCommands.getInstance().saveFXP(copy, project, true), "save a copy");
		assertTrue(entry(copy, "Saved.mxml").contains("id=\"a\" x=\"90\""));
		assertTrue(entry(named, "Saved.mxml").contains("id=\"a\" x=\"70\""), "a copy leaves the project's file");
		assertEquals(named, FXPSaveManager.getInstance().getCurrentFXPFile());

		// Revert reads Named.fxp again, so the unsaved working edit of x 90 is lost and the
		// reopened document shows 70.
		RevertFXPProjectAction.getInstance().execute();
		IFile reverted = WorkspaceManager.getInstance().getCurrentFile();
		assertNotNull(reverted, "revert opens the project again from its file");
		assertTrue(new String(reverted.getContents(true).readAllBytes(), StandardCharsets.UTF_8).contains("id=\"a\" x=\"70\""));

		// The project to check is taken from the reverted file, because after the revert that file
		// is what is open.
		IProject opened = reverted.getProject();
		CloseFXPProjectAction.getInstance().execute();
		assertNull(WorkspaceManager.getInstance().getCurrentFile());
		// Close deletes the working-copy project and clears the current project file, but both
		// zips stay on disk.
		assertFalse(opened.exists(), "the closed project's working copy is removed");
		assertNull(FXPSaveManager.getInstance().getCurrentFXPFile());
		assertTrue(named.exists() && copy.exists());
	}
}
