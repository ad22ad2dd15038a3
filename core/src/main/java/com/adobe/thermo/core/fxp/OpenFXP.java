/*
 * Opens a project file in place of the current project. The UI entry points ask
 * readyToCloseProject first, then run openFXP in a progress dialog and report failures in an
 * alert. openFXP reads the file's properties and checks the format version, which may send the
 * file to the updater. It then closes the current project, expands and opens the new one, and
 * records its file, name and dirty state in FXPSaveManager. Registered listeners are told last.
 */
package com.adobe.thermo.core.fxp;

import com.adobe.flexbuilder.project.IFlexProject;
import com.adobe.flexbuilder.project.fxp.FXPException;
import com.adobe.flexbuilder.project.fxp.FXPUtility;
import com.adobe.thermo.core.flashviews.FlexDialogProgressMonitor;
import com.adobe.thermo.interfaces.FlexDialogManagerInterface;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.PlatformUI;

/**
 * Opens a project file in place of the current project. A file of an older format is upgraded on
 * the way, when the updater can and the user agrees.
 */
public class OpenFXP
{
	/** The format this version writes and opens as it is. */
	public static final int CURRENT_VERSION = 15;

	public interface IOpenFXPListener
	{
		void openFXPComplete(File fxpFile);
	}

	public static class OpenFXPOptions
	{
		/**
		 * A new, empty options object each call; no choices are carried over from these options.
		 */
		public OpenProject.OpenProjectOptions toOpenProjectOptions()
		{
			return new OpenProject.OpenProjectOptions();
		}
	}

