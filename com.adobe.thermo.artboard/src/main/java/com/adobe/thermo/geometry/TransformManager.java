package com.adobe.thermo.geometry;

import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.designmodel.IProperty;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IDesignLayer;
import com.adobe.flexbuilder.mxmlmodel.IInstanceHolder;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IState;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulComponentInstance;
import com.adobe.flexide.designitems.modeltree.IItemFilter;
import com.adobe.flexide.designitems.surface.Commander.DoublePoint;
import com.adobe.flexide.designitems.utils.FloatPoint;
import com.adobe.flexide.designitems.utils.FloatRectangle;
import com.adobe.flexide.designitems.utils.ItemUtils;
import com.adobe.flexide.designitems.utils.ItemUtils.Size;
import com.adobe.flexide.fcproject.FCConstraintChecker;
import com.adobe.flexide.fcproject.FCGeometryPropertyManager;
import com.adobe.thermo.geometry.ConstraintHeuristics.ConstraintHeuristicsRecord;
import com.adobe.thermo.geometry.PathHelper.CubicBezierSegment;
import com.adobe.thermo.geometry.PathHelper.PathSegment;
import com.adobe.thermo.geometry.PathHelper.QuadraticBezierSegment;
import com.adobe.thermo.geometry.PathHelper.Segment;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides methods for doing general transform operations.
 * <p>
 * This class should be considered protected to the geometry package, and so
 * should not be exposed to consumers of the API.
 * 
 * @see NormalizationManager
 * @see GeometryManager
 */
@SuppressWarnings("deprecation")
abstract class TransformManager extends NormalizationManager {

	/**
	 * Returns the path data scaled by the item's path data ratio.
	 * 
	 * <p>
	 * The path data is returned unchanged when the item has no width, height,
	 * constraints or scaling, or when the ratio is 1 in both directions.
	 * </p>
	 */
	public String getFlattenedPoints(IComponentInstance item, String pathData) {
		// Scaling is only considered when the item has an explicit width or height, has
		// constraints, or has scaleX or scaleY other than 1. Otherwise the path data comes back
		// untouched.
		if (item.getProperty("width") != null || item.getProperty("height") != null
				|| FCConstraintChecker.hasConstraints(item)
				|| FCGeometryPropertyManager.getProperty(item, "scaleX")!= 1.0
				|| FCGeometryPropertyManager.getProperty(item, "scaleY") != 1.0
			) {
			DoublePoint ratio = myGeometryCommander.calcPathDataRatio(item);
			// A null or empty path, or a ratio of exactly 1 on both axes, is returned as is
			// without decoding.
			if (null == pathData || 0 == pathData.length() || (ratio.x == 1.0 && ratio.y == 1.0))
				return pathData;
			List<Segment> list = PathHelper.decodePath(pathData);
			for (Segment copy : list) {
				// Each coordinate is multiplied by the ratio for its axis. With a ratio of (2,
				// 0.5), a point at (10, 20) becomes (20, 10). Control points are scaled the same
				// way as end points.
				if (copy instanceof PathSegment) {
					((PathSegment)copy).x *= ratio.x;
					((PathSegment)copy).y *= ratio.y;
				}
				if (copy instanceof CubicBezierSegment) {
					((CubicBezierSegment)copy).controlX *= ratio.x;
					((CubicBezierSegment)copy).controlY *= ratio.y;
					((CubicBezierSegment)copy).control2X *= ratio.x;
					((CubicBezierSegment)copy).control2Y *= ratio.y;
				}
				if ( copy instanceof QuadraticBezierSegment) {
					((QuadraticBezierSegment)copy).control1X *= ratio.x;
					((QuadraticBezierSegment)copy).control1Y *= ratio.y;
				}
			}
			// The path is re-encoded from the scaled segments, so its formatting may differ from
			// the input even when the values match.
			pathData = PathHelper.encodePath(list);
		}
		return pathData;
	}

	public Map<String, Double> getFXGGeometry(IMXMLItem item) throws Exception {
		return myGeometryCommander.getFXGGeometry(item);			
	}

	public Map<String, Double> getNaturalSize(IMXMLItem item) {
		return myGeometryCommander.getNaturalSize(item);
	}

