// Stand-in for the host IDE's design model: told when an undo or redo begins, restores the edit state and ends.
package com.adobe.flexbuilder.designmodel;

public interface IThermoOperationHistoryListener
{
	enum States { UNDOREDO_BEGINNING, UNDOREDO_EDITSTATERESTORE, UNDOREDO_NONE }
	void undoRedoStateChanged(States state);
}
