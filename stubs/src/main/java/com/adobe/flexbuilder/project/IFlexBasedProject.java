// SHIM (owned by helper "proj"): the project type.
package com.adobe.flexbuilder.project;

public interface IFlexBasedProject extends com.adobe.flexbuilder.project.actionscript.IActionScriptProject
{
}
