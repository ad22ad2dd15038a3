/*
 * Stand-in for the host IDE's project model (plain and working; called members only).
 */
package com.adobe.flexbuilder.project.actionscript.internal;

import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.project.actionscript.IMutableActionScriptProjectSettings;
import com.adobe.flexbuilder.project.internal.FlexProjectSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

/**
 * A project whose settings are the properties file .actionScriptProperties at its root: sourceFolder,
 * outputFolder, mainApplication and applications (source-relative), compiler and SDK settings.
 */
public class ActionScriptProject implements IActionScriptProject
{
	public static final String SETTINGS_FILE = ".actionScriptProperties";
	public static final String HTML_TEMPLATE_FOLDER = "html-template";

	protected final IProject project;

	public ActionScriptProject(IProject project)
	{
		this.project = project;
	}

	public IProject getProject()
	{
		return project;
	}

	protected FlexProjectSettings load()
	{
		Properties props = new Properties();
		IFile file = project.getFile(SETTINGS_FILE);
		if (file.getLocation() != null && file.getLocation().toFile().exists())
		{
			try (InputStream in = new java.io.FileInputStream(file.getLocation().toFile()))
			{
				props.load(in);
			}
			catch (IOException e)
			{
				throw new IllegalStateException("Unreadable " + file, e);
			}
		}
		return createSettings(props);
	}

	protected FlexProjectSettings createSettings(Properties props)
	{
		return new FlexProjectSettings(props);
	}

	public IMutableActionScriptProjectSettings getProjectSettings()
	{
		return load();
	}

	public IMutableActionScriptProjectSettings getProjectSettingsClone()
	{
		return load();
	}

	public void setProjectDescription(IMutableActionScriptProjectSettings settings, IProgressMonitor monitor) throws CoreException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			((FlexProjectSettings)settings).props.store(out, null);
		}
		catch (IOException e)
		{
			throw new CoreException(Status.error("Cannot write settings", e));
		}
		IFile file = project.getFile(SETTINGS_FILE);
		if (file.exists())
			file.setContents(new ByteArrayInputStream(out.toByteArray()), true, false, monitor);
		else
			file.create(new ByteArrayInputStream(out.toByteArray()), true, monitor);
	}

	protected String setting(String key, String def)
	{
		return load().get(key, def);
	}

	private IContainer folder(String path)
	{
		return path.isEmpty() ? project : project.getFolder(path);
	}

	public IContainer[] getSourceContainers()
	{
		return new IContainer[] { folder(setting("sourceFolder", "src")) };
	}

	public IContainer getOutputContainer()
	{
		return folder(setting("outputFolder", "bin-debug"));
	}

	public IFile getMainApplication()
	{
		return getSourceContainers()[0].getFile(new Path(setting("mainApplication", project.getName() + ".mxml")));
	}

	public IFile[] getApplicationFiles()
	{
		List<IFile> apps = new ArrayList<IFile>();
		apps.add(getMainApplication());
		for (String app : setting("applications", "").split(","))
		{
			IFile file = getSourceContainers()[0].getFile(new Path(app.trim()));
			if (!app.isBlank() && !apps.contains(file))
				apps.add(file);
		}
		return apps.toArray(new IFile[0]);
	}

	public IFile getFile(IPath path)
	{
		IPath location = project.getLocation();
		return project.getFile(location != null && location.isPrefixOf(path) ? path.makeRelativeTo(location) : path);
	}

	public IPath makeSourceRelativePath(IResource resource)
	{
		for (IContainer src : getSourceContainers())
			if (src.getFullPath().isPrefixOf(resource.getFullPath()))
				return resource.getFullPath().makeRelativeTo(src.getFullPath());
		return null;
	}

	/**
	 * Writes the html-template folder afresh: the page the compiled application is shown in, with
	 * ${swf} standing for the application name.
	 */
	public void recreateHtmlTemplateFolder(IProgressMonitor monitor) throws CoreException
	{
		IFolder folder = project.getFolder(HTML_TEMPLATE_FOLDER);
		if (folder.exists())
			folder.delete(true, monitor);
		folder.create(true, true, monitor);
		String page = "<html>\n<head><title>${swf}</title></head>\n<body>\n<object type=\"application/x-shockwave-flash\" data=\"${swf}.swf\" width=\"100%\" height=\"100%\"></object>\n</body>\n</html>\n";
		folder.getFile("index.template.html").create(new ByteArrayInputStream(page.getBytes(java.nio.charset.StandardCharsets.UTF_8)), true, monitor);
	}
}
