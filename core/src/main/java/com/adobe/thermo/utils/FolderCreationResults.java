/*
 * Both fields are public and final, set once by the constructor, so a result cannot change after
 * it is handed out.
 */
package com.adobe.thermo.utils;

import org.eclipse.core.resources.IFolder;

/** A folder looked up or made on the way, and whether this call created it. */
public class FolderCreationResults
{
	public final IFolder folder;
	public final boolean wasCreated;

	public FolderCreationResults(IFolder folder, boolean wasCreated)
	{
		this.folder = folder;
		this.wasCreated = wasCreated;
	}
}
