// Stand-in for the host IDE's FileUtils: writing text files, temporary folders and unique file
// paths on the local file system.
package com.adobe.flexide.mxml.core.utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class FileUtils
{
	/** Writes the text as UTF-8, creating missing parent folders. */
	public static void writeStringToFile(String content, IPath path) throws IOException
	{
		File file = path.toFile();
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	/** A new empty folder in the system's temporary folder, its name starting with prefix. */
	public static IPath createTempFolder(String prefix)
	{
		try
		{
			return new Path(Files.createTempDirectory(prefix).toString());
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	/** Deletes the folder and everything in it; a missing folder is left alone. */
	public static void cleanupTempFolder(IPath folder)
	{
		java.nio.file.Path root = folder.toFile().toPath();
		if (!Files.exists(root))
			return;
		try (Stream<java.nio.file.Path> paths = Files.walk(root))
		{
			paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	/** folder/base.ext, or folder/base1.ext, base2.ext, ... when that name is taken on disk. */
	public static IPath createUniqueFilePath(IPath folder, String baseName, String extension)
	{
		IPath path = folder.append(baseName).addFileExtension(extension);
		for (int i = 1; path.toFile().exists(); i++)
			path = folder.append(baseName + i).addFileExtension(extension);
		return path;
	}
}
