/*
 * Stand-in for the host IDE's project model (plain and working; called members only).
 */
package com.adobe.flexbuilder.project;

import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;

/** Facts about the running installation, read from the platform and the product. */
public class FlexBuilderInstallation
{
	/** True when running from a development workspace (the -dev launch option). */
	public static boolean isDevBuild()
	{
		return Platform.inDevelopmentMode();
	}

	/** True when the running product is the code IDE, not this program. */
	public static boolean isFlexBuilder()
	{
		IProduct product = Platform.getProduct();
		return product != null && !product.getId().startsWith("com.adobe.thermo.");
	}

	/** Where the host plug-in (here the stand-ins plug-in) is installed. */
	public static IPath getFlexPluginPath() throws CoreException
	{
		try
		{
			return new Path(FileLocator.getBundleFileLocation(FrameworkUtil.getBundle(FlexBuilderInstallation.class)).get().getAbsolutePath());
		}
		catch (java.util.NoSuchElementException e)
		{
			throw new CoreException(Status.error("The host plug-in has no location", e));
		}
	}

	private static Version productVersion()
	{
		IProduct product = Platform.getProduct();
		return product != null ? product.getDefiningBundle().getVersion() : Version.emptyVersion;
	}

	public static String getThermoUserVisibleApplicationVersion()
	{
		return productVersion().getMajor() + "." + productVersion().getMinor();
	}

	/** The build: the product version's qualifier, or its micro part when there is none. */
	public static String getThermoBuildNumber()
	{
		String qualifier = productVersion().getQualifier();
		return qualifier.isEmpty() ? Integer.toString(productVersion().getMicro()) : qualifier;
	}
}