	public FloatRectangle getVisualBounds(IMXMLItem item) {
		return myDesignSurface.getSurface().getCommander().getItemParentBounds(item);
	}
	

	// Get the final size, in the parent's coord space
	//	This is not exactly getVisualBounds() when rotated...
	//
	public DoublePoint getWidthHeight(IMXMLItem item) {
		return myDesignSurface.getSurface().getGeometryCommander().getItemWidthHeight(item);
	}
	
	
	/**
	 * Gather the visual bounds of the given items in every state of the model.
	 * Note that if a given item doesn't exist in a given state, no info is
	 * added for that state.
	 * 
	 * @param items the items of interest
	 */
	@SuppressWarnings("deprecation")
	public List<Map<String, FloatRectangle>> getVisualBoundsInAllStates(final IStatefulComponentInstance... items) {
		// An empty argument list returns an empty result without visiting any states.
		final List<Map<String, FloatRectangle>> result = new ArrayList<Map<String, FloatRectangle>>(items.length);
		if (items.length == 0) {
			return result;
		}
		
		// Allocate a map for each item.
		for (int i = 0; i < items.length; ++i) {
			// Every item must belong to this manager's model, because states are visited on
			// myModel only.
			assert(items[i].getModel() == myModel);
			result.add(i, new HashMap<String, FloatRectangle>());
		}

		ModelUtils.visitStates(myModel, null, false, true, new ModelUtils.IStateVisitor() {
			public void preVisitState(IState state) {
			}

			public void postVisitState(IState state) {
				// The surface must finish updating for this state before any bounds are read.
				waitForUpdateComplete();

				// Add the underlying item's bounds in every context where it
				// exists.
				//
				for (int i = 0; i < items.length; ++i) {
					// Items absent from a state get no entry for it, so the maps can have
					// different key sets.
					if (myModel.contains(items[i]))
						result.get(i).put(state.getStateName(),  getVisualBounds(items[i]));
				}
			}
		});

		return result;
	}
	
	/**
	 * Offsets are subtracted, so (5, -3) moves an item by (-5, +3). All moves share one batch, and
	 * fixup runs only after the batch ends and the surface has updated.
	 */
	public void applyScreenPositionOffsets(IMXMLModel model, Map<IComponentInstance, DoublePoint> offsets) throws ModelEditException{
		List<IComponentInstance> components = new ArrayList<IComponentInstance>();
		model.beginEditBatch();
		try {
			for (Map.Entry<IComponentInstance, DoublePoint> entry: offsets.entrySet()) {
				components.add(entry.getKey());
				DoublePoint offset = entry.getValue();
				GeometryManager.deltaScreenPosition(entry.getKey(), -offset.x, -offset.y);
			}
		} finally {
			model.endEditBatch();
		}
		waitForUpdateComplete();
		fixupComponents(components, true, false);
	}
	
	public void centerItem(ITransformManager.InsertArea insertArea, IMXMLItem item) throws ModelEditException {
		// Convenience method for centering a single item.
		ArrayList<IMXMLItem> items = new ArrayList<IMXMLItem>();
		items.add(item);
		centerItems(insertArea, items);
	}

	public void centerModel(ITransformManager.InsertArea insertArea) throws ModelEditException {
		// Convenience method for centering all top level items in the model
		ArrayList<IMXMLItem> topLevelItems = new ArrayList<IMXMLItem>();
		IMXMLModel model = getModel();
		findTopLevelItems(model.getRoot(),topLevelItems);
		// An empty model returns early; centerItems asserts that there is at least one item.
		if (0 == topLevelItems.size())
			return;
		centerItems(insertArea, topLevelItems);
	}

	// Moves the item's visual bounds by the origin offset, then adjusts its
	// anchored edges for the change in the parent's size.
	//
	public void offsetVisualBounds(IComponentInstance item, DoublePoint originOffset, DoublePoint parentSizeOffset) throws ModelEditException {

		assert GeometryManager.isValidForGeometryOperations(item);

		// Get the bounds before anything moves.
		//
		FloatRectangle bounds = getVisualBounds(item);


		// Shift the position
		//
		if (originOffset.x != 0.0 || originOffset.y != 0.0) {
			// The new position is the current visual origin minus the offset. Bounds x=100 with
			// offset x=20 gives 80. Fixup is off here because the anchors are adjusted next.
			DoublePoint p = new DoublePoint(bounds.x - originOffset.x, bounds.y - originOffset.y);
			setActualPosition(item, p.x, p.y, false);
		}

		// Shift the anchored edges.
		//
		if (parentSizeOffset != null)
			updateForParentBounds(item, parentSizeOffset.x, parentSizeOffset.y);
	}

