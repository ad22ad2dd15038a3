// Stand-in for the host IDE's utilities: files of a project.
package com.adobe.flexbuilder.util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

import com.adobe.flexbuilder.util.logging.GlobalLog;

public class ProjectUtil
{
	/** The .mxml files of the project (output and hidden folders left out). */
	public static List<IFile> getMXMLFiles(IProject project)
	{
		List<IFile> r = new ArrayList<IFile>();
		try
		{
			project.accept(res -> {
				if (res.getType() == IResource.FILE && "mxml".equals(res.getFileExtension()))
					r.add((IFile)res);
				return !res.isDerived() && !res.getName().startsWith(".") && !res.getName().equals("bin-debug") && !res.getName().equals("bin-release");
			});
		}
		catch (CoreException e)
		{
			GlobalLog.log("Cannot list the files of " + project.getName(), e);
		}
		return r;
	}
}
