// Stand-in for the host IDE's utilities: file copying.
package com.adobe.flexbuilder.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.core.runtime.IPath;

public class FileCopy
{
	/** Copies a file (replacing the destination), making the destination's folders. */
	public static void copyFileToFile(IPath from, IPath to) throws IOException
	{
		Files.createDirectories(to.toFile().toPath().toAbsolutePath().getParent());
		Files.copy(from.toFile().toPath(), to.toFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
