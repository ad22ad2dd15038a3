/*
 * Callback run during workbench pre-shutdown; ThermoCorePlugin logs its exceptions.
 */
package com.adobe.thermo.core;

/** Told when the program's UI goes away (the workbench shuts down). */
public interface IThermoLifecycleListener
{
	void disconnectUI() throws Exception;
}
