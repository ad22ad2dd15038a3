package com.adobe.thermo.tests;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexide.fcproject.FCProjectCreator;
import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.core.remoteobject.RemotingManager;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.editcomponent.EditComponentMenuItem;
import com.adobe.thermo.editcomponent.ExitEditingMenuItem;

/**
 * 002's component jobs: artwork converted to a custom component, edited in place and back, broken apart.
 */
public class CreateComponentTest
{
	private static final String MAIN = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<s:Application xmlns:fx=\"http://ns.adobe.com/mxml/2009\" xmlns:s=\"library://ns.adobe.com/flex/spark\" width=\"800\" height=\"600\">\n"
			+ "\t<s:Group id=\"g\" x=\"5\" y=\"5\">\n"
			+ "\t\t<s:Rect id=\"a\" x=\"10\" y=\"20\" width=\"100\" height=\"30\"/>\n"
			+ "\t\t<s:Rect id=\"b\" x=\"200\" y=\"100\" width=\"50\" height=\"40\"/>\n"
			+ "\t</s:Group>\n"
			+ "</s:Application>\n";
	private static IProject project;
	private static IFile main;

	@BeforeAll
	public static void openDocument() throws Exception
	{
		project = FCProjectCreator.createProject("Components", false).getProject();
		main = project.getFolder("src").getFile("Main.mxml");
		main.create(new ByteArrayInputStream(MAIN.getBytes(StandardCharsets.UTF_8)), true, null);
		ArtBoardPart part = (ArtBoardPart)PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("com.adobe.thermo.artboard.ArtBoardPart");
		WorkspaceManager.getInstance().open(main);
		Doc002.artBoardReady(part);
	}

	@AfterAll
	public static void closeDocument() throws Exception
	{
		WorkspaceManager.getInstance().close();
		project.delete(true, null);
	}

	private static IStatefulMXMLModel model()
	{
		return WorkspaceManager.getInstance().getCurrentModel();
	}

	private static String text(IFile file) throws Exception
	{
		return new String(file.getContents(true).readAllBytes(), StandardCharsets.UTF_8);
	}

	private static String saved() throws Exception
	{
		WorkspaceManager.getInstance().saveModelForProjectFile(model());
		return text(main);
	}

	private static String call(String name, String args)
	{
		return RemotingManager.getInstance().handleRequest("<invoke name=\"" + name + "\" returntype=\"xml\"><arguments>" + args + "</arguments></invoke>");
	}

	@Test
	public void convertEditInPlaceAndBreakApart() throws Exception
	{
		List<IInstance> items = new ArrayList<IInstance>();
		items.add((IInstance)model().findItemByID("a"));
		items.add((IInstance)model().findItemByID("b"));
		WorkspaceManager.getInstance().setSelection(model(), items);
		assertEquals("<undefined/>", call("createcomponentcommands.convertSelectionToCustomComponent", "<string>spark.components.Group</string><false/>"));
		List<IFile> made = new ArrayList<IFile>();
		project.accept(r -> { if (r.getType() == IResource.FILE && "mxml".equals(r.getFileExtension()) && !r.equals(main) && !r.getName().equals("PrivateData.mxml")) made.add((IFile)r); return true; });
		assertEquals(1, made.size(), made.toString());
		String component = text(made.get(0));
		assertTrue(component.contains("<s:Group") && component.contains("id=\"a\"") && component.contains("id=\"b\""), component);
		String text = saved();
		String name = made.get(0).getName().replace(".mxml", "");
		assertTrue(!text.contains("<s:Rect") && text.contains(":" + name + " "), text);

		EditComponentMenuItem.getInstance().execute();
		assertEquals(2, WorkspaceManager.getInstance().getDesignStack().size(), "editing the component in place");
		assertEquals(made.get(0), WorkspaceManager.getInstance().getCurrentFile());
		ExitEditingMenuItem.getInstance().execute();
		assertEquals(1, WorkspaceManager.getInstance().getDesignStack().size());
		assertEquals(main, WorkspaceManager.getInstance().getCurrentFile());

		assertEquals("<undefined/>", call("createcomponentcommands.breakSelectionApart", "<true/>"));
		text = saved();
		assertTrue(text.contains("id=\"a\"") && text.contains("id=\"b\"") && !text.contains(":" + name + " "), text);
	}
}
