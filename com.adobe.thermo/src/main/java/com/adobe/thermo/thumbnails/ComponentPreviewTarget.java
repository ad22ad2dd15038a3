/*
 * Describes a preview render of one component: it renders a fixed item through the component
 * offscreen context (index 1), ignores the model passed to getNode, and has no state, so UI state
 * changes never dirty it.
 */
package com.adobe.thermo.thumbnails;

import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;

public class ComponentPreviewTarget implements IThumbnailTarget {
	/**
	 * Returning the argument itself makes ThumbnailModel.getSurface render through the shared
	 * offscreen surface of this context.
	 */
	public IMXMLModel getModel(IStatefulMXMLModel offscreenModel) {
		return offscreenModel;
	}

	public boolean isDirtiedWhenUIStateChanges() {
		return false;
	}
	
	public int getOffscreenContextIndex() {
		return IRequestQueueSupport.componentOffscreenContextIndex;
	}
	
	public String getComponentId() {
		return componentId;
	}

	public IMXMLItem getNode(IStatefulMXMLModel offscreenModel) {
		return item;
	}

	public String getState() {
		return null;
	}
	
	public ComponentPreviewTarget(String inComponentId, IMXMLItem inItem) {
		componentId = inComponentId;
		item = inItem;
	}
	
	private final String componentId;
	private final IMXMLItem item;
}
