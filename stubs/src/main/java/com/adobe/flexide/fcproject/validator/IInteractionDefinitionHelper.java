// Stand-in for the host IDE's interaction validation: what the validator asks of the design tool.
package com.adobe.flexide.fcproject.validator;

import com.adobe.flexbuilder.codemodel.definitions.IClass;

import org.eclipse.core.resources.IFile;

public interface IInteractionDefinitionHelper
{
	/** The class of the component with the id in the class's document, or null. */
	String getQNameByID(String id, IClass parentClass);

	/** Whether the file takes part in interactions (the design tool can edit it). */
	boolean isFileCompatible(IFile file);

	boolean isValidState(String stateName, String compClassQName);
}
