package com.adobe.thermo.geometry;

import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexide.designitems.modeltree.IItemFilter;

import java.util.HashMap;
import java.util.Map;

/**
 * class for caching geometry helpers
 * so they are reused for the same model
 * 
 *  NB: instances of this class should be disposed
 */
public class GeometryHelperCache {

	/**
	 * Each model gets one onscreen and one offscreen helper, created on first request and reused
	 * until dispose().
	 */
	private final Map<IMXMLModel , IGeometryHelper> onscreenCache = new HashMap<IMXMLModel,IGeometryHelper>();	
	private final Map<IMXMLModel , IGeometryHelper> offscreenCache = new HashMap<IMXMLModel,IGeometryHelper>();	

	private final Map<IMXMLModel , IItemFilter> filterCache = new HashMap<IMXMLModel,IItemFilter>();	
	
	private boolean isDisposed = false;
	
	/**
	 * @param model the model
	 * by default returns an onscreen geometry helper
	 */
	public IGeometryHelper getGeometryHelper(IMXMLModel model){		
		return getGeometryHelper(model, false /*offscreen*/);
	}
	
	/**
	 * @param model the model
	 * @param offscreen whether an offscreen geometry helper is wanted
	 */
	public IGeometryHelper getGeometryHelper(IMXMLModel model, boolean offscreen){
		assert !isDisposed;
		
		IGeometryHelper ret = null;
		
		
		if (!offscreen ) {
			if (!onscreenCache.containsKey(model)){
				// The filter is read only when the onscreen helper is created, and is null if none
				// was registered. Offscreen helpers never get a filter.
				IItemFilter filter= filterCache.get(model);
				
				onscreenCache.put( model,	GeometryManager.newOnscreenGeometryHelper(model, filter));								 
			}
			ret = onscreenCache.get(model);
		} else {
			if (!offscreenCache.containsKey(model)){
				offscreenCache.put( model,	
									GeometryManager.newOffscreenGeometryHelper(model));								 
			}			
			ret =  offscreenCache.get(model);
		}
		
		return ret;
	}
	
	/**
	 * Register the filter before the first onscreen helper for this model is requested, and only
	 * once per model. A filter added later would never reach the cached helper.
	 */
	public void addItemFilter(IMXMLModel model, IItemFilter filter) {
		//if the geohelper has already been instantiated, but before 
		// the filter was added we have big trouble
		assert !onscreenCache.containsKey(model);
		assert !filterCache.containsKey(model);
		filterCache.put(model , filter);
	}
	
	
	/**
	 * Disposes every cached helper. Calling this twice, or getGeometryHelper afterwards, trips the
	 * asserts.
	 */
	public void dispose(){
		assert !isDisposed;
		
		for (IGeometryHelper gh : onscreenCache.values()) {
			gh.dispose();			
		}
		onscreenCache.clear();
				
		for (IGeometryHelper gh : offscreenCache.values()) {
			gh.dispose();			
		}
		offscreenCache.clear();

		filterCache.clear();
		
		isDisposed = true;
	}
	
}
