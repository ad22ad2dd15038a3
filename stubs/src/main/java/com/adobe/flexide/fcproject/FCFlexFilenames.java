// Stand-in for the host IDE's Flex file name rules of the design tool: valid component file names
// (an ActionScript identifier, a code extension, no clash with another class of the project).
package com.adobe.flexide.fcproject;

import java.util.Locale;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public class FCFlexFilenames
{
	public enum FileTypes
	{
		MXML("mxml"), ALL_CODE("mxml", "as", "fxg");

		final String[] extensions;

		FileTypes(String... extensions)
		{
			this.extensions = extensions;
		}
	}

	/** Which existing files a new name may not clash with. */
	public enum ConflictCheck
	{
		DONT_CHECK, CHECK_ALL_CONFLICTS, CHECK_ALL_CONFLICTS_EXCEPT_UNDO
	}

	/** The verdict on a name, with the reason when it is not OK. */
	public static class Result
	{
		public final boolean isOK;
		public final String message;

		Result(String message)
		{
			this.isOK = message == null;
			this.message = message;
		}
	}

	private static final String[] RESERVED = { "break", "case", "catch", "class", "const", "continue", "default", "delete", "do", "else", "extends",
		"false", "finally", "for", "function", "if", "implements", "import", "in", "instanceof", "interface", "internal", "is", "new", "null", "package",
		"private", "protected", "public", "return", "super", "switch", "this", "throw", "true", "try", "typeof", "var", "void", "while", "with" };

	public static boolean isCodeFileName(IFile file)
	{
		String ext = file.getFileExtension();
		for (String e : FileTypes.ALL_CODE.extensions)
			if (e.equalsIgnoreCase(ext))
				return true;
		return false;
	}

	/** The file's class name, e.g. src/com/a/Button1.mxml gives com.a.Button1 (the path below the first "src" folder). */
	public static String fileToQualifiedName(IFile file)
	{
		String path = file.getProjectRelativePath().removeFileExtension().toString();
		if (path.startsWith("src/"))
			path = path.substring(4);
		return path.replace('/', '.');
	}

	/** A valid class name made from text: other characters dropped, a leading digit or empty result prefixed. */
	public static String mungeToFlexFilename(String s)
	{
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray())
			if (Character.isLetterOrDigit(c) || c == '_' || c == '$')
				sb.append(c);
		if (sb.length() == 0 || Character.isDigit(sb.charAt(0)) || isReserved(sb.toString()))
			sb.insert(0, '_');
		return sb.toString();
	}

	private static boolean isReserved(String s)
	{
		for (String r : RESERVED)
			if (r.equals(s))
				return true;
		return false;
	}

	public static Result isValidFlexComponentName(IFile file, FileTypes types, ConflictCheck check)
	{
		String ext = file.getFileExtension();
		boolean extOK = false;
		for (String e : types.extensions)
			extOK |= e.equalsIgnoreCase(ext);
		if (!extOK)
			return new Result("The file must end in ." + String.join(", .", types.extensions));
		String name = file.getName().substring(0, file.getName().length() - ext.length() - 1);
		if (name.isEmpty() || !Character.isJavaIdentifierStart(name.charAt(0)) || !name.chars().allMatch(Character::isJavaIdentifierPart) || isReserved(name))
			return new Result("'" + name + "' is not a valid component name");
		if (check != ConflictCheck.DONT_CHECK)
		{
			IContainer parent = file.getParent();
			try
			{
				if (parent.exists())
					for (IResource r : parent.members())
						if (r instanceof IFile && r.getFullPath().removeFileExtension().lastSegment().toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))
							&& isCodeFileName((IFile)r))
							return new Result("A component named '" + name + "' already exists");
			}
			catch (CoreException e)
			{
				return new Result(e.getMessage());
			}
		}
		return new Result(null);
	}
}
