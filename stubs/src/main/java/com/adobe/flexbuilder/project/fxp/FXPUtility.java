/*
 * Stand-in for the host IDE's project files (.fxp, .fxpl): plain and working, called members only.
 * An .fxp is a zip of a project's files; its .fxpProperties entry (a properties file) says which
 * format and tool made it.
 */
package com.adobe.flexbuilder.project.fxp;

import com.adobe.flexbuilder.project.FlexProjectManager;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.project.internal.ProjectNature;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.osgi.framework.Version;

public class FXPUtility
{
	public static FXPProperties getFXPProperties(File fxp) throws FXPException
	{
		try (ZipFile zip = new ZipFile(fxp))
		{
			ZipEntry entry = zip.getEntry(FXPProperties.FILE_NAME);
			if (entry == null)
				throw new FXPException("Not a project file: " + fxp, null);
			try (InputStream in = zip.getInputStream(entry))
			{
				return FXPProperties.read(in);
			}
		}
		catch (IOException e)
		{
			throw new FXPException("Cannot read " + fxp, e);
		}
	}

	public static Version parseSDKVersion(FXPProperties props) throws FXPException
	{
		try
		{
			return Version.parseVersion(props.getSDKVersion());
		}
		catch (IllegalArgumentException e)
		{
			throw new FXPException("Bad SDK version " + props.getSDKVersion(), e);
		}
	}

	/**
	 * Unpacks the project file into a new workspace project (named as in the file, made unique)
	 * and returns its model; a library file gives a library project.
	 */
	public static IActionScriptProject expandFXP(File fxp) throws FXPException, IOException, CoreException
	{
		FXPProperties props = getFXPProperties(fxp);
		String base = props.getProjectName() != null ? props.getProjectName() : fxp.getName().replaceFirst("\\.[^.]*$", "");
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		String name = base;
		for (int i = 1; root.getProject(name).exists(); i++)
			name = base + i;
		IProject project = root.getProject(name);
		project.create(null);
		project.open(null);
		File dir = project.getLocation().toFile();
		try (ZipFile zip = new ZipFile(fxp))
		{
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();)
			{
				ZipEntry entry = e.nextElement();
				File out = new File(dir, entry.getName());
				if (!out.toPath().normalize().startsWith(dir.toPath()) || ".project".equals(entry.getName()))
					continue;
				if (entry.isDirectory())
					out.mkdirs();
				else
				{
					out.getParentFile().mkdirs();
					try (InputStream in = zip.getInputStream(entry))
					{
						Files.copy(in, out.toPath());
					}
				}
			}
		}
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		ProjectNature.addNatures(project, ProjectNature.ACTIONSCRIPT, props.isLibrary() ? ProjectNature.LIBRARY : ProjectNature.FLEX);
		return FlexProjectManager.getActionScriptOrFlexProject(project);
	}
}
