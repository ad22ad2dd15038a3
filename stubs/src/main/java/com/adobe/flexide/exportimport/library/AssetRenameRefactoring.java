// Stand-in for the host IDE's library export/import: renames or moves an asset and rewrites every
// reference to it (keeping each reference's form: source-absolute "/..." or relative to its file).
package com.adobe.flexide.exportimport.library;

import com.adobe.flexide.refactoring.core.MoveFileChange;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.Refactoring;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.TextFileChange;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.ReplaceEdit;

import java.util.LinkedHashMap;
import java.util.Map;

public class AssetRenameRefactoring extends Refactoring
{
	private AssetDescriptor mySource, myDestination;
	private boolean myMoveAsset = true;

	public void setSource(AssetDescriptor source) { mySource = source; }
	public void setDestination(AssetDescriptor destination) { myDestination = destination; }
	/** Whether the file itself is moved (false: only the references change, someone else makes the new file). */
	public void setMoveAssetState(boolean move) { myMoveAsset = move; }

	public String getName()
	{
		return "Rename Asset";
	}

	public RefactoringStatus checkInitialConditions(IProgressMonitor pm)
	{
		return mySource != null && mySource.getFile().exists() ? new RefactoringStatus() : RefactoringStatus.createFatalErrorStatus("The asset does not exist");
	}

	public RefactoringStatus checkFinalConditions(IProgressMonitor pm)
	{
		if (myDestination == null)
			return RefactoringStatus.createFatalErrorStatus("No new name");
		IFile dest = myDestination.getFile();
		boolean caseOnly = dest.getFullPath().toString().equalsIgnoreCase(mySource.getPath().toString());
		if (myMoveAsset && dest.exists() && !caseOnly)
			return RefactoringStatus.createFatalErrorStatus("A file " + dest.getFullPath() + " exists");
		return new RefactoringStatus();
	}

	public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException
	{
		CompositeChange result = new CompositeChange(getName());
		Map<IFile, TextFileChange> edits = new LinkedHashMap<IFile, TextFileChange>();
		for (AssetReferenceSearch.MatchOccurrence o : new AssetReferenceSearch(mySource).getOccurrences())
		{
			TextFileChange c = edits.get(o.file);
			if (c == null)
			{
				edits.put(o.file, c = new TextFileChange(o.file.getName(), o.file));
				c.setEdit(new MultiTextEdit());
			}
			c.addEdit(new ReplaceEdit(o.source.getStart(), o.text.length(), newReference(o)));
		}
		for (TextFileChange c : edits.values())
			result.add(c);
		if (myMoveAsset)
			result.add(new MoveFileChange(mySource.getPath(), myDestination.getPath()));
		return result;
	}

	/** The destination written as the reference was: "/path" from the source folder, else relative to the referencing file. */
	private String newReference(AssetReferenceSearch.MatchOccurrence o)
	{
		IPath dest = myDestination.getPath();
		if (o.text.startsWith("/"))
		{
			IPath src = o.file.getProject().getFolder("src").getFullPath();
			return "/" + (src.isPrefixOf(dest) ? dest.makeRelativeTo(src) : dest.makeRelativeTo(o.file.getProject().getFullPath())).toString();
		}
		return dest.makeRelativeTo(o.file.getParent().getFullPath()).toString();
	}
}
