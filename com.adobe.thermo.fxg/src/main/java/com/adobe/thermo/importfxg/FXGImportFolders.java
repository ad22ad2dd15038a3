package com.adobe.thermo.importfxg;

import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.thermo.utils.FolderCreationResults;

import org.eclipse.core.resources.IFolder;

/**
 * Stores folder metadata for folders will be referenced during FXG Import
 * This class is used to pass these values between different functions in the importer
 */
public class FXGImportFolders {
	public IFolder mainGraphicsFolder;
	public boolean mainGraphicsFolderCreated;
	public IFolder mainImagesFolder;
	public boolean mainImagesFolderCreated;
	public IFolder rootAssetsFolder;
	public boolean rootAssetsFolderCreated;
	
	public FXGImportFolders(FolderCreationResults frRoot, FolderCreationResults frImage, FolderCreationResults frGraphic)
	{
			// Each FolderCreationResults argument must be non-null; its folder and wasCreated
			// fields are read directly.
			mainGraphicsFolder = frGraphic.folder;
			mainGraphicsFolderCreated = frGraphic.wasCreated;
			mainImagesFolder = frImage.folder;
			mainImagesFolderCreated = frImage.wasCreated;
			rootAssetsFolder = frRoot.folder;
			rootAssetsFolderCreated = frRoot.wasCreated;
			
			// Runs only when assertions are enabled; otherwise the folders are stored unchecked
			// and nothing is logged.
			assert sanity();
	}
	
	/**
	 * Requires all three folders to be non-null, with graphics and images as direct children of
	 * the root assets folder. On failure it logs a fatal error with a stack trace.
	 */
	private boolean sanity() 
	{
		boolean ret = false;
		// check to make sure that folder and files linked properly
		if(mainGraphicsFolder != null && mainImagesFolder != null && rootAssetsFolder != null &&
			mainGraphicsFolder.getParent().equals(rootAssetsFolder) &&
			mainImagesFolder.getParent().equals(rootAssetsFolder) 
		)
		{
			ret = true;
		}
		if(!ret)
		{
			GlobalLog.logFatal("bad folders in FXGImportFolders ctor", new Throwable() );
		}
		return ret;
	}
}
