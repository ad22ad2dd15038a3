/*
 * Keeps a private design surface for a stateful MXML model and hands out that surface's design and
 * geometry commanders. The constructor takes the model in stateful form, keeps the onscreen
 * preference and item filter, then calls refresh. refresh replaces any existing surface with a new
 * one sized like the current UI model and waits for it to load. dispose releases the surface and
 * drops the model, so the getters that read the surface work only between a refresh and dispose.
 */
package com.adobe.thermo.geometry;

import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.util.objtrack.ObjTracker;
import com.adobe.flexide.designitems.modeltree.IItemFilter;
import com.adobe.flexide.designitems.surface.DesignCommander;
import com.adobe.flexide.designitems.surface.GeometryCommander;
import com.adobe.thermo.models.UIModel;

/**
 * base class for geometry helpers
 *
 */
abstract class GeometryHelperBase implements IGeometryHelper {
	
	protected IStatefulMXMLModel myModel;	
	protected PrivateDesignSurface myDesignSurface;
	protected GeometryCommander myGeometryCommander;
	
	private boolean myTryUseOnscreenSurface;
	
	private IItemFilter myItemFilter;
		
	protected GeometryHelperBase( IMXMLModel model, boolean tryUseOnscreenSurface , IItemFilter itemFilter ){
		ObjTracker.track(this);
		
		assert model instanceof IStatefulMXMLModel;
		if ( model instanceof IBaseMXMLModel ) {
			// A base model is swapped for its stateful view here, so the cast below also holds for
			// it.
			model = StatefulMXMLModelFactory.getStatefulModel( (IBaseMXMLModel) model );
		}
		myModel = (IStatefulMXMLModel) model;
					
		myTryUseOnscreenSurface = tryUseOnscreenSurface;
		myItemFilter = itemFilter;
		refresh();
	}
	
	@Override
	public IItemFilter getItemFilter() {
		return myItemFilter;
	}
	
	
	
	@Override
	public void refresh() {		
		// The previous surface is disposed first, or each refresh would leave the old one
		// undisposed.
		if (myDesignSurface != null) {
			myDesignSurface.dispose();		
		}
		myDesignSurface = new PrivateDesignSurface( myModel , "Geometry", myTryUseOnscreenSurface , myItemFilter);
		
		myDesignSurface.matchSize( UIModel.getInstance().getCurrentMXMLModel() );	
		
		// Waits for loading and pending updates so the commander read below comes from a fully
		// loaded surface.
		myDesignSurface.waitForFXGLoadComplete();
		myDesignSurface.waitForUpdateComplete();
		
		myDesignSurface.hasOwnSurface();
		

		myGeometryCommander  = myDesignSurface.getSurface().getGeometryCommander();  
		
		
		if (myDesignSurface.hasOwnSurface() && myGeometryCommander.isGeometryOperationInProgress()) { 
			// a geometry operation is still pending on the own surface
			hashCode();
		}										
	}
	
	@Override
    public void dispose() {
		if (myDesignSurface != null) {		
			if (myDesignSurface.hasOwnSurface() && myGeometryCommander.isGeometryOperationInProgress()) { 
				// a geometry operation is still pending on the own surface
				hashCode();
			}
			myDesignSurface.dispose();				
		}
		myDesignSurface = null;		
		myModel = null;		
	}
	
	@Override
    public void waitForUpdateComplete() {
		myDesignSurface.waitForUpdateComplete();		
	}
	
	@Override
    public IMXMLModel getModel() {
		return myModel;		
	}
	
	@Override
    public DesignCommander getDesignCommander() {
		return myDesignSurface.getSurface().getCommander();
	}	
	
	@Override
    public GeometryCommander getGeometryCommander() {
		// Reads from the current surface, not from the field cached in refresh.
		return myDesignSurface.getSurface().getGeometryCommander();
	}
}
