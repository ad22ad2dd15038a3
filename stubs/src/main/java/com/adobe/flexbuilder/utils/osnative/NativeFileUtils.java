/*
 * Stand-in for the host IDE's native file calls (osnative): Mac OS file type and creator codes,
 * read from the Finder information extended attribute where the file system keeps one.
 */
package com.adobe.flexbuilder.utils.osnative;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.UserDefinedFileAttributeView;

public class NativeFileUtils
{
	/**
	 * A four-character code as an int, the first character in the high byte: "8BIM" is 0x3842494D.
	 */
	public static int stringCodeToInt(String code)
	{
		int result = 0;
		for (int i = 0; i < 4; i++)
			result = (result << 8) | (i < code.length() ? code.charAt(i) & 0xff : ' ');
		return result;
	}

	/** The file type code, 0 when the file has none. */
	public static int getFileType(String path) throws IOException
	{
		return finderInfoCode(path, 0);
	}

	/** The creator code, 0 when the file has none. */
	public static int getCreatorType(String path) throws IOException
	{
		return finderInfoCode(path, 4);
	}

	private static int finderInfoCode(String path, int offset) throws IOException
	{
		UserDefinedFileAttributeView view = Files.getFileAttributeView(Paths.get(path), UserDefinedFileAttributeView.class);
		if (view == null || !view.list().contains("com.apple.FinderInfo"))
			return 0;
		ByteBuffer info = ByteBuffer.allocate(view.size("com.apple.FinderInfo"));
		view.read("com.apple.FinderInfo", info);
		return info.position() >= offset + 4 ? info.getInt(offset) : 0;
	}
}