	// Updates the anchor properties assuming that the parent's bounds changed by the specified deltas
	private void updateForParentBounds(IComponentInstance item, double widthOffset, double heightOffset) throws ModelEditException {

		String rightStr = item.getPropertyStringValue("right");
		String bottomStr = item.getPropertyStringValue("bottom");
		String hCenterStr = item.getPropertyStringValue("horizontalCenter");
		String vCenterStr = item.getPropertyStringValue("verticalCenter");
		
		// The right anchor takes precedence over horizontalCenter. If the parent grows 40 wide,
		// right 10 becomes 50, or horizontalCenter 0 becomes -20. The center moves by half the
		// delta with the opposite sign. A non-numeric string makes Float.valueOf throw
		// NumberFormatException.
		if (widthOffset != 0.0 && (rightStr != null || hCenterStr != null)) {
			if ( rightStr != null) {
				Float right = Float.valueOf(rightStr);
				item.setProperty("right", Double.valueOf(right.floatValue() + widthOffset));
			}
			else if (hCenterStr != null) {
				Float hCenter = Float.valueOf(hCenterStr);
				item.setProperty("horizontalCenter", Double.valueOf(hCenter.floatValue() - widthOffset/2));
			}
		}
		
		// Vertical handling mirrors the horizontal one: bottom takes the full delta, and
		// verticalCenter takes minus half of it.
		if (heightOffset != 0.0 && (bottomStr != null || vCenterStr != null)) {
			if ( bottomStr != null) {
				Float bottom = Float.valueOf(bottomStr);
				item.setProperty("bottom", Double.valueOf(bottom.floatValue() + heightOffset));
			}
			else if (vCenterStr != null){
				Float vCenter = Float.valueOf(vCenterStr);
				item.setProperty("verticalCenter", Double.valueOf(vCenter.floatValue() - heightOffset/2));
			}
		}
		
	}	

	/**
	 * Given a rotation and an item, set it's X,Y,R values appropriately.
	 * 
	 * @param item IComponentInstance to be rotated
	 * @param rotation double value representing the full rotation 
	 */
	public void rotate(IComponentInstance item, double rotation) throws ModelEditException {
		rotate(item, rotation, true);
	}


	/**
	 * Unlike rotate(), this does not round the angle, always rotates relatively and does not
	 * refresh the surface first. Fixup runs through GeometryManager.fixupChangedItems after the
	 * batch closes.
	 */
	public void rotateItem(IComponentInstance item, double rotation) throws ModelEditException {

		assert (GeometryManager.isValidForGeometryOperations(item));

		IMXMLModel model = item.getModel();
		model.beginEditBatch();
		try {
			Map<IMXMLItem, Map<String, Double>> results = myGeometryCommander.rotateObject(item, rotation, true);

			FCGeometryPropertyManager.setItemsProperties(results);
		} finally {
			model.endEditBatch();
		}

		// We must fixup as we could have anchored attributes
		//
		Collection<IComponentInstance> items = new ArrayList<IComponentInstance>();
		items.add(item);
		
		GeometryManager.fixupChangedItems(items);
	}

