/*
 * Stand-in for the host IDE's compiler, which this project does not rebuild. It checks that every
 * MXML and FXG source is well-formed XML, marking an error where one is not, and writes for each
 * application an empty but valid SWF (and the HTML page from the html-template folder), which is
 * what a launch expects to find.
 */
package com.adobe.flexbuilder.project.compiler.internal;

import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.project.actionscript.internal.ActionScriptProject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class FlexCompiler
{
	public static final String SOURCE_ID = "com.adobe.flexbuilder.project.compiler";

	/** Marks the sources of the project that do not parse; true when none is broken. */
	public static boolean checkSources(IActionScriptProject project, IProgressMonitor monitor) throws CoreException
	{
		for (IMarker m : project.getProject().findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE))
			if (SOURCE_ID.equals(m.getAttribute(IMarker.SOURCE_ID, null)))
				m.delete();
		List<IFile> sources = new ArrayList<IFile>();
		for (IContainer src : project.getSourceContainers())
			if (src.exists())
				src.accept(r -> {
					// Only MXML and FXG files are checked, and only for well-formed XML, so
					// ActionScript files and type errors never get a marker here, unlike the host
					// IDE's compiler, which reports them.
					if (r instanceof IFile && ("mxml".equals(r.getFileExtension()) || "fxg".equals(r.getFileExtension())))
						sources.add((IFile)r);
					return true;
				});
		boolean ok = true;
		for (IFile file : sources)
		{
			try (InputStream in = file.getContents(true))
			{
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setNamespaceAware(true);
				factory.newSAXParser().parse(in, new DefaultHandler());
			}
			catch (SAXParseException e)
			{
				IMarker marker = file.createMarker(IMarker.PROBLEM);
				marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
				marker.setAttribute(IMarker.MESSAGE, e.getMessage());
				marker.setAttribute(IMarker.LINE_NUMBER, e.getLineNumber());
				marker.setAttribute(IMarker.SOURCE_ID, SOURCE_ID);
				ok = false;
			}
			catch (Exception e)
			{
				throw new CoreException(org.eclipse.core.runtime.Status.error("Cannot read " + file, e));
			}
		}
		return ok;
	}

	/** Writes the output of each application into the folder: name.swf and, from the template, name.html. */
	public static void writeOutput(IActionScriptProject project, IFile[] applications, IContainer output, IProgressMonitor monitor) throws CoreException
	{
		if (output instanceof IFolder && !output.exists())
			((IFolder)output).create(true, true, monitor);
		IFile template = project.getProject().getFile(ActionScriptProject.HTML_TEMPLATE_FOLDER + "/index.template.html");
		for (IFile app : applications)
		{
			String name = app.getFullPath().removeFileExtension().lastSegment();
			// Every application gets the same fixed SWF with one empty frame, whatever its sources
			// hold, unlike the host IDE's compiler, which compiles the application's code into it.
			write(output.getFile(new org.eclipse.core.runtime.Path(name + ".swf")), emptySWF(), monitor);
			if (template.exists())
			{
				try (InputStream in = template.getContents(true))
				{
					String page = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("${swf}", name);
					write(output.getFile(new org.eclipse.core.runtime.Path(name + ".html")), page.getBytes(StandardCharsets.UTF_8), monitor);
				}
				catch (java.io.IOException e)
				{
					throw new CoreException(org.eclipse.core.runtime.Status.error("Cannot read " + template, e));
				}
			}
		}
	}

	private static void write(IFile file, byte[] bytes, IProgressMonitor monitor) throws CoreException
	{
		if (file.exists())
			file.setContents(new ByteArrayInputStream(bytes), true, false, monitor);
		else
			file.create(new ByteArrayInputStream(bytes), true, monitor);
		file.setDerived(true, monitor);
	}

	/** An uncompressed SWF 10 of 500 x 375 pixels, 24 frames a second, one empty frame. */
	static byte[] emptySWF()
	{
		// frame rectangle: 5 bits of field size (15), then xmin, xmax, ymin, ymax in twips
		long bits = 15L << 60 | 0L << 45 | 10000L << 30 | 0L << 15 | 7500L;
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int shift = 57; shift >= -7; shift -= 8)
			body.write((int)(shift >= 0 ? bits >>> shift : bits << -shift) & 0xff);
		body.writeBytes(new byte[] { 0, 24, 1, 0, 0x40, 0, 0, 0 }); // rate 24.0, 1 frame, ShowFrame, End
		int length = 8 + body.size();
		ByteArrayOutputStream swf = new ByteArrayOutputStream();
		swf.writeBytes(new byte[] { 'F', 'W', 'S', 10, (byte)length, (byte)(length >> 8), (byte)(length >> 16), (byte)(length >> 24) });
		swf.writeBytes(body.toByteArray());
		return swf.toByteArray();
	}
}
