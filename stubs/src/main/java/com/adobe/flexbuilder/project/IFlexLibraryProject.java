/*
 * Stand-in for the host IDE's project model (plain and working; called members only).
 */
package com.adobe.flexbuilder.project;

public interface IFlexLibraryProject extends IFlexBasedProject
{
	IMutableFlexLibraryProjectSettings getFlexLibraryProjectSettingsClone();
}
