package com.adobe.thermo.componentlibrary;

import com.adobe.thermo.core.workspace.ComponentsLibraryDataModel;
import com.adobe.thermo.core.workspace.IComponentLibrary;
import com.adobe.thermo.core.workspace.ILibraryComponent;
import com.adobe.thermo.interfaces.NameUtilsInterface;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Ordering puts skinnable components before unskinnable ones, then orders by UI-friendly name.
 */
public class NativeComponent implements ILibraryComponent, Comparable<ILibraryComponent> 
{
    private String componentName;
    private String qualifiedName;
    private String previewPath = ""; //This is just a dummy path
    private IComponentLibrary library;
 
    public NativeComponent (String qualifiedName)
    {
    	// The simple name follows the last dot: "spark.components.Button" gives "Button". With no
    	// dot, lastIndexOf returns -1 and the whole string is kept.
    	this.componentName = qualifiedName.substring(qualifiedName.lastIndexOf('.') + 1);
    	this.qualifiedName = qualifiedName;
    }

    public String getComponentName()
    {
        return this.componentName;
    }

    /**
     * Get the path to the preview of this component.
     * @return IPath path to the preview
     */
    public IPath getComponentPreviewPath()
    {
    	return new Path(previewPath);
    }

    public IComponentLibrary getLibrary()
    {
        return this.library;
    }

    public String getQualifiedName()
    {
        return this.qualifiedName;
    }

    public void setComponentPreviewPath(IPath location)
    {
        this.previewPath = location.toString();
    }
    
    public void setLibrary(IComponentLibrary componentLibrary)
    {
    	this.library = componentLibrary;
    }
    
    /**
     * Return whether the component represented has a skin that can be edited.  
     * @return boolean whether skin is editable.
     */
    public boolean isSkinnable()
    {
    	// A component is skinnable unless the data model lists it as unskinnable. The answer is
    	// looked up on every call.
    	return !ComponentsLibraryDataModel.getInstance().isUnskinnableComponent(this) ;
    }
    
	/**
	 * @return an array of category tags used to associate this
	 *         component with specific categories.
	 */
	public ComponentsLibraryDataModel.CategoryTag[] getCategoryTags() 
	{
		// A new array is built on each call, so a caller changing it affects no other caller.
		ComponentsLibraryDataModel.CategoryTag[] categoryTags = { ComponentsLibraryDataModel.CategoryTag.FLEX };
		return categoryTags;
	}
    
    /**
	 * Returns a friendly name of this component for UI display.
	 * 
	 * @return The friendly name of this component for UI display, derived
	 *         from the qualified name.
	 */
    public String getUIFriendlyName()
    {
		return NameUtilsInterface.getInstance().friendlySkinnableComponentName(this.qualifiedName);
    	
    }
    
    public int compareTo(ILibraryComponent component)
    {
    	// Returns -1 when the other component is unskinnable and this one is skinnable, and 1 in the
    	// reverse case. Every other case compares friendly names.
    	if (!component.isSkinnable() && !this.isSkinnable())
    	{
    		return this.getUIFriendlyName().compareTo(component.getUIFriendlyName());//if both are non-skinnable components then sort by name.
    	}
    	else if (!component.isSkinnable())
    	{
    		return -1; // If this component is skinnable but the compared object is not then place the skinnable components above.
    	}
    	else if (!this.isSkinnable())
    	{
    		return 1; // If this component is not skinnable but the compared object is then place this component below.
    	}
    	else 
    	{
    		return this.getUIFriendlyName().compareTo(component.getUIFriendlyName()); //if both are skinnable just sort them by name
    	}
    }
}
