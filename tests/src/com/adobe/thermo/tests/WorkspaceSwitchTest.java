/*
 * Checks the workspace commands and the Window menu's actions by running them as workbench
 * commands, as a menu would. The Code workspace test opens a new project's main application and
 * changes it unsaved through a movie call. It then expects the code editors to show that change
 * before the toggle returns to Design. The other two tests open a TestDocument and check the
 * actions' enabled state and text. Each test cleans up its own document and project at its end.
 */
package com.adobe.thermo.tests;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.Test;

import com.adobe.flexbuilder.project.IFlexProject;
import com.adobe.flexide.fcproject.FCProjectCreator;
import com.adobe.thermo.application.actions.ThermoActionManager;
import com.adobe.thermo.as.editor.ASEditor;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.core.workspace.WorkspaceManager.UIWorkspaceType;
import com.adobe.thermo.mxml.editor.MXMLEditor;

/** The Window menu's commands switch to the Code workspace, where a project's files open in the code editors, and back. */
public class WorkspaceSwitchTest
{
	private static void run(String command) throws Exception
	{
		// Runs the command by id through the handler service, with no triggering event.
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(command, null);
	}

	@Test
	public void codeWorkspaceShowsTheFilesInTheCodeEditorsAndSwitchesBackToDesign() throws Exception
	{
		// The project name is fixed, so the delete at the end has to succeed for a later run to
		// create it again.
		IFlexProject project = FCProjectCreator.createProject("CodeWorkspace", true);
		IFile as = project.getProject().getFile("src/Widget.as");
		as.create(new ByteArrayInputStream("package\n{\n\tpublic class Widget\n\t{\n\t}\n}\n".getBytes(StandardCharsets.UTF_8)), true, null);
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// the workspace commands want a document
		WorkspaceManager.getInstance().open(project.getMainApplication());
		// Adds a state without saving, so the code editor can show Over only if it reads the
		// document's model rather than the file on disk.
		TestDocument.call("statescommands.addState", "<object></object>", TestDocument.str("Over"));

		// the switch opens the document in the code view
		run("com.adobe.thermo.ToCodeWorkspace");
		// The workspace type is read from the page's perspective.
		assertEquals(UIWorkspaceType.CODE, WorkspaceManager.getWorkspace(page.getPerspective()));
		assertTrue(page.isEditorAreaVisible());
		// assertInstanceOf returns the editor already cast, ready for the checks below.
		MXMLEditor mxml = assertInstanceOf(MXMLEditor.class, page.getActiveEditor());
		assertEquals(project.getMainApplication(), mxml.getEditorInput().getAdapter(IFile.class));
		assertTrue(mxml.getDocumentProvider().getDocument(mxml.getEditorInput()).get().contains("Over"), "the unsaved state is in the code");
		// An ActionScript file in the same project opens in the ActionScript editor.
		assertInstanceOf(ASEditor.class, IDE.openEditor(page, as));

		// the toggle reads the workspace off the perspective: from Code it goes to Design
		run("com.adobe.thermo.SwitchCodeDesign");
		assertEquals(UIWorkspaceType.DESIGN, WorkspaceManager.getWorkspace(page.getPerspective()));
		// Both the perspective and the manager's own record must report Design.
		assertEquals(UIWorkspaceType.DESIGN, WorkspaceManager.getInstance().getWorkspace());

		// false closes the editors without asking to save, so the unsaved state is discarded.
		page.closeAllEditors(false);
		WorkspaceManager.getInstance().close();
		project.getProject().delete(true, null);
	}

	@Test
	public void theHUDAndHidePanelsAreEnabledOnceADocumentIsOpen() throws Exception
	{
		TestDocument doc = new TestDocument();
		String[] items = { "com.adobe.thermo.view.HUD", "com.adobe.thermo.HideShowPanels" };
		for (String id : items)
			ThermoActionManager.getAction(id).setEnabled(false); // as the window opened without a document
		doc.open("");
		// Finds the Window menu by its text with mnemonic ampersands removed and fires Show on it,
		// as opening it would, so its actions update.
		for (MenuItem m : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getMenuBar().getItems())
			if (m.getText().replace("&", "").equals("Window"))
				m.getMenu().notifyListeners(SWT.Show, null);
		for (String id : items)
			assertTrue(ThermoActionManager.getAction(id).isEnabled(), id);
		doc.close();
	}

	@Test
	public void hidePanelsZoomsTheArtBoardAndOffersToShowThemBack() throws Exception
	{
		TestDocument doc = new TestDocument();
		doc.open("");
		// Hiding the panels is tried from the Design workspace.
		run("com.adobe.thermo.ToDesignWorkspace");
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IAction item = ThermoActionManager.getAction("com.adobe.thermo.HideShowPanels");
		// The first toggle zooms the page and relabels the action Show Panels; the & marks the
		// mnemonic letter.
		run("com.adobe.thermo.HideShowPanels");
		assertTrue(page.isPageZoomed());
		assertEquals("&Show Panels", item.getText());
		// The second toggle undoes the zoom and restores the Hide Panels label.
		run("com.adobe.thermo.HideShowPanels");
		assertFalse(page.isPageZoomed());
		assertEquals("&Hide Panels", item.getText());
		doc.close();
	}
}
