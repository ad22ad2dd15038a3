// Stand-in for the host IDE's design model: loads MXML documents into models (shared per file, private, or from text), saves them, and owns the one operation history.
package com.adobe.flexbuilder.designmodel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.MXMLModel;

public class DesignModelManager
{
	private static final ThermoOperationHistory HISTORY = new ThermoOperationHistory();
	/** The undo context of every document edit. */
	public static final IUndoContext CONTEXT = new ObjectUndoContext(HISTORY, "Documents");
	public static IOperationHistory getOperationHistory() { return HISTORY.history; }
	private static final Map<IFile, MXMLModel> shared = new HashMap<IFile, MXMLModel>();

	static
	{
		HISTORY.history.setLimit(CONTEXT, 100);
		// the models of a project that is closed or deleted go with it
		ResourcesPlugin.getWorkspace().addResourceChangeListener(e -> drop(e.getResource()), IResourceChangeEvent.PRE_CLOSE | IResourceChangeEvent.PRE_DELETE);
	}

	private static synchronized void drop(IResource project)
	{
		shared.values().removeIf(m -> {
			boolean gone = m.getFile().getProject().equals(project);
			if (gone)
				m.discard();
			return gone;
		});
	}

	public static IThermoOperationHistory getThermoHistory() { return HISTORY; }

	public static String read(IFile file) throws CoreException
	{
		try (InputStream in = file.getContents(true))
		{
			return new String(in.readAllBytes(), file.getCharset() == null ? "UTF-8" : file.getCharset());
		}
		catch (IOException e)
		{
			throw new CoreException(new Status(IStatus.ERROR, "com.adobe.thermo.stubs", "Cannot read " + file.getFullPath(), e));
		}
	}

	/** The one model of the file that editors share; its edits are undoable. */
	public static synchronized IBaseMXMLModel getSharedMXMLModel(IFile file)
	{
		MXMLModel m = shared.get(file);
		if (m == null)
			shared.put(file, m = new MXMLModel(file, null, readUnchecked(file), true));
		return m;
	}

	/** The file's text; a file that can't be read is an unchecked error. */
	private static String readUnchecked(IFile file)
	{
		try
		{
			return read(file);
		}
		catch (CoreException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** A model of its own for the file, edited without undo. */
	public static IBaseMXMLModel getPrivateMXMLModel(IFile file) { return new MXMLModel(file, null, readUnchecked(file), false); }
	/** The shared model when there is one, else a model of its own; a file that can't be read is an unchecked error, as its callers take it. */
	public static IBaseMXMLModel getReadOnlyMXMLModel(IFile file)
	{
		MXMLModel m = shared.get(file);
		return m != null ? m : getPrivateMXMLModel(file);
	}

	public static IBaseMXMLModel createMXMLModelFromText(String text, IProject project) { return new MXMLModel(null, project, text, false); }

	/** A model of a fragment to be put at position: the namespaces of position's document are declared on its root. */
	public static IBaseMXMLModel createMXMLModelFromContent(String content, IDesignModel.IModelPosition position)
	{
		MXMLModel target = position == null ? null : (MXMLModel)((com.adobe.flexbuilder.mxmlmodel.IMXMLItem)position.parent()).getModel().getBaseModel();
		if (target != null && !content.contains("xmlns"))
		{
			StringBuilder ns = new StringBuilder();
			for (Map.Entry<String, String> e : target.getRoot().getTag().getAttributes().entrySet())
				if (e.getKey().startsWith("xmlns"))
					ns.append(' ').append(e.getKey()).append("=\"").append(e.getValue()).append('"');
			int end = content.indexOf('<') + 1;
			while (end < content.length() && " />\t\r\n".indexOf(content.charAt(end)) < 0)
				end++;
			content = content.substring(0, end) + ns + content.substring(end);
		}
		return new MXMLModel(target == null ? null : target.getFile(), target == null ? null : target.getProject(), content, false);
	}

	/** Writes the unsaved edits of the shared models to their files, as a refactoring reads and changes the open documents. */
	public static synchronized void saveSharedModels() throws CoreException
	{
		for (MXMLModel m : shared.values())
			if (m.isDirty() && m.getFile().exists())
				saveDiskModel(m, false);
	}

	/** Writes the model's changes to its file; changes of a read-only file are refused. */
	public static void saveDiskModel(IDesignModel model) throws CoreException, ModelEditException
	{
		MXMLModel m = (MXMLModel)((com.adobe.flexbuilder.mxmlmodel.IMXMLModel)model).getBaseModel();
		IFile f = m.getFile();
		if (f != null && m.isDirty() && f.getResourceAttributes() != null && f.getResourceAttributes().isReadOnly())
			throw ModelEditException.readOnly(f.getFullPath() + " is read-only");
		saveDiskModel(model, false);
	}

	/** Writes the model's text to its file (force: even when not changed). */
	public static void saveDiskModel(IDesignModel model, boolean force) throws CoreException
	{
		MXMLModel m = (MXMLModel)((com.adobe.flexbuilder.mxmlmodel.IMXMLModel)model).getBaseModel();
		IFile f = m.getFile();
		if (f == null || !force && !m.isDirty() && f.exists())
			return;
		ITextFileBuffer b = FileBuffers.getTextFileBufferManager().getTextFileBuffer(f.getFullPath(), LocationKind.IFILE);
		InputStream in = new ByteArrayInputStream(m.getText().getBytes(StandardCharsets.UTF_8));
		if (b != null && b.getDocument() == m.getDocument())
			b.commit(null, true); // the model's document is the file's buffer: written through it, so that it stays in step with the file
		else if (f.exists())
			f.setContents(in, true, false, null);
		else
			f.create(in, true, null);
		m.saved();
		if (DesignModelPlugin.lifeCycleListener != null)
			DesignModelPlugin.lifeCycleListener.saved(m);
	}
}
