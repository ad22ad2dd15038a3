package com.adobe.thermo.tests;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.projection.ProjectionAnnotation;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.junit.jupiter.api.Test;

import com.adobe.thermo.as.editor.ASEditor;
import com.adobe.thermo.mxml.editor.MXMLEditor;
import com.adobe.thermo.undo.GlobalUndoRedoActions;

/** Jobs 30-32: the code view edits the .as and .mxml files of a project. */
public class CodeEditorsTest
{
	private static final String MAIN = "<?xml version=\"1.0\"?>\n"
			+ "<s:Application xmlns:fx=\"http://ns.adobe.com/mxml/2009\" xmlns:s=\"library://ns.adobe.com/flex/spark\" xmlns:comp=\"comp.*\">\n"
			+ "\t<fx:Script>\n\t\t<![CDATA[\n\t\t\tprivate var count:int = 1 < 2 ? 1 : 2;\n\t\t]]>\n\t</fx:Script>\n"
			+ "\t<fx:Style>\n\t\t@namespace s \"library://ns.adobe.com/flex/spark\";\n\t</fx:Style>\n"
			+ "\t<s:Group>\n\t\t<comp:Widget/>\n\t</s:Group>\n"
			+ "</s:Application>\n";

	private static IFile create(IFile file, String text) throws Exception
	{
		file.create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
		return file;
	}

	@Test
	public void openLockedEditorsFoldAndGoToDefinition() throws Exception
	{
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("CodeEditors");
		project.create(null);
		project.open(null);
		IFolder src = project.getFolder("src");
		src.create(true, true, null);
		src.getFolder("comp").create(true, true, null);
		IFile widget = create(src.getFile("comp/Widget.as"), "package comp\n{\n\tpublic class Widget\n\t{\n\t}\n}\n");
		IFile main = create(src.getFile("Main.mxml"), MAIN);

		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window.getActivePage();
		// The design perspective (002) is not in the program yet: lay the page out as Eclipse's Resource one.
		if (page.getPerspective() == null)
			page.setPerspective(PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId("org.eclipse.ui.resourcePerspective"));
		try
		{
			MXMLEditor mxml = (MXMLEditor)IDE.openEditor(page, main);
			ASEditor as = (ASEditor)IDE.openEditor(page, widget);
			ITextViewer mxmlViewer = mxml.getAdapter(ITextOperationTarget.class) instanceof ITextViewer v ? v : null;
			ITextViewer asViewer = as.getAdapter(ITextOperationTarget.class) instanceof ITextViewer v ? v : null;

			// locked until THERMO_EDIT_CODE or enableCodeEditing(true)
			assertFalse(mxml.isEditable() || mxmlViewer.isEditable() || as.isEditable() || asViewer.isEditable());
			assertTrue(mxml.isEditorInputReadOnly() && as.isEditorInputReadOnly());
			MXMLEditor.enableCodeEditing(true);
			ASEditor.enableCodeEditing(true);
			assertTrue(mxml.isEditable() && mxmlViewer.isEditable() && as.isEditable() && asViewer.isEditable());
			MXMLEditor.enableCodeEditing(false);
			ASEditor.enableCodeEditing(false);
			assertFalse(mxmlViewer.isEditable() || asViewer.isEditable());

			assertSame(GlobalUndoRedoActions.getInstance().getUndoAction(), mxml.getAction(ITextEditorActionConstants.UNDO));
			assertSame(GlobalUndoRedoActions.getInstance().getRedoAction(), mxml.getAction(ITextEditorActionConstants.REDO));

			// Script and Style are folded, the Group is not
			ProjectionAnnotationModel folds = ((ProjectionViewer)mxmlViewer).getProjectionAnnotationModel();
			IDocument doc = mxmlViewer.getDocument();
			Set<String> collapsed = new HashSet<String>(), expanded = new HashSet<String>();
			for (Iterator<?> it = folds.getAnnotationIterator(); it.hasNext();)
			{
				ProjectionAnnotation fold = (ProjectionAnnotation)it.next();
				Position p = folds.getPosition(fold);
				Matcher tag = Pattern.compile("<([\\w:]+)").matcher(doc.get(p.offset, p.length));
				tag.find();
				(fold.isCollapsed() ? collapsed : expanded).add(tag.group(1));
			}
			assertEquals(Set.of("fx:Script", "fx:Style"), collapsed);
			assertEquals(Set.of("s:Application", "s:Group"), expanded);

			// Goto Definition (F3's command) on the class name opens its .as file at the class
			page.activate(mxml);
			mxml.selectAndReveal(MAIN.indexOf("comp:Widget") + 7, 0);
			mxml.getSite().getService(IHandlerService.class).executeCommand("com.adobe.thermo.as.editor.gotodef.id", null);
			assertSame(as, page.getActiveEditor());
			ITextSelection selection = (ITextSelection)as.getSelectionProvider().getSelection();
			assertEquals("Widget", selection.getText());
			assertEquals(as.getCurrentActiveDocument().get().indexOf("class Widget") + 6, selection.getOffset());
		}
		finally
		{
			page.closeAllEditors(false);
			project.delete(true, null);
		}
	}
}
