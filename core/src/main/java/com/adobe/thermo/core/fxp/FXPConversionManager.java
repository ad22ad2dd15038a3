/*
 * Finds at most one updater among the extensions of its extension point, once, on first use, and
 * passes upgrade requests from OpenFXP to it. With no updater, canUpdate reports that nothing can
 * be converted, updateAndOpen throws and updateLibrary returns false.
 */
package com.adobe.thermo.core.fxp;

import com.adobe.flexbuilder.project.IFlexLibraryProject;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;

/**
 * Hands upgrades to the updater contributed to the extension point com.adobe.thermo.core.fxpUpdaters
 * (element "updater", attribute "class", an IFXPUpdate). Without one, nothing can be upgraded.
 */
public class FXPConversionManager
{
	public static final String EXTENSION_POINT = "com.adobe.thermo.core.fxpUpdaters";

	/**
	 * Created lazily under the class lock, so the extension registry is read only once.
	 */
	private static FXPConversionManager instance;

	private final IFXPUpdate updater;

	public static synchronized FXPConversionManager getInstance()
	{
		if (instance == null)
			instance = new FXPConversionManager();
		return instance;
	}

	private FXPConversionManager()
	{
		IFXPUpdate found = null;
		// The first element whose class can be created wins; a failing one is logged and the next
		// is tried.
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT))
		{
			try
			{
				found = (IFXPUpdate)element.createExecutableExtension("class");
				break;
			}
			catch (CoreException e)
			{
				Platform.getLog(FXPConversionManager.class).error("Cannot create the FXP updater of " + element.getContributor().getName(), e);
			}
		}
		// Null here means no updater was contributed or none could be created; every method below
		// checks for that.
		updater = found;
	}

	public IFXPUpdate.Result canUpdate(int destFormatVersion, CatalystFXPProperties props)
	{
		return updater == null ? IFXPUpdate.Result.CAN_NOT_CONVERT : updater.canUpdate(destFormatVersion, props);
	}

	public OpenProject.OpenProjectResult updateAndOpen(File fxpFile, CatalystFXPProperties props, OpenFXP.OpenFXPOptions options,
			IProgressMonitor monitor) throws OpenFXP.OpenFXPException
	{
		if (updater == null)
			throw new OpenFXP.InternalOpenFXPException(new IllegalStateException("No FXP updater is installed"));
		return updater.updateAndOpen(fxpFile, props, options, monitor);
	}

	public boolean updateLibrary(IFlexLibraryProject proj, CatalystFXPProperties props, IProgressMonitor monitor)
	{
		// False when there is no updater, otherwise the updater's own answer.
		return updater != null && updater.updateLibrary(proj, props, monitor);
	}
}
