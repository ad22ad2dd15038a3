package com.adobe.thermo.fxpupdate;

import com.adobe.flexbuilder.project.IFlexBasedProject;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.exportimport.library.AssetDescriptor;
import com.adobe.flexide.exportimport.library.AssetRenameRefactoring;
import com.adobe.flexide.exportimport.library.ComponentLibraryUtils;

import java.util.Collection;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.ltk.core.refactoring.PerformRefactoringOperation;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;

/*
 * Renames files whose names contain commas. A new unused name is picked and the
 * asset rename refactoring is used so that references to the asset are updated too.
 */
public class AssetNameCleaner
{

	// this is the pattern we're looking for.
	private static Pattern BAD_CHARS = Pattern.compile(","); 
	
	// the way we fix a bad character
	private static String BAD_CHAR_REPLACEMENT = "_";
	
	/**
	 * Each file whose name contains a comma is renamed and counted once.
	 */
	public static void update(IFlexBasedProject project)
	throws CoreException
	{
		Collection<IFile> files = UpdateUtils.getFilesInProject(project.getProject());
		
		for (IFile f : files)
		{
			if (BAD_CHARS.matcher(f.getName()).find())
			{
				if (fixFileName(f))
					FXPUpdateStats.getInstance().assetsRenamed++;
			}
		}
	}
	
	private static boolean fixFileName(IFile badFile)
	throws CoreException
	{
		// Every comma becomes an underscore, so "a,b.png" becomes "a_b.png".
		String newName = BAD_CHARS.matcher(badFile.getName()).replaceAll(BAD_CHAR_REPLACEMENT);
		
		IPath newPath = badFile.getFullPath().removeLastSegments(1).append(newName);
		IFile newFile = badFile.getWorkspace().getRoot().getFile(newPath);
		// If that name is taken, keep asking nextName for another candidate until one does not
		// exist, so the rename never lands on an existing file.
		while (newFile.exists())
		{
			newPath = ComponentLibraryUtils.nextName(newPath);
			newFile = badFile.getWorkspace().getRoot().getFile(newPath);
		}
		
		AssetRenameRefactoring r = new AssetRenameRefactoring();
		
		// Source and destination are full workspace paths.
		r.setSource(new AssetDescriptor(badFile.getFullPath(), true));
		r.setDestination(new AssetDescriptor(newPath, true));
		
		PerformRefactoringOperation op = new PerformRefactoringOperation(r, 6);
		op.run(new NullProgressMonitor());
		
		RefactoringStatus status = op.getConditionStatus();
		if (status != null && status.hasFatalError())
		{
			// a file that can't be renamed is left as it is and not counted
			GlobalLog.log("Can't rename " + badFile.getFullPath() + ": " + status.getMessageMatchingSeverity(RefactoringStatus.FATAL));
			return false;
		}
		return true;
	}
}
