/*
 * Provides status handlers with a shared line separator, which falls back to "\n" when the system
 * property is absent.
 */
package com.adobe.thermo.launching.ui.handlers;

import org.eclipse.debug.core.IStatusHandler;

abstract public class AbstractStatusHandler implements IStatusHandler
{
	/**
		Default system newline.
	*/
	protected static String fNewline = System.getProperty("line.separator", "\n");
}
