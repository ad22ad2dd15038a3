/*
 * The contract for an updater of older project files, looked up through the extension point by
 * FXPConversionManager. OpenFXP first asks canUpdate and, only on CAN_CONVERT, calls
 * updateAndOpen.
 */
package com.adobe.thermo.core.fxp;

import com.adobe.flexbuilder.project.IFlexLibraryProject;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Upgrades project files of an older format. The one in use is found by FXPConversionManager, through
 * the extension point com.adobe.thermo.core.fxpUpdaters.
 */
public interface IFXPUpdate
{
	enum Result
	{
		/**
		 * For openFXP, USER_REFUSED means return null with nothing closed, and CAN_NOT_CONVERT
		 * means throw a version error.
		 */
		CAN_CONVERT, USER_REFUSED, CAN_NOT_CONVERT
	}

	Result canUpdate(int destFormatVersion, CatalystFXPProperties props);

	OpenProject.OpenProjectResult updateAndOpen(File fxpFile, CatalystFXPProperties props, OpenFXP.OpenFXPOptions options,
			IProgressMonitor monitor) throws OpenFXP.OpenFXPException;

	boolean updateLibrary(IFlexLibraryProject proj, CatalystFXPProperties props, IProgressMonitor monitor);
}
