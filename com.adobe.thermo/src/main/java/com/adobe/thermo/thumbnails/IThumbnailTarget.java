package com.adobe.thermo.thumbnails;

import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;

public interface IThumbnailTarget {
	/**
	 * @param offscreenModel The offscreen model of this target's context.
	 * 
	 * @return The model to render this thumbnail from. Typically, this is either the offscreen
	 * 		   model in the thumbnail model (used for static nodes) or a small dummy model
	 * 		   (used for state-specific properties).
	 */
	IMXMLModel getModel(IStatefulMXMLModel offscreenModel);
	
	/**
	 * Whether the request queue should mark this target as dirty when the UI state changes.
	 * Probably only true for per-state targets.
	 */
	boolean isDirtiedWhenUIStateChanges();
	
	/**
	 * Must be thumbnailOffscreenContextIndex or componentOffscreenContextIndex, because it indexes
	 * the offscreen arrays directly.
	 */
	int getOffscreenContextIndex();
	
	/**
	 * Get the node to render from the argument model.
	 */
	IMXMLItem getNode(IStatefulMXMLModel offscreenModel);
	
	/**
	 * May be null; ComponentPreviewTarget always returns null here.
	 */
	String getState();
}
