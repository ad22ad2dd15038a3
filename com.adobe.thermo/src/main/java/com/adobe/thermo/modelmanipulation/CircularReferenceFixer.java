package com.adobe.thermo.modelmanipulation;

import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.util.GraphUtil;
import com.adobe.flexbuilder.util.Pair;
import com.adobe.thermo.core.workspace.WorkspaceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;

/**
 * Encapsulates logic related to the prevention of circular class references. (See also:
 * {@link ProjectClassReferenceGraph}).
 *
 */
public class CircularReferenceFixer {

	/**
	 * Eagerly created singleton, so the failure counter is shared by every caller.
	 */
	private static CircularReferenceFixer _instance = new CircularReferenceFixer();

	/**
	 * For unit testing, number of times we detected that a specific class reference reparenting was problematic.
	 */
	private int numFailuresForUnitTesting;

	public static CircularReferenceFixer getInstance() { return _instance; }
	private CircularReferenceFixer() {}
	
	/**
	 * Return list of items whose definition files are part of a circular class reference.
	 */
	public List<IInstance> findItemsInCycles(List<? extends IInstance> items) {
		assert items != null;
		List<IInstance> result = new ArrayList<IInstance>();
		
		// Built without hypothetical edges, so this finds cycles already present in the project's
		// class references.
		ProjectClassReferenceGraph graph = new ProjectClassReferenceGraph();
		
		for (IInstance item : items) {
			if (item instanceof IComponentInstance) {
				// Items whose visual definition is not a file in the project are skipped.
				IFile definition = WorkspaceManager.getInstance().getSkinHelper().getVisualDefinitionSourceInProject((IComponentInstance)item);
				if (definition != null && GraphUtil.hasCycleFrom(graph, definition)) {
					result.add(item);
					// Counted here as well as in wouldInsertionIntroduceCycles_2.
					numFailuresForUnitTesting++;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Visits each item's whole subtree, so nested component instances count as dependencies too.
	 * When no definition files are found, this returns false without building a graph.
	 */
	public boolean wouldReparentingIntroduceCycles(IMXMLModel destination, Collection<? extends IInstance> items) {
		ArrayList<IFile> defList = new ArrayList<IFile>();
		
		for (IInstance item : items) {
			item.visit(new ReferenceVisitor(defList));
		}

		if (defList.isEmpty()) {
			return false;
		}			
		
		return !wouldInsertionIntroduceCycles_2(destination, defList).isEmpty();
	}
	
	public boolean wouldInsertionIntroduceCycles(IMXMLModel destination, Collection<String> hypotheticalDependeeClassNames) {
	
		List<IFile> filesToCheck = new ArrayList<IFile>();
		
		for (String qname : hypotheticalDependeeClassNames) {
			// Class names that resolve to no file are dropped. If none resolve, the result is
			// false.
			IFile file = ModelUtils.getFileDefiningClass(destination.getContext(), qname);
			
			if( file != null)
				filesToCheck.add(file);	
		}		
		
		return !wouldInsertionIntroduceCycles_2(destination, filesToCheck).isEmpty();
	}
	
	public void resetFailuresForUnitTesting() {
		numFailuresForUnitTesting = 0;
	}
	/**
	 * Returns the count as a boxed Integer typed as Object.
	 */
	public Object getNumFailuresForUnitTesting() { return numFailuresForUnitTesting; }

	
	/**
	 * Checks whether making the given files dependencies of the destination file would create a circular
	 * reference. 
	 * 
	 * @param destination 
	 * 		Where the item would go, which is another file in the workspace environment.
	 * @param hypotheticalDependees
	 * 		Files that would be made dependencies of the destination file. 
	 * @return
	 * 		The files listed in hypotheticalDependees that would then be part of a cycle. May be empty.
	 */
	private Set<IFile> wouldInsertionIntroduceCycles_2(IMXMLModel destination, Collection<IFile> hypotheticalDependees) {
		assert destination != null;
		assert hypotheticalDependees != null;
		
		Set<IFile> result = new HashSet<IFile>();
		
		
		IFile dependant = destination.getTextProvider().getFile();
		assert dependant != null;
		
		Set<Pair<IFile, IFile>> hypotheticalDependencies = new HashSet<Pair<IFile,IFile>>();
		for(IFile dependee : hypotheticalDependees) {
			assert dependee != null;
			// Every hypothetical edge starts at the destination file, meaning the destination
			// would depend on the dependee.
			hypotheticalDependencies.add(new Pair<IFile, IFile>(dependant, dependee));
		}
		
		ProjectClassReferenceGraph graph = new ProjectClassReferenceGraph(hypotheticalDependencies);
		
		for(IFile dependee : hypotheticalDependees) {
			// A duplicate dependee appears once in the result but increments the counter once per
			// occurrence.
			if (GraphUtil.hasCycleFrom(graph, dependee)) {
				result.add(dependee);
				numFailuresForUnitTesting++;
			}
		}

		return result;
	}

	/**
	 * 
	 * Visits all elements of a subtree, and finds any component instances
	 * in it. Their definition files are appended to the given defList.
	 * 
	 *
	 */
	private class ReferenceVisitor implements IDesignModel.IDesignModelVisitor{
		
		private ArrayList<IFile> myDefList;
		public ReferenceVisitor(ArrayList<IFile> defList){
			myDefList = defList;
		}

		public void postVisit(IDesignItem item) {
			//nothing in postVisit
		}

		public void preVisit(IDesignItem item) {
			//if it's a componentInstance, store its defining file
			if(item instanceof IComponentInstance){
				IFile definition = WorkspaceManager.getInstance().getSkinHelper().getVisualDefinitionSourceInProject((IComponentInstance)item);
				
				// The same file can be added more than once when a definition is used repeatedly
				// in the subtree.
				if(definition != null)
					myDefList.add(definition);		
			}
		}
		
	}
}
