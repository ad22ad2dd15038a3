/*
 * Creates a fresh workspace project holding an ActionScript class and an MXML application that
 * uses it, then opens both in the code editors. The tests check that editing starts locked until
 * the static enableCodeEditing switch is on, that the MXML editor uses the global undo and redo
 * actions and folds its script and style blocks, and that goto definition jumps across files or
 * within one. The tests share the static page and files; reopening an open file returns its
 * existing editor, so the order of the tests does not matter.
 */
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
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.keys.IBindingService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adobe.thermo.as.editor.ASEditor;
import com.adobe.thermo.mxml.editor.MXMLEditor;
import com.adobe.thermo.undo.GlobalUndoRedoActions;

/** The code view shows and edits the .as and .mxml files of a project. */
public class CodeEditorsTest
{
	/**
	 * Offsets in the tests are found by searching this string and then used in the editor's
	 * document, so they hold only while the file's text equals MAIN exactly. The script's "1 < 2"
	 * is the reason it needs CDATA.
	 */
	private static final String MAIN = "<?xml version=\"1.0\"?>\n"
			+ "<s:Application xmlns:fx=\"http://ns.adobe.com/mxml/2009\" xmlns:s=\"library://ns.adobe.com/flex/spark\" xmlns:comp=\"comp.*\">\n"
			+ "\t<fx:Script>\n\t\t<![CDATA[\n\t\t\tprivate var count:int = 1 < 2 ? 1 : 2;\n\t\t\tprivate function reset():void { count = 0; }\n\t\t]]>\n\t</fx:Script>\n"
			+ "\t<fx:Style>\n\t\t@namespace s \"library://ns.adobe.com/flex/spark\";\n\t</fx:Style>\n"
			+ "\t<s:Group click=\"reset()\">\n\t\t<comp:Widget/>\n\t</s:Group>\n"
			+ "</s:Application>\n";
	private static IProject project;
	private static IFile main, widget;
	private static IWorkbenchPage page;

	/**
	 * IFile.create throws if the file already exists, so the fixture needs a fresh project.
	 */
	private static IFile create(IFile file, String text) throws Exception
	{
		file.create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
		return file;
	}

	@BeforeAll
	public static void createProject() throws Exception
	{
		// create fails if a project named CodeEditors already exists, so deleteProject must remove
		// it after the tests.
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("CodeEditors");
		project.create(null);
		project.open(null);
		IFolder src = project.getFolder("src");
		src.create(true, true, null);
		// The comp folder matches the comp.* namespace in MAIN, so the comp:Widget tag resolves to
		// comp/Widget.as.
		src.getFolder("comp").create(true, true, null);
		widget = create(src.getFile("comp/Widget.as"), "package comp\n{\n\tpublic class Widget\n\t{\n\t}\n}\n");
		main = create(src.getFile("Main.mxml"), MAIN);
		page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// A page without a perspective is laid out as Eclipse's Resource one.
		if (page.getPerspective() == null)
			page.setPerspective(PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId("org.eclipse.ui.resourcePerspective"));
	}

	@AfterAll
	public static void deleteProject() throws Exception
	{
		// Editors are closed without saving before the deletion, so no open editor is left on a
		// removed file.
		page.closeAllEditors(false);
		project.delete(true, null);
	}

	private static ITextViewer viewer(IEditorPart editor)
	{
		// The cast relies on the editor's ITextOperationTarget adapter being its text viewer.
		return (ITextViewer)editor.getAdapter(ITextOperationTarget.class);
	}

	private static ITextSelection selection(IEditorPart editor)
	{
		return (ITextSelection)((ITextEditor)editor).getSelectionProvider().getSelection();
	}

	private static void gotoDefinitionAt(IEditorPart editor, int offset) throws Exception
	{
		page.activate(editor);
		((ITextEditor)editor).selectAndReveal(offset, 0);
		// The command runs through the editor site's handler service, which sends it to the active
		// editor's handler. Callers read the outcome from the page's active editor and its
		// selection.
		editor.getSite().getService(IHandlerService.class).executeCommand("com.adobe.thermo.as.editor.gotodef.id", null);
	}

	@Test
	public void actionScriptFileOpensLockedUntilCodeEditingIsEnabled() throws Exception
	{
		ASEditor as = (ASEditor)IDE.openEditor(page, widget);
		// Both the editor's flag and its viewer's flag must be off. The static switch also changes
		// the editor that is already open, and the test turns it back off so later tests start
		// locked.
		assertFalse(as.isEditable() || viewer(as).isEditable());
		assertTrue(as.isEditorInputReadOnly());
		ASEditor.enableCodeEditing(true);
		assertTrue(as.isEditable() && viewer(as).isEditable() && !as.isEditorInputReadOnly());
		ASEditor.enableCodeEditing(false);
		assertFalse(viewer(as).isEditable());
	}

