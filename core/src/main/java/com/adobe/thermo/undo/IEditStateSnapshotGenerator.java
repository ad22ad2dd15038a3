/*
 * Declares one callback whose result is a Runnable; ThermoEditStateMemento keeps such Runnables in
 * a list and runs them in order.
 */
package com.adobe.thermo.undo;

/**
 * Takes a snapshot of some edit state (a selection, say) when an undo transaction begins and
 * ends; running the snapshot restores that state after an undo or redo.
 */
public interface IEditStateSnapshotGenerator
{
	Runnable takeSnapshot();
}
