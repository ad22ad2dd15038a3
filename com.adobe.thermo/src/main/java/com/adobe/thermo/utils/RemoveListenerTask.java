/*
 * A Runnable that detaches a cache-clearer listener from the current artboard part. A clearer
 * queues it for itself through asyncExec once its document is gone, so the removal runs after the
 * notification that triggered it.
 */
package com.adobe.thermo.utils;

import com.adobe.thermo.artboard.ArtBoardPart;

final class RemoveListenerTask implements Runnable
{
	final GeometryChecker.MXMLDocumentCacheClearer outer;
	private final GeometryChecker.MXMLDocumentCacheClearer listener;

	RemoveListenerTask(GeometryChecker.MXMLDocumentCacheClearer mxmlDocumentCacheClearer, 
	                   GeometryChecker.MXMLDocumentCacheClearer listener)
	{
		outer = mxmlDocumentCacheClearer;
		this.listener = listener;
	}

	public void run()
	{
		ArtBoardPart.getCurrentInstance().removeListener(listener);
	}
}
