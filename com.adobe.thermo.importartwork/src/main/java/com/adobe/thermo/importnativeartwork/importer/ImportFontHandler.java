package com.adobe.thermo.importnativeartwork.importer;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexide.fonts.FontMapEntry;
import com.adobe.thermo.core.fonts.ThermoFontHandler;
import com.adobe.thermo.core.fonts.ThermoFontManager;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * Handles the adding of fonts to catalyst
 * 
 *
 */
public class ImportFontHandler extends ThermoFontHandler
{
    /**
     * Fonts that already exist in the project.
     */
    private Set<FontMapEntry> existingFontMap = new HashSet<FontMapEntry>();
	
    /**
     * Create a font handler for the project
     * 
     * @param project project
     * @throws ModelEditException  Font manager has problems
     * @throws CoreException Font manager has problems
     * @throws IOException Font manager has problems
     */
    public ImportFontHandler(IProject project)
    	throws ModelEditException, CoreException, IOException
    {
    	// The superclass must be constructed first. The existingFontMap field initializer runs
    	// after it.
    	super(project);
    	
    	// With a null project or no font manager, existingFontMap stays empty and nothing is added
    	// to the outgoing set.
    	if (project != null && ThermoFontManager.canCreateFontManager(project))
    	{
    		ThermoFontManager fontMgr = new ThermoFontManager(project);
            this.existingFontMap = fontMgr.getFontMap();
    	
    		// Fonts already in the project are seeded into the inherited outgoing set.
    		this.outgoingFontMap.addAll(this.existingFontMap);
    	}
    }

}
