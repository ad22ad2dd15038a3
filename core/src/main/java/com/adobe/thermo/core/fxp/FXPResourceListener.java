/*
 * Watches workspace changes and marks the owning project dirty in FXPSaveManager when one of its
 * content files is added, removed or changed. Each changed project's delta is walked with a
 * visitor that prunes ignored folders and stops after the first real change. Only the flag is set
 * here; saving or closing clears it.
 */
package com.adobe.thermo.core.fxp;

import com.adobe.flexbuilder.project.FlexProjectManager;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.project.actionscript.internal.ActionScriptProject;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;

/**
 * Marks a project dirty when one of its files is added, removed or changed. Build output, derived
 * files, the project's hidden settings files and html-template are not its content and are
 * ignored, as are marker and encoding changes and a project just added (an open).
 */
public class FXPResourceListener implements IResourceChangeListener
{
	public void resourceChanged(IResourceChangeEvent event)
	{
		// Some resource events carry no delta and are skipped.
		if (event.getDelta() == null)
			return;
		for (IResourceDelta projectDelta : event.getDelta().getAffectedChildren())
		{
			// The children of the root delta are projects; a project that was just added, as when
			// a file is opened, does not become dirty from its own expansion.
			if (projectDelta.getKind() == IResourceDelta.ADDED)
				continue;
			IActionScriptProject project = FlexProjectManager.getActionScriptOrFlexProject((IProject)projectDelta.getResource());
			// Projects that are not ActionScript or Flex projects are ignored.
			if (project == null)
				continue;
			IContainer output = project.getOutputContainer();
			// An array, so the visitor lambda can set the result.
			boolean[] changed = { false };
			try
			{
				projectDelta.accept(delta -> {
					IResource r = delta.getResource();
					// Returning false skips the resource and everything below it; segmentCount 1
					// means a direct child of the project, so only top-level dot entries and the
					// template folder are skipped.
					if (r.equals(output) || r.isDerived() || (r.getProjectRelativePath().segmentCount() == 1
							&& (r.getName().startsWith(".") || r.getName().equals(ActionScriptProject.HTML_TEMPLATE_FOLDER))))
						return false;
					// A file counts when it was added or removed, or when it changed with any flag
					// besides markers or encoding; e.g. a CONTENT change counts, while a
					// MARKERS-only change does not.
					if (r.getType() == IResource.FILE && (delta.getKind() != IResourceDelta.CHANGED || (delta.getFlags() & ~(IResourceDelta.MARKERS | IResourceDelta.ENCODING)) != 0))
						changed[0] = true;
					// Once a change is found the visitor stops descending, since one change is
					// enough.
					return !changed[0];
				});
			}
			catch (CoreException e)
			{
				// After a read failure, a change found before the error still marks the project.
				Platform.getLog(FXPResourceListener.class).error("Cannot read the changes of " + projectDelta.getResource(), e);
			}
			if (changed[0])
				FXPSaveManager.getInstance().setFXPProjectDirty(project, true);
		}
	}
}
