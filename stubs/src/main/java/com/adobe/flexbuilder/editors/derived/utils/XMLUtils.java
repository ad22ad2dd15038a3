// Stand-in for the host IDE's derived-editor XML helpers: decoding of URL-encoded source paths.
package com.adobe.flexbuilder.editors.derived.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class XMLUtils
{
	/** Undoes %XX escapes (UTF-8) as many times as the path was encoded; "+" is kept. */
	public static String urlDecodePath(String path)
	{
		String prev;
		do
		{
			prev = path;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = path.getBytes(StandardCharsets.UTF_8);
			for (int i = 0; i < b.length; i++)
			{
				int h = i + 2 < b.length && b[i] == '%' ? Character.digit(b[i + 1], 16) : -1, l = h < 0 ? -1 : Character.digit(b[i + 2], 16);
				if (l >= 0)
				{
					out.write(h * 16 + l);
					i += 2;
				}
				else
					out.write(b[i]);
			}
			path = new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
		while (!path.equals(prev));
		return path;
	}
}
