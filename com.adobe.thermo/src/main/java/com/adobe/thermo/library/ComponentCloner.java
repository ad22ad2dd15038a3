/*
 * Copies the component files an MXML file uses so that it refers to the copies instead of the
 * originals. The constructor loads the file's private MXML model and walks it with CompFinder. A
 * component instance whose class resolves to a file gets that file copied once; the copy is walked
 * the same way, and the instance is switched to the copy's first top-level class. When the class
 * has no file, the files named by skinClass and itemRenderer are copied and the property is
 * rewritten. One original-to-copy map, shared by every nested walker, holds the results and stops
 * a file from being copied twice.
 */
package com.adobe.thermo.library;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.codemodel.definitions.IDefinition;
import com.adobe.flexbuilder.codemodel.project.IProject;
import com.adobe.flexbuilder.codemodel.tree.IFileNode;
import com.adobe.flexbuilder.designmodel.DesignModelManager;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.mxmlmodel.IBaseComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.undo.ThermoUndoFileAndDocManager;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;

public class ComponentCloner
{
	/**
	 * Maps each original file to its copy; every CompFinder gets this same map, so nested walks
	 * see earlier copies.
	 */
	private Map<IFile, IFile> fileMapping = new  HashMap<IFile, IFile>();
	
	public ComponentCloner(IFile compFile)
	{
		IBaseMXMLModel model = DesignModelManager.getPrivateMXMLModel(compFile);
		// All copying happens here, so by the time the constructor returns, the map is complete.
		model.visit(new CompFinder(fileMapping));
	}
	
	/***
	 * If the given compFile was dupicated as a part of this, returns the new duplicated IFile, otherwise,
	 * returns null.
	 */
	public IFile getNewDuplicatedFileForOldFile(IFile oldFile)
	{
		// Lookup is by original; a file whose copy failed has no entry and also gives null.
		return fileMapping.get(oldFile);
	}
	
	private class CompFinder implements IDesignModel.IDesignModelVisitor
	{
		private Map<IFile, IFile> fileMapping;
		public CompFinder(Map<IFile, IFile> map)
		{
			this.fileMapping = map;
		}
		
		public void preVisit(IDesignItem item)
		{
			if (item instanceof IComponentInstance)
			{
				String className = ((IComponentInstance) item).getAsClass();
				IFile compFile = ModelUtils.getDefinitionFile(((IComponentInstance)item).getModel().getContext(), className);
				assert WorkspaceManager.getInstance().getCurrentPartialCompatibilityManager().isCompatible(compFile);
				
				if (compFile != null)
				{
					// A file that is already a copy is never copied again.
					if (hasFileBeenRenamedInMap(compFile))
						return;
					// A file used by several instances is copied once; later instances reuse the
					// map entry.
					if (fileMapping.get(compFile) == null)						
						doDuplication(compFile, fileMapping);
					
					IFile newCompFile = fileMapping.get(compFile);
					// Only remap the component when its backing file was duplicated.
					if (newCompFile != null)
					{
                        // The copy is walked before the class switch, so components nested inside
                        // it are duplicated too.
                        IBaseMXMLModel model = DesignModelManager.getPrivateMXMLModel(newCompFile);
                        model.visit(new CompFinder(fileMapping));

                        String newClassName = null;
                        // Code-model queries run under the CMFactory lock object.
                        synchronized (CMFactory.getLockObject())
                        {
                            
	                        IProject project = CMFactory.getManager().getProjectForFile(newCompFile.getLocation());
	                        IFileNode myFileNode = project.findFileNodeInProject(newCompFile.getLocation());
	                        // The first IClass among the top-level definitions names the new
	                        // class; if there is none, newClassName stays null and the instance is
	                        // left as it was.
	                        IDefinition definitions[] = myFileNode.getAllTopLevelDefinitions(false, false);
	                        for (IDefinition def : definitions)
	                        {
	                            if (def instanceof IClass)
	                            {
	                                newClassName = def.getQualifiedName();
	                                break;
	                            }
	                        }
                        }
                        
                        if (newClassName != null)
                        {
	                        try 
	                        {
	                        	 // Don't care about the return value.
	                            ((IBaseComponentInstance)item).switchClass(newClassName, false);
	                            // Each switch is saved to the disk model straight away.
	                            DesignModelManager.saveDiskModel(item.getDesignModel());
	                        } 
	                        catch (Exception e) 
	                        {
	                            e.printStackTrace();
	                        }
                        }
					}
				}
				else
				{				
	    			// Reached when the class has no definition file; the skin and renderer files
	    			// the instance names are duplicated instead.
	    			if (((IComponentInstance)item).getProperty("skinClass") != null)
	        			duplicatePropertyFile("skinClass", (IComponentInstance)item);
	        		if (((IComponentInstance)item).getProperty("itemRenderer") != null)
	        			duplicatePropertyFile("itemRenderer", (IComponentInstance)item);
				}
			}
		}
	