	/**
	 * Given a rotation and an item, set it's X,Y,R values appropriately.
	 * 
	 * @param item IComponentInstance to be rotated
	 * @param rotation double value representing the full rotation 
	 * @param fixup whether or not to fixup constraints as well
	 * 
	 * @see GeometryManager#fixupComponent
	 */
	public void rotate(IComponentInstance item, double rotation, boolean fixup) throws ModelEditException {

		// The rotation is rounded to whole degrees before anything else, so 45.6 becomes 46 and
		// 45.5 becomes 46.
		rotation = Math.round(rotation);
		assert (GeometryManager.isValidForGeometryOperations(item));

		// Lines are rotated relatively and their result rotation is kept as computed. Every other
		// item is rotated absolutely and its rotation is snapped back to the request below.
		boolean isRelative = item.isInstanceOf("spark.primitives.Line");

		IMXMLModel model = item.getModel();
		model.beginEditBatch();
		try {
			// Force the surface and the commander to catch up
			myDesignSurface.getSurface().refreshItemForGeometry(item);
			myGeometryCommander.validateNow(item);
			waitForUpdateComplete();

			Map<IMXMLItem, Map<String, Double>> results = myGeometryCommander.rotateObject(item, rotation, isRelative);

			// Translate the results back to what was requested; this should
			// be a small delta
			if (!isRelative) {
				for (Map<String, Double> r : results.values()) {
					Set< Map.Entry<String, Double> > s = r.entrySet();
					for (Map.Entry<String, Double> t : s) {
						if (t.getKey().equals("rotation")) {
							// The commander's rotation must be within 0.2 degrees of the requested
							// one, modulo 360, so 359.9 against 0 passes. It is then replaced by
							// the exact rounded request, so 89.97 is stored as 90.
							assert (getModuloDelta(t.getValue().doubleValue(), rotation, 360.0) < 0.2);
							r.put("rotation", rotation);
						}
					}
				}
			}
			FCGeometryPropertyManager.setItemsProperties(results);
		} finally {
			model.endEditBatch();
		}

		// We must fixup as we could have anchored attributes
		//
		if (fixup)
			fixupComponent(item, true, ItemUtils.isBasicLayoutGroup(item));
	}

	/**
	 * Set an items X,Y location as presented to the end user.
	 * <p>
	 * Calls setActualPosition(component, x, y, true).
	 * 
	 * @param component the component to move
	 * @param x the x location 
	 * @param y the y location 
	 * 
	 * @see #setActualPosition(IComponentInstance, Double, Double, boolean)
	 */
	public void setActualPosition(IComponentInstance component, Double x, Double y) throws ModelEditException {
		setActualPosition(component, x, y, true);
	}

	/**
	 * Set an items X,Y location as presented to the end user.
	 * <p>
	 * Called from {@link #setActualPosition(IComponentInstance, Double, Double)}.
	 * 
	 * @param component the component to move
	 * @param x the x location 
	 * @param y the y location 
	 * @param fixup whether or not to apply constraint fixup
	 */
	public void setActualPosition(IComponentInstance component, Double x, Double y, boolean fixup) throws ModelEditException {
		assert GeometryManager.isValidForGeometryOperations(component);

		// The commander computes the properties before the batch opens. Fixup then runs inside the
		// same batch.
		Map<String, Double> properties = myGeometryCommander.setActualPosition(component, x, y);
		component.getModel().beginEditBatch();
		try {
			FCGeometryPropertyManager.setProperties(component, properties);
			if (fixup)
				fixupComponent(component, true, false);
		} finally {
			component.getModel().endEditBatch();
		}	
	}	

	/**
	 * Set an items size as presented to the end user.
	 * <p>
	 * Calls {@link #setActualSize(IComponentInstance, Double, Double, boolean, boolean)}.
	 * 
	 * @param component the component to resize
	 * @param width the width value
	 * @param height the height value
	 * @param fixup whether or not to apply constraint fixup
	 */
	public void setActualSize(IComponentInstance component, Double width, Double height, boolean fixup) throws ModelEditException {
		setActualSize(component, width, height, fixup, false);

	}

	// Same as setActualSize, but forces the size when both width and height are given.
	public void forceActualSize(IComponentInstance component, Double width, Double height, boolean fixup) throws ModelEditException {
		setActualSize(component, width, height, fixup, true);
	}

