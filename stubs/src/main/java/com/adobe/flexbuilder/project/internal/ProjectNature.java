/*
 * Stand-in for the host IDE's project model (plain and working; called members only).
 */
package com.adobe.flexbuilder.project.internal;

import java.util.Arrays;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/** The project natures (declared in plugin.xml); each puts the compiler stand-in on the build spec. */
public class ProjectNature implements IProjectNature
{
	public static final String ACTIONSCRIPT = "com.adobe.flexbuilder.project.actionscriptnature";
	public static final String FLEX = "com.adobe.flexbuilder.project.flexnature";
	public static final String LIBRARY = "com.adobe.flexbuilder.project.flexlibnature";
	public static final String APOLLO = "com.adobe.flexbuilder.project.apollonature";
	public static final String BUILDER = "com.adobe.flexbuilder.project.flexbuilder";

	private IProject project;

	public void configure() throws CoreException
	{
		IProjectDescription desc = project.getDescription();
		for (ICommand command : desc.getBuildSpec())
			if (BUILDER.equals(command.getBuilderName()))
				return;
		ICommand command = desc.newCommand();
		command.setBuilderName(BUILDER);
		ICommand[] spec = Arrays.copyOf(desc.getBuildSpec(), desc.getBuildSpec().length + 1);
		spec[spec.length - 1] = command;
		desc.setBuildSpec(spec);
		project.setDescription(desc, null);
	}

	public void deconfigure() throws CoreException
	{
	}

	public IProject getProject()
	{
		return project;
	}

	public void setProject(IProject project)
	{
		this.project = project;
	}

	/** Adds the natures the project lacks. */
	public static void addNatures(IProject project, String... natures) throws CoreException
	{
		IProjectDescription desc = project.getDescription();
		java.util.List<String> ids = new java.util.ArrayList<String>(Arrays.asList(desc.getNatureIds()));
		for (String nature : natures)
			if (!ids.contains(nature))
				ids.add(nature);
		desc.setNatureIds(ids.toArray(new String[0]));
		project.setDescription(desc, null);
	}
}
