/*
 * A FontResolveHandler bound to a project that adds nothing; given to ThermoFontManager through
 * setFontResolveHander, its outgoing font map is what writeImportFontData writes.
 */
package com.adobe.thermo.core.fonts;

import java.io.IOException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexide.fonts.FontResolveHandler;

/** Resolves the fonts an import reports; ThermoFontManager.writeImportFontData puts the found ones in the project's font map. */
public class ThermoFontHandler extends FontResolveHandler
{
	public ThermoFontHandler(IProject project) throws ModelEditException, CoreException, IOException
	{
		super(project);
	}
}