	/**
	 * Inside a managed group, only a direct child may be resized, with at most one dimension and
	 * no fixup. Any other case asserts and, with assertions off, returns without changing
	 * anything.
	 */
	private void setActualSize(IComponentInstance component, Double width, Double height, boolean fixup, boolean force) throws ModelEditException {

		Map<IMXMLItem, Map<String, Double>> properties = null;

		boolean isChildOfManagedGroup = GeometryManager.isChildOfManagedGroup(component);


		if (GeometryManager.isDescendentOfManagedGroup(component)) {
			if (isChildOfManagedGroup && (height == null || width == null) && !fixup)
				;
			else {
				// Should never get here at this point - either we should filter it above, or else handle the nested group case.
				assert false;
				return;			
			}
		}

		// A single dimension cannot be forced, and the boolean passed to setItemDimension selects
		// height (true) or width (false).
		if (height != null && width == null) {
			assert (!force);
			properties = myGeometryCommander.setItemDimension(component, height, true);
		} else if (height == null && width != null) {
			assert (!force);
			properties = myGeometryCommander.setItemDimension(component, width, false);
		} else if (height != null && width != null) {

			// Do both as a batch; don't allow normalization in between.
			properties = myGeometryCommander.setItemDimensions(component, width, height, force);
		}

		// Properties stay null when both width and height are null, so the call does nothing.
		if (properties == null)
			return;
		
		component.getModel().beginEditBatch();
		
		Collection<IComponentInstance> components = new ArrayList<IComponentInstance>();
		
		try {

			for (Map.Entry<IMXMLItem, Map<String, Double>> entry : properties.entrySet()) {		
				IMXMLItem item = entry.getKey();
				if (item instanceof IComponentInstance) {
					Map<String, Double> props = entry.getValue();

					// If the child of a managed group, remove the x,y
					if (isChildOfManagedGroup) {
						Map<String, Double> subset = new HashMap<String, Double>();
						for (Map.Entry<String, Double> e : props.entrySet()) {
							if (!e.getKey().equals("x") && !e.getKey().equals("y"))
								subset.put(e.getKey(), e.getValue());
						}
						props = subset;
					}
					FCGeometryPropertyManager.setProperties((IComponentInstance) item, props);  
					components.add((IComponentInstance) item);
				}
			}
		} finally {
			component.getModel().endEditBatch();
		}

		// Fixup runs only after the edit batch has ended, so it sees the committed sizes.
		if (fixup)
			fixupComponents(components, true, false);
	}

	/**
	 * Given the specified width and height, set the width and height properties
	 * on the given item.
	 */
	public void setWidthHeight(IComponentInstance component, Double width, Double height) throws ModelEditException {

		assert (GeometryManager.isValidForGeometryOperations(component));

		Map<IMXMLItem, Map<String, Double>> m = myGeometryCommander.setWidthHeight(component, width, height);
		applyNewProperties(component.getModel(), m);
		waitForUpdateComplete();
	}

	/**
	 * Given a component and a width and height, sets the properties of the component.
	 * 
	 * @param component the component to resize
	 * @param width the new width
	 * @param height the new height
	 */
	public void preTransformResize(IComponentInstance component, double width, double height) throws ModelEditException {

		assert GeometryManager.isValidForGeometryOperations(component);

		// Fill in the relevant width and height properties
		//
		Map<IMXMLItem, Map<String, Double>> properties = myGeometryCommander.preTransformResize(component, width, height);

		// Apply the values, fixup as necessary.
		Collection<IComponentInstance> components = applyNewProperties(component.getModel(), properties);
		waitForUpdateComplete();
		fixupComponents(components, true, true);
	}

	/**
	 * Sets the properties of a given component.
	 * 
	 * @param component the component to resize
	 * @param width the new width
	 * @param height the new height
	 * @param anchor the corner being resized
	 */
	public void cornerResize(IComponentInstance component, double width, double height, String anchor) throws ModelEditException {
		assert GeometryManager.isValidForGeometryOperations(component);

		// Fill in the relevant width and height properties
		//
		Map<IMXMLItem, Map<String, Double>> properties = myGeometryCommander.cornerResize(component, width, height, anchor);

		Collection<IComponentInstance> components = applyNewProperties(component.getModel(), properties);
		// The surface must update before fixup so that constraints are fixed against the new
		// geometry.
		waitForUpdateComplete();
		fixupComponents(components, true, true);
	}

