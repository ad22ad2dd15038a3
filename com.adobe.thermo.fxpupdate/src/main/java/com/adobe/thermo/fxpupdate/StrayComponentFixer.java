package com.adobe.thermo.fxpupdate;

import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.project.IFlexBasedProject;
import com.adobe.flexbuilder.project.IFlexProject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

/**
 * Utility to deal with stray components that are no longer allowed.
 * 
 * Currently he removes all:
 * RichEditableText components that are not used as the textDisplay of a TextInput
 * DataGroup components that are not used as the dataGroup of a List
 * 
 * We have to fix up any id references left over from the code we removed by
 * zapping them.
 * 
 *
 */
public class StrayComponentFixer
{
	/**
	 * Identifies a removed component by its file and id. hashCode uses only the id, which stays
	 * consistent with equals because equal pairs always share an id.
	 */
	static class FileIdPair
	{
		public FileIdPair(IFile f, String s)
		{
			file = f;
			id = s;
		}
		public IFile file;
		public String id;
		
		@Override
		public boolean equals(Object o)
		{
			boolean ret = false;
			if(o instanceof FileIdPair)
			{
				FileIdPair fip = (FileIdPair)o;
				if(this.id.equals(fip.id) && this.file.equals(fip.file))
					ret = true;
			}
			return ret;
		}
		@Override
		public int hashCode()
		{
			return id.hashCode();
		}
	}
	/**
	 * Removes every stray RichEditableText and DataGroup, then removes components whose target
	 * binding names one of them. Only strays with an id are recorded, since nothing can reference
	 * a component without one.
	 */
	static void update(	IFlexBasedProject proj) throws Exception
	{
		assert(proj instanceof IFlexProject);
		Set<FileIdPair> removed = new HashSet<FileIdPair>();
		
		Collection<IComponentInstance> strays = getStrays(proj);
		for(IComponentInstance comp : strays)
		{
			if("spark.components.RichEditableText".equals(comp.getAsClass()))
				FXPUpdateStats.getInstance().richEditableTextRemovals++;
			else if("spark.components.DataGroup".equals(comp.getAsClass()))
				FXPUpdateStats.getInstance().dataGroupRemovals++;			
			
			// keep this around if there is an ID
			String id = comp.getID();
			if(id != null)
			{
				IFile file = comp.getModel().getTextProvider().getFile();
				FileIdPair fip = new FileIdPair(file, id);
				removed.add(fip);
			}
			
			comp.remove();		
			// For library projects, this saves the file's model after each removal.
			FXPUpdater.doneWithModel(proj, (IBaseMXMLModel)comp.getDesignModel());
		}
		fixReferences(removed, proj);
	}
	
	/**
	 * After a bunch of components have been removed, see if there are any
	 * other controls in the project that are referencing them.  If so, 
	 * the referencing components are removed.
	 * 
	 * @param removed
	 * @param proj
	 * @throws CoreException
	 * @throws ModelEditException
	 */
	static void fixReferences(Set<FileIdPair> removed, IFlexBasedProject proj) throws CoreException, ModelEditException
	{
		Collection<IFile> files = 
			UpdateUtils.getFilesInProjectWithExtension("mxml", proj.getProject());
		for(IFile file : files)
		{
			IBaseMXMLModel model = FXPUpdater.getBaseModel(proj, file);
			ReferenceFixVisitor vis = new ReferenceFixVisitor(file, removed);
			model.visit(vis);
			// Components are removed only after the visit ends, so the model is never changed
			// while it is being traversed.
			for(IComponentInstance comp : vis.reffs)
			{
				comp.remove();
				FXPUpdateStats.getInstance().targetRefsDeleted++;
			}
			FXPUpdater.doneWithModel(proj, model);
		}
	}
	
	/**
	 * Used to look for target references that referenced components we
	 * have since removed.
	 * 
	 *
	 */
	static class ReferenceFixVisitor implements IDesignModel.IDesignModelVisitor
	{
		private final IFile file;
		private final Set<FileIdPair> removed;

		public ReferenceFixVisitor(IFile f, Set<FileIdPair> r){ file = f; removed = r;}
		
		Collection<IComponentInstance> reffs = new ArrayList<IComponentInstance>();
		
		public void postVisit(IDesignItem item)
		{
		}

		public void preVisit(IDesignItem item)
		{
			if(item instanceof IComponentInstance)
			{
				IComponentInstance comp = (IComponentInstance)item;
				String target = comp.getPropertyStringValue("target");
				if(target != null)
				{
					// A target such as "{ myText }" yields "myText". The match is exact and scoped
					// to the same file, so references from other files are kept.
					int beginIndex = target.indexOf("{");
					int endIndex = target.lastIndexOf("}");				
					
					if((beginIndex >= 0) && (endIndex >= 0))
					{
						// get the middle, trim it and see if we match
						// one of our targets
						target = target.substring(beginIndex + 1, endIndex);
						target = target.trim();
						FileIdPair fip = new FileIdPair(file, target);
						if(removed.contains(fip))
							reffs.add(comp);
							
					}
				}
			}
			
		}
		
	}

	
	/**
	 * Collects strays file by file. RichEditableText is kept only in files whose host component is
	 * TextInput, and DataGroup only where it is List. In any other file, every instance is
	 * returned.
	 */
	static Collection<IComponentInstance> getStrays(	IFlexBasedProject proj ) throws Exception
	{
		Collection<IComponentInstance> ret = new ArrayList<IComponentInstance>();
		Collection<IFile> files = 
			UpdateUtils.getFilesInProjectWithExtension("mxml", proj.getProject());
		for(IFile file : files)
		{
			IBaseMXMLModel model = FXPUpdater.getBaseModel(proj, file);
			String hostClass = ModelUtils.getHostComponentClass(model);
			StrayFindVisitor vis = new StrayFindVisitor();
			model.visit(vis);
			if(!"spark.components.TextInput".equals(hostClass))
				ret.addAll(vis.textInputs);
			if(!"spark.components.List".equals(hostClass))
				ret.addAll(vis.dataGroups);
		}
		return ret;
	}
	
	static class StrayFindVisitor implements IDesignModel.IDesignModelVisitor
	{

        public StrayFindVisitor() {}
        
		public Collection<IComponentInstance> textInputs = new ArrayList<IComponentInstance>();
		public Collection<IComponentInstance> dataGroups = new ArrayList<IComponentInstance>();
		
		public void postVisit(IDesignItem item)
		{
		}

		public void preVisit(IDesignItem item)
		{
			if(item instanceof IComponentInstance)
			{
				IComponentInstance comp = (IComponentInstance)item;
				String cls = comp.getAsClass();
				if("spark.components.RichEditableText".equals(cls))
				{
					textInputs.add(comp);
				}
				else if("spark.components.DataGroup".equals(cls))
				{
					dataGroups.add(comp);
				}
			}
		}		
	}
}