		public void postVisit(IDesignItem item)
		{
			
		}
		
	    private void duplicatePropertyFile(String property, IComponentInstance item)
	    {
			// The property value is cast to String and resolved as a class name.
			IFile rendererFile = ModelUtils.getDefinitionFile(item.getModel().getContext(), (String)((IComponentInstance)item).getPropertyValue(property));
			if (rendererFile != null)
			{
				IFile newFile = null;
				if (hasFileBeenRenamedInMap(rendererFile))
					return;
				
				// Only a fresh copy is walked for nested components; an existing copy just gets
				// the property rewritten to point at it.
				if (fileMapping.get(rendererFile) == null)
					newFile = doDuplication(rendererFile, fileMapping);		
				else
				{						
					replaceDuplicatedItemProperty(property, item, fileMapping.get(rendererFile));
				}
				if (newFile != null)
				{					
	                IBaseMXMLModel model = DesignModelManager.getPrivateMXMLModel(newFile);
	                model.visit(new CompFinder(fileMapping));
	        			
					replaceDuplicatedItemProperty(property, item, newFile);
				}
			}    	
	    }
	    
	    // Looks in the list of map values to see if the file is already the result of a duplication.
	    // If it is, it isn't duplicated again.
	    private boolean hasFileBeenRenamedInMap(IFile file)
	    {
	    	return fileMapping.containsValue(file);
	    }
	    
		private void replaceDuplicatedItemProperty(String property, IComponentInstance item, IFile newFile)
		{
	        String newClassName = null;
	        synchronized (CMFactory.getLockObject())
	        {
	            IProject project = CMFactory.getManager().getProjectForFile(newFile.getLocation());
	            IFileNode myFileNode = project.findFileNodeInProject(newFile.getLocation());
	            
	            IDefinition definitions[] = myFileNode.getAllTopLevelDefinitions(false, false);
	            for (IDefinition def : definitions)
	            {
	                if (def instanceof IClass)
	                {
	                    newClassName = def.getQualifiedName();
	                    break;
	                }
	            }
	        }
	        try 
	        {
	            item.setProperty(property, newClassName);
                DesignModelManager.saveDiskModel(item.getDesignModel());
	        } 
	        catch (Exception e) 
	        {
	            e.printStackTrace();
	        }		
		}
		/**
		 * Returns the copy, or null when any step throws, in which case nothing is added to the
		 * map.
		 */
		private IFile doDuplication(IFile srcFile, Map<IFile, IFile> fileMapping)
		{
            try 
            {   
                IFile oldFile = srcFile;
                IPath srcAbsPath = srcFile.getLocation();
                
                IPath newPath = LibraryCommands.getUniqueName(srcAbsPath, "Copy", false); 
                srcFile.copy( newPath, true, new NullProgressMonitor());
                
                org.eclipse.core.resources.IProject curProj = UIModel.getInstance().getCurrentActionScriptProject().getProject();
                // Compute a relative path from the current project. Delete segments until prefix is found.
                srcAbsPath = srcAbsPath.makeUNC(true);
                // Leading segments are dropped until the project path is a prefix, or until no
                // segments are left. Example: /ws/Proj/src/a/B.mxml with project /Proj loses "ws",
                // then "Proj" is stripped and the file name removed, giving src/a plus newPath.
                while ( !curProj.getFullPath().isPrefixOf( srcAbsPath ) && srcAbsPath.segmentCount() > 0 )
                    srcAbsPath = srcAbsPath.removeFirstSegments( 1 );
                // Now just remove the length of the current project path, from the path, getting rid of the last segment of non-directory
                // (the actual file we're working with)
                IPath relativePath = srcAbsPath.removeFirstSegments( curProj.getFullPath().segmentCount() ).removeLastSegments(1).append(newPath);
                IFile newFile = curProj.getFile(relativePath);
                // Take care of the undo Manager state
                ThermoUndoFileAndDocManager.getInstance().makeFileAdditionUndoable(newFile, 0);
                // keep track of the original
                fileMapping.put(oldFile, newFile);
                return newFile;
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
            return null;	
		}
	}
}
