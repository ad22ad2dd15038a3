/*
 * Pairs a before or after marker with the restore Runnables taken at one moment. Only the undo
 * package can build one, and apply runs the Runnables in list order on the caller's thread.
 */
package com.adobe.thermo.undo;

import java.util.List;

/** The edit state (selection and the like) at one moment, as the snapshot generators record it; apply() restores it. */
public class ThermoEditStateMemento
{
	public enum TYPE { BEFORE_SNAPSHOT, AFTER_SNAPSHOT }

	private final TYPE type;
	private final List<Runnable> snapshots;

	ThermoEditStateMemento(TYPE type, List<Runnable> snapshots) { this.type = type; this.snapshots = snapshots; }
	public TYPE getType() { return type; }
	public void apply() { snapshots.forEach(Runnable::run); }
}
