/*
 * Stand-in for the host IDE's CoolType font engine (fonts): the catalogue of installed fonts comes
 * from java.awt (the font files of the usual font folders, then every other font of the
 * GraphicsEnvironment), and the facts about a face are read from its TrueType/OpenType tables.
 */
package com.adobe.flexide.fonts;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class CoolTypeManager
{
	/** An installed face; path is null for a font Java knows without a file. */
	public static class Face
	{
		public final String family;
		public final String postScriptName;
		public final String path;
		public final boolean bold;
		public final boolean italic;

		Face(Font font, String path)
		{
			String name = font.getFontName(Locale.ROOT);
			family = font.getFamily(Locale.ROOT);
			postScriptName = font.getPSName();
			this.path = path;
			bold = name.contains("Bold") || name.contains("Black") || name.contains("Heavy");
			italic = name.contains("Italic") || name.contains("Oblique");
		}
	}

	private static final String HOME = System.getProperty("user.home");
	private static final String[] FONT_FOLDERS = { "/usr/share/fonts", "/usr/local/share/fonts", HOME + "/.fonts",
			HOME + "/.local/share/fonts", "/Library/Fonts", "/System/Library/Fonts", HOME + "/Library/Fonts",
			System.getenv("WINDIR") + "\\Fonts", System.getProperty("java.home") + "/lib/fonts" };
	private static List<Face> s_catalogue;

	public static synchronized List<Face> getCatalogue()
	{
		if (s_catalogue == null)
		{
			List<Face> faces = new ArrayList<Face>();
			Set<String> known = new HashSet<String>();
			for (String folder : FONT_FOLDERS)
				scan(new File(folder), faces, known);
			for (Font font : GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts())
				if (known.add(font.getPSName()))
					faces.add(new Face(font, null));
			s_catalogue = faces;
		}
		return s_catalogue;
	}

	private static void scan(File folder, List<Face> faces, Set<String> known)
	{
		File[] files = folder.listFiles();
		if (files == null)
			return;
		for (File file : files)
		{
			String name = file.getName().toLowerCase(Locale.ROOT);
			if (file.isDirectory())
				scan(file, faces, known);
			else if (name.endsWith(".ttf") || name.endsWith(".otf") || name.endsWith(".ttc"))
			{
				try
				{
					for (Font font : Font.createFonts(file))
						if (known.add(font.getPSName()))
							faces.add(new Face(font, file.getAbsolutePath()));
				}
				catch (Exception e)
				{
					// not a font Java can read
				}
			}
		}
	}

	public static Face findFace(String postScriptName)
	{
		for (Face face : getCatalogue())
			if (face.postScriptName.equals(postScriptName))
				return face;
		return null;
	}

	/** The face of the family with this weight and style, else any face of the family. */
	public static Face findFace(String family, boolean bold, boolean italic)
	{
		Face any = null;
		for (Face face : getCatalogue())
		{
			if (face.family.equalsIgnoreCase(family))
			{
				if (face.bold == bold && face.italic == italic)
					return face;
				if (any == null)
					any = face;
			}
		}
		return any;
	}

	/** Path of the installed font file, null when the font has none. */
	public static String getFontPath(String postScriptName)
	{
		Face face = findFace(postScriptName);
		return face == null ? null : face.path;
	}

	/** The four-letter vendor id of the font's OS/2 table, "" when unknown. */
	public static String getVendorID(String postScriptName)
	{
		ByteBuffer os2 = table(getFontPath(postScriptName), "OS/2");
		if (os2 == null || os2.limit() < 62)
			return "";
		byte[] id = new byte[4];
		os2.position(58);
		os2.get(id);
		return new String(id, StandardCharsets.ISO_8859_1).trim();
	}

	/** The copyright notice of the font's name table, "" when unknown. */
	public static String getCopyrightString(String postScriptName)
	{
		ByteBuffer names = table(getFontPath(postScriptName), "name");
		if (names == null)
			return "";
		int count = names.getShort(2) & 0xffff;
		int strings = names.getShort(4) & 0xffff;
		for (int i = 0; i < count; i++)
		{
			int rec = 6 + 12 * i;
			int platform = names.getShort(rec);
			if (names.getShort(rec + 6) == 0 && (platform == 3 || platform == 1))
			{
				byte[] text = new byte[names.getShort(rec + 8) & 0xffff];
				names.position(strings + (names.getShort(rec + 10) & 0xffff));
				names.get(text);
				return new String(text, platform == 3 ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1);
			}
		}
		return "";
	}

	/**
	 * The embedding permissions (fsType) of the font file's OS/2 table, 0 when it has none.
	 */
	static int getEmbeddingType(String path)
	{
		ByteBuffer os2 = table(path, "OS/2");
		return (os2 == null || os2.limit() < 10) ? 0 : os2.getShort(8) & 0xffff;
	}

	/** The named table of the (first) font of a TrueType/OpenType file, or null. */
	private static ByteBuffer table(String path, String tag)
	{
		if (path == null)
			return null;
		try
		{
			ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath()));
			int base = (file.getInt(0) == 0x74746366) ? file.getInt(12) : 0; // "ttcf" collection
			int tables = file.getShort(base + 4) & 0xffff;
			for (int i = 0; i < tables; i++)
			{
				int rec = base + 12 + 16 * i;
				if (new String(file.array(), rec, 4, StandardCharsets.ISO_8859_1).equals(tag))
				{
					file.position(file.getInt(rec + 8));
					ByteBuffer table = file.slice();
					table.limit(file.getInt(rec + 12));
					return table;
				}
			}
		}
		catch (IOException | RuntimeException e)
		{
			// not a TrueType/OpenType file
		}
		return null;
	}
}
