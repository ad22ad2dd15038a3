/*
 * Extends the visual definition dependency graph with extra edges taken from a set of file pairs,
 * and caches MXML models per file. getNextNodes merges the base successors with the right side of
 * each pair whose left side matches the file. getModel fetches models from the workspace once per
 * file and reuses them on later calls from the same graph instance.
 */
package com.adobe.thermo.modelmanipulation;

import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.util.Pair;
import com.adobe.flexide.fcproject.utils.VisualDefinitionDependencyGraph;
import com.adobe.thermo.core.workspace.WorkspaceManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;

public class ProjectClassReferenceGraph extends VisualDefinitionDependencyGraph {
	public ProjectClassReferenceGraph() {
		// Starts with no extra edges, so the graph behaves like the base graph apart from model
		// caching.
		this(new HashSet<Pair<IFile, IFile>>());
	}
	
	public ProjectClassReferenceGraph(Set<Pair<IFile, IFile>> additionalDependencies) {
		// The set is stored, not copied here, so pairs the caller adds later are seen by
		// getNextNodes.
		this.additionalDependencies = additionalDependencies;
	}
	
	@Override
	public Collection<IFile> getNextNodes(IFile projectFile) {
		Collection<IFile> result = super.getNextNodes(projectFile);
		// Linear scan per call; for example the pair (A.mxml, B.mxml) makes getNextNodes(A.mxml)
		// also return B.mxml.
		for (Pair<IFile, IFile> dependency : additionalDependencies) {
			if (dependency.getLeft().equals(projectFile)) {
				// Adds to the collection returned by the base class, so that collection must be
				// modifiable.
				result.add(dependency.getRight());
			}
		}
		return result;
	}
	
	/**
	 * Returns the cached MXML model for a file, or null for non-MXML files.
	 */
	protected IBaseMXMLModel getModel(IFile file) {
		IPath path = file.getProjectRelativePath();
		String fileExtension = path.getFileExtension();
		// The check is case-sensitive and a file without an extension also yields null, so
		// "Main.MXML" gets no model.
		if (!"mxml".equals(fileExtension))
		{
    		return null; // MXML model only works on mxml files.
		}
		IBaseMXMLModel result = modelCache.get(file);
		// A null model is stored as null, and get then returns null again, so such files are
		// fetched from the workspace on every call.
		if (result == null) {
			result = WorkspaceManager.getInstance().getBaseModelForProjectFile(file);
			modelCache.put(file, result);
		}
		return result;
	}
	
	private final Set<Pair<IFile, IFile>> additionalDependencies;
	private final Map<IFile, IBaseMXMLModel> modelCache = new HashMap<IFile, IBaseMXMLModel>();
}
