/*
 * Finishes opening a project that is already in the workspace, without UI. preOpenProjectHeadless
 * points the project at an installed SDK that matches the version in its project file, and
 * finishOpenProjectHeadless then opens the main application. validateProject is a separate check:
 * an installed SDK, a full build and no error markers. Failures come out as subclasses of
 * OpenProjectException.
 */
package com.adobe.thermo.core.fxp;

import com.adobe.flexbuilder.project.IFlexBasedProject;
import com.adobe.flexbuilder.project.IFlexProject;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.project.actionscript.IMutableActionScriptProjectSettings;
import com.adobe.flexbuilder.project.fxp.FXPProperties;
import com.adobe.flexbuilder.project.sdks.FlexSDK;
import com.adobe.flexbuilder.project.sdks.IFlexSDK;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.interfaces.FlexDialogManagerInterface;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

/**
 * Opens a project that is already in the workspace, without UI: pointed at the installed SDK its
 * project file names, and its main application opened. validateProject checks that it builds
 * without errors on an installed SDK.
 */
public class OpenProject
{
	/** How a project is opened; the opens of this version have no choices. */
	public static class OpenProjectOptions
	{
	}

	/**
	 * Carries the opened project back to openFXP, which reads it to set the dirty flag.
	 */
	public static class OpenProjectResult
	{
		private final IFlexProject project;

		public OpenProjectResult(IFlexProject project)
		{
			this.project = project;
		}

		public IFlexProject getProject()
		{
			return project;
		}
	}

	public static class OpenProjectException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public OpenProjectException(String message, Throwable cause)
		{
			super(message, cause);
		}
	}

	/**
	 * Wraps unexpected failures; showErrorUI lets the caller show its message in an alert.
	 */
	public static class InternalOpenProjectException extends OpenProjectException
	{
		private static final long serialVersionUID = 1L;

		public InternalOpenProjectException(Throwable cause)
		{
			super(cause.getMessage(), cause);
		}

		public void showErrorUI()
		{
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("title", FXPMessages.getString("OpenFXP.title"));
			data.put("message", FXPMessages.format("OpenProject.internalError", getMessage()));
			data.put("dismisser", "OK");
			FlexDialogManagerInterface.getInstance().doModal("Alert", data);
		}
	}

	/**
	 * Thrown by validateProject when the monitor reports cancellation after the build.
	 */
	public static class OpenProjectCancelledException extends OpenProjectException
	{
		private static final long serialVersionUID = 1L;

		public OpenProjectCancelledException()
		{
			super("Cancelled", null);
		}
	}

	public static class ProjectNotCompatibleException extends OpenProjectException
	{
		private static final long serialVersionUID = 1L;

		public ProjectNotCompatibleException(String message)
		{
			super(message, null);
		}
	}

	public static class ProjectCompilationException extends OpenProjectException
	{
		private static final long serialVersionUID = 1L;

		public ProjectCompilationException(String message)
		{
			super(message, null);
		}
	}

	/** Points the project at the installed SDK of the version its project file names, if there is one. */
	public static void preOpenProjectHeadless(IFlexProject project, File fxpFile, OpenProjectOptions options,
			IProgressMonitor monitor) throws OpenProjectException
	{
		// No properties or no sdkVersion means nothing is changed, and the project keeps the SDK
		// name it already has.
		FXPProperties props = FXPProperties.getFXPProperties(project.getProject());
		Version version = props == null || props.getSDKVersion() == null ? null : Version.parseVersion(props.getSDKVersion());
		try
		{
			// With no matching installed SDK, the project keeps its SDK name, and validateProject
			// later reports it as not installed. For example, 3.5.0 in the file matches an
			// installed 3.5.2.
			if (version != null && findInstalledSDKMatchingVersion(version) != null)
				setSDKNameToInstalledSDKMatchingVersion(project, version, monitor);
		}
		catch (CoreException e)
		{
			throw new InternalOpenProjectException(e);
		}
	}

	/** Opens the project's main application. */
	public static OpenProjectResult finishOpenProjectHeadless(IFlexProject project, File fxpFile, OpenProjectOptions options,
			IProgressMonitor monitor) throws OpenProjectException
	{
		try
		{
			// Any failure while opening the main application is wrapped, so callers see only
			// OpenProjectException.
			WorkspaceManager.getInstance().open(project.getMainApplication());
		}
		catch (Exception e)
		{
			throw new InternalOpenProjectException(e);
		}
		return new OpenProjectResult(project);
	}

	/** The installed SDK of the same major and minor version, or null. */
	public static IFlexSDK findInstalledSDKMatchingVersion(Version version)
	{
		// The first matching SDK in FlexSDK.INSTALLED wins; micro versions and qualifiers are
		// ignored.
		for (FlexSDK sdk : FlexSDK.INSTALLED)
			if (sdk.getVersion().getMajor() == version.getMajor() && sdk.getVersion().getMinor() == version.getMinor())
				return sdk;
		return null;
	}

	public static void setSDKNameToInstalledSDKMatchingVersion(IActionScriptProject project, Version version,
			IProgressMonitor monitor) throws CoreException
	{
		IFlexSDK sdk = findInstalledSDKMatchingVersion(version);
		if (sdk == null)
			throw new CoreException(Status.error("No installed SDK of version " + version));
		// The settings are changed on a clone and applied through setProjectDescription; changing
		// the clone alone would not affect the project.
		IMutableActionScriptProjectSettings settings = project.getProjectSettingsClone();
		settings.setFlexSDKName(sdk.getName());
		project.setProjectDescription(settings, monitor);
	}

	/** The project must name an installed SDK and build without errors. */
	public static void validateProject(IFlexBasedProject project, OpenProjectOptions options, IProgressMonitor monitor)
			throws InternalOpenProjectException, OpenProjectCancelledException, ProjectNotCompatibleException,
			ProjectCompilationException
	{
		// A null SDK means the SDK named in the settings is not installed; the build is not tried.
		if (project.getProjectSettings().getFlexSDK() == null)
			throw new ProjectNotCompatibleException("The SDK " + project.getProjectSettings().getFlexSDKName() + " is not installed");
		try
		{
			// A full build that blocks until done; cancellation is checked only after it returns.
			project.getProject().build(IncrementalProjectBuilder.FULL_BUILD, monitor);
			if (monitor.isCanceled())
				throw new OpenProjectCancelledException();
			// Any error marker anywhere in the project fails it, including subtypes; warnings do
			// not.
			if (project.getProject().findMaxProblemSeverity(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE) == IMarker.SEVERITY_ERROR)
				throw new ProjectCompilationException("The project " + project.getProject().getName() + " has errors");
		}
		catch (CoreException e)
		{
			// Build and marker failures are wrapped as internal errors.
			throw new InternalOpenProjectException(e);
		}
	}
}
