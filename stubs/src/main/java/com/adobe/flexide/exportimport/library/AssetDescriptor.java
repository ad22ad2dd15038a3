// Stand-in for the host IDE's library export/import: an asset file of a project, embedded or linked.
package com.adobe.flexide.exportimport.library;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

public class AssetDescriptor
{
	private final IPath myPath;
	private final boolean myEmbedded;

	/** path: the asset's workspace path; embedded: references to it are (or are to be) @Embed(...) values. */
	public AssetDescriptor(IPath path, boolean embedded)
	{
		myPath = path;
		myEmbedded = embedded;
	}

	public IPath getPath() { return myPath; }
	public boolean isEmbedded() { return myEmbedded; }

	public IFile getFile()
	{
		return ResourcesPlugin.getWorkspace().getRoot().getFile(myPath);
	}
}
