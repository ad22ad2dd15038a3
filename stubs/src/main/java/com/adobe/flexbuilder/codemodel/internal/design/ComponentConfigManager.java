// Stand-in for the host IDE code model: ComponentConfigManager, the component lists of projects and their change listeners.
package com.adobe.flexbuilder.codemodel.internal.design;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.codemodel.internal.CMProject;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;

public class ComponentConfigManager
{
	private static ComponentConfigManager instance;
	private final Map<IActionScriptProject, ComponentCategoryList> lists = new HashMap<IActionScriptProject, ComponentCategoryList>();
	private final List<IComponentListChangeListener> listeners = new CopyOnWriteArrayList<IComponentListChangeListener>();

	public static synchronized ComponentConfigManager getInstance()
	{
		if (instance == null)
			instance = new ComponentConfigManager();
		return instance;
	}

	/** Listens for added, removed or changed .mxml and .as files of the projects whose lists were asked for. */
	private ComponentConfigManager()
	{
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this::resourceChanged, IResourceChangeEvent.POST_CHANGE);
	}

	public synchronized ComponentCategoryList getComponentCategoryList(IActionScriptProject project)
	{
		ComponentCategoryList list = lists.get(project);
		if (list == null)
		{
			list = new ComponentCategoryList((CMProject)CMFactory.getManager().getProjectFor(project.getProject()));
			lists.put(project, list);
		}
		return list;
	}

	public synchronized void deleteComponentCategoryList(IActionScriptProject project)
	{
		lists.remove(project);
	}

	public void addComponentListChangeListener(IComponentListChangeListener listener)
	{
		listeners.add(listener);
	}

	public void removeComponentListChangeListener(IComponentListChangeListener listener)
	{
		listeners.remove(listener);
	}

	private void resourceChanged(IResourceChangeEvent event)
	{
		List<IActionScriptProject> changed = new ArrayList<IActionScriptProject>();
		synchronized (this)
		{
			for (final IActionScriptProject p : lists.keySet())
			{
				IResourceDelta delta = event.getDelta() == null ? null : event.getDelta().findMember(p.getProject().getFullPath());
				final boolean[] hit = { false };
				try
				{
					if (delta != null)
						delta.accept(d -> {
							String ext = d.getResource().getFileExtension();
							hit[0] |= ("mxml".equals(ext) || "as".equals(ext)) && (d.getKind() != IResourceDelta.CHANGED || (d.getFlags() & IResourceDelta.CONTENT) != 0);
							return !hit[0];
						});
				}
				catch (CoreException e)
				{
					// a delta that cannot be walked reports nothing
				}
				if (hit[0])
					changed.add(p);
			}
		}
		for (IActionScriptProject p : changed)
			for (IComponentListChangeListener l : listeners)
				l.notifyComponentsChanged(p);
	}
}
