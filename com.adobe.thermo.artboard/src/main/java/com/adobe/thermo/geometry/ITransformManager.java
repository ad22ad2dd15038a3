package com.adobe.thermo.geometry;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulComponentInstance;
import com.adobe.flexide.designitems.surface.Commander;
import com.adobe.flexide.designitems.utils.FloatPoint;
import com.adobe.flexide.designitems.utils.FloatRectangle;
import com.adobe.flexide.designitems.utils.ItemUtils;

import java.awt.geom.AffineTransform;
import java.util.List;
import java.util.Map;

public interface ITransformManager {
	
	/**
	 * Plain holder of the viewport and artboard rectangles for centerItem and centerModel. Its
	 * public fields stay null unless set.
	 */
	class InsertArea {
		public FloatRectangle viewportBounds;
		public FloatRectangle artBoardBounds;
	}
	
	public abstract String getFlattenedPoints(IComponentInstance instance, String prop);
	
	public abstract Map<String, Double> getFXGGeometry(IMXMLItem item) throws Exception ;
	
	public abstract Map<String, Double> getNaturalSize(IMXMLItem item);
	
	public abstract FloatRectangle getVisualBounds(IMXMLItem item) ;
	
	public abstract Commander.DoublePoint getWidthHeight( IMXMLItem item ) ;
	
	public abstract List<Map<String, FloatRectangle>> getVisualBoundsInAllStates(IStatefulComponentInstance ...instances);
	
	/**
	 * Offsets are keyed by instance, so each instance in the model gets at most one offset.
	 */
	public abstract void applyScreenPositionOffsets(IMXMLModel model , Map<IComponentInstance , Commander.DoublePoint> offsets) throws ModelEditException;

	public abstract void centerItem( InsertArea area , IMXMLItem item) throws ModelEditException ;
	
	public abstract void centerModel(InsertArea area) throws ModelEditException;

	public abstract void offsetVisualBounds(IComponentInstance instance,
			Commander.DoublePoint newPos, Commander.DoublePoint newSize) throws ModelEditException;

	public abstract void rotate(IComponentInstance instance , double degree) throws ModelEditException;
	
	/**
	 * The overload without requireNormalize leaves that choice to the implementation.
	 */
	public abstract void rotate(IComponentInstance instance , double degree , boolean requireNormalize) throws ModelEditException;
	
	public abstract void setActualPosition(IComponentInstance instance, Double x , Double y) throws ModelEditException;
	
	/**
	 * The overload without requireNormalize leaves that choice to the implementation.
	 */
	public abstract void setActualPosition(IComponentInstance instance, Double x , Double y , boolean requireNormalize) throws ModelEditException;
	
	/**
	 * Width and height in the attribute and actual items dont match (eg paths)
	 * this forces width and height to match actual size.
	 * Must be used only when width and height properties are set and width and height properties dont match actual size
	 * 
	 */
	public abstract void forceActualSize(IComponentInstance instance, Double x , 
			Double y , boolean requireNormalize) throws ModelEditException;
	
	 /**
	  * Use this for the usual case. forceActualSize above is only for items whose width and height
	  * attributes differ from their actual size.
	  */
	 public abstract void setActualSize(IComponentInstance instance, Double x , 
			Double y , boolean requireNormalize) throws ModelEditException;
	 
	 public abstract IComponentInstance setStroke(IComponentInstance instance , 
			String pcolor, double weight, boolean requireNormalize) throws ModelEditException; 
	
	public abstract void setTransform(IComponentInstance instance, 
			AffineTransform t, boolean requireNormalize) throws ModelEditException;
	
	
	/**
	 * @param dx 
	 * @param dy
	 */
	public abstract void translateModel(double dx , double dy) throws ModelEditException;
	
	
	public abstract void setWidthHeight(IComponentInstance instance, Double x, Double y) throws ModelEditException;
	
	/**
	 * Moves take whole-number deltas, while resizes take double deltas.
	 */
	public abstract void moveItem(IComponentInstance instance , int dx , int dy , boolean requireTransformation) throws ModelEditException ;
	
	// If the user starts a resizing by the corner of a component/graphic the resizing must be implemented by setting 
	// both width and height properties.
	// If the user starts a resizing by the edge of a component/graphic the resizing must be implemented by setting  
	// width OR height.
	//
	// It is the job of the Transformation Manager to interact with the Layout Manager AKA NormalizeManager to ensure
	// that only the right width and height are set on the component/graphic that was resized.
	public abstract void cornerResize(IComponentInstance instance , double dx , double dy , String corner) throws ModelEditException ;
	
	/**
	 * A side resize takes a single delta because an edge drag changes only width or only height.
	 */
	public abstract void sideResize(IComponentInstance instance , double delta , String side) throws ModelEditException ;
	
	// When resize comes from resizeAll we need to translate in pre-transform coordinates. 
	// Corner and side resize do it in the resize itself
	public abstract void preTransformResize(IComponentInstance instance , double dx , double dy) throws ModelEditException ;
	
	public abstract void rotateItem(IComponentInstance instance , double angle) throws ModelEditException ;
	
	/**
	 * Returns the root size as strings. getRootWidthHeight returns it as a FloatPoint.
	 */
	public abstract ItemUtils.Size getRootWidthHeightAsStrings();
	
	public abstract FloatPoint getRootWidthHeight();
}
