/*
 * Stand-in for the host IDE's project builder (registered in plugin.xml): it runs the compiler
 * stand-in, which marks sources that do not parse and otherwise writes each application's output.
 */
package com.adobe.flexbuilder.project.compiler.internal;

import com.adobe.flexbuilder.project.FlexProjectManager;
import com.adobe.flexbuilder.project.IFlexLibraryProject;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;

import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class FlexBuilder extends IncrementalProjectBuilder
{
	@Override
	protected IProject[] build(int kind, Map<String, String> args, IProgressMonitor monitor) throws CoreException
	{
		IActionScriptProject project = FlexProjectManager.getActionScriptOrFlexProject(getProject());
		// A library project gets no output here, unlike the host IDE's builder, which compiles it
		// into a SWC.
		if (project != null && FlexCompiler.checkSources(project, monitor) && !(project instanceof IFlexLibraryProject))
			FlexCompiler.writeOutput(project, project.getApplicationFiles(), project.getOutputContainer(), monitor);
		return null;
	}
}
