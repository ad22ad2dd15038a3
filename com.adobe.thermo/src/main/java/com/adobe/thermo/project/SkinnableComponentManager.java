/*
 * Tracks which custom components of the project current in the design stack are skinnable, keeping
 * one cached CustomComponentList for that project. The listener registered by initialize calls
 * currentModelChanged on every push or pop. When the underlying IProject changes, that method
 * disposes the old list and builds a new one. A list fills its FCSkinningCache when built, and
 * refills it whenever the component config reports changes; only those later refills notify
 * ICSCListChangeListeners and the proxy.
 */
package com.adobe.thermo.project;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.codemodel.internal.design.ComponentCategory;
import com.adobe.flexbuilder.codemodel.internal.design.ComponentCategoryList;
import com.adobe.flexbuilder.codemodel.internal.design.ComponentConfigManager;
import com.adobe.flexbuilder.codemodel.internal.design.ComponentDescriptor;
import com.adobe.flexbuilder.codemodel.internal.design.IComponentListChangeListener;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexide.fcproject.FCSkinningInfo;
import com.adobe.thermo.core.IThermoLifecycleListener;
import com.adobe.thermo.core.ThermoCorePlugin;
import com.adobe.thermo.core.workspace.IDesignStackFrame;
import com.adobe.thermo.core.workspace.IDesignStackListener;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.interfaces.SkinnableComponentManagerProxy;
import com.adobe.thermo.models.UIModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.ui.services.IDisposable;

public class SkinnableComponentManager
{
	public interface ICSCListChangeListener
	{
		public void CSCListChanged();
	}


	/**
	 * Orders qualified class names by the part after the last dot, so "b.Alpha" sorts before
	 * "a.Beta". Names with the same short form compare as equal, whatever their package.
	 */
	private static class QNameComp
		implements Comparator<String>
	{
		private String getShortName(String qName)
		{
			int index = qName.lastIndexOf(".");
			if (index == -1)
				return qName;
			else
				return qName.substring(index + 1);
		}

		@Override
		public int compare(String lhs, String rhs)
		{
			lhs = getShortName(lhs);
			rhs = getShortName(rhs);

			return lhs.compareTo(rhs);
		}
	}
	
	/**
	 * Skinning cache bound to one project for its whole life. It stays registered with the
	 * component config manager until dispose.
	 */
	static class CustomComponentList
		implements IDisposable
	{
		private IActionScriptProject project;
		private IComponentListChangeListener componentListChangeListener;
		private FCSkinningInfo.FCSkinningCache cache;
		
		private CustomComponentList(IActionScriptProject p)
		{
			project = p;
			cache = new FCSkinningInfo.FCSkinningCache(p.getProject());
			// This first fill sends no notification; only refreshes triggered by the listener
			// below do.
			refreshProjectComponents(p, false);
			// Make sure the component list gets refreshed when something changes
			componentListChangeListener =
				new IComponentListChangeListener()
				{
					@Override
					public void notifyComponentsChanged(IActionScriptProject project)
					{
						refreshProjectComponents(project, true);
					}					
				};
			ComponentConfigManager.getInstance().addComponentListChangeListener(componentListChangeListener);
		}
		
		@Override
		public void dispose()
		{
			ComponentConfigManager.getInstance().removeComponentListChangeListener(componentListChangeListener);
			cache.clear();
		}

		final void refreshProjectComponents(IActionScriptProject project, boolean sendNotifications)
		{
			assert pointToSameProject(project, this.project);

			cache.clear();
			ComponentCategoryList categoryList = ComponentConfigManager.getInstance().getComponentCategoryList(project);
			ComponentCategory userComponentList = categoryList.getCustomComponents();
			// Checking every custom component fills the cache with all of them, not only the skinnable ones
			for (ComponentDescriptor c : userComponentList.getComponents())
			{
				// The code-model lock is held while each component's class is resolved and
				// checked.
				synchronized (CMFactory.getLockObject())
				{
					IClass cmClass = c.getComponentClass();
					if (cmClass != null)
					{
						FCSkinningInfo.isCatalystSkinnableComponent(project.getProject(), cmClass.getQualifiedName(), cache);
					}
				}
			}

			if (sendNotifications)
			{
				getInstance().notifyComponentsChanged();
			}
		}

		public List<String> getCustomComponents()
		{
			List<String> result = new ArrayList<String>();
			// Only names cached by the last refresh are considered. Each is kept if it is
			// developer-skinnable, and the result is sorted by short name.
			Set<String> cachedItems = cache.getCachedClassnames();
			for (String className : cachedItems)
			{
				if (FCSkinningInfo.isDeveloperSkinnableComponent(project.getProject(), className, cache))
					result.add(className);
			}
			Collections.sort(result, new QNameComp());
			return result;
		}

		public boolean isCustomSkinnableComponent(String qName)
		{
			// Any name can be checked here, not only cached ones, and this list's cache is passed
			// to the lookup.
			return FCSkinningInfo.isDeveloperSkinnableComponent(project.getProject(), qName, cache);
		}
		
		public boolean isCatalystSkinnableComponent(String qName)
		{
			return FCSkinningInfo.isCatalystSkinnableComponent(project.getProject(), qName, cache);
		}
		
		public ModelUtils.SkinPartsInfo getPartsForType(String qName)
		{
			return FCSkinningInfo.getSkinPartsForType(project.getProject(), qName, cache);
		}
	}

