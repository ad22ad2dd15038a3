// SHIM (owned by helper "ws"): members utils uses.
package com.adobe.thermo.core.workspace;

public interface IDesignStack
{
	void addListener(IDesignStackListener listener);
	void removeListener(IDesignStackListener listener);
}
