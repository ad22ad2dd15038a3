/*
 * Saves, reverts and closes the project being edited, treating the workspace project as the
 * working copy of its project file. save picks either a plain write to the current file or, for a
 * never-saved project, the Save As path of saveFXP. Both reach write, which packs the project
 * through FXP with the properties from getFXPHelper and then clears the dirty flag in
 * FXPSaveManager. The current file, the display name and the dirty state live in FXPSaveManager.
 * The pure flag here is set by OpenFXP when a file is opened and read back each time a file is
 * written. readyToCloseProject guards workbench shutdown, closing and opening another file.
 */
package com.adobe.thermo.core.fxp;

import com.adobe.flexbuilder.project.FlexProjectManager;
import com.adobe.flexbuilder.project.IFlexLibraryProject;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.project.fxp.FXP;
import com.adobe.flexbuilder.project.fxp.FXPProperties;
import com.adobe.flexbuilder.project.fxp.IFXPHelper;
import com.adobe.flexbuilder.project.sdks.IFlexSDK;
import com.adobe.thermo.core.flashviews.FlexDialogResultHandler;
import com.adobe.thermo.core.workspace.ComponentLibraryManager;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.interfaces.FlexDialogManagerInterface;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;

/**
 * The commands on the project file: save, save as, save a copy, revert, close, and the names and
 * properties it is saved with. The project in the workspace is the working copy of the file.
 */
public class FXPCommands
{
	/**
	 * The one shared instance; its isCurrentProjectPureCatalyst flag is the only state this class
	 * keeps.
	 */
	private static final FXPCommands instance = new FXPCommands();

	/**
	 * Stays true until OpenFXP sets it from the opened file's properties; every later write stores
	 * it as pureCatalystProject.
	 */
	private boolean isCurrentProjectPureCatalyst = true;

	public static FXPCommands getInstance()
	{
		return instance;
	}

	/** Asks to save the changes when the workbench closes; the user may cancel the closing. */
	public void initialize()
	{
		// Each call adds another listener, so this is meant to run once, after the workbench
		// exists.
		PlatformUI.getWorkbench().addWorkbenchListener(new IWorkbenchListener()
		{
			public boolean preShutdown(IWorkbench workbench, boolean forced)
			{
				// A forced shutdown skips the question; otherwise a false answer from
				// readyToCloseProject, such as the user cancelling, vetoes the shutdown.
				return forced || readyToCloseProject();
			}

			public void postShutdown(IWorkbench workbench)
			{
			}
		});
	}

	/** Whether the current project holds only what this program made; it is saved with the project. */
	public void setIsCurrentProjectPureCatalyst(boolean pure)
	{
		isCurrentProjectPureCatalyst = pure;
	}

	/** The properties the project files this program writes carry. */
	public IFXPHelper getFXPHelper()
	{
		// The helper reads the pure flag when getProperties runs, not when the helper is created.
		return new IFXPHelper()
		{
			public FXPProperties getProperties(IProject project)
			{
				// The project must be an ActionScript or Flex project, since getProjectSettings is
				// called on the result with no check.
				IActionScriptProject asProject = FlexProjectManager.getActionScriptOrFlexProject(project);
				IFlexSDK sdk = asProject.getProjectSettings().getFlexSDK();
				FXPProperties props = new FXPProperties(new Properties());
				props.set("version", Integer.toString(OpenFXP.CURRENT_VERSION));
				props.set("authoringTool", CatalystFXPProperties.CATALYST);
				props.set("pureCatalystProject", Boolean.toString(isCurrentProjectPureCatalyst));
				// library is "true" exactly when the project is a library project.
				props.set("library", Boolean.toString(asProject instanceof IFlexLibraryProject));
				// sdkVersion is left out when the project names no installed SDK; on reopening,
				// preOpenProjectHeadless then finds no version and leaves the SDK setting alone.
				if (sdk != null)
					props.set("sdkVersion", sdk.getVersion().toString());
				return props;
			}
		};
	}

	/** The project of the document being edited, or null. */
	public IProject getCurrentProject()
	{
		IFile file = WorkspaceManager.getInstance().getCurrentFile();
		return file == null ? null : file.getProject();
	}

