/*
 * Decides per artboard item how it is drawn by adjusting its DesignTypeInfo. Items that the
 * current partial compatibility manager judges incompatible get an overlay and are registered as a
 * permanent filter. Managed-layout containers, except DataGroup, get a different overlay and are
 * tracked as temporary selection filters in a weak map. checkSelectionFilters and itemRefreshing
 * remove entries from that map. The class also supplies placeholder type info for components that
 * are not loaded and for layout failures.
 */
package com.adobe.thermo.artboard;

import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexide.designitems.surface.DesignTypeFilter;
import com.adobe.flexide.designitems.types.DesignTypeInfo;
import com.adobe.thermo.core.desdev.PartialCompatibilityManager;
import com.adobe.thermo.core.workspace.WorkspaceManager;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * TypeFilter, provides customization to how artboard renders childrens in
 * various situations.
 */
public class ArtBoardItemTypeFilter extends DesignTypeFilter
{
	/**
	 * Returns ioInfo, possibly with its designData replaced. A null ioInfo gives null, and
	 * offscreen items come back unchanged.
	 */
	public DesignTypeInfo filterTypeInfo(IMXMLItem inItem, DesignTypeInfo ioInfo, boolean inItemIsOffscreen)
	{
		if (ioInfo == null)
		{
			return null;
		}
		
		// skip offscreen items
		if (inItemIsOffscreen)
		{
			return ioInfo;
		}
        
        // shade incompatible items
        if (inItem instanceof IComponentInstance)
        {
            IComponentInstance oinstance = (IComponentInstance)inItem;
            PartialCompatibilityManager pcm = WorkspaceManager.getInstance().getCurrentPartialCompatibilityManager();
            if (pcm != null)
            {
                // The definition check runs first; the model-wide check below only runs when the
                // definition is not incompatible.
                PartialCompatibilityManager.IsCompatibleResult result = pcm.isDefinitionCompatible(oinstance);
                
                // if the definition is compatible, a root item that is not an Application
                // is checked against its whole model
                if (result != PartialCompatibilityManager.IsCompatibleResult.INCOMPATIBLE)
                {
                    // A root item (no parent) that is not an Application is judged by its whole
                    // model, so an incompatible model shades it even when its definition passes.
                    if ((inItem.getParent() == null) && 
                        !inItem.isInstanceOf("spark.components.Application"))
                    {					
                        result = pcm.isCompatible(oinstance.getModel());
                    }
                }
               
                // Returning early means an incompatible managed-layout container gets only this
                // overlay and never enters the temporary map.
                if (result == PartialCompatibilityManager.IsCompatibleResult.INCOMPATIBLE)
                {
                    // A new map replaces any designData already on ioInfo, dropping its earlier
                    // entries.
                    ioInfo.designData = new HashMap<>();
                    String optionsDesignData = "0xD0D0D0,0.7,devComponentBadge";
                    ioInfo.designData.put(
                    		"customSelectionOverlay", 
                    		optionsDesignData);
                    addPermanentFilter(inItem, ioInfo);
                    return ioInfo;
                }
            }
        }

		// shade containers with layout, shade only in artboard
		if (usesManagedLayoutBadge(inItem))
		{
			// Uses the same overlay key as the incompatible case but a different option string. It
			// is stored as temporary so checkSelectionFilters can remove it later.
			ioInfo.designData = new HashMap<>();
			String optionsDesignData = "0xD0D0D0,0.5,managedLayoutBadge";
			ioInfo.designData.put("customSelectionOverlay", optionsDesignData );
			addTemporarySelectionFilter(inItem, ioInfo);
		} 
		
		return ioInfo;
	}
	
	/**
	 * Returns "customSelectionOverlay" once for an item that was shaded but no longer uses a
	 * managed layout, and removes that item so the next call returns null. Returns null in every
	 * other case.
	 */
	public String checkSelectionFilters(IMXMLItem inItem) 
	{
		// drop the temporary shading once the item no longer uses a managed layout
		if (myTemporarySelectionFilters != null)
		{
			if (myTemporarySelectionFilters.containsKey(inItem)) {
				if (!usesManagedLayoutBadge(inItem)) {
					removeTemporarySelectionFilter(inItem);
					return "customSelectionOverlay";
				}
			}
		}
		
		return null;
	}
	
	private boolean usesManagedLayoutBadge(IMXMLItem inItem) {
		// Checks the base item for managed layout but checks the item itself for DataGroup, so a
		// managed DataGroup yields false.
		if (ModelUtils.isManagedLayoutContainer(StatefulMXMLModelFactory.getBaseItem(inItem)) 
				&& !inItem.isInstanceOf("spark.components.DataGroup")) 
		{			
			return true;
		}
		
		return false;
	}

	public void itemRefreshing(IMXMLItem inItem)
	{
		// After the superclass handling, the refreshing item loses its temporary entry, so
		// checkSelectionFilters will not report it until filterTypeInfo shades it again.
		super.itemRefreshing(inItem);
		
		// forget the temporary filter of a refreshing item
		if (this.myTemporarySelectionFilters != null)
		{
			this.myTemporarySelectionFilters.remove(inItem);
		}
	}
	
    /**
     * Builds the placeholder for components that are not loaded, with ignoreChildren set. It
     * differs from the layout-failure placeholder only in the option string.
     */
    public DesignTypeInfo getInfoForNotLoadedComponent() 
    {
        DesignTypeInfo info = new DesignTypeInfo();
        info.typeToCreate = "com.adobe.flexide.support.PlaceholderComponent";
        info.extensionClassName = "com.adobe.flexide.extensions.components.ide.PlaceholderComponentExtension";
        info.ignoreChildren = true;
        info.designData = new HashMap<>();
        info.designData.put("PlaceholderComponent_ColorAlphaBadge", 
        		"0xFFFFFF,0.0,");

        return info;
    }

    @Override
    protected DesignTypeInfo getInfoForLayoutFailureReplacement()
    {
        // Uses the same placeholder type and extension as the not-loaded case, with its own option
        // string under the same design-data key.
        final DesignTypeInfo info = new DesignTypeInfo();
        info.typeToCreate = "com.adobe.flexide.support.PlaceholderComponent";
        info.extensionClassName = "com.adobe.flexide.extensions.components.ide.PlaceholderComponentExtension";
        info.ignoreChildren = true;
        info.designData = new HashMap<>();
        
        final String options = "0xD0D0D0,1.0,badLayoutBadge";
        info.designData.put("PlaceholderComponent_ColorAlphaBadge", options);
         
        return info;
    }

	private void addTemporarySelectionFilter(IMXMLItem inItem,
			DesignTypeInfo inInfo) 
	{
		if (myTemporarySelectionFilters == null) 
		{
			// Created lazily. As a WeakHashMap it holds its item keys weakly, so tracking does not
			// keep removed items alive.
			myTemporarySelectionFilters = new WeakHashMap<IMXMLItem, DesignTypeInfo>();
		}
		myTemporarySelectionFilters.put(inItem, inInfo);		
	}
	
	private void removeTemporarySelectionFilter(IMXMLItem inItem) 
	{
		if (myTemporarySelectionFilters != null) 
		{
			myTemporarySelectionFilters.remove(inItem);
		}		
	}

	/**
	 * Stays null until the first temporary filter is added, which is why every reader checks for
	 * null.
	 */
	private Map<IMXMLItem, DesignTypeInfo> myTemporarySelectionFilters; // items shaded while they use a managed layout

}
