/*
 * Static helpers over public Eclipse API: one turns text into a UTF-8 byte stream, the other finds
 * the workbench part id behind a presentable part.
 */
package com.adobe.thermo.core;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.Adapters;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.presentations.IPresentablePart;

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

	/** The id of the view or editor the part presents, or "" when it stands for no workbench part. */
	public static String getPresentablePartId(IPresentablePart part)
	{
		// Adapters.adapt returns the object itself if it already is a part reference, otherwise an
		// adapter or null; null yields the empty id.
		IWorkbenchPartReference ref = Adapters.adapt(part, IWorkbenchPartReference.class);
		return ref != null ? ref.getId() : "";
	}
}
