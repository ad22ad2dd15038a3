/*
 * Keeps one project's components in insertion order, together with a map from asset paths to the
 * component files that reference them. The constructor records the project location and, when a
 * "previews" folder exists, its file-system and workspace paths. setComponents gives each incoming
 * component that folder's location as its preview base, then adds it and points it back to this
 * library. Components reach the asset map through getLibrary().getAssetMap(), so it stays null
 * until setAssets is called.
 */
package com.adobe.thermo.componentlibrary;

import com.adobe.flexbuilder.project.IFlexLibraryProject;
import com.adobe.thermo.core.workspace.IComponentLibrary;
import com.adobe.thermo.core.workspace.ILibraryComponent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

public class ComponentLibrary implements IComponentLibrary
{
	private ArrayList<ILibraryComponent> components = new ArrayList<ILibraryComponent>();
	
	private IPath absoluteLibraryPath = null;
	private IPath absolutePreviewPath = null;
	private IPath relativePreviewPath = null;
	
	/**
	 * Each key is an asset path and each value lists the component file paths that reference it;
	 * CommonLibraryComponent.getReferencedAssetFiles reads it in reverse to find its own assets.
	 */
	private Map<IPath,List<IPath>> assetToReferencedFileMap = null;
	
	public ComponentLibrary(IProject libraryProject)
	{
		absoluteLibraryPath = libraryProject.getLocation();
		
		IFolder previewFolder = libraryProject.getFolder(PREVIEW_FOLDER);
		// Without a previews folder both preview paths stay null, and setComponents then adds
		// components with no preview base.
		if(previewFolder.exists())
		{
			absolutePreviewPath = previewFolder.getLocation();
			relativePreviewPath = previewFolder.getFullPath();
		}
	}
	
	public void setComponents(List<ILibraryComponent> components)
	{
		for(ILibraryComponent component : components)
		{
			if(absolutePreviewPath != null)
			{
				// convert -> ui-friendly, won't show
				IFolder resource = ResourcesPlugin.getWorkspace().getRoot().getFolder(this.relativePreviewPath);
				// The folder is looked up again for each component, so a folder deleted after
				// construction is skipped rather than passed on.
				if(resource.exists())
					component.setComponentPreviewPath(resource.getLocation());
			}
			addComponent(component);
		}
	}
	
	public ArrayList<ILibraryComponent> getComponents()
	{
		return this.components;
	}
	
	public IFlexLibraryProject getFlexLibraryProject()
	{
		return null;
	}
	
	public String getName()
	{
		// For a location such as /work/MyLib this returns "MyLib"; ComponentLibraryCommands opens
		// the workspace project by this name.
		return absoluteLibraryPath.lastSegment();
	}
	
	public ILibraryComponent getComponent(String componentName)
	{
		Iterator iterator = components.iterator();
		ILibraryComponent component = null;
		
		while(iterator.hasNext())
		{
			component = ((ILibraryComponent)iterator.next());
			// The first match in insertion order wins; null is returned after a full scan with no
			// match.
			if(component.getComponentName().equals(componentName)) return component;
		}
		
		return null;
	}
	
	public void setAssets(Map<IPath,List<IPath>> assets)
	{
		this.assetToReferencedFileMap = assets;
	}
	
	public Map<IPath,List<IPath>> getAssetMap()
	{
		return this.assetToReferencedFileMap;
	}
	
	//components are always unique inside a library, and ordered.
	private void addComponent(ILibraryComponent commonLibraryComponent)
	{
		assert(commonLibraryComponent != null);

		if(isValidComponent(commonLibraryComponent))
		{
			// contains relies on the component's equals, so a repeat is dropped and does not have
			// setLibrary called on it.
			if(!components.contains(commonLibraryComponent))
			{
				// The back-reference is set before the component is stored, so it can reach the
				// asset map.
				commonLibraryComponent.setLibrary(this);
				components.add(commonLibraryComponent);				
			}	
		}
	}
	
	private boolean isValidComponent(ILibraryComponent commonLibraryComponent)
	{
		//TODO Add some kind of logic to make sure only valid components can be added here
		return true;
	}
	private static final String PREVIEW_FOLDER = "previews";
}
