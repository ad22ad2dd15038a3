package com.adobe.thermo.componentlibrary;

import com.adobe.thermo.core.workspace.ComponentsLibraryDataModel;
import com.adobe.thermo.core.workspace.IComponentLibrary;
import com.adobe.thermo.core.workspace.ILibraryComponent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Library component backed by a workspace file. It is never native and never skinnable, and it is
 * always tagged PLACEHOLDERS.
 */
public class CommonLibraryComponent implements ILibraryComponent
{	
	/**
	 * Constructor for CommonLibraryComponent, expects a file that represents a valid component.
	 * @param componentFile
	 */
	public CommonLibraryComponent(IFile componentFile, String qualifiedName)
	{		
		// The name is set only when the file exists. Otherwise componentName stays null.
		setComponentFile(componentFile);
		
		this.qualifiedName = qualifiedName;
		
		// keep related absolute and relative paths around
		// for convenience.
		absoluteComponentPath = componentFile.getLocation();
		// The full path starts with the project name, so dropping one segment gives a
		// project-relative path, e.g. /Lib/src/a.fxg -> src/a.fxg.
		relativeComponentPath = componentFile.getFullPath().removeFirstSegments(1);
	}
	
	public String getComponentName() 
	{
		return componentName;
	}
	
	public IPath getRelativeComponentPath() 
	{
		return relativeComponentPath;
	}
	
	public String getQualifiedName()
	{
		return qualifiedName;
	}
	
	/**
	 * Builds the preview file name from the component name with its extension swapped to png, e.g.
	 * /x/previews + fc_bar.fxg -> /x/previews/fc_bar.png. A null argument keeps the earlier value,
	 * which starts as an empty path.
	 */
	public void setComponentPreviewPath(IPath componentPreviewPath)
	{
		if(componentPreviewPath != null)
		{
			absoluteComponentPreviewPath = componentPreviewPath.append(componentName);
			absoluteComponentPreviewPath = absoluteComponentPreviewPath.removeFileExtension();
			absoluteComponentPreviewPath = absoluteComponentPreviewPath.addFileExtension(PNG);
		}
	}
	
	public IPath getComponentPreviewPath()
	{
		return absoluteComponentPreviewPath;
	}
	
	public void setLibrary(IComponentLibrary componentLibrary)
	{
		this.componentLibrary = componentLibrary;
	}
	
	public IComponentLibrary getLibrary()
	{
		return this.componentLibrary;
	}
	
	/**
	 * Returns each asset key whose referenced-file list contains this component's absolute
	 * location. setLibrary must be called first, and the library's asset map must be set. The
	 * result is cached in referencedAssetFiles. If nothing matches, the list stays empty and the
	 * scan repeats on the next call.
	 */
	public ArrayList<IPath> getReferencedAssetFiles()
	{		
		Set<Map.Entry<IPath,List<IPath>>> assetSet = this.componentLibrary.getAssetMap().entrySet();
		
		// *assume* for now that a trip through the assetMap
		// cannot produce an inconsistent set of dependencies.
		// Rules:
		// A component may not reference itself.
		// This class may not "duplicate" results.
		// If the assetMap isn't empty, and this component has not yet been visited...
		if(referencedAssetFiles.isEmpty() && !assetSet.isEmpty())
		{
			Iterator<Map.Entry<IPath,List<IPath>>> iter = assetSet.iterator();
			
			Map.Entry<IPath,List<IPath>> entry;
			
			// go through and align dependencies based on assetFileName instead of componentFileName
			while(iter.hasNext())
			{
				entry = iter.next();
				
				// use the value in the set to search and make sure this component is in the Dependency tree
				if((entry.getValue()).contains(absoluteComponentPath))
				{
					referencedAssetFiles.add(entry.getKey());	
				}	
			}
		}
		
		// This is the cached list itself, so changes made by a caller show up in later calls.
		return referencedAssetFiles;
	}

	public ArrayList<IPath> getReferencedComponentFiles()
	{
		return referencedComponentFiles;
	}
	
	public void setReferencedComponentFiles(ArrayList<IPath> files)
	{
		this.referencedComponentFiles = files;
	}
	
	private void setComponentFile(IFile componentFile)
	{
		if(componentFile.exists())
		{
			this.componentName = componentFile.getName();
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////// STATIC CONSTANTS SECTION ////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////////////
	private static final String PNG = "png";
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////// MEMBER SECTION ////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////////////
	private String componentName;
	private IPath relativeComponentPath;
	private IPath absoluteComponentPath;
	private IPath absoluteComponentPreviewPath = new Path("");
	private String qualifiedName;
	private IComponentLibrary componentLibrary;
	private ArrayList<IPath> referencedAssetFiles = new ArrayList<IPath>();
	/**
	 * Stays null until setReferencedComponentFiles is called.
	 */
	private ArrayList<IPath> referencedComponentFiles = null;

	public boolean isNative()
	{
		return false;
	}

	public ComponentsLibraryDataModel.CategoryTag[] getCategoryTags()
	{
		ComponentsLibraryDataModel.CategoryTag[] categoryTags = {ComponentsLibraryDataModel.CategoryTag.PLACEHOLDERS};
		return categoryTags;
	}

	public String getUIFriendlyName()
	{
		return ComponentLocalizationUtility.getLocalizedFriendlyNameByComponentFileName(getComponentName());
	}

	/**
	 * Orders by localized display name, so the order follows the active bundle. Two components
	 * with the same friendly name compare as equal.
	 */
	public int compareTo(ILibraryComponent o)
	{
		return getUIFriendlyName().compareTo(o.getUIFriendlyName());
	}

	public boolean isSkinnable()
	{
		return false;
	}
}
