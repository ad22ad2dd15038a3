// Stand-in for the host IDE's library export/import helpers: the components and assets of a
// project's source folder, source-relative paths, parent folders of copies and numbered names.
package com.adobe.flexide.exportimport.library;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

public class ComponentLibraryUtils
{
	static final String SRC = "src";
	private static final List<String> TYPES = Arrays.asList("mxml", "as", "fxg", "css", "png", "jpg", "jpeg", "gif", "svg", "swf", "flv", "f4v", "mp3",
		"ttf", "otf");
	private static final Pattern APPLICATION = Pattern.compile("<\\s*(?:\\w+:)?(?:Windowed)?Application[\\s>]");

	/** The components (MXML, ActionScript, FXG) and assets of the project's source folder; application files and the private data are left out. */
	public static Set<IFile> collectComponentsAndAssets(IProject project)
	{
		Set<IFile> result = new LinkedHashSet<IFile>();
		IFolder src = project.getFolder(SRC);
		if (!src.exists())
			return result;
		try
		{
			src.accept(r -> {
				if (r.getType() == IResource.FILE && TYPES.contains(String.valueOf(r.getFileExtension()).toLowerCase())
					&& !r.getProjectRelativePath().toString().equals(SRC + "/PrivateData.mxml"))
				{
					IFile f = (IFile)r;
					String text = "mxml".equalsIgnoreCase(f.getFileExtension()) ? AssetReferenceSearch.read(f) : null;
					if (text == null || !APPLICATION.matcher(text).find())
						result.add(f);
				}
				return !r.getName().startsWith(".");
			});
		}
		catch (CoreException e)
		{
			com.adobe.flexbuilder.util.logging.GlobalLog.log(e);
		}
		return result;
	}

	/** The container's path below its project's source folder (project-relative when outside it). */
	public static IPath getSourceRelativePath(IContainer container)
	{
		IPath rel = container.getProjectRelativePath();
		return rel.segmentCount() > 0 && rel.segment(0).equals(SRC) ? rel.removeFirstSegments(1) : rel;
	}

	/** Creates in dest the folders the file sits in below its source folder; the new ones go to created (deepest first). */
	public static IStatus createParentDirectories(IFile toCopy, IContainer dest, IProgressMonitor monitor, List<IFolder> created)
	{
		IContainer parent = toCopy.getParent();
		if (parent.equals(toCopy.getProject()))
			return Status.OK_STATUS;
		IPath rel = getSourceRelativePath(parent);
		if (rel.isEmpty())
			return Status.OK_STATUS;
		Stack<IFolder> toCreate = new Stack<IFolder>();
		for (IContainer c = dest.getFolder(rel); !c.exists() && c instanceof IFolder; c = c.getParent())
		{
			toCreate.push((IFolder)c);
			created.add((IFolder)c);
		}
		try
		{
			while (!toCreate.isEmpty())
				toCreate.pop().create(false, true, monitor);
		}
		catch (CoreException e)
		{
			return e.getStatus();
		}
		return Status.OK_STATUS;
	}

	/** The path with its name numbered one up: a.png gives a1.png, a1.png gives a2.png. */
	public static IPath nextName(IPath path)
	{
		String ext = path.getFileExtension();
		String base = path.removeFileExtension().lastSegment();
		Matcher m = Pattern.compile("^(.*?)(\\d+)$").matcher(base);
		String next = m.matches() ? m.group(1) + (Long.parseLong(m.group(2)) + 1) : base + "1";
		return path.removeLastSegments(1).append(ext == null ? next : next + "." + ext);
	}
}