	/**
	 * currentProject and currentProjectComponents change together in currentModelChanged, and the
	 * list is non-null exactly when the project is.
	 */
	private IActionScriptProject currentProject;
	private IDesignStackListener designStackListener;
	private CustomComponentList currentProjectComponents;

	private static SkinnableComponentManager _instance;

	public static SkinnableComponentManager getInstance()
	{
		if (_instance == null)
		{
			_instance = new SkinnableComponentManager();
		}
		return _instance;
	}


	private SkinnableComponentManager()
	{
	}


	public void initialize()
	{
		designStackListener = new IDesignStackListener()
		{
			@Override
			public void framePushed(IDesignStackFrame frame)
			{
				currentModelChanged();
			}

			@Override
			public void framePopped(IDesignStackFrame frame)
			{
				currentModelChanged();
			}
		};

		WorkspaceManager.getInstance().getDesignStack().addListener(designStackListener);

		ThermoCorePlugin.getDefault().addLifecycleListener(new IThermoLifecycleListener()
		{
			@Override
			public void disconnectUI() throws Exception
			{
				// Removed when the UI disconnects so the design stack stops calling into this
				// manager.
				WorkspaceManager.getInstance().getDesignStack().removeListener(designStackListener);
			}
		});
	}


	public List<String> getCustomSkinnableComponents(IActionScriptProject project)
	{
		// A null project gives an empty list, and a project other than the current one gives null.
		if (project == null)
		{
			return new ArrayList<String>();
		}
		if (!pointToSameProject(project, currentProject))
		{
			return null;
		}
		return currentProjectComponents.getCustomComponents();
	}
	
	
	public boolean isCustomSkinnableComponent(IProject project, String qName)
	{
		// Without a current list, the check falls back to an uncached lookup against the given
		// project. With one, the project argument is ignored.
		if (currentProjectComponents == null)
		{
			if (project != null)
				return FCSkinningInfo.isDeveloperSkinnableComponent(project, qName, null);
			
			return false;
		}
		return currentProjectComponents.isCustomSkinnableComponent(qName);
	}
	
	
	public boolean isCatalystSkinnableComponent(IProject project, String qName)
	{
		// The project argument is unused, and the current project's list answers.
		assert currentProjectComponents != null;
		return currentProjectComponents.isCatalystSkinnableComponent(qName);
	}
	
	
	public ModelUtils.SkinPartsInfo getSkinPartsForType(IProject project, String qName)
	{
		return currentProjectComponents.getPartsForType(qName);
	}
	
	
	public void addCSCListChangeListener(ICSCListChangeListener listener)
	{
		listeners.add(listener);
	}


	public void removeCSCListChangeListener(ICSCListChangeListener listener)
	{
		listeners.remove(listener);
	}


	private void notifyComponentsChanged()
	{
		// Listeners run in registration order before the proxy is told. Adding or removing a
		// listener inside this loop would break the ArrayList iteration.
		for (ICSCListChangeListener listener : listeners)
		{
			listener.CSCListChanged();
		}
		SkinnableComponentManagerProxy.getInstance().notifyCSCListChanged();
	}


	/**
	 * Duplicates are allowed, so a listener added twice is notified twice and needs two removals.
	 */
	private List<ICSCListChangeListener> listeners = new ArrayList<ICSCListChangeListener>();


	public boolean isSkinPart(IComponentInstance instance)
	{
		String id = instance.getID();
		if (id == null)
		{
			// Skin parts are matched by id.
			return false;
		}

		IMXMLModel model = instance.getModel();
		if (model == null)
			return false;

		String hostClassName = ModelUtils.getHostComponentClass(model);
		if (hostClassName == null)
			return false;

		// The instance id is matched against each part name the host class declares. For example,
		// id "titleDisplay" is a skin part only if the host declares a part with that name.
		ModelUtils.SkinPartsInfo infos = getSkinPartsForType(currentProject.getProject(), hostClassName);
		for (ModelUtils.SkinPartInfo info : infos.parts)
		{
			if (info.name.equals(id))
			{
				return true;
			}
		}
		return false;
	}


	private void currentModelChanged()
	{
		IActionScriptProject newProject = UIModel.getInstance().getCurrentActionScriptProject();
		// Nothing happens while the underlying IProject stays the same, even if a different
		// wrapper object is returned.
		if (pointToSameProject(currentProject, newProject))
			return;

		// The old list is disposed first, so its config listener is gone before the replacement
		// registers its own.
		if (currentProject != null)
		{
			currentProjectComponents.dispose();
			currentProjectComponents = null;
		}

		if (newProject != null)
		{
			currentProjectComponents = new CustomComponentList(newProject);
		}
		currentProject = newProject;
	}


	private static boolean pointToSameProject(IActionScriptProject flexProj1, IActionScriptProject flexProj2)
	{
		// Compares the underlying IProject instances by identity.
		IProject proj1 = (flexProj1 == null) ? null : flexProj1.getProject();
		IProject proj2 = (flexProj2 == null) ? null : flexProj2.getProject();
		// Comparison is by identity, and two nulls count as the same, so going from no project to
		// no project does nothing.
		if (proj1 == proj2)
			return true;
		else
			return false;
	}


}
