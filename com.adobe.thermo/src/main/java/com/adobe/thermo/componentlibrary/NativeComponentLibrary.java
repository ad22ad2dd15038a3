/*
 * Serves a fixed library of Spark components named in a hard-coded list of qualified class names.
 * The first call to getComponents fills the component list, wrapping each name in a
 * NativeComponent that points back to this library. getComponent searches that same list by short
 * name. The asset map and project getters return null, and both setters ignore their argument.
 */
package com.adobe.thermo.componentlibrary;

import com.adobe.flexbuilder.project.IFlexLibraryProject;
import com.adobe.thermo.core.workspace.IComponentLibrary;
import com.adobe.thermo.core.workspace.ILibraryComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;

public class NativeComponentLibrary implements IComponentLibrary {
	
	/**
	 * getName returns this as the library's name.
	 */
	public static final String SPARK_COMPONENT_LIBRARY = "NativeComponentLibrary";
	/**
	 * Arrays.asList gives a fixed-size list. Its order here sets the order that getComponents
	 * returns.
	 */
	public static List<String> nativeComponentQualifiedNameList = Arrays.asList(new String[] {
		"spark.components.Button", 
		"spark.components.CheckBox", 
		"spark.components.List", 
		"spark.components.HScrollBar", 
		"spark.components.HSlider", 
		"spark.components.RadioButton", 
		"spark.components.TextInput",
		"spark.components.ToggleButton", 
		"spark.components.VScrollBar", 
		"spark.components.VSlider", 
		"spark.components.ComboBox",
		"spark.components.DropDownList",
		"spark.components.TabBar",
		"spark.components.ButtonBar",
		"spark.components.NumericStepper"
		});
	
	/**
	 * Only getComponents adds to this list, so it stays empty until that method is called.
	 */
	private ArrayList<ILibraryComponent> nativeComponents = new ArrayList<ILibraryComponent>();
	
	public NativeComponentLibrary()
	{
		
	}
	
	/* (non-Javadoc)
	 * @see com.adobe.thermo.core.workspace.IComponentLibrary#getAssetMap()
	 */
	@Override
	public Map<IPath, List<IPath>> getAssetMap() 
	{
		//TODO: add the assets from the project
		return null;
	}

	/* (non-Javadoc)
	 * @see com.adobe.thermo.core.workspace.IComponentLibrary#getComponent(java.lang.String)
	 */
	@Override
	public ILibraryComponent getComponent(String componentName) 
	{
		// The search covers only what getComponents has built, so before that first call every
		// name returns null. Matching is on the short name, e.g. "Button" rather than
		// "spark.components.Button".
		Iterator componentIter = nativeComponents.iterator();
		while (componentIter.hasNext())
		{
			ILibraryComponent comp = (ILibraryComponent)componentIter.next();
			if (comp.getComponentName().equals(componentName))
			{
				return comp;
			}
		}
		
		return null;
	}

	/* (non-Javadoc)
	 * @see com.adobe.thermo.core.workspace.IComponentLibrary#getComponents()
	 */
	@Override
	public ArrayList<ILibraryComponent> getComponents() 
	{
		// The emptiness check limits filling to the first call. Later calls return the same list
		// object, so changes a caller makes to it persist.
		if (nativeComponents.isEmpty())
		{
			Iterator iterator = nativeComponentQualifiedNameList.iterator();
			while (iterator.hasNext())
			{
				NativeComponent component = new NativeComponent((String)iterator.next());
				// Lets each component's getLibrary return this library.
				component.setLibrary(this);
				nativeComponents.add(component);
			}
		}
		
		return nativeComponents;
	}

	/* (non-Javadoc)
	 * @see com.adobe.thermo.core.workspace.IComponentLibrary#getFlexLibraryProject()
	 */
	@Override
	public IFlexLibraryProject getFlexLibraryProject() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.adobe.thermo.core.workspace.IComponentLibrary#getName()
	 */
	@Override
	public String getName()
	{
		return SPARK_COMPONENT_LIBRARY;
	}

	/* (non-Javadoc)
	 * @see com.adobe.thermo.core.workspace.IComponentLibrary#setAssets(java.util.Map)
	 */
	@Override
	public void setAssets(Map<IPath, List<IPath>> assets) {
		//Nothing to do here
	}

	/* (non-Javadoc)
	 * @see com.adobe.thermo.core.workspace.IComponentLibrary#setComponents(java.util.List)
	 */
	@Override
	public void setComponents(List<ILibraryComponent> components) {
		//Nothing to do here
	}
	
	

}
