/*
 * Holds the state of the project file being edited: its current file, the display name and which
 * projects have file changes not yet saved. FXPResourceListener and FXPCommands set the dirty
 * flags, and getFXPProjectDirtyState adds open documents with unsaved edits. Listeners hear only
 * real flips of the flag, plus renames announced by Save As. Setting a file also moves it to the
 * front of the recent-projects history.
 */
package com.adobe.thermo.core.fxp;

import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.thermo.core.workspace.WorkspaceManager;

import com.adobe.thermo.preferences.ProjectHistoryPrefs;
import com.adobe.thermo.preferences.ThermoPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IProject;

/**
 * The project file being edited: which file it is, the name shown for it, and whether the project has
 * changes not yet saved to it.
 */
public class FXPSaveManager
{
	private static final FXPSaveManager instance = new FXPSaveManager();

	/**
	 * Copy-on-write, so listeners can be added while a notification loop is running.
	 */
	private final List<IFXPProjectListener> listeners = new CopyOnWriteArrayList<IFXPProjectListener>();
	/**
	 * A concurrent set, since resource change events may be reported off the UI thread.
	 */
	private final Set<IProject> dirtyProjects = ConcurrentHashMap.newKeySet();
	private File currentFXPFile;
	private String currentProjectDisplayName;

	public static FXPSaveManager getInstance()
	{
		return instance;
	}

	public void addProjectListener(IFXPProjectListener listener)
	{
		listeners.add(listener);
	}

	/** Whether the project has changes not saved to its file: changed files, or a document with unsaved edits. */
	public boolean getFXPProjectDirtyState(IActionScriptProject project)
	{
		// Unsaved editor models are checked first, so a project counts as dirty even when none of
		// its files changed on disk.
		for (IBaseMXMLModel model : WorkspaceManager.getInstance().getDirtyModels())
			if (model.getFile().getProject().equals(project.getProject()))
				return true;
		return dirtyProjects.contains(project.getProject());
	}

	public void setFXPProjectDirty(IActionScriptProject project, boolean dirty)
	{
		// add and remove report whether the set changed, so listeners hear only real flips; e.g.
		// marking a dirty project dirty again sends nothing.
		boolean changed = dirty ? dirtyProjects.add(project.getProject()) : dirtyProjects.remove(project.getProject());
		if (changed)
			for (IFXPProjectListener listener : listeners)
				listener.dirtyFlagChanged(project);
	}

	void fireWillRename(IActionScriptProject project)
	{
		for (IFXPProjectListener listener : listeners)
			listener.willRename(project);
	}

	/** The file the project was opened from or last saved to; null for a project never saved. */
	public File getCurrentFXPFile()
	{
		return currentFXPFile;
	}

	/** The file becomes current, and first in the history of recent projects. */
	public void setCurrentFXPFile(File file)
	{
		currentFXPFile = file;
		if (file == null)
			return;
		// The file moves to the front without duplicates: history [b, a] with a set gives [a, b];
		// the list is stored newline-joined.
		List<String> recent = new ArrayList<String>(Arrays.asList(ProjectHistoryPrefs.getInstance().getRecentAsString()));
		recent.remove(file.getPath());
		recent.add(0, file.getPath());
		ThermoPrefs.getPreferences().setValue(ProjectHistoryPrefs.KEY, String.join("\n", recent));
	}

	/** The name set for the project, else its file's name, else "Untitled". */
	public String getCurrentProjectDisplayName()
	{
		if (currentProjectDisplayName != null)
			return currentProjectDisplayName;
		// Without a set name, the file name without its extension is used; with neither, the
		// bundle's untitled text.
		return currentFXPFile != null ? baseName(currentFXPFile) : FXPMessages.getString("FXPSaveManager.untitled");
	}

	public void setCurrentProjectDisplayName(String name)
	{
		currentProjectDisplayName = name;
	}

	static String baseName(File file)
	{
		String name = file.getName();
		// Only a dot after the first character counts as an extension, so Shop.fxp gives Shop,
		// while .fxp and names without a dot stay whole.
		return name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
	}
}
