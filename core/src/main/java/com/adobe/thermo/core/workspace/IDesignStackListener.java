/*
 * Told after a frame is pushed onto or popped off the design stack.
 */
package com.adobe.thermo.core.workspace;

public interface IDesignStackListener
{
	void framePushed(IDesignStackFrame frame);
	void framePopped(IDesignStackFrame frame);
}
