/*
 * Opens the base model of each MXML file in the project, walks it with a Visitor inside an edit
 * batch, and hands the model back through FXPUpdater.doneWithModel. The visitor edits items in
 * place during the walk and does not touch any stats counter.
 */
package com.adobe.thermo.fxpupdate;

import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.Tag;
import com.adobe.flexbuilder.project.IFlexBasedProject;

import java.util.Collection;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

public class FXPTextWhitespaceCleaner
{
	public static void update(IFlexBasedProject project)
			throws CoreException, ModelEditException
	{
		Collection<IFile> files = UpdateUtils.getFilesInProjectWithExtension("mxml", project.getProject());

		// for each mxml file, open the base model, do the fixup, and close it
		for (IFile file : files)
		{
			updateFile(file, project);
		}
	}

	private static void updateFile(IFile file, IFlexBasedProject project)
	throws ModelEditException
	{
		IBaseMXMLModel baseModel = FXPUpdater.getBaseModel(project, file);

		baseModel.beginEditBatch();
		
		try
		{
			Visitor visitor = new Visitor();
			baseModel.visit(visitor);
		}
		finally
		{
			// Ending the batch in finally keeps it balanced even when the walk throws.
			baseModel.endEditBatch();
		}
		
		FXPUpdater.doneWithModel(project, baseModel);
	}

	static class Visitor implements IDesignModel.IDesignModelVisitor
	{
		/**
		 * Nothing is done after an item's children have been visited.
		 */
		public void postVisit(IDesignItem item)
		{
		}

		public void preVisit(IDesignItem item)
		{
			if (item instanceof IComponentInstance)
			{
				IComponentInstance comp = (IComponentInstance)item;
				String cls = comp.getAsClass();
				
				// Only these two classes are handled, and only when a text child property exists
				// and the instance is also a Tag; anything else is left as it is.
				if ("spark.components.RichText".equals(cls) || 
				"spark.components.RichEditableText".equals(cls))
				{
					IMXMLProperty prop = comp.getChildProperty("text");
					
					if (prop != null)
					{
						if (comp instanceof Tag)
						{
							Tag tag = (Tag)comp;
							
							// the text is held by the text property, so drop the
							// character data of the tag
							tag.doSetCharacterData(null);
							tag.ensureDoesNotHaveOpenAndClose();
						}
					}
				}
			}
		}
	}

}
