/*
 * One entry of the design stack: a stateful model paired with the instance edited in place, a
 * display name, an offscreen flag and the model's selection manager.
 */
package com.adobe.thermo.core.workspace;

import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.ISelectionManager;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;

/** One document on the design stack. */
public interface IDesignStackFrame
{
	IStatefulMXMLModel getModel();
	/** The item of the frame below that is edited in place in this frame; null for the document. */
	IComponentInstance getInstance();
	String getName();
	/** Offscreen frames are laid out but not shown. */
	boolean isOffscreen();
	ISelectionManager getSelectionManager();
}
