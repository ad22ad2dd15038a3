/*
 * Builds file names and absolute file paths inside one workspace folder for imported assets, and
 * can either make a name unique against files already there or only clean it. The path builders
 * refresh the folder, derive a root name, then add the folder location and the extension, and
 * return the canonical file system path.
 */
package com.adobe.thermo.importnativeartwork.importer;

import com.adobe.flexide.fcproject.FCFilenames;

import java.io.IOException;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/*
 * Instance wrapper around the static FCFilenames helpers, bound to one folder.
 */
public class FilenameUtilsObject {
	IFolder myFolder;
	public FilenameUtilsObject(IFolder assetFolder){ myFolder = assetFolder; }
	/**
	 * Unlike the other methods, it passes the CoreException on to the caller instead of handling
	 * it.
	 */
	public String generateUniqueRoot(String fileName, String defaultName, String extension) throws CoreException{
		return FCFilenames.generateUniqueRoot(fileName, defaultName, extension,myFolder);
	}

	/**
	 * Does not look at the bound folder, so the name it returns may match a file that already
	 * exists.
	 */
	public String generateCleanRoot(String fileName,String defaultName, String extension) {
		return FCFilenames.generateCleanFilename(fileName,defaultName,extension);
	}

	/**
	 * The refresh makes files written to disk outside the workspace API visible before uniqueness
	 * is checked. For example, location /p/assets, root "logo1" and extension "png" give the
	 * canonical form of /p/assets/logo1.png. It returns "" instead of throwing on IO or core
	 * failures.
	 */
	public String generateUniquePath(String fileName,String defaultName, String extension) {
		try{
			// need to refresh workspace folder here
			myFolder.refreshLocal(IResource.DEPTH_INFINITE, null);
				String root = generateUniqueRoot(fileName,defaultName, extension);
			IPath path = myFolder.getLocation();
				path = path.addTrailingSeparator();
				path = path.append(root);
				path = path.addFileExtension(extension);
			return path.toFile().getCanonicalPath();
		}catch(IOException e){
			e.printStackTrace();
			return "";
		}catch(CoreException e){
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Same path building as generateUniquePath, but it uses the cleaned root without a uniqueness
	 * check, so it can point at an existing file. It returns "" on failure.
	 */
	public String generateCleanPath(String fileName,String defaultName, String extension) {
		try{
			// need to refresh workspace folder here
			myFolder.refreshLocal(IResource.DEPTH_INFINITE, null);
			String root = generateCleanRoot(fileName, defaultName, extension);			
			IPath path = myFolder.getLocation();
				path = path.addTrailingSeparator();
				path = path.append(root);
				path = path.addFileExtension(extension);
			return path.toFile().getCanonicalPath();
		}catch(IOException e){
			e.printStackTrace();
			return "";
		}catch(CoreException e){
			e.printStackTrace();
			return "";
		}
	
	}	
}
