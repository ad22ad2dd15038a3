/*
 * Strips items in private tool namespaces from every MXML file in the project. The namespace sets
 * are static and are filled once, on the first update call that finds the private set empty. For
 * each file the base model is opened and a Visitor walks it, queuing items whose namespace is
 * private. The queued items are then removed inside one edit batch and counted in
 * privateItemsRemoved before the model is handed back.
 */
package com.adobe.thermo.fxpupdate;

import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.project.IFlexBasedProject;
import com.adobe.flexbuilder.util.logging.GlobalLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

public class FXPPrivateMetaDataCleaner
{
	public static void update(IFlexBasedProject project)
	throws CoreException, ModelEditException
	{
		if (privateNamespaces.isEmpty())
		{
			init();
		}
		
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
			ModelUtils.visit(baseModel.getRootItem(), visitor);
			
			// Removal waits until the walk is over, so the model is not changed under the visitor.
			for (IDesignItem item : visitor.toDelete)
			{
				item.remove();
				
				FXPUpdateStats.getInstance().privateItemsRemoved++;
			}	
		}
		finally
		{
			// The batch is ended even if a removal throws; doneWithModel is then skipped because
			// the exception leaves the method.
			baseModel.endEditBatch();
		}
		
		FXPUpdater.doneWithModel(project, baseModel);
	}
	
	static class Visitor implements IDesignModel.IDesignModelVisitor2
	{
		public VisitResult visit(IDesignItem item)
		{
			VisitResult ret = VisitResult.Continue;
			
			if (isPrivate(item))
			{
				// The children of a queued item are not visited, so nothing under it is queued as
				// well.
				ret = VisitResult.SkipChildren;
			
				toDelete.add(item);
			}
			
			return ret;
		}

		public boolean wantPrivateTags()
		{
			return true;
		}

		// end IDesignModelVisitor2 implementation
		
		private boolean isPrivate(IDesignItem item)
		{
			XMLName name = item.getName();
			
			String namespace = name.getXmlNamespace();
						
			boolean ret = privateNamespaces.contains(namespace);
			
			// A namespace is logged only when it is non-empty, contains http: or library:, and is
			// either in both sets or in neither; for example an http namespace listed in neither
			// set is logged and its items are kept.
			boolean isOk = namespace.equals("") ||
			(!(namespace.contains("http:") || namespace.contains("library:")))
			|| ret != okNamespaces.contains(namespace);
			
			if (!isOk)
			{
				GlobalLog.logFatal("fxp updater skipped namespace: " + namespace);
			}
			
			return ret;
		}
		
		public List<IDesignItem> toDelete = new ArrayList<IDesignItem>();
	}

	private static void log(String str)
	{
		System.out.println("FXPPrivateCleaner: " + str);
	}
	
	private static void init()
	{
		privateNamespaces.add("http://ns.adobe.com/ai/2009"); // illustrator import
		privateNamespaces.add("http://ns.adobe.com/ai/2008"); // illustrator import
		privateNamespaces.add("http://ns.adobe.com/flame/2008"); // fireworks import
		privateNamespaces.add("http://ns.adobe.com/ate/2009"); // ate artboard
		privateNamespaces.add("http://ns.adobe.com/flamingo/apd"); // apd doc
		
		// i'm only sure about these
		okNamespaces.add("library://ns.adobe.com/flex/spark");
		okNamespaces.add("http://ns.adobe.com/mxml/2009");
		okNamespaces.add("http://ns.adobe.com/fxg/2008/dt");
		okNamespaces.add("http://ns.adobe.com/flashcatalyst/2009");
		okNamespaces.add("library://ns.adobe.com/flex/mx");
}
	
	private static Set<String> privateNamespaces = new HashSet<String>(); 

	private static Set<String> okNamespaces = new HashSet<String>(); 
}
