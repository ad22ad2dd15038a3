/*
 * Stand-in for the host IDE's project model (plain and working; called members only).
 */
package com.adobe.flexbuilder.project;

import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;

public interface IFlexBasedProject extends IActionScriptProject
{
}