	/**
	 * Sets the properties of a given component.
	 * 
	 * @param component the component to resize
	 * @param size new size
	 * @param anchor the side being resized
	 */
	public void sideResize(IComponentInstance component, double size, String anchor) throws ModelEditException {
		assert GeometryManager.isValidForGeometryOperations(component);
		// Fill in the relevant width and height properties
		//
		Map<IMXMLItem, Map<String, Double>> properties = myGeometryCommander.sideResize(component, size, anchor);

		Collection<IComponentInstance> components = applyNewProperties(component.getModel(), properties);
		waitForUpdateComplete();
		fixupComponents(components, true, true);
	}

	/**
	 * Moves the specified item using the geometry commander.
	 * <p>
	 * This call immediately applies the changes to the model, and then (conditionally)
	 * calls {@link #fixupComponents(Collection, boolean, boolean)}.
	 */
	public void moveItem(IComponentInstance component, int dx, int dy, boolean fixup) throws ModelEditException {
		assert GeometryManager.isValidForGeometryOperations(component);

		Map<IMXMLItem, Map<String, Double>> properties = myGeometryCommander.moveItem(component, dx, dy);


		Collection<IComponentInstance> components = applyNewProperties(component.getModel(), properties);
		waitForUpdateComplete();
		if (fixup)
			fixupComponents(components, true, true);
	}


	/**
	 * Sets a stroke of a given component.
	 * <p>
	 * It is used to update the stroke of existing components, as well as to add
	 * or remove strokes.
	 * 
	 * @param component the component whose stroke is set
	 * @param strokeClass the stroke class, or null to keep the current stroke
	 * @param weight the stroke weight; a weight of zero or less removes the stroke
	 * @param fixup whether or not to apply constraint fixup
	 * @return the stroke element
	 * @throws ModelEditException
	 */
	public IComponentInstance setStroke(IComponentInstance component, String strokeClass, double weight, boolean fixup)
	throws ModelEditException {
		assert GeometryManager.isValidForGeometryOperations(component);

		// Returns null without touching the model when the component cannot carry a stroke.
		if (! component.isInstanceOf("spark.primitives.supportClasses.StrokedElement")) {
			// Should never be called on components that can't have strokes.  The caller is responsible for checking.
			assert (false);

			return null;
		}
		if (strokeClass != null) {
			assert (weight > 0.0);
		}

		// get the stroke property and weight;
		IComponentInstance element = null;
		double prevWeight = 0;

		final String prop = "stroke";

		IProperty propIP = component.getProperty(prop);
		if (propIP != null) {
			Object p2 = propIP.getValue();
			if ( p2 != null)
				element = (IComponentInstance) p2;
			if (element != null)
				prevWeight = FCGeometryPropertyManager.getProperty(element, "weight");
		}

		// If the weight changed, save and remove constraints AND reassert them
		// afterwards...
		//
		ConstraintHeuristicsRecord rec = null;
		List<IComponentInstance> componentAsList = null;

		// Constraints are saved and removed only when the weight actually changes, and they are
		// restored at the end. With no existing stroke, prevWeight is 0.
		if (prevWeight != weight) {
			componentAsList = new ArrayList<IComponentInstance>();
			componentAsList.add(component);
			rec = ConstraintHeuristics.saveAndRemoveConstraints(componentAsList, this);
		}

		if (strokeClass != null) {
			XMLName xmlTag = getModel().getNamespaceHelper().getTagForClass(strokeClass);
			// A new stroke element is created when there is none or when its tag differs from the
			// requested class. Otherwise the existing element is reused.
			if (element == null || !(element.getName().equals(xmlTag)) ) {
				// newPropertyValue throws ModelEditException
				element = (IComponentInstance) component.newPropertyValue(prop, xmlTag, 1);

				propIP = component.getProperty(prop);		
				assert (element != null && element.getName().equals(xmlTag));
			}
		}

		// Should never be too small - we should either have no stroke, or be visible.
		if (weight > 0.0) {
			assert element != null;
		} 


		// Set the weight, or remove the stroke.
		component.getModel().beginEditBatch();
		try {
			// A weight of zero or less removes the stroke property. A positive weight is clamped
			// to at least 1, so 0.5 is stored as 1.
			if (weight > 0) {
				FCGeometryPropertyManager.setProperty(element, "weight", Math.max(weight, 1.0));
			} else if (propIP != null)
				propIP.remove();

			// If prevWeight is odd and weight is even, mixup is true.
			//
			if (fixup) {
				// Mixup is true only when going from odd to even, for example 1 to 2. A previous
				// weight of 0, from having no stroke, counts as even, and a fractional weight like
				// 1.5 counts as odd.
				boolean prevIsEven = (prevWeight % 2.0) == 0.0;
				boolean weightIsEven = (weight % 2.0) == 0.0;
				boolean mixup = !prevIsEven && weightIsEven;
				fixupComponent(component, mixup, false);

			}
		} finally {
			component.getModel().endEditBatch();

		}

		// The surface must catch up with the new stroke before the saved constraints are
		// reasserted against its geometry.
		myDesignSurface.getSurface().refreshItemForGeometry(component);
		myGeometryCommander.validateNow(component);
		waitForUpdateComplete();

		if (componentAsList != null && rec != null)
			ConstraintHeuristics.restoreConstraints(componentAsList, rec, this);

		return element;		
	}

