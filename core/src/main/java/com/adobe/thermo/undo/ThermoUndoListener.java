/*
 * Singleton that wraps a fresh snapshot from every registered generator in a memento of the given
 * type.
 */
package com.adobe.thermo.undo;

/** Hands out mementos of the current edit state. */
public class ThermoUndoListener
{
	private static final ThermoUndoListener INSTANCE = new ThermoUndoListener();
	public static ThermoUndoListener getInstance() { return INSTANCE; }

	public ThermoEditStateMemento makeMemento(ThermoEditStateMemento.TYPE type) { return new ThermoEditStateMemento(type, ThermoUndoSystem.getInstance().snapshot()); }
}
