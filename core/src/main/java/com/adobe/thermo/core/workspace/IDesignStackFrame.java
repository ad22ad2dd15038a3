// SHIM (owned by helper "ws"): members utils uses.
package com.adobe.thermo.core.workspace;

import com.adobe.flexbuilder.mxmlmodel.ISelectionManager;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;

public interface IDesignStackFrame
{
	IStatefulMXMLModel getModel();
	ISelectionManager getSelectionManager();
}
