// Stand-in for the host IDE's definition lookup. The name at the offset is declared in the same
// document (class, interface, function, var, const), or is a class: the .as or .mxml file of that name
// in the document's project, whose path ends with the package when the name is qualified.
package com.adobe.flexide.as.core.lookup;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.statushandlers.StatusManager;
import org.eclipse.ui.texteditor.ITextEditor;

public class LookupManager
{
	private static final LookupManager instance = new LookupManager();

	public static LookupManager Instance()
	{
		return instance;
	}

	private static Pattern declaration(String name)
	{
		return Pattern.compile("\\b(?:class|interface|function|var|const)\\s+" + Pattern.quote(name) + "\\b");
	}

	/** The definition of the name at offset, or null when none is found. */
	public ASDefinition getDefinition(IDocument document, int offset)
	{
		String text = document.get();
		int start = offset, end = offset;
		while (start > 0 && (Character.isJavaIdentifierPart(text.charAt(start - 1)) || text.charAt(start - 1) == '.'))
			start--;
		while (end < text.length() && Character.isJavaIdentifierPart(text.charAt(end)))
			end++;
		String qname = text.substring(start, end).replaceAll("^\\.+", "");
		String name = qname.substring(qname.lastIndexOf('.') + 1);
		if (name.isEmpty())
			return null;
		IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(
				FileBuffers.getTextFileBufferManager().getTextFileBuffer(document).getLocation());
		if (declaration(name).matcher(text).find())
			return new ASDefinition(name, file);
		String path = "/" + qname.replace('.', '/');
		IFile[] found = new IFile[1];
		try
		{
			file.getProject().accept(r -> {
				if (found[0] == null && r.getType() == IResource.FILE && (r.getName().equals(name + ".as") || r.getName().equals(name + ".mxml"))
						&& r.getFullPath().removeFileExtension().toString().endsWith(path))
					found[0] = (IFile)r;
				return found[0] == null;
			});
		}
		catch (CoreException e)
		{
			throw new IllegalStateException(e);
		}
		return found[0] == null ? null : new ASDefinition(name, found[0]);
	}

	/** Opens the declaring file in its editor and selects the declared name (an .mxml class opens at its top). */
	public static void openDefinitionInEditor(ASDefinition definition)
	{
		try
		{
			IEditorPart part = IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), definition.getFile());
			if (part instanceof ITextEditor)
			{
				ITextEditor editor = (ITextEditor)part;
				Matcher m = declaration(definition.getName()).matcher(editor.getDocumentProvider().getDocument(editor.getEditorInput()).get());
				if (m.find())
					editor.selectAndReveal(m.end() - definition.getName().length(), definition.getName().length());
			}
		}
		catch (PartInitException e)
		{
			StatusManager.getManager().handle(e.getStatus(), StatusManager.SHOW | StatusManager.LOG);
		}
	}
}
