package com.adobe.thermo.core;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Small helpers over Eclipse API that the code once took from internal classes.
 */
public class EclipseInternal
{
	/** A stream of the string's text (UTF-8), as the contents of a new file. */
	public static InputStream getStringBufferInputStream(String s)
	{
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}
}
