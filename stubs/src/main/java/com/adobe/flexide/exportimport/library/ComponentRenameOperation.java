// Stand-in for the host IDE's library export/import: renames a component file and its class in the
// code of the project (qualified names, tags under a prefix bound to its package, and the simple
// name in code of the same package).
package com.adobe.flexide.exportimport.library;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.operation.IRunnableWithProgress;

import com.adobe.flexide.fcproject.FCFlexFilenames;

public class ComponentRenameOperation implements IRunnableWithProgress
{
	private final IFile myFile;
	private final String myNewName;

	/** newName: the new class name (an extension, if given, is dropped). */
	public ComponentRenameOperation(IFile toRename, String newName)
	{
		myFile = toRename;
		myNewName = newName.contains(".") ? newName.substring(0, newName.lastIndexOf('.')) : newName;
	}

	/** Called before anything changes. */
	protected void aboutToRun()
	{
	}

	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
	{
		// a name that is not a valid class name, or is taken by a code file of the folder, is refused before anything changes
		IFile target = myFile.getParent().getFile(new Path(myNewName + "." + myFile.getFileExtension()));
		FCFlexFilenames.Result valid = FCFlexFilenames.isValidFlexComponentName(target, FCFlexFilenames.FileTypes.ALL_CODE, FCFlexFilenames.ConflictCheck.CHECK_ALL_CONFLICTS);
		if (!valid.isOK)
			throw new InvocationTargetException(new IllegalArgumentException(valid.message), valid.message);
		aboutToRun();
		IPath rel = ComponentLibraryUtils.getSourceRelativePath(myFile.getParent());
		String pkg = rel.isEmpty() ? "" : rel.toString().replace('/', '.');
		String oldName = myFile.getFullPath().removeFileExtension().lastSegment();
		try
		{
			myFile.getProject().accept(r -> {
				if (r.getType() == IResource.FILE && AssetReferenceSearch.CODE_EXTENSIONS.contains(String.valueOf(r.getFileExtension()).toLowerCase()))
					rewrite((IFile)r, pkg, oldName, monitor);
				return !r.getName().startsWith(".");
			});
			myFile.move(target.getFullPath(), IResource.KEEP_HISTORY, monitor);
		}
		catch (CoreException e)
		{
			throw new InvocationTargetException(e);
		}
	}

	private void rewrite(IFile file, String pkg, String oldName, IProgressMonitor monitor) throws CoreException
	{
		String text = AssetReferenceSearch.read(file);
		if (text == null)
			return;
		String out = text;
		if (!pkg.isEmpty())
			out = out.replaceAll("\\b" + Pattern.quote(pkg + "." + oldName) + "\\b", Matcher.quoteReplacement(pkg + "." + myNewName));
		// tags under each prefix bound to the package
		Matcher ns = Pattern.compile("xmlns:(\\w+)\\s*=\\s*[\"']" + Pattern.quote(pkg.isEmpty() ? "*" : pkg + ".*") + "[\"']").matcher(text);
		while (ns.find())
			out = out.replaceAll("(</?" + ns.group(1) + ":)" + Pattern.quote(oldName) + "\\b", "$1" + Matcher.quoteReplacement(myNewName));
		// the simple name in the component's own file and in ActionScript of the same package
		boolean samePackage = file.getParent().equals(myFile.getParent());
		if (file.equals(myFile) || samePackage && "as".equalsIgnoreCase(file.getFileExtension()))
			out = out.replaceAll("\\b" + Pattern.quote(oldName) + "\\b", Matcher.quoteReplacement(myNewName));
		if (!out.equals(text))
			file.setContents(new ByteArrayInputStream(out.getBytes(file.getCharset() != null ? java.nio.charset.Charset.forName(file.getCharset()) : StandardCharsets.UTF_8)),
				true, true, monitor);
	}
}
