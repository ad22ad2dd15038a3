/*
 * Removes utility library files left in a project: two SWC files and a com folder, located
 * relative to the project's source folder, each deleted only when it exists and counted in
 * utilitiesFilesRemoved. For Flex projects it then also calls
 * FlexProjectManager.removeFlexDefaultLib.
 */
package com.adobe.thermo.fxpupdate;

import com.adobe.flexbuilder.project.FlexProjectManager;
import com.adobe.flexbuilder.project.IFlexBasedProject;
import com.adobe.flexbuilder.project.IFlexProject;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;

import java.util.ArrayList;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class FXPLibsRemover
{
	private static final IPath THERMO_LIB_SWC_DEST_PATH = new Path("../libs/FlashCatalyst.swc");
	private static final IPath THERMO_OLD_LIB_SWC_DEST_PATH = new Path("../libs/FlashCatalystLib.swc");
	private static final IPath THERMO_LIB_SRC_DEST_PATH = new Path("/com");

	public static void update(IFlexBasedProject project)
	throws CoreException
	{
		removeUtilitiesFiles(project);
		
		if (project instanceof IFlexProject)
		{
			FlexProjectManager.removeFlexDefaultLib((IFlexProject)project);
		}
	}
	
    public static void removeUtilitiesFiles(IActionScriptProject project)
    throws CoreException
    {
        // delete the old utility library files from disk
        IContainer []sourceContainers = project.getSourceContainers();
        // The assert only runs when assertions are enabled; otherwise an empty array makes the
        // next line throw, and any source folders after the first are ignored.
        assert(sourceContainers.length == 1); // the following code is making this assumption
        IContainer srcFolder = sourceContainers[0];
        
        ArrayList<IResource> toDelete = new ArrayList<IResource>();
        toDelete.add(srcFolder.getFile(THERMO_LIB_SWC_DEST_PATH));
        toDelete.add(srcFolder.getFolder(THERMO_LIB_SRC_DEST_PATH));
        toDelete.add(srcFolder.getFile(THERMO_OLD_LIB_SWC_DEST_PATH));
        
        for (IResource r : toDelete)
        {
            if (r.exists())
            {
                // force is false, so a resource that is out of sync with the file system fails to
                // delete, and the CoreException stops the loop.
                r.delete(false, null);
                
                FXPUpdateStats.getInstance().utilitiesFilesRemoved++;
            }
        }
    }
}
