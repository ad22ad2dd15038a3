package com.adobe.thermo.createcomponent.components;

import com.adobe.flexbuilder.designmodel.DesignModelSelection;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.thermo.core.desdev.PartialCompatibilityManager;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.geometry.IGeometryHelper;
import com.adobe.thermo.utils.MXMLModelQueries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.core.runtime.CoreException;

@SuppressWarnings("nls")
public class ComponentSpecificHelpersUtils
{		
	/**
	 * Sets the given property of all instances which use the given skin to the given value. Useful
	 * when using the property proxying pattern.
	 * @param skin The skin for which we look for instances
	 * @param textToSet The value to which the property will be set
	 * @param instanceType The type of the instances to look for
	 * @param instancePropToSet The property of the matching instances to set 
	 * @throws ModelEditException 
	 */
	public static void extractTextToInstances(IBaseMXMLModel skin, String textToSet, String instanceType, String instancePropToSet) throws ModelEditException
	{
		try
		{
			// Finds instanceType instances through their "skinClass" property.
			List<IBaseComponentInstance> instances = MXMLModelQueries.findInstancesUsingFactory(instanceType, skin, "skinClass", null);
			
			for (IBaseComponentInstance baseInstance : instances)
			{
				// Assumes every match is an IComponentInstance; any other kind throws
				// ClassCastException.
				IComponentInstance instance = (IComponentInstance) baseInstance;
				
				PartialCompatibilityManager pcm = WorkspaceManager.getInstance().getCurrentPartialCompatibilityManager();
				IMXMLModel model = instance.getModel();
				// Instances in incompatible models are neither changed nor saved.
				if (pcm.isCompatible(model) == PartialCompatibilityManager.IsCompatibleResult.INCOMPATIBLE)
					continue;

				instance.setPropertyInAllStates(instancePropToSet, textToSet);
                // Saved once per instance, so a file holding several matches is saved several
                // times.
                WorkspaceManager.getInstance().saveModelForProjectFile(instance.getModel());
			}
		}
		catch (CoreException e)
		{
			// A lookup or save failure ends the loop and is only logged; instances already updated
			// keep their saved changes.
			GlobalLog.logFatal("Error while converting to TextInput.textView. Unable to find instances using this skin.", e);
		}
	}

	/**
	 * Returns the value of the given property on the given part instance.
	 * If the property contains newline characters, they are converted to spaces.
	 * @param textControl The component instance from which to get a property value
	 * @param property The property of the component to get
	 * @param gh The geometry helper used to read the property
	 * @return The value of the given property on the given component with newlines converted to spaces
	 */
	public static String getSingleLineText(IComponentInstance textControl, String property, IGeometryHelper gh)
	{				
		String result = gh.getDesignCommander().getItemProperty(textControl, property);
		// Only '\n' is replaced: "a\r\nb" becomes "a\r b".
		return result.replace('\n', ' ');
	}

    /**
     * Returns the highest needle in z-order that lies in scope, or null if none does or needles is
     * empty.
     */
    public static IComponentInstance findTopmostInScope(List<? extends IInstance> scope, Collection<? extends IComponentInstance> needles)
    {
        // Copy into a normal java collection and use IDesignModel to sort according to z-order.
        List<IDesignItem> list = new ArrayList<IDesignItem>();
        list.addAll(needles);
        // The tail of the sorted list is the topmost item, hence the backwards walk below.
        list = new DesignModelSelection(list).sort().toList();

        // Work from top to bottom and return the first one that's in the scope.
        for (ListIterator<IDesignItem> iter = list.listIterator(list.size());  iter.hasPrevious(); )
        {
            IDesignItem item = iter.previous();

            if (scopeContains(scope, item))
                return (IComponentInstance) item;
        }

        // Nothing was in scope.
        return null;
    }

    /**
     * An item is in scope if it is a scope member or descends from one; an empty, non-null scope
     * contains nothing.
     */
    public static boolean scopeContains(List<? extends IInstance> scope, IDesignItem item)
    {
        // Null scope means everything is included.
        if (scope == null)
            return true;

        for (IDesignItem selectedItem : scope)
        {
            // Look for equality or ancestry.
            if (selectedItem == item || selectedItem.isAncestorOf(item))
            {
                return true;
            }
        }

        // Did our item not exist in the scope, or descend from anything in it?
        return false;
    }
    
	static String Adobe_patent_B538 = "AdobePatentID=\"B538\"";		
}
