// SHIM (owned by helper "proj"): the project type.
package com.adobe.flexbuilder.project;

public interface IFlexProject extends IFlexBasedProject
{
}
