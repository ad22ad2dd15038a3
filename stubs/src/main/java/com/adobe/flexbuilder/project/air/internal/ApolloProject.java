/*
 * Stand-in for the host IDE's project model (plain and working; called members only).
 */
package com.adobe.flexbuilder.project.air.internal;

import com.adobe.flexbuilder.project.actionscript.IMutableActionScriptProjectSettings;
import com.adobe.flexbuilder.project.air.IApolloProject;
import com.adobe.flexbuilder.project.air.IMutableApolloProjectSettings;
import com.adobe.flexbuilder.project.internal.FlexProject;
import com.adobe.flexbuilder.project.internal.FlexProjectSettings;

import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/** A desktop (AIR) project; its settings always use the AIR configuration. */
public class ApolloProject extends FlexProject implements IApolloProject
{
	public ApolloProject(IProject project)
	{
		super(project);
	}

	/** Creates the AIR project on the project, writing its settings. */
	public ApolloProject(IMutableApolloProjectSettings settings, IProject project, IProgressMonitor monitor) throws CoreException
	{
		super(project);
		setProjectDescription(settings, monitor);
	}

	@Override
	protected FlexProjectSettings createSettings(Properties props)
	{
		return new ApolloProjectSettings(new FlexProjectSettings(props));
	}

	@Override
	public IMutableActionScriptProjectSettings getFlexProjectSettings()
	{
		return load();
	}
}
