/*
 * Implements the single shared menu command that publishes the current project. It saves open
 * work, checks that required skin parts are assigned, then shows an options dialog seeded from
 * per-project preferences and writes the chosen options back. publish() resolves a root folder
 * named after the project's display name inside the chosen directory, plus one subfolder per
 * requested output kind. Folders it creates are recorded in _createdDirectories so they can be
 * removed if any path is unusable. It may ask whether to clear non-empty output folders, then runs
 * the combined export under a progress dialog.
 */
package com.adobe.thermo.publish;

import com.adobe.flexbuilder.project.FlexProjectManager;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.fonts.FontMapEntry;
import com.adobe.thermo.Activator;
import com.adobe.thermo.core.flashviews.FlexAlert;
import com.adobe.thermo.core.flashviews.FlexDialogProgressMonitor;
import com.adobe.thermo.core.flashviews.FlexDialogResultHandler;
import com.adobe.thermo.core.fonts.ThermoFontManager;
import com.adobe.thermo.core.fxp.FXPSaveManager;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.interfaces.FlexDialogManagerInterface;
import com.adobe.thermo.menus.UpdatableMenuItem;
import com.adobe.thermo.models.UIModel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWTException;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class PublishMenuItem extends UpdatableMenuItem {
	private final static String commandName = "com.adobe.thermo.Publish";
	
	/**
	 * Created eagerly when the class loads; the private constructor makes getInstance the only way
	 * to reach it.
	 */
	private static PublishMenuItem _instance = new PublishMenuItem();
	
	/**
	 * Folders made by createPathAndCheckUsable during the current publish call; publish clears it
	 * first and uses it to remove those folders when any output path fails.
	 */
	private List<File> _createdDirectories = new ArrayList<File>();
	
	// Preferences
	private static final String OUTPUT_DIRECTORY = "outputDirectory";

	/**
	 * These keys name both the stored preference entries and the entries in the dialog data maps,
	 * so renaming one changes the saved settings and what the dialog reads and returns.
	 */
	private static final String BUILD_ACCESSIBLE = "buildAccessible";

	private static final String BUILD_DEPLOYABLE = "buildDeployable";

	private static final String BUILD_REDISTRIBUTABLE = "buildRedistributable";
	
	private static final String BUILD_FOR_AIR = "buildForAIR";

	private static final String EMBED_FONTS = "embedFonts";

	/**
	 * This key and HAS_EMBED_FONTS are only sent to the dialog and are never written to
	 * preferences.
	 */
	private static final String PROJECT_NAME = "projectName";
	
	private static final String HAS_EMBED_FONTS = "hasEmbedFonts";
	
	/**
	 * Key read from the overwrite-warning dialog's result.
	 */
	private static final String SHOULDDELETE = "shouldDelete";

	
	private PublishMenuItem() {
	}
	
	public static PublishMenuItem getInstance() {
		return _instance;
	}
	
	@Override
	public boolean computeEnabled() {
		if (UIModel.getInstance().getCurrentFile() != null)
			return true;
		
		return false;
	}
	
	@Override
	public void execute() {
		// Saving comes first so the build sees the latest edits; if skin parts are unassigned the
		// command stops without showing the dialog.
		WorkspaceManager.getInstance().saveForBuild();
		if (!WorkspaceManager.getInstance().getSkinHelper().checkRequiredSkinPartsAssigned())
			return;
		
		IProject currentProject = UIModel.getInstance().getCurrentProject();
		
		Map<String, Object> publishData = new HashMap<String, Object>();
		String projectName = FXPSaveManager.getInstance().getCurrentProjectDisplayName();
		publishData.put(PROJECT_NAME, projectName);
		publishData.put(HAS_EMBED_FONTS, hasEmbedFonts());
		
		// Pull from prefs
		Preferences publishPrefs = getPreferences(false);
		if (publishPrefs != null) {
			// getPreferences(false) creates no nodes and returns null for a project that never
			// saved settings, in which case the else branch supplies the same defaults; the output
			// directory is only passed when one was stored.
			String outputDirectory = publishPrefs.get(OUTPUT_DIRECTORY, null);
			if (outputDirectory != null)
				publishData.put(OUTPUT_DIRECTORY, outputDirectory);
			publishData.put(BUILD_ACCESSIBLE, publishPrefs.getBoolean(BUILD_ACCESSIBLE, true));
			publishData.put(BUILD_DEPLOYABLE, publishPrefs.getBoolean(BUILD_DEPLOYABLE, true));
			publishData.put(BUILD_REDISTRIBUTABLE, publishPrefs.getBoolean(BUILD_REDISTRIBUTABLE, true));
			publishData.put(BUILD_FOR_AIR, publishPrefs.getBoolean(BUILD_FOR_AIR, false));
			publishData.put(EMBED_FONTS, publishPrefs.getBoolean(EMBED_FONTS, false));
		} else {
			// Defaults when the project has no stored prefs
			publishData.put(BUILD_ACCESSIBLE, true);
			publishData.put(BUILD_DEPLOYABLE, true);
			publishData.put(BUILD_REDISTRIBUTABLE, true);
			publishData.put(BUILD_FOR_AIR, false);
			publishData.put(EMBED_FONTS, false);
		}
		
		// The call is modal; a null result map is treated as a cancelled dialog and nothing is
		// saved or built.
		FlexDialogResultHandler dlgResult = FlexDialogManagerInterface.getInstance().doModal("PublishToSWF", publishData);
		
		Map<String, Object> resultData = dlgResult.getData();
		if (resultData != null) {
			String outputDir = (String) resultData.get(OUTPUT_DIRECTORY);
			// Only checked when assertions are enabled; the dialog is expected to always return a
			// directory.
			assert (outputDir != null);
			Boolean buildAccessible = (Boolean) resultData.get(BUILD_ACCESSIBLE);
			Boolean buildDeployable = (Boolean) resultData.get(BUILD_DEPLOYABLE);
			Boolean buildRedistributable = (Boolean) resultData.get(BUILD_REDISTRIBUTABLE);
			Boolean buildForAIR = (Boolean) resultData.get(BUILD_FOR_AIR);
			Boolean embedFonts = (Boolean) resultData.get(EMBED_FONTS);

			// create=true makes the preference node exist; every option key must be in the result
			// because each Boolean is unboxed when stored.
			Preferences newPrefs = getPreferences(true);
			if (newPrefs != null) {
				// Write options to prefs for project
				newPrefs.put(OUTPUT_DIRECTORY, outputDir);
				newPrefs.putBoolean(BUILD_ACCESSIBLE, buildAccessible);
				newPrefs.putBoolean(BUILD_DEPLOYABLE, buildDeployable);
				newPrefs.putBoolean(BUILD_REDISTRIBUTABLE, buildRedistributable);
				newPrefs.putBoolean(BUILD_FOR_AIR, buildForAIR);
				newPrefs.putBoolean(EMBED_FONTS, embedFonts);

				try {
					// flush persists the options; a failure is only logged and publishing still
					// goes ahead.
					newPrefs.flush();
				} catch (BackingStoreException e) {
					Activator.log("Couldn't write out publish prefs.", e);
				}
			}
			
			IActionScriptProject asProject = FlexProjectManager.getActionScriptOrFlexProject(currentProject);
			IFile[] application = asProject.getApplicationFiles();
			
			publish(resultData, currentProject, application);
		}
	}

	/**
	 * True only when a font manager can be created for the project and its font map has at least
	 * one entry; any exception while building the manager is logged and counts as no fonts.
	 */
	private boolean hasEmbedFonts() {
		boolean hasEmbedFonts = false;
		IActionScriptProject project = UIModel.getInstance().getCurrentActionScriptProject();
		if (ThermoFontManager.canCreateFontManager(project.getProject())) {
			try {
				ThermoFontManager fontManager = new ThermoFontManager(project.getProject());
				Set<FontMapEntry> fontMap = fontManager.getFontMap();
				if (fontMap.size() > 0)
					hasEmbedFonts = true;
			}
			catch (Exception e)
			{
				GlobalLog.log("Unable to create ThermoFontManager.", e);					
			}
		}
		return hasEmbedFonts;
	}
	
	@Override
	public String getCommandName() {
		return commandName;
	}
	
	@Override
	public boolean wantsUpdateOnDesignStackChange() {
		return true;
	}
	
	public boolean wantsUpdateOnSelectionChange() {
		return false;
	}
	
	public boolean wantsUpdateOnWindowChange() {
		return true;
	}
	
	/**
	 * Returns the path when it is an existing writable directory or was just created, else null.
	 * The parent must already exist, so mkdirs adds only the last folder. For "/out/Demo", "/out"
	 * must exist; subfolders of "/out/Demo" then pass because the root call in publish runs first.
	 */
	private IPath createPathAndCheckUsable(IPath basePath, String outputFolder) {
		IPath newPath = basePath;
		if (outputFolder != null)
			newPath = basePath.append(outputFolder);
		
		File pathAsFile = newPath.toFile();
		if (!pathAsFile.getParentFile().exists()) {
			return null;
		} else if (pathAsFile.isDirectory() && pathAsFile.canWrite()) {
			return newPath;
		} else if (!pathAsFile.exists() && pathAsFile.mkdirs()) {
			_createdDirectories.add(pathAsFile);
			return newPath;
		} else {
			return null;
		}
	}
	
	/**
	 * A null or unlistable path counts as empty. On Windows any entry makes it non-empty;
	 * elsewhere names starting with "." are ignored, so a folder holding only ".hidden" counts as
	 * empty.
	 */
	private boolean pathIsEmpty(IPath path) {
		if (path == null)
			return true;
		
		String[] contents = path.toFile().list();
		if (contents == null)
			return true;
		
		for (String fileName : contents) {
			if (Platform.getOS().equals(Platform.OS_WIN32)) {
				return false;
			} else {
				if (!fileName.startsWith(".")) {
					return false;
				}
			}
		}
		return true;
	}
	
	private void publish(Map<String, Object> publishOptions, IProject project, IFile[] applications) {
		// Create outputs if needed
		
		// output directory first
		String pathString = (String) publishOptions.get(OUTPUT_DIRECTORY);
		// The trimmed display name becomes the folder that holds every output subfolder.
		String subfolderName = FXPSaveManager.getInstance().getCurrentProjectDisplayName().trim();
		IPath chosenPath = new Path(pathString);
		chosenPath = chosenPath.append(subfolderName);
		
		// Sub directories
		Boolean wantsDeployable = (Boolean) publishOptions.get(BUILD_DEPLOYABLE);
		Boolean wantsRedistributable = (Boolean) publishOptions.get(BUILD_REDISTRIBUTABLE);
		Boolean wantsAIR = (Boolean) publishOptions.get(BUILD_FOR_AIR);

		IPath chosenRSLPath = null, chosenStaticPath = null, chosenAIRPath = null, rootPath = null;
		
		// Combined with &= so each requested folder is still attempted after a failure, and every
		// folder created along the way is recorded for removal.
		boolean canContinue = true;

		_createdDirectories.clear();
		
		rootPath = createPathAndCheckUsable(chosenPath, null);
		canContinue &= (rootPath != null);
		
		if (wantsDeployable) {
			chosenRSLPath = createPathAndCheckUsable(chosenPath, Messages.getString("Publish.DeployPath"));
			canContinue &= (chosenRSLPath != null);			
		}
		
		if (wantsRedistributable) {
			chosenStaticPath = createPathAndCheckUsable(chosenPath, Messages.getString("Publish.RunPath"));
			canContinue &= (chosenStaticPath != null);
		}

		if (wantsAIR) {
			chosenAIRPath = createPathAndCheckUsable(chosenPath, Messages.getString("Publish.AIRPath"));
			canContinue &= (chosenAIRPath != null);
		}
		
		if (!canContinue) {
			// File.delete removes a directory only when it is empty.
			for (File dir : _createdDirectories) {
				dir.delete();
			}
			_createdDirectories.clear();

			String title = Messages.getString("Publish.ProgressTitle");
			String message = Messages.format("Publish.CantCreateOutput", subfolderName, subfolderName,
					Messages.getString("Publish.DeployPath"), Messages.getString("Publish.RunPath"), Messages.getString("Publish.AIRPath"));
			FlexAlert alert = new FlexAlert(title, message, FlexAlert.DismisserSet.OK);
			alert.showModal();
			return;
		}
		
		// See if we should replace the files already in the directory--
		// if they exist
		if (!pathIsEmpty(chosenRSLPath) || !pathIsEmpty(chosenStaticPath) || !pathIsEmpty(chosenAIRPath)) {
			Map<String, Object> initialData = new HashMap<String, Object>();
			
			String overwriteMain = Messages.format("Publish.OverwriteFolderMessage", subfolderName);
			initialData.put("message", overwriteMain);
			
			String overwriteTitle = Messages.getString("Publish.OverwriteTitle");
			initialData.put("title", overwriteTitle);
			
			FlexDialogResultHandler result = FlexDialogManagerInterface.getInstance().doModal("PublishOverwriteWarning", initialData);
			
			Map<String, Object> resultData = result.getData();
			// A null result means the warning was dismissed, so the publish is abandoned before
			// any build.
			if (resultData == null) {
				return;
			}
			
			Boolean shouldDelete = (Boolean) resultData.get(SHOULDDELETE);
			// When the user declines deletion, the build proceeds into the existing folders as
			// they are.
			if (shouldDelete) {
				// Remove destinations
				deletePath(chosenRSLPath);
				deletePath(chosenStaticPath);
				deletePath(chosenAIRPath);
			}
		}
		
		// Now we can go...
		Boolean buildAccessible = (Boolean) publishOptions.get(BUILD_ACCESSIBLE);
		Boolean embedFonts = (Boolean) publishOptions.get(EMBED_FONTS);
		
		// The exporter reports progress through this monitor while the progress dialog runs it.
		FlexDialogProgressMonitor monitor = new FlexDialogProgressMonitor(null);
		ThermoExportBuilder.ExportRunnableCombined exporter = new ThermoExportBuilder.ExportRunnableCombined(monitor, project, applications,
				chosenRSLPath, chosenStaticPath, chosenAIRPath, buildAccessible, embedFonts, ThermoExportBuilder.DEBUG_TYPE.RELEASE);
		try {
			String titleString = Messages.getString("Publish.ProgressTitle");
			Map<String, Object> alertData = new HashMap<String, Object>();
			alertData.put("title", titleString);
			alertData.put("message", Messages.getString("Publish.StatusMessage"));
			FlexDialogManagerInterface.getInstance().doRunnable("ProgressDialog", alertData, exporter);
		} catch (SWTException err) {
			// An OutOfMemoryError wrapped in an SWTException becomes a user alert; other
			// SWTExceptions are rethrown, and any other Throwable is only logged.
			if (err.throwable instanceof OutOfMemoryError) {
				// handle case where project is too big to build
				Map<String, Object> initialData = new HashMap<String, Object>();
				initialData.put("title", Messages.getString("Publish.TooLargeTitle"));
				initialData.put("message", Messages.getString("Publish.GeneralError"));
				initialData.put("dismisser", "OK");
				FlexDialogManagerInterface.getInstance().doModal("Alert", initialData);
			} else {
				throw err;
			}
		} catch (Throwable t) {
			GlobalLog.log("export failed", t);
		}
	}
	
	/**
	 * A plain delete handles a file or an empty directory; otherwise the recursive deleteDir
	 * removes the contents first. The outcome is not reported.
	 */
	private void deletePath(IPath pathToDelete) {
		if (pathToDelete == null)
			return;
		
		File pathAsFile = pathToDelete.toFile();
		if (!pathAsFile.delete()) {
			deleteDir(pathAsFile);
		}
	}
	
	/**
	 * With create=true it returns the project-scope node, creating it if needed. Otherwise it
	 * walks from the "project" root one step at a time with nodeExists so that nothing is created.
	 * For a project named Demo the path is project/Demo/com.adobe.thermo/com.adobe.thermo.Publish,
	 * and any missing step or read failure gives null.
	 */
	Preferences getPreferences(boolean create) {
		IProject project = UIModel.getInstance().getCurrentProject();
		if (project == null)
			return null;
		if (create)
			return new ProjectScope(project).getNode("com.adobe.thermo").node("com.adobe.thermo.Publish");
		
		Preferences node = Platform.getPreferencesService().getRootNode().node("project");
		try {
			String[] nodeSteps = new String[] { project.getName(), "com.adobe.thermo", "com.adobe.thermo.Publish" };
			for (int i = 0; i < nodeSteps.length; i++) {
				if (!node.nodeExists(nodeSteps[i]))
					return null;
				node = node.node(nodeSteps[i]);
			}
			return node;
		} catch (BackingStoreException e) {
			Activator.log("Could not read project settings", e);
			return null;
		}
	}
	
	/**
	 * Deletes depth-first and stops at the first child that cannot be removed, returning false and
	 * leaving the remaining entries; an unlistable directory also returns false.
	 */
	private static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			if (children == null) {
				return false;
			}
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		
		// The directory is now empty so delete it
		return dir.delete();
	}
}
