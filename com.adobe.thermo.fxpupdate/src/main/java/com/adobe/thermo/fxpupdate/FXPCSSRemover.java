/*
 * Deletes CSS files from the project, using the name check in doFile to decide which ones stay.
 */
package com.adobe.thermo.fxpupdate;

import com.adobe.flexbuilder.project.IFlexBasedProject;

import java.util.Collection;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

public class FXPCSSRemover
{
	// remove all css files except history.css
	public static void update(IFlexBasedProject project)
	throws CoreException
	{
		Collection<IFile> files = UpdateUtils.getFilesInProjectWithExtension("css", project.getProject());

		for (IFile file : files)
		{
			doFile(file);
		}
	}
	
	private static void doFile(IFile file)
	throws CoreException
	{
		String name = file.getFullPath().lastSegment();
		
		// The check is a substring match, so a name such as oldhistory.css is kept too; the delete
		// is forced and keeps no local history.
		if (!name.contains("history.css"))
		{
			file.delete(true, false, null);
		}
	}
}
