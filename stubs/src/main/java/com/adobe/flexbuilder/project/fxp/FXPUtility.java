/*
 * Stand-in for the host IDE's project files (.fxp, .fxpl): plain and working, called members only.
 * An .fxp is a zip of a project's files; its .fxpProperties entry (a properties file) says which
 * format and tool made it.
 */
package com.adobe.flexbuilder.project.fxp;

import com.adobe.flexbuilder.project.FlexProjectManager;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.project.internal.FlexProjectSettings;
import com.adobe.flexbuilder.project.internal.ProjectNature;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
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
		IOException[] failure = { null };
		// one workspace operation, so that listeners see the project added with its files at once
		ResourcesPlugin.getWorkspace().run(monitor -> {
			project.create(null);
			project.open(null);
			try
			{
				unzip(fxp, project.getLocation().toFile());
			}
			catch (IOException e)
			{
				failure[0] = e;
				return;
			}
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
			ProjectNature.addNatures(project, ProjectNature.ACTIONSCRIPT, props.isLibrary() ? ProjectNature.LIBRARY : ProjectNature.FLEX);
			// the main application keeps the name it had in the file, whatever the project is named
			IActionScriptProject model = FlexProjectManager.getActionScriptOrFlexProject(project);
			FlexProjectSettings settings = (FlexProjectSettings)model.getProjectSettingsClone();
			if (settings.get("mainApplication", null) == null)
			{
				settings.props.setProperty("mainApplication", base + ".mxml");
				model.setProjectDescription(settings, null);
			}
		}, null);
		if (failure[0] != null)
			throw failure[0];
		return FlexProjectManager.getActionScriptOrFlexProject(project);
	}

	private static void unzip(File fxp, File dir) throws IOException
	{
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
						Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		}
	}
}
