/*
 * Stand-in for the host IDE's project model (plain and working; called members only).
 */
package com.adobe.flexbuilder.project;

import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.project.actionscript.internal.ActionScriptProject;
import com.adobe.flexbuilder.project.air.internal.ApolloProject;
import com.adobe.flexbuilder.project.internal.FlexFileTemplatesParameterTable;
import com.adobe.flexbuilder.project.internal.FlexLibraryProject;
import com.adobe.flexbuilder.project.internal.FlexProject;
import com.adobe.flexbuilder.project.internal.FlexProjectSettings;
import com.adobe.flexbuilder.project.internal.ProjectNature;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/** Maps Eclipse projects to their project model, by their natures. */
public class FlexProjectManager
{
	private static final Map<IProject, IActionScriptProject> projects = new HashMap<IProject, IActionScriptProject>();

	/** The model of the project, or null when it is not an open ActionScript-based project. */
	public static synchronized IActionScriptProject getActionScriptOrFlexProject(IProject project)
	{
		try
		{
			if (project == null || !project.isOpen())
				return null;
			IActionScriptProject known = projects.get(project);
			Class<?> kind = project.hasNature(ProjectNature.APOLLO) ? ApolloProject.class
					: project.hasNature(ProjectNature.LIBRARY) ? FlexLibraryProject.class
					: project.hasNature(ProjectNature.FLEX) ? FlexProject.class
					: project.hasNature(ProjectNature.ACTIONSCRIPT) ? ActionScriptProject.class : null;
			if (kind == null || (known != null && known.getClass() == kind))
				return kind == null ? null : known;
			IActionScriptProject created = kind == ApolloProject.class ? new ApolloProject(project)
					: kind == FlexLibraryProject.class ? new FlexLibraryProject(project)
					: kind == FlexProject.class ? new FlexProject(project) : new ActionScriptProject(project);
			projects.put(project, created);
			return created;
		}
		catch (CoreException e)
		{
			return null;
		}
	}

	public static IFlexProject getFlexProject(IProject project)
	{
		IActionScriptProject p = getActionScriptOrFlexProject(project);
		return p instanceof IFlexProject ? (IFlexProject)p : null;
	}

	/** Links the model to the Eclipse project, or unlinks it when null. */
	public static synchronized void link(IProject project, IActionScriptProject model)
	{
		if (model == null)
			projects.remove(project);
		else
			projects.put(project, model);
	}

	/** Takes the SDK's default library folder (libs) off the project's library path. */
	public static void removeFlexDefaultLib(IFlexProject project) throws CoreException
	{
		FlexProjectSettings settings = (FlexProjectSettings)project.getProjectSettingsClone();
		String path = (" " + settings.get("libraryPath", "libs") + " ").replace(" libs ", " ").trim();
		settings.props.setProperty("libraryPath", path);
		project.setProjectDescription(settings, null);
	}

	/** The text of a new file of the given template, with the parameters filled in. */
	public static String getFileTemplateContent(String templateId, IActionScriptProject project, FlexFileTemplatesParameterTable parameters)
	{
		return parameters.fill(FlexFileTemplatesParameterTable.template(templateId));
	}
}
