// Stand-in for the host IDE code model: CMFactory, the entry point (lock, project manager and registrar, identifier checks).
package com.adobe.flexbuilder.codemodel.common;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;

import com.adobe.flexbuilder.codemodel.internal.CodeModel;

public class CMFactory
{
	private static final Object LOCK = new Object();

	/** Every read of the code model is made while holding this object's monitor. */
	public static Object getLockObject()
	{
		return LOCK;
	}

	public static boolean hasLockObject()
	{
		return Thread.holdsLock(LOCK);
	}

	public static CodeModel getManager()
	{
		return CodeModel.getInstance();
	}

	public static CodeModel getRegistrar()
	{
		return CodeModel.getInstance();
	}

	public static ASIdentifierAnalyzer getASIdentifierAnalyzer()
	{
		return ASIdentifierAnalyzer.INSTANCE;
	}

	/** The workspace file (or else folder) at an absolute file system path, or null outside the workspace. */
	public static IResource getResourceFromAbsolutePath(String absolutePath)
	{
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		Path path = new Path(absolutePath);
		IResource file = root.getFileForLocation(path);
		IResource folder = root.getContainerForLocation(path);
		return file != null && !file.exists() && folder != null && folder.exists() ? folder : file;
	}

	public static class ASIdentifierAnalyzer
	{
		static final ASIdentifierAnalyzer INSTANCE = new ASIdentifierAnalyzer();
		private static final Set<String> RESERVED = new HashSet<String>(Arrays.asList("as", "break", "case", "catch",
			"class", "const", "continue", "default", "delete", "do", "else", "extends", "false", "finally", "for",
			"function", "if", "implements", "import", "in", "instanceof", "interface", "internal", "is", "new", "null",
			"package", "private", "protected", "public", "return", "super", "switch", "this", "throw", "true", "try",
			"typeof", "use", "var", "void", "while", "with"));

		public boolean isValidIdentifierName(String name)
		{
			if (name == null || name.isEmpty() || RESERVED.contains(name))
				return false;
			for (int i = 0; i < name.length(); i++)
			{
				char c = name.charAt(i);
				if (!(c == '_' || c == '$' || Character.isLetter(c) || (i > 0 && Character.isDigit(c))))
					return false;
			}
			return true;
		}
	}
}
