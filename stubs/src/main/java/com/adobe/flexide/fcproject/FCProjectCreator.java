// Stand-in for the host IDE's project creator of the design tool: new Flex projects (with a main
// application), library projects for export, and the library path the design tool keeps.
package com.adobe.flexide.fcproject;

import com.adobe.flexbuilder.project.FlexProjectManager;
import com.adobe.flexbuilder.project.IFlexLibraryProject;
import com.adobe.flexbuilder.project.IFlexProject;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.project.actionscript.IMutableActionScriptProjectSettings;
import com.adobe.flexbuilder.project.internal.FlexProjectSettings;
import com.adobe.flexbuilder.project.internal.ProjectNature;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public class FCProjectCreator
{
	/** A project could not be made. */
	public static class CreateProjectException extends Exception
	{
		public CreateProjectException(String message)
		{
			super(message);
		}

		public CreateProjectException(String message, Throwable cause)
		{
			super(message, cause);
		}
	}

	private static final String MAIN_APP = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
		+ "<s:Application xmlns:fx=\"http://ns.adobe.com/mxml/2009\" xmlns:s=\"library://ns.adobe.com/flex/spark\" xmlns:mx=\"library://ns.adobe.com/flex/mx\"\n"
		+ "\txmlns:fc=\"http://ns.adobe.com/flashcatalyst/2009\" width=\"800\" height=\"600\" backgroundColor=\"#FFFFFF\">\n</s:Application>\n";

	/** A new Flex project of the name in the workspace, with its src folder and (when asked) its main application. */
	public static IFlexProject createProject(String name, boolean createMainApp) throws CreateProjectException
	{
		IActionScriptProject p = create(name, null, ProjectNature.FLEX);
		try
		{
			if (createMainApp)
			{
				p.getSourceContainers()[0].getFile(new org.eclipse.core.runtime.Path(name + ".mxml"))
					.create(new ByteArrayInputStream(MAIN_APP.getBytes(StandardCharsets.UTF_8)), true, null);
				// recorded, so that the application stays the main one in a copy of the project
				FlexProjectSettings settings = (FlexProjectSettings)p.getProjectSettingsClone();
				settings.props.setProperty("mainApplication", name + ".mxml");
				p.setProjectDescription(settings, null);
			}
		}
		catch (CoreException e)
		{
			throw new CreateProjectException("Failed to create the main application of " + name, e);
		}
		if (!(p instanceof IFlexProject))
			throw new CreateProjectException("Not a Flex project: " + name);
		return (IFlexProject)p;
	}

	/** A new library project at the location (outside the workspace folder allowed), to export components into. */
	public static IFlexLibraryProject createLibraryProjectForExport(String name, IPath location) throws CreateProjectException
	{
		IActionScriptProject p = create(name, location, ProjectNature.LIBRARY);
		if (!(p instanceof IFlexLibraryProject))
			throw new CreateProjectException("Not a library project: " + name);
		return (IFlexLibraryProject)p;
	}

	private static IActionScriptProject create(String name, IPath location, String kind) throws CreateProjectException
	{
		IWorkspace ws = ResourcesPlugin.getWorkspace();
		if (!ws.validateName(name, org.eclipse.core.resources.IResource.PROJECT).isOK())
			throw new CreateProjectException("Invalid project name: " + name);
		IProject project = ws.getRoot().getProject(name);
		if (project.isOpen())
			throw new CreateProjectException("A project named " + name + " exists");
		try
		{
			if (project.exists()) // a closed project of the name is left over: the new one replaces it
				project.delete(true, true, null);
			IProjectDescription d = ws.newProjectDescription(name);
			if (location != null && !ws.getRoot().getLocation().isPrefixOf(location))
				d.setLocation(location);
			project.create(d, null);
			project.open(null);
			ProjectNature.addNatures(project, ProjectNature.ACTIONSCRIPT, kind);
			IFolder src = project.getFolder("src");
			if (!src.exists())
				src.create(true, true, null);
		}
		catch (CoreException e)
		{
			throw new CreateProjectException("Failed to create project " + name, e);
		}
		IActionScriptProject p = FlexProjectManager.getActionScriptOrFlexProject(project);
		if (p == null)
			throw new CreateProjectException("No project model for " + name);
		return p;
	}

	/** Takes the SDK's own libraries (${PROJECT_FRAMEWORKS}/...) off the library path: the SDK adds them itself. */
	public static void filterSDKLibraryPath(IMutableActionScriptProjectSettings settings)
	{
		if (!(settings instanceof FlexProjectSettings))
			return;
		FlexProjectSettings s = (FlexProjectSettings)settings;
		List<String> kept = new ArrayList<String>();
		for (String entry : s.get("libraryPath", "libs").trim().split("\\s+"))
			if (!entry.isEmpty() && !entry.startsWith("${PROJECT_FRAMEWORKS}"))
				kept.add(entry);
		s.props.setProperty("libraryPath", String.join(" ", kept));
	}
}