	/** Saves the project to its file, or asks for one if it has none yet. */
	public void save(IProject project) throws Exception
	{
		// A null argument means the current project; with no document open, nothing is saved and
		// no dialog appears.
		if (project == null)
			project = getCurrentProject();
		if (project == null)
			return;
		File file = FXPSaveManager.getInstance().getCurrentFXPFile();
		// No current file means the project was never saved, so the save becomes a Save As with a
		// file dialog.
		if (file == null)
			saveFXP(null, project, false);
		else
			write(project, file);
	}

	/**
	 * Saves the project to the file, asking for one when it is null. Unless it is a copy, the file
	 * becomes the project's file and gives its name. Returns whether it was saved.
	 */
	public boolean saveFXP(File file, IProject project, boolean asCopy) throws Exception
	{
		FXPSaveManager saveManager = FXPSaveManager.getInstance();
		if (file == null)
		{
			FileDialog dialog = new FileDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.SAVE);
			dialog.setFilterExtensions(new String[] { "*.fxp" });
			// The suggested name is the display name plus the extension, e.g. a project shown as
			// Shop is offered as Shop.fxp; setOverwrite makes the dialog confirm replacing an
			// existing file.
			dialog.setFileName(saveManager.getCurrentProjectDisplayName() + ".fxp");
			dialog.setOverwrite(true);
			String path = dialog.open();
			// A cancelled dialog writes nothing, leaves the current file as it was and returns
			// false.
			if (path == null)
				return false;
			file = new File(path);
		}
		// A copy is written with a fresh FXP, and the current file, name and dirty flag stay as
		// they were, so the project still counts as unsaved against its own file.
		if (asCopy)
		{
			WorkspaceManager.getInstance().saveForBuild();
			new FXP(FlexProjectManager.getActionScriptOrFlexProject(project), file, getFXPHelper()).writeFXP(new NullProgressMonitor());
			return true;
		}
		// Listeners hear willRename before the file and name change, so they can still read the
		// old ones.
		saveManager.fireWillRename(FlexProjectManager.getActionScriptOrFlexProject(project));
		saveManager.setCurrentFXPFile(file);
		// The name follows the new file, e.g. Shop.v2.fxp gives Shop.v2, because baseName cuts
		// only at the last dot.
		saveManager.setCurrentProjectDisplayName(FXPSaveManager.baseName(file));
		// The new file is already current and first in the history when writing starts; if the
		// write throws, it stays current and the project stays dirty.
		write(project, file);
		return true;
	}

	private void write(IProject project, File file) throws Exception
	{
		// saveForBuild runs before the project is packed, so whatever it saves goes into the file.
		WorkspaceManager.getInstance().saveForBuild();
		IActionScriptProject asProject = FlexProjectManager.getActionScriptOrFlexProject(project);
		FXP fxp = new FXP(asProject, file, getFXPHelper());
		try
		{
			fxp.writeFXP(new NullProgressMonitor());
		}
		finally
		{
			// cleanUp runs in the finally block, so it also runs after a failed write when the FXP
			// reports that it needs cleaning.
			if (fxp.needsCleaning())
				fxp.cleanUp();
		}
		// Reached only when writeFXP did not throw. This clears only the file-change flag; a
		// document with unsaved edits still makes getFXPProjectDirtyState true.
		FXPSaveManager.getInstance().setFXPProjectDirty(asProject, false);
	}

	/** Drops the changes: the project is opened again from its file. */
	public void revert()
	{
		File file = FXPSaveManager.getInstance().getCurrentFXPFile();
		// A never-saved project cannot be reverted. Otherwise openFXP closes the current project
		// without a prompt and reopens the file, so the changes are dropped.
		if (file != null)
			OpenFXP.openWithProgress(file);
	}

	public void closeProject(boolean prompt)
	{
		// With prompt false, the project closes at once and any unsaved changes are lost.
		if (!prompt || readyToCloseProject())
			closeProjectWithoutPrompt();
	}

	/**
	 * True when the current project may be closed: it has no unsaved changes, or the user saved them
	 * or chose not to. False when the user cancelled (or the save did not happen).
	 */
	public boolean readyToCloseProject()
	{
		IProject project = getCurrentProject();
		IActionScriptProject asProject = project == null ? null : FlexProjectManager.getActionScriptOrFlexProject(project);
		FXPSaveManager saveManager = FXPSaveManager.getInstance();
		// With no document, nothing unsaved or dialogs suppressed, closing goes ahead without a
		// question; with dialogs suppressed, any changes are dropped.
		if (asProject == null || !saveManager.getFXPProjectDirtyState(asProject) || WorkspaceManager.getInstance().getSuppressDialogs())
			return true;
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("title", FXPMessages.getString("FXPCommands.saveTitle"));
		data.put("message", FXPMessages.format("FXPCommands.saveMessage", saveManager.getCurrentProjectDisplayName()));
		// OK saves, the other button closes without saving, and any other dismisser, such as
		// cancel, keeps the project open.
		data.put("dismisser", "OK_CANCEL_OTHER");
		data.put("okButtonName", FXPMessages.getString("FXPCommands.saveButton"));
		data.put("otherButtonName", FXPMessages.getString("FXPCommands.dontSaveButton"));
		FlexDialogResultHandler result = FlexDialogManagerInterface.getInstance().doModal("Alert", data);
		if ("ID_OTHER".equals(result.getDismisser()))
			return true;
		if (!"ID_OK".equals(result.getDismisser()))
			return false;
		try
		{
			// For a never-saved project this opens the Save As dialog; cancelling it leaves the
			// project dirty, so the result below is false.
			save(project);
		}
		catch (Exception e)
		{
			// A failed save is only logged; the dirty check that follows decides the answer.
			Platform.getLog(FXPCommands.class).error("Cannot save " + project, e);
		}
		// True only when the save left nothing unsaved, judged by the same test that triggered the
		// question.
		return !saveManager.getFXPProjectDirtyState(asProject);
	}

	/**
	 * Closes the document and removes the project's working copy from the workspace (a component
	 * library stays); the project file is left as it is.
	 */
	public void closeProjectWithoutPrompt()
	{
		// The project is looked up before the workspace closes, since getCurrentProject goes
		// through the current file.
		IProject project = getCurrentProject();
		WorkspaceManager.getInstance().close();
		FXPSaveManager saveManager = FXPSaveManager.getInstance();
		if (project != null)
		{
			IActionScriptProject asProject = FlexProjectManager.getActionScriptOrFlexProject(project);
			if (asProject != null)
				saveManager.setFXPProjectDirty(asProject, false);
			// A project that is also a registered component library stays in the workspace.
			if (!ComponentLibraryManager.getInstance().containsLibrary(project))
			{
				try
				{
					// The project's contents are deleted from disk along with it, forced even
					// where the workspace is out of sync; the project file itself is not touched.
					project.delete(true, true, null);
				}
				catch (CoreException e)
				{
					Platform.getLog(FXPCommands.class).error("Cannot remove the closed project " + project, e);
				}
			}
		}
		// The current file and name are cleared even when no project was open, so the next project
		// starts with no file.
		saveManager.setCurrentFXPFile(null);
		saveManager.setCurrentProjectDisplayName(null);
	}

	/** A name usable for a file or folder, from the file's name without its extension; may be empty. */
	public static String createCompliantFileName(File file)
	{
		// Characters that file systems commonly reject, and control characters, become '_'. For
		// example, What?.fxp gives What_, and " .fxp" trims down to an empty name.
		return FXPSaveManager.baseName(file).replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
	}

	/** A name usable for a project, from the file's name without its extension. */
	public static String createCompliantProjectName(File file)
	{
		// Never empty: with a null fallback, an unusable name becomes "Project".
		return createCompliantProjectName(FXPSaveManager.baseName(file), null);
	}

	/**
	 * A name usable for a project: letters, digits, spaces, '-' and '_' kept, others made '_'. When
	 * nothing usable is left, the fallback, or "Project" when that is null.
	 */
	public static String createCompliantProjectName(String inputName, String fallback)
	{
		// Anything but letters, digits, spaces, '-' and '_' becomes '_', e.g. "My App (v2)" gives
		// "My App _v2_"; a null input is treated as empty.
		String name = inputName == null ? "" : inputName.replaceAll("[^\\p{L}\\p{N} _-]", "_").trim();
		// A name made only of underscores counts as unusable, e.g. "???" becomes "___" and then
		// the fallback.
		return name.isEmpty() || name.replace("_", "").isEmpty() ? (fallback != null ? fallback : "Project") : name;
	}
}
