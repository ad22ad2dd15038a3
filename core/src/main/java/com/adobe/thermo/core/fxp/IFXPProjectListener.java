/*
 * Callbacks by which FXPSaveManager reports dirty-flag changes and coming renames of the edited
 * project to other parts of the program.
 */
package com.adobe.thermo.core.fxp;

import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;

public interface IFXPProjectListener
{
	/**
	 * Called only when the file-change flag actually flips, not when documents gain or lose
	 * unsaved edits.
	 */
	void dirtyFlagChanged(IActionScriptProject inProject);

	/** Sent before a Save As gives the project a new file and name. */
	void willRename(IActionScriptProject inProject);
}
