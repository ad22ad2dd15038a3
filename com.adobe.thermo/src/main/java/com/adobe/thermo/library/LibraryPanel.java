/*
 * Hosts the library's Flash-based panel, and on first construction hooks two global listeners. A
 * perspective reset resets the library workspace. Refactoring changes about to run are scanned for
 * file moves, so the previews of moved files are cleared. The static flag makes later panel
 * instances skip registration, so each listener is added once.
 */
package com.adobe.thermo.library;

import com.adobe.flexide.refactoring.core.MoveFileChange;
import com.adobe.thermo.core.flashviews.FlashPanel;
import com.adobe.thermo.core.flashviews.FlashViewIds;
import com.adobe.thermo.derived.ResetPerspectiveAction;
import com.adobe.thermo.interfaces.LibraryFlexInterface;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.IUndoManager;
import org.eclipse.ltk.core.refactoring.IUndoManagerListener;
import org.eclipse.ltk.core.refactoring.RefactoringCore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPerspectiveDescriptor;

public class LibraryPanel extends FlashPanel {
	
	/**
	 * Resets the library workspace when the perspective is reset,
	 * and listens for refactoring changes that move files.
	 */
	public LibraryPanel() {
		// The reset and refactoring listeners are global, so they are registered only once.
		if (listenersRegistered) {
			return;
		}
		listenersRegistered = true;
		ResetPerspectiveAction.addListener(
			new ResetPerspectiveAction.IResetPerspectiveListener()
			{
				public void perspectiveReset(IPerspectiveDescriptor persp) {
					LibraryFlexInterface.getInstance().resetWorkspace();
				}
			}
		);
		// The first LibraryPanel instance registers the shared reset and refactoring listeners.
		RefactoringCore.getUndoManager().addListener(new RefactoringUndoListener());
	}
	
	/**
	 * The flag is static, so it is shared by all panel instances. It is never set back to false.
	 */
	private static boolean listenersRegistered = false;
	
	private static class RefactoringUndoListener implements IUndoManagerListener
	{

		public void aboutToPerformChange(IUndoManager undoManager, Change change) {
			handleChange(change);
		}

		private void handleChange(Change change)
		{
			// Composite changes are walked depth-first, so moves nested at any level are found.
			// The composite itself is still checked as a move afterwards.
			if( change instanceof CompositeChange )
			{
				for(Change subChange : ((CompositeChange)change).getChildren())
				{
					handleChange(subChange);
				}
			}
			if( change instanceof MoveFileChange )
			{
				MoveFileChange mchange = (MoveFileChange)change;
				// The source path is resolved to a workspace file so that its filesystem location
				// string can be passed to clearPreview.
				IResource file = ResourcesPlugin.getWorkspace().getRoot().getFile(mchange.getSourcePath());
				// Display.getCurrent returns null off a UI thread, so previews are cleared only
				// when the change runs on one.
				if (Display.getCurrent() != null)
				{
					LibraryFlexInterface.getInstance().clearPreview(file.getLocation().toString());
				}
			}
		}

		/**
		 * Only the before-change callback acts; this and the other callbacks do nothing.
		 */
		public void changePerformed(IUndoManager undoManager, Change change) {
		}

		public void redoStackChanged(IUndoManager undoManager) {
		}

		public void undoStackChanged(IUndoManager undoManager) {
		}
		
	}
	
	@Override
	protected int getViewID() {
		// The view ID is the position of the LibraryPanel constant in FlashViewIds.
		return FlashViewIds.LibraryPanel.ordinal();
	}

}
