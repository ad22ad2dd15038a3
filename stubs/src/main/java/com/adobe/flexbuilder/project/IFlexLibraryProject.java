// SHIM (owned by helper "proj"): the type IComponentLibrary returns.
package com.adobe.flexbuilder.project;

public interface IFlexLibraryProject
{
}
