/*
 * Stand-in for the host IDE's desktop (AIR) projects and packaging: plain and working, called
 * members only. The desktop runtime is not rebuilt; a package is a zip with the descriptor.
 */
package com.adobe.flexbuilder.project.air;

import com.adobe.flexbuilder.project.sdks.IFlexSDK;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;

/** Writes a desktop application's descriptor file. */
public class AppXMLCreator
{
	public static class Model
	{
		private String appId;

		public void setAppId(String appId)
		{
			this.appId = appId;
		}
	}

	private final IPath location;
	private final String name;
	private final IFlexSDK sdk;
	private final Model model = new Model();

	public AppXMLCreator(IPath location, String name, IFlexSDK sdk)
	{
		this.location = location;
		this.name = name;
		this.sdk = sdk;
	}

	public Model getModel()
	{
		return model;
	}

	public void create(IWorkbenchWindow window, Shell shell) throws CoreException
	{
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<application xmlns=\"http://ns.adobe.com/air/application/"
				+ (sdk.getVersion().getMinor() >= 5 ? "2.6" : "1.5") + "\">\n\t<id>" + model.appId + "</id>\n\t<filename>" + name
				+ "</filename>\n\t<name>" + name + "</name>\n\t<version>1.0.0</version>\n\t<initialWindow>\n\t\t<content>"
				+ location.removeFileExtension().lastSegment().replaceFirst("-app$", "") + ".swf</content>\n\t</initialWindow>\n</application>\n";
		try
		{
			Files.write(location.toFile().toPath(), xml.getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			throw new CoreException(Status.error("Cannot write " + location, e));
		}
		for (IResource r : ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(location.toFile().toURI()))
			r.refreshLocal(IResource.DEPTH_ZERO, null);
	}
}
