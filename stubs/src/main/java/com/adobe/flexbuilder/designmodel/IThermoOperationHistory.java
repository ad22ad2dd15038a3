// Stand-in for the host IDE's design model: undo and redo of the document operation history, as listeners see them.
package com.adobe.flexbuilder.designmodel;

public interface IThermoOperationHistory
{
	/** What isInsideUndoRedo asks about: the edits only, or the edits and the edit-state restore after them. */
	enum Flag { EDIT, EDIT_AND_CONTEXT }
	void addThermoOperationHistoryListener(IThermoOperationHistoryListener listener);
	void removeThermoOperationHistoryListener(IThermoOperationHistoryListener listener);
	boolean isInsideUndoRedo(Flag flag);
}
