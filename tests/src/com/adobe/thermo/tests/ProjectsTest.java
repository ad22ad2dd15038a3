/*
 * Drives a project through its life using the string call bridge and the workbench. The first test
 * creates a project and checks it on disk and in labels, saves it to a temporary archive, closes
 * it, reopens it, then edits and saves it. The second test saves a project, adds a state and
 * reverts. Answers come back as XML-like strings such as "<true/>" and are compared as text. The
 * after-each hook closes the current project without a prompt and deletes any workspace project
 * named "Project", so no open document or leftover project of that name carries into the next
 * test.
 */
package com.adobe.thermo.tests;

import static com.adobe.thermo.tests.TestDocument.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexide.playerview.PlayerStageViewer;
import com.adobe.thermo.core.flashviews.FlashViewIds;
import com.adobe.thermo.core.fxp.FXPCommands;
import com.adobe.thermo.core.fxp.FXPSaveManager;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.models.UIModel;

/** Projects: the welcome panel's calls to projectcommands: new, saved, opened again and listed as recent. */
public class ProjectsTest
{
	/**
	 * Runs after each test, including a failed one. The delete call passes true for both content
	 * deletion and force, so the project's files go from disk as well as from the workspace.
	 */
	@AfterEach
	void close() throws Exception
	{
		FXPCommands.getInstance().closeProjectWithoutPrompt();
		for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects())
			if (p.getName().equals("Project"))
				p.delete(true, true, null);
	}

	@Test
	public void aNewProjectIsSavedOpenedAgainAndRecent() throws Exception
	{
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("com.adobe.thermo.artboard.ArtBoardPart");
		// A plain name is valid and a name containing a slash is not.
		assertEquals("<true/>", call("projectcommands.isValidProjectName", str("Site")));
		assertEquals("<false/>", call("projectcommands.isValidProjectName", str("a/b")));
		// Writing the first-launch flag and reading it back checks that the boolean argument
		// reaches the stored value.
		call("projectcommands.setApplicationFirstLaunch", "<false/>");
		assertEquals("<false/>", call("projectcommands.getApplicationFirstLaunch"));

		// Creating a project opens its application file, which must exist under the project's src
		// folder with the open file's name.
		call("projectcommands.createNewProject", str("My Site"));
		assertNotNull(WorkspaceManager.getInstance().getCurrentFile(), "the new project's application is open");
		IProject project = UIModel.getInstance().getCurrentProject();
		assertTrue(project.getFile("src/" + WorkspaceManager.getInstance().getCurrentFile().getName()).exists());
		assertEquals("My Site", FXPSaveManager.getInstance().getCurrentProjectDisplayName());
		// The label decorator replaces the current project's name with its display name. The
		// second check passes text unchanged for a different project, so only the current one is
		// relabelled.
		assertEquals("My Site", PlatformUI.getWorkbench().getDecoratorManager().getLabelDecorator().decorateText(project.getName(), project), "a navigator labels the project by its name");
		assertEquals("Other", PlatformUI.getWorkbench().getDecoratorManager().getLabelDecorator().decorateText("Other", project.getWorkspace().getRoot().getProject("Other")), "another project keeps its own");

		// A fresh temporary directory gives the archive a path that is unique to this run.
		File fxp = new File(Files.createTempDirectory("fxp").toFile(), "site.fxp");
		assertTrue(FXPCommands.getInstance().saveFXP(fxp, project, false));
		assertTrue(fxp.length() > 0, "the project is saved to its file");
		assertTrue(call("projectcommands.getRecentProjects").contains(str(fxp.getPath())), "and it is recent");

		// With no document open the welcome panel view must exist. Its stage control is found by
		// the ordinal of WelcomePanel in FlashViewIds, turned into a string.
		FXPCommands.getInstance().closeProjectWithoutPrompt();
		assertNull(WorkspaceManager.getInstance().getCurrentFile());
		assertNotNull(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("com.adobe.thermo.welcome.WelcomePanel"), "with no document the welcome panel is there");
		Control welcome = PlayerStageViewer.getStageControlForView(String.valueOf(FlashViewIds.WelcomePanel.ordinal()));
		// idle lets pending UI work run before sizes are read. In a 1200 pixel wide shell the
		// welcome control must be wider than 600 pixels.
		idle();
		assertTrue(welcome.getSize().x > welcome.getShell().getSize().x / 2, "in the place where the document is designed");
		// Reopening names the project after the archive file without its extension, so site.fxp
		// gives "site". The reopened path must be the first entry of the recent list, property id
		// 0.
		call("projectcommands.openProjectFile", str(fxp.getPath()));
		assertNotNull(WorkspaceManager.getInstance().getCurrentFile(), "the saved project opens again");
		assertEquals("site", FXPSaveManager.getInstance().getCurrentProjectDisplayName());
		assertTrue(call("projectcommands.getRecentProjects").startsWith("<array><property id=\"0\">" + str(fxp.getPath())));
		WorkspaceManager.getInstance().getCurrentFile().setCharset("UTF-8", null); // as the open's own settings do
		idle();
		assertFalse(welcome.isVisible(), "the document takes the welcome panel's place");
		IActionScriptProject opened = UIModel.getInstance().getCurrentActionScriptProject();
		// A freshly opened project is clean, adding a state marks it dirty, and save(null) clears
		// the flag.
		assertFalse(FXPSaveManager.getInstance().getFXPProjectDirtyState(opened), "an opened project has nothing to save");
		call("statescommands.addState", "<object></object>", str("Later"));
		assertTrue(FXPSaveManager.getInstance().getFXPProjectDirtyState(opened), "an edit is unsaved");
		FXPCommands.getInstance().save(null);
		assertFalse(FXPSaveManager.getInstance().getFXPProjectDirtyState(opened), "until it is saved");
		// Creating another project while one is open must still leave a current file.
		call("projectcommands.createNewProject", str("Next"));
		assertNotNull(WorkspaceManager.getInstance().getCurrentFile(), "a new project after an opened one");
	}

	@Test
	public void revertShowsTheSavedFile() throws Exception
	{
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("com.adobe.thermo.artboard.ArtBoardPart");
		// The project is saved before the state is added, so revert goes back to a file without
		// "Over".
		call("projectcommands.createNewProject", str("Site"));
		File fxp = new File(Files.createTempDirectory("fxp").toFile(), "site.fxp");
		assertTrue(FXPCommands.getInstance().saveFXP(fxp, UIModel.getInstance().getCurrentProject(), false));
		call("statescommands.addState", "<object></object>", str("Over"));
		FXPCommands.getInstance().revert();
		assertFalse(text(UIModel.getInstance().getCurrentMXMLModel()).contains("Over"), "the discarded state is gone");
		assertFalse(FXPSaveManager.getInstance().getFXPProjectDirtyState(UIModel.getInstance().getCurrentActionScriptProject()), "and nothing is left to save");
		FXPCommands.getInstance().save(null);
		// The current file is read as UTF-8 after a further save, so the check covers what reached
		// the disk and not only the model.
		assertFalse(new String(WorkspaceManager.getInstance().getCurrentFile().getContents(true).readAllBytes(), "UTF-8").contains("Over"), "nor saved again");
	}
}