	public static class OpenFXPException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public OpenFXPException(String message, Throwable cause)
		{
			super(message, cause);
		}
	}

	public static class OpenProjectOpenFXPException extends OpenFXPException
	{
		private static final long serialVersionUID = 1L;

		public OpenProjectOpenFXPException(OpenProject.OpenProjectException e)
		{
			super(e.getMessage(), e);
		}
	}

	/**
	 * Wraps failures from reading, expanding or upgrading, keeping the cause's message for the
	 * alert.
	 */
	public static class InternalOpenFXPException extends OpenFXPException
	{
		private static final long serialVersionUID = 1L;

		public InternalOpenFXPException(Exception e)
		{
			super(e.getMessage(), e);
		}
	}

	private static final List<IOpenFXPListener> listeners = new CopyOnWriteArrayList<IOpenFXPListener>();

	public static void addListener(IOpenFXPListener listener)
	{
		listeners.add(listener);
	}

	/** Asks for a project file and opens it, once the current project may be closed. */
	public static void openFXPWithUI()
	{
		// If the user cancels, or a save they chose fails, no file is asked for and the current
		// project stays.
		if (!FXPCommands.getInstance().readyToCloseProject())
			return;
		FileDialog dialog = new FileDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.OPEN);
		dialog.setFilterExtensions(new String[] { "*.fxp" });
		String path = dialog.open();
		if (path != null)
			openWithProgress(new File(path));
	}

	/**
	 * The same as openFXPWithUI, but the file is given, so no dialog is shown.
	 */
	public static void openFXPFileWithUI(File fxpFile)
	{
		if (FXPCommands.getInstance().readyToCloseProject())
			openWithProgress(fxpFile);
	}

	/** Opens the file in the modal progress dialog; a failure is shown in an alert. */
	static void openWithProgress(final File fxpFile)
	{
		String message = FXPMessages.format("OpenFXP.progress", FXPSaveManager.baseName(fxpFile));
		final FlexDialogProgressMonitor monitor = new FlexDialogProgressMonitor(message);
		// An array, so the runnable can hand its exception back to this method.
		final OpenFXPException[] failure = { null };
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("title", FXPMessages.getString("OpenFXP.title"));
		data.put("message", message);
		// The failure is read after doRunnable returns, so this relies on the runnable having
		// finished by then.
		FlexDialogManagerInterface.getInstance().doRunnable("ProgressDialog", data, new Runnable()
		{
			public void run()
			{
				try
				{
					// openFXP closes the current project without asking; the callers above have
					// already asked.
					openFXP(fxpFile, new OpenFXPOptions(), monitor);
				}
				catch (OpenFXPException e)
				{
					failure[0] = e;
				}
			}
		});
		if (failure[0] != null)
		{
			// Logged with its cause, then shown as an alert with the file name and the exception's
			// message.
			org.eclipse.core.runtime.Platform.getLog(OpenFXP.class).error("Cannot open " + fxpFile, failure[0]);
			Map<String, Object> alert = new HashMap<String, Object>();
			alert.put("title", FXPMessages.getString("OpenFXP.title"));
			alert.put("message", FXPMessages.format("OpenFXP.error", fxpFile.getName(), failure[0].getMessage()));
			alert.put("dismisser", "OK");
			FlexDialogManagerInterface.getInstance().doModal("Alert", alert);
		}
	}

	/**
	 * Opens the project file without asking to save the current project, which it closes. A file of
	 * the current format (or any, where the options allow all) is expanded and opened; an older one
	 * goes to the updater. Returns null when the user refused the upgrade.
	 */
	public static OpenProject.OpenProjectResult openFXP(File fxpFile, OpenFXPOptions options, IProgressMonitor monitor)
			throws OpenFXPException
	{
		CatalystFXPProperties props;
		try
		{
			// A file whose properties cannot be read fails here, before anything is closed.
			props = new CatalystFXPProperties(fxpFile);
		}
		catch (FXPException e)
		{
			throw new InternalOpenFXPException(e);
		}
		// Any other version goes to the updater, older or newer, e.g. version 12 with allowAll
		// off; with allowAll on, every file is opened as it is.
		boolean upgrade = props.getVersionNumber() != CURRENT_VERSION && !FXPOptions.allowAllFXP();
		if (upgrade)
		{
			IFXPUpdate.Result canUpdate = FXPConversionManager.getInstance().canUpdate(CURRENT_VERSION, props);
			// A refusal returns null and leaves the current project open and unchanged.
			if (canUpdate == IFXPUpdate.Result.USER_REFUSED)
				return null;
			if (canUpdate == IFXPUpdate.Result.CAN_NOT_CONVERT)
				throw new InternalOpenFXPException(new FXPException(FXPMessages.format("OpenFXP.versionError", props.getVersionNumber()), null));
		}
		// The current project is closed only after the version check passed; if the open then
		// fails, no project and no current file remain.
		FXPCommands.getInstance().closeProjectWithoutPrompt();
		// Set before opening, so a later save writes the opened file's value.
		FXPCommands.getInstance().setIsCurrentProjectPureCatalyst(props.isPureCatalystProject());
		OpenProject.OpenProjectResult result;
		if (upgrade)
			result = FXPConversionManager.getInstance().updateAndOpen(fxpFile, props, options, monitor);
		else
		{
			try
			{
				// The file is expanded into a workspace project; pre- and finish-open must run in
				// this order, so the SDK is set before the main application opens.
				IFlexProject project = (IFlexProject)FXPUtility.expandFXP(fxpFile);
				OpenProject.preOpenProjectHeadless(project, fxpFile, options.toOpenProjectOptions(), monitor);
				result = OpenProject.finishOpenProjectHeadless(project, fxpFile, options.toOpenProjectOptions(), monitor);
			}
			catch (OpenProject.OpenProjectException e)
			{
				throw new OpenProjectOpenFXPException(e);
			}
			catch (FXPException | IOException | CoreException e)
			{
				throw new InternalOpenFXPException(e);
			}
		}
		FXPSaveManager saveManager = FXPSaveManager.getInstance();
		// Set only after a successful open, which also puts the file first in the history.
		saveManager.setCurrentFXPFile(fxpFile);
		saveManager.setCurrentProjectDisplayName(FXPSaveManager.baseName(fxpFile));
		// an upgraded project differs from its file until it is saved
		saveManager.setFXPProjectDirty(result.getProject(), upgrade);
		// Listeners run last, after the file, name and dirty state are in place.
		for (IOpenFXPListener listener : listeners)
			listener.openFXPComplete(fxpFile);
		return result;
	}
}
