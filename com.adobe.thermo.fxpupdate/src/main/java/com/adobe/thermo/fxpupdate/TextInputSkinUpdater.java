/*
 * Gives TextInput skins their missing prompt states. update walks every .mxml file in the project,
 * and updateFile gets each file's model through FXPUpdater.getBaseModel. When the root is a Skin
 * whose host component is TextInput and neither prompt state exists, it copies "normal" to
 * "normalWithPrompt" and "disabled" to "disabledWithPrompt". Each model is then passed to
 * FXPUpdater.doneWithModel, which saves it only for library projects.
 */
package com.adobe.thermo.fxpupdate;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.project.IFlexBasedProject;
import com.adobe.thermo.utils.CodeModelUtils;

import java.util.Collection;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

public class TextInputSkinUpdater
{
	/**
	 * These names are the sources of the copies, and the prompt names also serve as the check for
	 * whether a skin is already done.
	 */
	private static  String normal = "normal";
	private static  String disabled = "disabled";
	private static  String normalWithPrompt = "normalWithPrompt";
	private static  String disabledWithPrompt = "disabledWithPrompt";

	public static void update(IFlexBasedProject proj) throws CoreException, ModelEditException
	{
		Collection<IFile> files = UpdateUtils.getFilesInProjectWithExtension(
				"mxml", proj.getProject());
		for (IFile file : files)
		{
			updateFile(file, proj);
		}
	}

	private static void updateFile(IFile file, IFlexBasedProject proj)
			throws ModelEditException
	{
		IBaseMXMLModel baseModel = FXPUpdater.getBaseModel(proj, file);
		IBaseComponentInstance comp = (IBaseComponentInstance) baseModel.getRoot();

		// if the file is a Skin for a TextInput without the prompt states,
		// add "normalWithPrompt" and "disabledWithPrompt" as copies of
		// "normal" and "disabled".
		if ("spark.components.supportClasses.Skin".equals(comp.getAsClass()))
		{
			// The skin class and its host component are looked up in the code model while holding
			// the shared code model lock.
			synchronized (CMFactory.getLockObject())
			{
				IClass skinClass = baseModel.getCodeModelClass(false);
				String skinHostName = CodeModelUtils
						.getHostComponentClass(skinClass);
				
				// if either prompt state already exists, leave the skin alone
				if ("spark.components.TextInput".equals(skinHostName)
						&& (comp.getState(normalWithPrompt) == null)
						&& (comp.getState(disabledWithPrompt) == null) )
				{
					// Both copies go in one edit batch. The finally block closes the batch even if
					// a copy throws, and the counter rises only when both copies succeed.
					baseModel.beginEditBatch();
					try
					{
						comp.duplicateState(normalWithPrompt, normal);
						comp.duplicateState(disabledWithPrompt, disabled);
						FXPUpdateStats.getInstance().textInputSkinsFixed++;
					}
					finally
					{
						baseModel.endEditBatch();
					}
				}
			}
		}

		// This is reached for every file, skin or not, so each library model is saved.
		FXPUpdater.doneWithModel(proj, baseModel);
	}
}
