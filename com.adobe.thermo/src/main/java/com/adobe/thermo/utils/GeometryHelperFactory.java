/*
 * A factory plugged into MXMLDocument that builds onscreen and offscreen geometry helpers through
 * GeometryManager and disposes of them asynchronously. Each creation also registers a new
 * MXMLDocumentCacheClearer for the document, so an artboard refresh clears that document's
 * helpers.
 */
package com.adobe.thermo.utils;

import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexide.mxml.core.document.MXMLDocument;
import com.adobe.thermo.geometry.GeometryManager;

import org.eclipse.swt.widgets.Display;

final class GeometryHelperFactory implements 
           com.adobe.flexide.mxml.core.document.MXMLDocument.IGeometryHelperFactory
{

	public void disposeGeometryHelper(Object geometryHelper) 
	{
        Display display = Display.getCurrent();
        // Display.getCurrent is null off the UI thread, so disposal is skipped there, as it is for
        // a null helper.
        if (geometryHelper == null || display == null)
            return;

        // Dispose asynchronously, outside of the current call stack.
        display.asyncExec(new DisposeGeometryHelperTask(
                      GeometryHelperFactory.this, 
                      geometryHelper));
	}

	public Object createOnscreenGeometryHelper(IStatefulMXMLModel model, MXMLDocument doc) 
	{
		// Each call registers another clearer, one per helper created.
		new GeometryChecker.MXMLDocumentCacheClearer(doc);
		return GeometryManager.newOnscreenGeometryHelper(model);
	}

	public Object createOffscreenGeometryHelper(IBaseMXMLModel model, MXMLDocument doc)
	{
		new GeometryChecker.MXMLDocumentCacheClearer(doc);
		// The offscreen path receives a base model and wraps it in a stateful model before
		// building the helper.
		IStatefulMXMLModel statefulModel = StatefulMXMLModelFactory.getStatefulModel(model);
		return GeometryManager.newOffscreenGeometryHelper(statefulModel);	
	}
	
}
