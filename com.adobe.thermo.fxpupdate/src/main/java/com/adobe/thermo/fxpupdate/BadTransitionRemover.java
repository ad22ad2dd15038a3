/*
 * For every MXML file in the project, loads its base model, walks the non-attribute items of the
 * root component to collect transition instances that match the rule below, removes them and
 * counts each in transitionsDeleted. The model is then handed back through
 * FXPUpdater.doneWithModel.
 */
package com.adobe.thermo.fxpupdate;

import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.ITransitionInstance;
import com.adobe.flexbuilder.project.IFlexBasedProject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

/*
 * Removes transitions that go from a state to itself or that refer to
 * a state which does not exist.
 */
public class BadTransitionRemover
{
	public static void update(IFlexBasedProject project)
	throws CoreException, ModelEditException
	{
		Collection<IFile> files = UpdateUtils.getFilesInProjectWithExtension("mxml", project.getProject());

		for (IFile file : files)
		{
			updateFile(file, project);
		}
	}

	private static void updateFile(IFile file, IFlexBasedProject project)
	throws ModelEditException
	{
		IBaseMXMLModel baseModel = FXPUpdater.getBaseModel(project, file);
		IBaseComponentInstance comp = (IBaseComponentInstance)baseModel.getRoot();
		
		// Matches are gathered first and removed only after the walk ends, so the tree is not
		// changed while the visitor is still moving through it.
		final List<IMXMLItem> toRemove = new ArrayList<IMXMLItem>();
		
		comp.visitNonAttributes(new IMXMLItem.IDesignModelPreVisitor ()
		{

			public void preVisit(IDesignItem item)
			{
				if (item instanceof ITransitionInstance)
				{
					ITransitionInstance trans = (ITransitionInstance)item;
					String from = trans.getFromState();
					String to = trans.getToState();
					
					// A transition is dropped when from equals to, or when either name has no
					// state on the root component; for example a transition from A to A matches
					// even though state A exists.
					if ((from != null && from.equals(to))
					 || (comp.getState(from) == null) || (comp.getState(to) == null))
					{
						toRemove.add(trans);
					}
				}
			}
		});
		
		for (IMXMLItem item : toRemove)
		{
			item.remove();
			FXPUpdateStats.getInstance().transitionsDeleted++;
		}
		
		FXPUpdater.doneWithModel(project, baseModel);
	}
}
