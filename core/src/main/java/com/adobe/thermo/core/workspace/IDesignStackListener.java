// SHIM (owned by helper "ws"): members utils uses.
package com.adobe.thermo.core.workspace;

public interface IDesignStackListener
{
	void framePushed(IDesignStackFrame frame);
	void framePopped(IDesignStackFrame frame);
}
