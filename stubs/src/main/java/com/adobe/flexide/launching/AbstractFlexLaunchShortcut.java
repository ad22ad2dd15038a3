/*
 * Stand-in for the host IDE's launching of an application (plain and working; called members only).
 * The player or browser that would show the result is not rebuilt: a launch prints and records
 * (as the launch attribute URL_ATTRIBUTE) the page it would show.
 */
package com.adobe.flexide.launching;

import com.adobe.flexbuilder.project.FlexProjectManager;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;

/**
 * Launches the selected application with a configuration of the shortcut's type: one of the
 * project's existing ones if the subclass chooses it, otherwise a new one it fills in.
 */
public abstract class AbstractFlexLaunchShortcut implements ILaunchShortcut
{
	public abstract String getLaunchConfigType();

	public abstract void populateDefaultLaunchConfiguration(ILaunchConfigurationWorkingCopy wc, IActionScriptProject project, IFile application);

	public abstract boolean isRightLaunchTypeFor(IActionScriptProject project);

	protected abstract void handleProblemCreatingConfiguration(CoreException e);

	protected abstract ILaunchConfiguration chooseFlexLaunchConfiguration(List<ILaunchConfiguration> configList, String mode);

	public void launch(ISelection selection, String mode)
	{
		if (selection instanceof IStructuredSelection)
			launch(Adapters.adapt(((IStructuredSelection)selection).getFirstElement(), IFile.class), mode);
	}

	public void launch(IEditorPart editor, String mode)
	{
		launch(Adapters.adapt(editor.getEditorInput(), IFile.class), mode);
	}

	private void launch(IFile application, String mode)
	{
		IActionScriptProject project = application == null ? null : FlexProjectManager.getActionScriptOrFlexProject(application.getProject());
		if (project == null || !isRightLaunchTypeFor(project))
			return;
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationType type = manager.getLaunchConfigurationType(getLaunchConfigType());
		try
		{
			List<ILaunchConfiguration> configs = new ArrayList<ILaunchConfiguration>();
			for (ILaunchConfiguration config : manager.getLaunchConfigurations(type))
				if (application.equals(new FlexLaunchConfigurationWorkingCopy(config).getApplication()))
					configs.add(config);
			ILaunchConfiguration config = chooseFlexLaunchConfiguration(configs, mode);
			if (config == null)
			{
				ILaunchConfigurationWorkingCopy wc = type.newInstance(null,
						manager.generateLaunchConfigurationName(application.getFullPath().removeFileExtension().lastSegment()));
				populateDefaultLaunchConfiguration(wc, project, application);
				config = wc.doSave();
			}
			DebugUITools.launch(config, mode);
		}
		catch (CoreException e)
		{
			handleProblemCreatingConfiguration(e);
		}
	}
}
