package com.adobe.thermo.thumbnails;

import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexide.designitems.surface.DesignSurface;
import com.adobe.thermo.artboard.ArtBoardPart;

interface IRequestQueueSupport {
	/**
	 * Context indexes are slots in ThumbnailModel's offscreen model and surface arrays, which are
	 * sized by numOffscreenContexts, so every index must stay below it. Slot 0 is document
	 * thumbnails; slot 1 is component previews.
	 */
	static final int numOffscreenContexts = 2;
	static final int thumbnailOffscreenContextIndex = 0;
	static final int componentOffscreenContextIndex = 1;
	
	/**
	 * Predecessor to getArtboardAndSetup. Use for context-sensitive logic where it's better to
	 * not setup than to setup.
	 * 
	 * @return Return the current artboard instance, if any. Returns null if there is none.
	 */
	ArtBoardPart getCurrentArtboard();
	
	/**
	 * Return the current artboard instance. Setup the artboard for use here if necessary.
	 * 
	 * @return The current artboard, or null if there is none.
	 */
	ArtBoardPart getArtboardAndSetup();
	
	DesignSurface getSurface(IThumbnailTarget target);
	IStatefulMXMLModel getOffscreenModel(IThumbnailTarget target);
	IStatefulMXMLModel getWatchedModel();
}