	/**
	 * Given a transformation matrix and a component, update the properties of the
	 * component to match.
	 * <p>
	 * Lines with a rotation and components with constraints are handled by the
	 * geometry commander; otherwise x, y and rotation are set directly.
	 * 
	 * @param item IComponentInstance to set a transform for
	 * @param transform the AffineTransform to set
	 * @param normalize whether or not to normalize on success
	 */
	@SuppressWarnings("fallthrough")
	public void setTransform(IComponentInstance item, AffineTransform transform, boolean normalize) throws ModelEditException {
		assert !GeometryManager.isChildOfManagedGroup(item);

		Map<String, Double> matrixMap = myGeometryCommander.getDecomposedTransform(transform);

		// The transform must be a translation plus rotation only. Scale is either both 0 or within
		// 0.005 of 1, and skew is under 0.002.
		assert (matrixMap.get("scaleX") == 0.0 && matrixMap.get("scaleY") == 0.0)
		|| (Math.abs(matrixMap.get("scaleX") - 1.0) < 0.005 && Math.abs(matrixMap.get("scaleY")
				- 1.0) < 0.005);
		assert (Math.abs(matrixMap.get("skew")) < 0.002);

		double r = matrixMap.get("rotation");
		item.getModel().beginEditBatch();
		try {

			// Rotated lines.
			if (item.isInstanceOf("spark.primitives.Line") && r != 0.0) {
				assert (item.getProperty("rotation") == null);
				Map<IMXMLItem, Map<String, Double>> props = myGeometryCommander.setLineTransform(item,
						matrixMap.get("x"), matrixMap.get("y"), r);

				FCGeometryPropertyManager.setItemsProperties(props);
			}

			// There are no constraints on this element, just set the properties and carry on.
			//
			else if (!FCConstraintChecker.hasConstraints(item)) {

				FCGeometryPropertyManager.setProperty(item, "x", matrixMap.get("x"));

				FCGeometryPropertyManager.setProperty(item, "y", matrixMap.get("y"));

				// Set the rotation last, since it impacts the way the x and y values are
				// interpreted.
				//
				FCGeometryPropertyManager.setProperty(item, "rotation", matrixMap.get("rotation"));

			} else {
				// With constraints present, the commander computes the property set, since plain x
				// and y would conflict with the anchors.
				Map<IMXMLItem, Map<String, Double>> props = myGeometryCommander.setXYR(item,
						matrixMap.get("x"), matrixMap.get("y"), r);

				FCGeometryPropertyManager.setItemsProperties(props);
			}

			if (normalize)
				fixupComponent(item, true, false);
		} finally {
			item.getModel().endEditBatch();
		}
	}

	/**
	 * Offsets every top level item in the model by (-x, -y).
	 * 
	 * @param x
	 * @param y
	 * 
	 * @throws ModelEditException
	 */
	public void translateModel(double x,double y) throws ModelEditException {
		IMXMLModel model = getModel();
		ArrayList<IMXMLItem> topLevelItems = new ArrayList<IMXMLItem>();
		findTopLevelItems(model.getRoot(),topLevelItems);

		if (0 == topLevelItems.size())
			return ;

		for (IMXMLItem item : topLevelItems) {
			// Each top-level item is offset separately, with no enclosing edit batch here.
			GeometryManager.offsetPosition((IComponentInstance)item, new DoublePoint(-x,-y));			
		}
	}

