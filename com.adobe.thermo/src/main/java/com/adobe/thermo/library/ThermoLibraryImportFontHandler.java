/*
 * Font resolve handler for library import. Its outgoing font map starts with every entry already
 * in the given project's font map, read through a new font manager. The constructor passes on that
 * manager's model, workspace or I/O exceptions.
 */
package com.adobe.thermo.library;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexide.fonts.FontMapEntry;
import com.adobe.flexide.fonts.FontResolveHandler;
import com.adobe.thermo.core.fonts.ThermoFontManager;

import java.io.IOException;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class ThermoLibraryImportFontHandler extends FontResolveHandler
{

    public ThermoLibraryImportFontHandler(IProject project) throws ModelEditException, CoreException, IOException
    {
        super(project);
        ThermoFontManager fontManager = new ThermoFontManager(project);
        
        Set<FontMapEntry> existingFontMap = fontManager.getFontMap();
        
        outgoingFontMap.addAll(existingFontMap);
    }


}
