/*
 * Combines an asset rename or move from the original image path to the new path with the JPEG
 * compression of that image. The constructor turns both absolute file-system locations into
 * workspace paths for the inherited asset descriptors, and createChange wraps the inherited change
 * and a CompressImageChange in a single CompositeChange.
 */
package com.adobe.thermo.library;

import com.adobe.flexide.exportimport.library.AssetDescriptor;
import com.adobe.flexide.exportimport.library.AssetRenameRefactoring;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;

public class CompressImageRefactoring extends AssetRenameRefactoring
{
	private String assetPath = null;
	private double compressionValue = 0.0;
	private String newAssetFilePath;


	public CompressImageRefactoring(String newFilePath , String originalFilePath , double compressionValue)
	{
		this.assetPath = originalFilePath;
		this.compressionValue = compressionValue;
		this.newAssetFilePath = newFilePath;

		IPath srcAbsPath = new Path(assetPath);
		// Both locations must lie inside the workspace; otherwise getFileForLocation returns null
		// and getFullPath throws NullPointerException.
		IFile srcFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(srcAbsPath);
		IPath srcPath = srcFile.getFullPath();

		IPath destAbsPath = new Path(newAssetFilePath);
		IFile destFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(destAbsPath);
		IPath destPath = destFile.getFullPath();

		super.setSource(new AssetDescriptor(srcPath, true));
		super.setDestination(new AssetDescriptor(destPath, true));
		super.setMoveAssetState(false);
	}

	@Override
	public Change createChange(IProgressMonitor pm) throws CoreException,OperationCanceledException
	{
		CompositeChange cChange = new CompositeChange("CompressImageRefactoring");
		// CompositeChange performs its children in the order they are added, so the inherited
		// asset change runs before the compression.
		cChange.add(super.createChange(pm));
		cChange.add(new CompressImageChange(newAssetFilePath , assetPath, compressionValue));
		return cChange;
	}
}
