// Stand-in for the host IDE code model: IComponentListChangeListener, told when a project's components change.
package com.adobe.flexbuilder.codemodel.internal.design;

import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;

public interface IComponentListChangeListener
{
	void notifyComponentsChanged(IActionScriptProject project);
}
