// Stand-in for the host IDE's asset watcher: notices changed asset files of the project (images,
// movies, sounds) in change batches, so the board shows them again.
package com.adobe.flexide.designitems.utils;

import com.adobe.flexide.embeddedplayer.ExternalPlayer;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

public class AssetWatcher implements IResourceChangeListener
{
	private final IProject myProject;
	private final Set<String> myPending = new LinkedHashSet<String>();
	private final Set<String> myChanged = new LinkedHashSet<String>();
	private int myBatchDepth;

	public AssetWatcher(ExternalPlayer player, IProject project)
	{
		myProject = project;
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
	}

	public void resourceChanged(IResourceChangeEvent event)
	{
		try
		{
			event.getDelta().accept(d -> {
				IResource r = d.getResource();
				if (r.getType() == IResource.FILE && r.getProject() != null && r.getProject().equals(myProject)
					&& (d.getKind() == IResourceDelta.CHANGED || d.getKind() == IResourceDelta.REMOVED))
					synchronized (myPending) { myPending.add(r.getProjectRelativePath().toString()); }
				return true;
			});
		}
		catch (CoreException e)
		{
			com.adobe.flexbuilder.util.logging.GlobalLog.log(e);
		}
		if (myBatchDepth == 0)
			flushChangeBatch();
	}

	public void beginChangeBatch() { myBatchDepth++; }

	public void endChangeBatch()
	{
		if (myBatchDepth > 0 && --myBatchDepth == 0)
			flushChangeBatch();
	}

	/** Moves the pending changes to the changed assets. */
	public void flushChangeBatch()
	{
		synchronized (myPending)
		{
			myChanged.addAll(myPending);
			myPending.clear();
		}
	}

	public void dispose()
	{
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
	}
}
