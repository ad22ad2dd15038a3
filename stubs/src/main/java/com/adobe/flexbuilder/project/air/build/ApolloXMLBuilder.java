/*
 * Stand-in for the host IDE's desktop (AIR) projects and packaging: plain and working, called
 * members only. The desktop runtime is not rebuilt; a package is a zip with the descriptor.
 */
package com.adobe.flexbuilder.project.air.build;

import com.adobe.flexbuilder.project.air.ApolloProjectCore;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

/** Copies each application's descriptor to the output, pointing its content at the built SWF. */
public class ApolloXMLBuilder
{
	private final IApolloXMLBuilderContext context;

	public ApolloXMLBuilder(IApolloXMLBuilderContext context)
	{
		this.context = context;
	}

	/** @param applications source-relative application paths */
	public void build(IPath[] applications, IProgressMonitor monitor)
	{
		for (IPath path : applications)
		{
			IFile app = context.getApolloProject().getSourceContainers()[0].getFile(path);
			IFile swf = context.getOutputReleaseSWFFile(app);
			IPath xmlPath = ApolloProjectCore.getSourceApplicationXmlPath(app.getFullPath());
			IFile source = app.getWorkspace().getRoot().getFile(xmlPath);
			try (InputStream in = source.getContents(true))
			{
				String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8)
						.replaceFirst("<content>[^<]*</content>", "<content>" + swf.getName() + "</content>");
				IFile out = context.getOutputContainer().getFile(new Path(xmlPath.lastSegment()));
				if (out.exists())
					out.setContents(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), true, false, monitor);
				else
					out.create(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), true, monitor);
			}
			catch (Exception e)
			{
				context.logError(app, "Cannot write the descriptor of " + app.getName() + ": " + e.getMessage());
			}
		}
	}
}