	@Test
	public void mxmlFileOpensLockedWithGlobalUndoAndTheDelegatesTagsFolded() throws Exception
	{
		MXMLEditor mxml = (MXMLEditor)IDE.openEditor(page, main);
		assertFalse(mxml.isEditable() || viewer(mxml).isEditable());
		assertTrue(mxml.isEditorInputReadOnly());
		MXMLEditor.enableCodeEditing(true);
		assertTrue(mxml.isEditable() && viewer(mxml).isEditable() && !mxml.isEditorInputReadOnly());
		MXMLEditor.enableCodeEditing(false);
		assertFalse(viewer(mxml).isEditable());

		// The undo and redo slots of the text editor hold the single global actions, not
		// per-editor ones.
		assertSame(GlobalUndoRedoActions.getInstance().getUndoAction(), mxml.getAction(ITextEditorActionConstants.UNDO));
		assertSame(GlobalUndoRedoActions.getInstance().getRedoAction(), mxml.getAction(ITextEditorActionConstants.REDO));

		ProjectionAnnotationModel folds = ((ProjectionViewer)viewer(mxml)).getProjectionAnnotationModel();
		IDocument doc = viewer(mxml).getDocument();
		Set<String> collapsed = new HashSet<String>(), expanded = new HashSet<String>();
		for (Iterator<?> it = folds.getAnnotationIterator(); it.hasNext();)
		{
			ProjectionAnnotation fold = (ProjectionAnnotation)it.next();
			Position p = folds.getPosition(fold);
			// The first tag inside each fold's region names the folded element; the region of the
			// script block, for example, starts with "<fx:Script" and yields "fx:Script".
			Matcher tag = Pattern.compile("<([\\w:]+)").matcher(doc.get(p.offset, p.length));
			tag.find();
			(fold.isCollapsed() ? collapsed : expanded).add(tag.group(1));
		}
		assertEquals(Set.of("fx:Script", "fx:Style"), collapsed);
		// The one-line comp:Widget tag is in neither set, so it has no fold.
		assertEquals(Set.of("s:Application", "s:Group"), expanded);
	}

	@Test
	public void gotoDefinitionOnAClassNameOpensItsFileAtTheClass() throws Exception
	{
		MXMLEditor mxml = (MXMLEditor)IDE.openEditor(page, main);
		page.activate(mxml);
		// the MXML editor keys in the ActionScript editor scope, where F3 is Goto Definition
		assertEquals("F3", PlatformUI.getWorkbench().getService(IBindingService.class)
				.getBestActiveBindingFormattedFor("com.adobe.thermo.as.editor.gotodef.id"));
		// "comp:Widget" plus 7 lands on the "d" of Widget, inside the class name.
		gotoDefinitionAt(mxml, MAIN.indexOf("comp:Widget") + 7);
		IEditorPart as = page.getActiveEditor();
		assertInstanceOf(ASEditor.class, as);
		assertEquals("Widget", selection(as).getText());
		// Adding 6 skips "class ", so the selection must start at Widget and cover exactly the
		// name.
		assertEquals(((ASEditor)as).getCurrentActiveDocument().get().indexOf("class Widget") + 6, selection(as).getOffset());
	}

	@Test
	public void gotoDefinitionFindsDeclarationsInTheFileAndOpensNothingOffAName() throws Exception
	{
		MXMLEditor mxml = (MXMLEditor)IDE.openEditor(page, main);
		gotoDefinitionAt(mxml, MAIN.indexOf("reset()\""));
		assertSame(mxml, page.getActiveEditor());
		// Adding 9 skips "function " (nine characters), so the caret lands on the name reset
		// within the same editor.
		assertEquals(MAIN.indexOf("function reset") + 9, selection(mxml).getOffset());
		assertEquals("reset", selection(mxml).getText());

		// This is the offset just after the newline, on the leading tab of the Group line, where
		// there is no name; the caret must stay put and no editor may open.
		int blank = MAIN.indexOf("\n\t<s:Group") + 1;
		gotoDefinitionAt(mxml, blank);
		assertSame(mxml, page.getActiveEditor());
		assertEquals(blank, selection(mxml).getOffset());
	}
}
