// Stand-in for the host IDE's file name rules of the design tool: clean and unique asset names,
// valid names and paths, embedded source paths and normalized files.
package com.adobe.flexide.fcproject;

import java.io.File;
import java.text.Normalizer;
import java.util.Collection;
import java.util.Locale;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class FCFilenames
{
	private static final String ILLEGAL = "/\\:*?\"<>|#%;";

	public static boolean containsSupplementaryChars(String s)
	{
		return s.codePoints().anyMatch(Character::isSupplementaryCodePoint);
	}

	/** The name with illegal, control and supplementary characters dropped; the default (or "file") when nothing is left. */
	public static String generateCleanFilename(String name, String defaultName)
	{
		StringBuilder sb = new StringBuilder();
		if (name != null)
			name.codePoints().filter(c -> c >= ' ' && ILLEGAL.indexOf(c) < 0 && !Character.isSupplementaryCodePoint(c)).forEach(sb::appendCodePoint);
		String r = sb.toString().trim();
		while (r.startsWith("."))
			r = r.substring(1);
		return r.isEmpty() ? (defaultName != null ? defaultName : "file") : r;
	}

	/** The clean name without the extension when the name ends with it. */
	public static String generateCleanFilename(String name, String defaultName, String extension)
	{
		if (name != null && extension != null && name.toLowerCase(Locale.ROOT).endsWith("." + extension.toLowerCase(Locale.ROOT)))
			name = name.substring(0, name.length() - extension.length() - 1);
		return generateCleanFilename(name, defaultName);
	}

	/** A clean base name (no extension) that names no file of the folder with the extension, nor one of the names taken: base, base1, base2, ... */
	public static String generateUniqueFilename(String name, String defaultName, String extension, Collection<String> taken, IFolder folder)
	{
		String base = generateCleanFilename(name, defaultName, extension);
		String candidate = base;
		for (int i = 1; exists(folder, candidate + (extension == null ? "" : "." + extension)) || taken != null && taken.contains(candidate); i++)
			candidate = base + i;
		return candidate;
	}

	public static String generateUniqueRoot(String name, String defaultName, String extension, IFolder folder) throws CoreException
	{
		folder.refreshLocal(IResource.DEPTH_ONE, null);
		return generateUniqueFilename(name, defaultName, extension, null, folder);
	}

	/** A unique file name with its extension kept. */
	public static String generateUniqueFilenameWithExtension(String fileName, String defaultName, IFolder folder)
	{
		IPath p = new Path(fileName);
		String ext = p.getFileExtension();
		String base = generateUniqueFilename(p.removeFileExtension().lastSegment(), defaultName, ext, null, folder);
		return ext == null ? base : base + "." + ext;
	}

	/** Whether a file of the folder has the name, ignoring case (as the file systems of the tool's platforms do). */
	private static boolean exists(IContainer folder, String fileName)
	{
		if (folder == null || !folder.exists())
			return false;
		try
		{
			for (IResource r : folder.members())
				if (r.getName().equalsIgnoreCase(fileName))
					return true;
		}
		catch (CoreException e)
		{
			return folder.getFile(new Path(fileName)).exists();
		}
		return false;
	}

	/** A file name the tool accepts: not empty, not starting with a dot, without illegal or supplementary characters. */
	public static boolean isThermoValidName(String name)
	{
		return name != null && !name.trim().isEmpty() && !name.startsWith(".") && !containsSupplementaryChars(name)
			&& name.chars().noneMatch(c -> c < ' ' || ILLEGAL.indexOf(c) >= 0) && ResourcesPlugin.getWorkspace().validateName(name, IResource.FILE).isOK();
	}

	/** A new path for a file: no other file there already (a change of case of the same file is allowed). */
	public static boolean isThermoValidPath(IPath proposed, IPath current)
	{
		if (proposed.equals(current))
			return false;
		if (proposed.toString().equalsIgnoreCase(current.toString()))
			return true;
		File dir = proposed.removeLastSegments(1).toFile();
		String[] names = dir.list();
		if (names != null)
			for (String n : names)
				if (n.equalsIgnoreCase(proposed.lastSegment()))
					return false;
		return true;
	}

	public static boolean isValidProjectName(String name)
	{
		return name != null && isThermoValidName(name) && ResourcesPlugin.getWorkspace().validateName(name, IResource.PROJECT).isOK();
	}

	/** The absolute file with its name in Unicode composed form (as a file dialog on some systems gives it decomposed). */
	public static File normalize(File f)
	{
		return new File(Normalizer.normalize(f.getAbsolutePath(), Normalizer.Form.NFC));
	}

	/** Whether a library (.swc) of the file's project has the file's base name. */
	public static boolean fileConflictsWithSWCFile(IPath location)
	{
		IFile file = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(location);
		if (file == null)
			return false;
		String base = location.removeFileExtension().lastSegment();
		final boolean[] found = { false };
		try
		{
			IProject project = file.getProject();
			project.accept(r -> {
				if (r.getType() == IResource.FILE && "swc".equalsIgnoreCase(r.getFileExtension())
					&& r.getFullPath().removeFileExtension().lastSegment().equalsIgnoreCase(base))
					found[0] = true;
				return !found[0];
			});
		}
		catch (CoreException e)
		{
			return false;
		}
		return found[0];
	}

	/**
	 * The file a source value names: @Embed('path') or a plain path; "/path" is relative to the
	 * source folder holding the MXML file ("src" of its project), other paths to the MXML file's folder.
	 */
	public static IFile resolveSourcePathToFile(String source, IFile mxmlFile)
	{
		if (source == null)
			return null;
		String s = source.trim();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("^@Embed\\(\\s*(?:source\\s*=\\s*)?['\"]([^'\"]+)['\"].*\\)$").matcher(s);
		if (m.matches())
			s = m.group(1);
		if (s.startsWith("{") || s.contains("://"))
			return null;
		if (s.startsWith("/"))
		{
			IContainer src = mxmlFile.getProject().getFolder("src");
			return (src.exists() ? src : mxmlFile.getProject()).getFile(new Path(s.substring(1)));
		}
		return mxmlFile.getParent().getFile(new Path(s));
	}
}
