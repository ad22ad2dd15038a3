// SHIM (owned by helper "ws"): members utils uses.
package com.adobe.thermo.core.workspace;

public interface IDesignStackListener2 extends IDesignStackListener
{
	void frameAboutToPop(IDesignStackFrame frame);
}
