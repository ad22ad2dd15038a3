/*
 * Adds a before-pop callback, found by an instanceof check when the stack pops.
 */
package com.adobe.thermo.core.workspace;

/** Also told before a frame is popped, while it is still on the stack. */
public interface IDesignStackListener2 extends IDesignStackListener
{
	void frameAboutToPop(IDesignStackFrame frame);
}
