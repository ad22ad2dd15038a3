/*
 * Callback interface for clipboard context changes.
 */
package com.adobe.thermo.core.clipboard;

public interface IThermoClipboardContextListener
{
	void contextChanged();
}
