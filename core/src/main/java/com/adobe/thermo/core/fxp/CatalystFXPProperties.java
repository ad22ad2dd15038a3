/*
 * Reads a project archive's properties once, through FXPUtility, and answers questions about them:
 * format version, whether the main project is a library, which authoring tool wrote it and which
 * SDK version it names. The tool checks compare the recorded authoring tool exactly with CATALYST
 * or BUILDER, so a file written by another tool answers false to both.
 */
package com.adobe.thermo.core.fxp;

import com.adobe.flexbuilder.project.fxp.FXPException;
import com.adobe.flexbuilder.project.fxp.FXPProperties;
import com.adobe.flexbuilder.project.fxp.FXPUtility;

import java.io.File;

import org.osgi.framework.Version;

/**
 * The properties of a project file as this program reads them: format version, the tool that wrote
 * it, whether it holds a library.
 */
public class CatalystFXPProperties
{
	public static final String CATALYST = "Catalyst";
	public static final String BUILDER = "Builder";

	private final FXPProperties props;

	/**
	 * An FXPException from reading propagates, so no instance exists for an unreadable file.
	 */
	public CatalystFXPProperties(File fxpFile) throws FXPException
	{
		props = FXPUtility.getFXPProperties(fxpFile);
	}

	public int getVersionNumber()
	{
		return props.getVersion();
	}

	public boolean mainProjectIsLibrary()
	{
		return props.isLibrary();
	}

	public boolean createdByCatalyst()
	{
		return CATALYST.equals(props.getAuthoringTool());
	}

	public boolean createdByBuilder()
	{
		return BUILDER.equals(props.getAuthoringTool());
	}

	public boolean isPureCatalystProject()
	{
		return props.getIsPureCatalystProject();
	}

	/** The SDK version the file names, or null when it names none that parses. */
	public Version parseSDKVersion()
	{
		try
		{
			return FXPUtility.parseSDKVersion(props);
		}
		catch (FXPException e)
		{
			// A parse failure gives null, the same as naming no SDK version at all.
			return null;
		}
	}
}
