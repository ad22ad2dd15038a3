package com.adobe.thermo.externaledit;

import com.adobe.flexide.mxml.core.utils.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

/** The purpose of this class is to clean up temporary folders that we generate
 *  when the project they belong to is closed or deleted.
 *  
 *  To use, register a folder like this:
 *  
 *  e.g.
 *  TempFileCleaner.getInstance().cleanupOnProjectClose(project, path);
 * 
 */
public class TempFileCleaner implements IResourceChangeListener
{

	/**
	 * Created lazily on first use. The constructor registers the workspace listener, so nothing is
	 * tracked or cleaned before the first getInstance call.
	 */
	private static TempFileCleaner _instance = null;
	public static TempFileCleaner getInstance()
	{
		if (_instance == null)
			_instance = new TempFileCleaner();
		
		return _instance;
	}
	
	
	/**
	 * One list of folders per project. A list is used, so the same path registered twice is kept
	 * twice.
	 */
	private Map<IProject, List<IPath>> _foldersToClean = null;
	
	private TempFileCleaner() 
	{
		_foldersToClean = new HashMap<IProject, List<IPath>>();
		
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this);		
	}

	/**
	 * Inform this class of a folder that should be cleaned up on project close or delete.
	 *
	 * @param project The IProject to use as a key. Files will be cleaned up when this project is closed or deleted.
	 * @param path The folder path to be cleaned up.
	 */
	public void cleanupOnProjectClose(IProject project, IPath path)
	{
		List<IPath> pathSet = getPathSet(project);
		pathSet.add(path);
	}
	
	private List<IPath> getPathSet(IProject project)
	{
		List<IPath> pathSet = _foldersToClean.get(project);
		if (pathSet == null)
		{
			pathSet = new ArrayList<IPath>();
			_foldersToClean.put(project, pathSet);
		}
		
		return pathSet;
	}
	
	@Override
	public void resourceChanged(IResourceChangeEvent event)
	{
		// PRE_CLOSE and PRE_DELETE arrive before the project goes away, which gives the last
		// chance to remove its temporary folders.
		if(event.getType() == IResourceChangeEvent.PRE_CLOSE || event.getType() == IResourceChangeEvent.PRE_DELETE)
		{
			if(event.getResource() instanceof IProject)
			{
				IProject project = (IProject)event.getResource();
				List<IPath> pathSet = getPathSet(project);
				if (pathSet != null)
				{
					for (IPath path : pathSet)
					{
						FileUtils.cleanupTempFolder(path);
					}
					
					// The entry is dropped after cleaning, so a reopened project must register its
					// folders again.
					_foldersToClean.remove(project);
				}
			}
		}
	}
}