	public Size getRootWidthHeightAsStrings() {
		return myDesignSurface.getSurface().getCommander().getRootWidthHeightAsStrings();
	}

	public FloatPoint getRootWidthHeight() {
		return myDesignSurface.getSurface().getCommander().getRootWidthHeight();
	}


	/**
	 * Only IComponentInstance entries are applied and returned, and other items are skipped. The
	 * batch is closed by finally even on the return path.
	 */
	private Collection<IComponentInstance> applyNewProperties(IMXMLModel model,Map<IMXMLItem, Map<String, Double>> properties) throws ModelEditException {

		model.beginEditBatch();
		
		Collection<IComponentInstance> components = new ArrayList<IComponentInstance>();
		
		Set< Map.Entry<IMXMLItem, Map<String, Double>> > s = properties.entrySet();
		try {
			for (Map.Entry<IMXMLItem, Map<String, Double>> entry : s) {
				IMXMLItem item = entry.getKey();
				if (item instanceof IComponentInstance) {
					Map<String, Double> props = entry.getValue();
					
					assert (GeometryManager.isValidForGeometryOperations((IComponentInstance) item));			
					FCGeometryPropertyManager.setProperties((IComponentInstance) item, props);
					components.add((IComponentInstance) item);
				}
			}
			return components;
		} finally {
			model.endEditBatch();
		}		
	}

	/**
	 * Returns the shortest distance between a and b on a circle of size m, always in [0, m/2].
	 * Example: a=359, b=1, m=360 gives |358| % 360 = 358, which is more than 180, so the result is
	 * 360 - 358 = 2.
	 */
	private static double getModuloDelta(double a, double b, double m) {

		// Subtract first
		double sub1 = Math.abs(a - b) % m;	

		// Try again "the other way"
		if (sub1 > m / 2)
			sub1 = m - sub1;
		return sub1;
	}

	private void centerItems(ITransformManager.InsertArea insertArea, List<IMXMLItem> items) throws ModelEditException {
		FloatRectangle bounds = null;

		for (IMXMLItem item : items) {
			FloatRectangle r = getVisualBounds(item);
			if (null == bounds) {
				bounds = r;
			} else
				bounds = FloatRectangle.outerBounding(bounds, r);
		}
		// The bounds are non-null only if items is non-empty.
		assert bounds != null;


		// Only center when the artwork fits within the artboard
		if (bounds.width >= insertArea.artBoardBounds.width
				|| bounds.height >= insertArea.artBoardBounds.height)
			return ;

		// Compute the offset from the center of the artwork's bounds and the viewport's center
		Point2D.Float pviewportCenter = insertArea.viewportBounds.getCenter();
		Point2D.Float partworkCenter = bounds.getCenter();

		// The offset is the artwork center minus the viewport center. With (300, 200) against
		// (250, 150), each item is offset by (50, 50). Math.round rounds halves up, so 12.5
		// becomes 13 and -12.5 becomes -12.
		float dx = partworkCenter.x - pviewportCenter.x;
		float dy = partworkCenter.y - pviewportCenter.y;

		dx = (float) Math.round(dx);
		dy = (float) Math.round(dy);

		for (IMXMLItem item : items) {
			// Since we're moving everything as a collection,
			// there is no need to check if the item is locked.
			GeometryManager.offsetPosition((IComponentInstance)item, new DoublePoint(dx,dy));
		}
	}

	/*
	 * Populates the results list with every top level item in the model.
	 */
	private static void findTopLevelItems(IMXMLItem item,ArrayList<IMXMLItem> results) {
		// A non-holder contributes nothing. Design layers are searched but never added themselves,
		// so items inside layers count as top level.
		if (! (item instanceof IInstanceHolder))
			return;

		IInstanceHolder h = (IInstanceHolder)item;

		for (IMXMLItem i : h.getInstances()) {

			if (i instanceof IDesignLayer) {
				// search down the tree!
				findTopLevelItems(i,results);
			} else
				results.add(i);
		}
	}

	TransformManager(IMXMLModel model, boolean tryUseOnscreenSurface, IItemFilter filter) {
		super (model, tryUseOnscreenSurface, filter);
	}
}
