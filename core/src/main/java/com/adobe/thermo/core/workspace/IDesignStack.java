/*
 * A view of the design stack that lets callers inspect and pop frames and listen for pushes and
 * pops. Pushing is not part of this interface.
 */
package com.adobe.thermo.core.workspace;

import java.util.List;

import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;

/**
 * The documents being designed: frame 0 is the open document, each later frame an item of the frame
 * below it edited in place. The top frame is the one the art board shows.
 */
public interface IDesignStack
{
	/** A copy of the frames, bottom first. */
	List<IDesignStackFrame> getFrames();
	int size();
	boolean isEmpty();
	/**
	 * Gives the top frame without removing it; the implementation in WorkspaceManager returns null
	 * on an empty stack.
	 */
	IDesignStackFrame peek();
	IDesignStackFrame pop();
	/** The frame whose model is the given model or a view of the same base model, or null. */
	IDesignStackFrame getFrameForModel(IMXMLModel model);
	void addListener(IDesignStackListener listener);
	/** Listeners of higher priority are told first (addListener(l) is priority 0). */
	void addListener(IDesignStackListener listener, int priority);
	void removeListener(IDesignStackListener listener);
}
