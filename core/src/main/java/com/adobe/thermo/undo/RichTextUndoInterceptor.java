/*
 * Holds at most one text-editor UndoInterface. startIntercepting replaces any earlier target, and
 * stopIntercepting clears it. The package-private accessors return the target only while it says
 * it can undo or redo, and GlobalUndoRedoActions uses them both to route steps and to enable its
 * actions.
 */
package com.adobe.thermo.undo;

/**
 * Lets the art board's text editor take over Undo and Redo while it edits: when its interface can
 * undo (or redo), the global actions call it instead of the operation history.
 */
public class RichTextUndoInterceptor
{
	public interface UndoInterface
	{
		boolean canUndo();
		boolean canRedo();
		void undo();
		void redo();
	}

	private static final RichTextUndoInterceptor INSTANCE = new RichTextUndoInterceptor();
	private UndoInterface target;

	public static RichTextUndoInterceptor getInstance() { return INSTANCE; }

	public void startIntercepting(UndoInterface target) { this.target = target; }
	public void stopIntercepting() { target = null; }

	/** The interface that takes undo now, or null. */
	UndoInterface undoTarget() { return target != null && target.canUndo() ? target : null; }
	/**
	 * Checked on every call, so the answer follows the editor's state at that moment.
	 */
	UndoInterface redoTarget() { return target != null && target.canRedo() ? target : null; }
}
