/*
 * Adds and removes layout constraints (left, top, right, bottom, horizontal or vertical center,
 * baseline) on a component by rewriting its geometry properties so the item stays where it is on
 * screen. A public constrain or unconstrain call reads the component's visual bounds, its parent's
 * size and its own size before any edit, then runs a per-edge helper inside one model edit batch.
 * Each helper removes the properties that would clash with the new setting and writes the new
 * value derived from those snapshot numbers. The multi-step callers (a collection of constraints,
 * unconstrainEntirely, restoreNaturalSize) validate the layout between steps so each later step
 * measures geometry that already reflects the earlier edits.
 */
package com.adobe.thermo.geometry;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexide.designitems.modeltree.IItemFilter;
import com.adobe.flexide.designitems.surface.Commander.DoublePoint;
import com.adobe.flexide.designitems.surface.GeometryCommander;
import com.adobe.flexide.designitems.utils.FloatRectangle;
import com.adobe.flexide.fcproject.FCConstraintChecker;
import com.adobe.flexide.fcproject.FCConstraintChecker.BoundsProperty;
import com.adobe.flexide.fcproject.FCConstraintChecker.BoundsPropertyNames;
import com.adobe.flexide.fcproject.FCConstraintChecker.ConstraintDirection;
import com.adobe.flexide.fcproject.FCGeometryPropertyManager;
import com.adobe.thermo.geometry.IConstraintManager.ConstraintType;

import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Uses members it does not declare, such as myModel, getVisualBounds, getWidthHeight,
 * getGeometryCommander and getNaturalSize, which come from its superclasses.
 */
abstract class ConstraintManager extends TransformManager
{
	protected ConstraintManager(final IMXMLModel model, boolean tryUseOnscreenSurface, final IItemFilter filter) {
		super(model, tryUseOnscreenSurface, filter);
	}

	
	/**
	 * Adds one constraint and keeps the item at its current place. It returns without edits when
	 * the component is not constrainable or already has a property named after the constraint
	 * type. Otherwise it turns the current bounds into the new edge, center or baseline value.
	 */
	public void constrain(IComponentInstance component, ConstraintType constraintType) throws ModelEditException {

		assert GeometryManager.isValidForGeometryOperations(component);		
		assert component.getModel() == myModel;
		
		if (!isConstrainable(component)) {
			// e.g. an item inside a container isn't automatically constrainable.
			return;
		}

		if (hasConstraint(component, constraintType)) {
			// already constrained.
			return;
		}
		
		// Bounds and sizes are read once, before the batch starts, so every value written below
		// comes from the geometry as it was before any property was removed.
		FloatRectangle bounds = getVisualBounds(component);
		DoublePoint parentSize = getWidthHeight(ModelUtils.getContentParent(component));
        DoublePoint widthHeight = getWidthHeight(component);
        // For components whose width and height are swapped, x and y of the size are exchanged, so
        // widthHeight.x is the size that belongs with the horizontal properties.
        if (FCConstraintChecker.shouldSwapWH(component)) {
        	widthHeight = swapXY(widthHeight);
        }

		// All removals and sets below form one batch. The finally block closes it even when a
		// helper throws, so the model is never left inside an open batch.
		myModel.beginEditBatch();
		try {
			switch (constraintType)
			{
				case left:
					constrainTopLeft(component, bounds, ConstraintDirection.horizontal);
					break;
				
				case top:
					constrainTopLeft(component, bounds, ConstraintDirection.vertical);
					break;
				
				case right:
					constrainRightBottom(component, bounds, parentSize, ConstraintDirection.horizontal);
					break;
				
				case bottom:
					constrainRightBottom(component, bounds, parentSize, ConstraintDirection.vertical);
					break;
				
				case horizontalCenter:
					constrainCenter(component, bounds, parentSize, ConstraintDirection.horizontal, widthHeight.x);
					break;
				
				case verticalCenter:
					constrainCenter(component, bounds, parentSize, ConstraintDirection.vertical, widthHeight.y);
					break;
				
				case baseline:
					constrainBaseline(component, bounds, parentSize, ConstraintDirection.vertical, widthHeight.y);
					break;
			}
			
			// Runs after the switch so it sees the properties the chosen case just wrote. Adding a
			// height-defining pair of edges can make a width mandatory.
			maybeAddMandatoryWidth(component, widthHeight.x);
		}
		finally {
			myModel.endEditBatch();
		}
		
		// Checked after the batch ends, when the final set of bounds properties is in place.
		assert FCConstraintChecker.hasCompatibleBoundsProperties(component);
	}

	/**
	 * Removes one constraint and replaces it with whatever keeps the item in place: an x or y
	 * position, or an explicit width or height plus the opposite edge. If the constraint's
	 * property is absent, it does nothing. The size snapshot is swapped in the same way as in
	 * constrain.
	 */
	public void unconstrain(IComponentInstance component, ConstraintType constraintType) throws ModelEditException
	{	
		assert !GeometryManager.isDescendentOfManagedGroup(component);
		
		assert component.getModel() == myModel;

		if (!hasConstraint(component, constraintType)) {
			return;
		}

		// These are captured before the batch, because the helpers remove the constraint property
		// before they compute replacement values.
		FloatRectangle bounds = getVisualBounds(component);
		DoublePoint parentSize = getWidthHeight(ModelUtils.getContentParent(component));
        DoublePoint widthHeight = getWidthHeight(component);
        if (FCConstraintChecker.shouldSwapWH(component)) {
        	widthHeight = swapXY(widthHeight);
        }

		myModel.beginEditBatch();
		try {
			switch (constraintType)
			{
				case left:
					unconstrainTopLeft(component, widthHeight, bounds, parentSize, ConstraintDirection.horizontal, widthHeight.x);
					break;

				case top:
					unconstrainTopLeft(component, widthHeight, bounds, parentSize, ConstraintDirection.vertical, widthHeight.y);
					break;

				case right:
					unconstrainRightBottom(component, widthHeight, parentSize, ConstraintDirection.horizontal, widthHeight.x);
					break;

				case bottom:
					unconstrainRightBottom(component, widthHeight, parentSize, ConstraintDirection.vertical, widthHeight.y);
					break;

				case horizontalCenter:
					unconstrainCenter(component, bounds, parentSize, ConstraintDirection.horizontal);
					break;

				case verticalCenter:
					unconstrainCenter(component, bounds, parentSize, ConstraintDirection.vertical);
					break;
				
				case baseline:
					unconstrainBaseline(component, bounds, parentSize, ConstraintDirection.vertical);
					break;
			}
			
			maybeAddMandatoryWidth(component, widthHeight.x);
		}
		finally {
			myModel.endEditBatch();
		}
		
		assert FCConstraintChecker.hasCompatibleBoundsProperties(component);
	}

	/**
	 * Applies the constraints in iteration order. After each one it validates the layout parent,
	 * because a later constraint computes its values from getVisualBounds and would otherwise read
	 * stale geometry.
	 */
	public void constrain(IComponentInstance component, Collection<ConstraintType> constraints) throws ModelEditException {
		// validates the layout after each constraint so the next one sees current geometry.
		GeometryCommander gcommander = getGeometryCommander();
		for (ConstraintType constraint : constraints)
		{
			constrain(component, constraint);
			waitForConstraints(gcommander, component);
		}
	}
		
	/**
	 * Walks every constraint pair and removes its horizontal member and then its vertical member.
	 * Each pair gets its own batch, followed by a validation, so the next pair measures the
	 * updated layout. unconstrain itself skips constraints that are not present.
	 */
	public void unconstrainEntirely(IComponentInstance component) throws ModelEditException
	{
		GeometryCommander gcommander = getGeometryCommander();		

		for (ConstraintPair constraintPair : ConstraintPair.getConstraintPairs())
		{
			try {
				getModel().beginEditBatch();
				
				if (component != null)
				{
					if (constraintPair.horiz != null) {
						unconstrain(component, constraintPair.horiz);
					}
					if (constraintPair.vert != null) {
						unconstrain(component, constraintPair.vert);
					}
				}
			}
			finally {
				getModel().endEditBatch();
				// Runs in the finally block, so the layout is revalidated even if an unconstrain
				// call throws.
				waitForConstraints(gcommander, component);
			}
		}
	}
	
	/**
	 * Forces an immediate layout pass on the component's layout parent, so bounds read afterwards
	 * reflect the last committed edits.
	 */
	private void waitForConstraints(GeometryCommander gcommander, IComponentInstance component)
	{
		gcommander.validateNow(ModelUtils.getLayoutParent(component));  
	}

	/**
	 * Returns the size along one axis as a string. The explicit width or height property wins when
	 * it is non-empty. If that is empty but both opposite edges are set, the measured size is
	 * formatted and returned. In every other case it returns null.
	 */
	public static String getExplicitSize(IComponentInstance component, ConstraintDirection direction,
			GeometryManager.IGeometryHelperGetter ghGetter)
			throws Exception
	{
		// Not dealing with percentWidth or percentHeight.
		
		boolean useTopBottom = FCConstraintChecker.shouldSwapWH(component);

		String widthHeight;
		if (direction == ConstraintDirection.horizontal)
		{
			widthHeight = "width";
		}
		else
		{
			widthHeight = "height";
			// Vertical size normally comes from top and bottom, so the flag is inverted. For a
			// horizontal request on an unswapped component, left and right are used. For a swapped
			// one, top and bottom are used.
			useTopBottom = !useTopBottom;
		}
		
		String widthHeightValue = component.getPropertyStringValue(widthHeight);
		if ((widthHeightValue != null) && (widthHeightValue.length() > 0))
		{
			return widthHeightValue;
		}
		
		String leftTop, rightBottom;
		if (useTopBottom)
		{
			leftTop = "top";
			rightBottom = "bottom";
		}
		else
		{
			leftTop = "left";
			rightBottom = "right";
		}
		
		String leftTopValue = component.getPropertyStringValue(leftTop);
		String rightBottomValue = component.getPropertyStringValue(rightBottom);
				 
		// Only a pair of non-empty edges fixes the size. One edge alone leaves the size to the
		// component, which yields null.
		if (((leftTopValue != null) && (leftTopValue.length() > 0)) &&
			((rightBottomValue != null) && (rightBottomValue.length() > 0)))
		{
			// both edges are set: return the measured size in pixels.
			try {
				DoublePoint dimensions = ghGetter.geometryHelper(component).getWidthHeight(component);
				return ModelUtils.doubleToString(widthHeight.equals("width") ? dimensions.x : dimensions.y);
			}
			catch (NumberFormatException e) {
				// A number-format failure while measuring or formatting gives null, the same as
				// having no explicit size.
				return null;
			}
		}
		
		return null;
	}

	/**
	 * Drops the explicit size on one axis so the component returns to its natural size. It returns
	 * at once when the checker says a size must always be set. A pair of opposite edges is removed
	 * first, because it would fix the size even after the width or height property is removed.
	 */
	public void restoreNaturalSize(IComponentInstance component, ConstraintDirection axis)
			throws ModelEditException {
		
		assert !GeometryManager.isDescendentOfManagedGroup(component);
		
		if (FCConstraintChecker.sizeMustBeSet(component)) {
			return;
		}
		
		if (axis  == ConstraintDirection.horizontal) {
			if (hasConstraint(component, ConstraintType.left) &&
				hasConstraint(component, ConstraintType.right))
			{
				// Order matters. With right still present, removing left goes through the branch
				// that writes a width if needed and recomputes right. After validation, removing
				// right finds no left and writes the x position instead.
				unconstrain(component, ConstraintType.left);
				waitForConstraints(getGeometryCommander(), component);
				unconstrain(component, ConstraintType.right);
				waitForConstraints(getGeometryCommander(), component);
			}
		}
		else {
			if (hasConstraint(component, ConstraintType.top) &&
				hasConstraint(component, ConstraintType.bottom))
			{
				unconstrain(component, ConstraintType.top);
				waitForConstraints(getGeometryCommander(), component);
				unconstrain(component, ConstraintType.bottom);
				waitForConstraints(getGeometryCommander(), component);
			}
		}

		// Runs whether or not edges were removed, so a lone width or height property is also
		// stripped.
		if (axis == ConstraintDirection.horizontal) {
			FCGeometryPropertyManager.removeProperty(component, "width");		
		}
		else {
			FCGeometryPropertyManager.removeProperty(component, "height");
		}
	}
	
	/**
	 * Sets the left (horizontal) or top (vertical) property from the bounds' x or y. First it
	 * removes the x/y, center and baseline properties, which cannot coexist with an edge. When a
	 * right/bottom edge stays, that pair fixes the size, so an explicit width or height is
	 * removed.
	 */
	private void constrainTopLeft(IComponentInstance component, FloatRectangle bounds,
			ConstraintDirection direction) throws ModelEditException {
		Set<BoundsProperty> props = FCConstraintChecker.getBoundsProperties(component, direction);
		BoundsPropertyNames b = FCConstraintChecker.getBoundsPropertyNames(component, direction);

		// Delete any old values for the x/y/center/baseline property.
		if (props.contains(BoundsProperty.xy)) {
			FCGeometryPropertyManager.removeProperty(component, b.xy);
		}
		if (props.contains(BoundsProperty.center)) {
			FCGeometryPropertyManager.removeProperty(component, b.center);			
		}
		if (props.contains(BoundsProperty.baseline)) {
			FCGeometryPropertyManager.removeProperty(component, b.baseline);			
		}

		// Components whose size cannot be set may hold only one edge, so the opposite edge is
		// dropped and only the new left/top remains.
		if (!FCConstraintChecker.sizeSettable(component))
		{
			// size can't be set: delete the right/bottom and width/height props.
			if (props.contains(BoundsProperty.rightBottom)) {
				FCGeometryPropertyManager.removeProperty(component, b.rightBottom);
			}
			assert (!props.contains(BoundsProperty.widthHeight));
			if (props.contains(BoundsProperty.widthHeight)) {
				FCGeometryPropertyManager.removeProperty(component, b.widthHeight);			
			}
		}
		else if (props.contains(BoundsProperty.rightBottom))
		{
			// Size is settable and the opposite edge exists. Edge plus edge now gives the size, so
			// the explicit width or height property is redundant.
			if (props.contains(BoundsProperty.widthHeight))
			{
				// remove widthHeight, but leave right/bottom.
				FCGeometryPropertyManager.removeProperty(component, b.widthHeight);
			}
		}

		// Set the new top / left property.
		FCGeometryPropertyManager.setProperty(component, b.leftTop,
				getXY(bounds, direction)
		);
	}
	
	/**
	 * Sets right (or bottom) as the distance from the item's far edge to the parent's far edge,
	 * after the same clash removals as constrainTopLeft. Example: parent width 800, bounds x 100
	 * and width 200, so the right edge is 300 and right becomes 800 - 300 = 500.
	 */
	private void constrainRightBottom(IComponentInstance component, FloatRectangle bounds,
			DoublePoint parentSize, ConstraintDirection direction)
		throws ModelEditException
	{
		Set<BoundsProperty> props = FCConstraintChecker.getBoundsProperties(component, direction);
		BoundsPropertyNames b = FCConstraintChecker.getBoundsPropertyNames(component, direction);
		
		// Delete any old values for the x/y/center/baseline property.
		if (props.contains(BoundsProperty.xy)) {
			FCGeometryPropertyManager.removeProperty(component, b.xy);
		}
		if (props.contains(BoundsProperty.center)) {
			FCGeometryPropertyManager.removeProperty(component, b.center);			
		}
		if (props.contains(BoundsProperty.baseline)) {
			FCGeometryPropertyManager.removeProperty(component, b.baseline);			
		}

		// Mirrors constrainTopLeft: when size is not settable, the left/top edge is removed so
		// right/bottom alone places the item.
		if (!FCConstraintChecker.sizeSettable(component))
		{
			// delete the top/left and width/height props.
			if (props.contains(BoundsProperty.leftTop)) {
				FCGeometryPropertyManager.removeProperty(component, b.leftTop);			
			}
			
			assert (!props.contains(BoundsProperty.widthHeight));
			if (props.contains(BoundsProperty.widthHeight)) {
				FCGeometryPropertyManager.removeProperty(component, b.widthHeight);			
			}
		}
		else if (props.contains(BoundsProperty.leftTop))
		{
			if (props.contains(BoundsProperty.widthHeight))
			{
				// remove width/height, but leave left/top.
				FCGeometryPropertyManager.removeProperty(component, b.widthHeight);
			}
		}
		
		// Set the new right/bottom property value.
		FCGeometryPropertyManager.setProperty(component, b.rightBottom,
				getXY(parentSize, direction)
				- getRightBottom(bounds, direction)); 								
	}
	
	/**
	 * Stores the offset of the item's center from the parent's center on one axis. Example: bounds
	 * center x 300 inside a parent 800 wide gives 300 - 800/2 = -100. Center and baseline exclude
	 * each other, so any baseline is removed before the shared edge cleanup.
	 */
	private void constrainCenter(IComponentInstance component, FloatRectangle bounds,
			DoublePoint parentSize, ConstraintDirection direction, double wh)
		throws ModelEditException
	{
		Set<BoundsProperty> props = FCConstraintChecker.getBoundsProperties(component, direction);
		BoundsPropertyNames b = FCConstraintChecker.getBoundsPropertyNames(component, direction);
				
		// Delete any old baseline property value
		if (props.contains(BoundsProperty.baseline)) {
			FCGeometryPropertyManager.removeProperty(component, b.baseline);			
		}

		// Runs before the center is set, so an explicit size can be recorded while both edges were
		// still listed in props.
		constrainCenterOrBaseline(component, bounds, parentSize, direction, wh);
				
		// Set the new center property value.
		FCGeometryPropertyManager.setProperty(component, b.center,
				getXY(bounds.getCenter(), direction)
					- getXY(parentSize, direction)/2); 								
	}
	
	/**
	 * Replaces any center property with a baseline property. The same edge cleanup runs as for
	 * center.
	 */
	private void constrainBaseline(IComponentInstance component, FloatRectangle bounds,
			DoublePoint parentSize, ConstraintDirection direction, double wh)
		throws ModelEditException
	{
		Set<BoundsProperty> props = FCConstraintChecker.getBoundsProperties(component, direction);
		BoundsPropertyNames b = FCConstraintChecker.getBoundsPropertyNames(component, direction);
				
		// Delete any old center property value
		if (props.contains(BoundsProperty.center)) {
			FCGeometryPropertyManager.removeProperty(component, b.center);			
		}

		constrainCenterOrBaseline(component, bounds, parentSize, direction, wh);
				
		// Set the new baseline position, which can be different from the object's bottom.
		double baselinePos = bounds.y + getGeometryCommander().getBaselinePosition(component);
		
		// The value is the item's top y plus the baseline offset reported by the geometry
		// commander, taken from the bounds captured before the batch.
		FCGeometryPropertyManager.setProperty(component, b.baseline, baselinePos);
	}
	
	/**
	 * Removes the left/top, right/bottom and x/y properties, since a center or baseline alone
	 * positions the item. The props set is read before these removals, so the check below still
	 * sees whether both edges were present.
	 */
	private void constrainCenterOrBaseline(IComponentInstance component, FloatRectangle bounds,
			DoublePoint parentSize, ConstraintDirection direction, double wh)
		throws ModelEditException
	{
		Set<BoundsProperty> props = FCConstraintChecker.getBoundsProperties(component, direction);
		BoundsPropertyNames b = FCConstraintChecker.getBoundsPropertyNames(component, direction);
				
		// Delete any old top or left property value
		if (props.contains(BoundsProperty.leftTop)) {
			FCGeometryPropertyManager.removeProperty(component, b.leftTop);
		}

		// Delete any old right or bottom property value
		if (props.contains(BoundsProperty.rightBottom)) {
			FCGeometryPropertyManager.removeProperty(component, b.rightBottom);
		}

		// Delete any old x/y property value
		if (props.contains(BoundsProperty.xy)) {
			FCGeometryPropertyManager.removeProperty(component, b.xy);
		}

		// If both edges defined the size, record it explicitly now that they are gone.
		if (props.contains(BoundsProperty.leftTop)
				&& props.contains(BoundsProperty.rightBottom))
		{
			assert (!props.contains(BoundsProperty.widthHeight));
			assert FCConstraintChecker.sizeSettable(component);
			// With both edges gone, the size they implied would be lost. It is written explicitly
			// when the component requires a size or when the bounds' size differs from the
			// component's natural size.
			if (FCConstraintChecker.sizeMustBeSet(component)
					|| getWidthHeight(bounds, direction) != getDefaultWidthHeight(component, direction)
			) {
				setWidthHeight(component, b.widthHeight, wh, direction);
			}
		}		
	}	

	/**
	 * Writes a width or height. A Line primitive does not get a width or height property, so its
	 * end-point coordinates are adjusted instead, on the one axis given by direction.
	 */
	private void setWidthHeight(IComponentInstance component, String propertyName, double value, ConstraintDirection direction) throws ModelEditException {
		if (component.isInstanceOf("spark.primitives.Line")) {
			// line has no width & height; derive them from its end points.
			Double w, h;
			if (direction == ConstraintDirection.horizontal) {
				w = value;
				h = null;
			}
			else {
				w = null;
				h = value;
			}
			Map<String, Double> lineInfo = ConstraintManager.calcLineSettingsFromWidthAndHeight(component, w, h);
			FCGeometryPropertyManager.setProperties(component, lineInfo);
		}
		else {
			FCGeometryPropertyManager.setProperty(component, propertyName, value);
		}
	}
	

	/**
	 * Removes left (or top). If the opposite edge stays, the size may need to be made explicit and
	 * that edge is recomputed from the pre-edit bounds. Otherwise the item's current x or y is
	 * written, so it does not jump.
	 */
	private void unconstrainTopLeft(
			IComponentInstance component,
			DoublePoint dimensions,
			FloatRectangle bounds, DoublePoint parentSize,
			ConstraintDirection direction, double wh)
			throws ModelEditException
	{
		Set<BoundsProperty> props = FCConstraintChecker.getBoundsProperties(component, direction);
		BoundsPropertyNames b = FCConstraintChecker.getBoundsPropertyNames(component, direction);
		
		// The item's position is read before left/top is removed, while it still reflects the
		// constrained layout.
		DoublePoint xy = getGeometryCommander().getItemXY(component);
		
		// Delete obsolete top/left property.
		FCGeometryPropertyManager.removeProperty(component, b.leftTop);
		
		// The recomputed right/bottom uses the same formula as constrainRightBottom. Example:
		// parent 800, bounds right edge 300, so right becomes 500.
		if (props.contains(BoundsProperty.rightBottom))
		{
			// for width/height, must set explictly if empty,
			// as well as if it differs from the default width/height.

			setWidthHeightIfNeeded(component, dimensions, direction, b.widthHeight, wh);

			double rightBottom =
					getXY(parentSize, direction)
					- getRightBottom(bounds, direction);
			
			FCGeometryPropertyManager.setProperty(component, b.rightBottom, rightBottom); 								
		}
		else {
			// keep the item at its current position.
			FCGeometryPropertyManager.setProperty(component, b.xy,
					getXY(xy, direction)
			); 								
		}
	}
	
	/**
	 * Removes right (or bottom). If left/top remains, it still places the item and only the size
	 * may need to be set. Without it, the current x or y from the geometry commander is written.
	 */
	private void unconstrainRightBottom(
			IComponentInstance component,
			DoublePoint dimensions,
			DoublePoint parentSize,
			ConstraintDirection direction, double wh)
			throws ModelEditException
	{
		Set<BoundsProperty> props = FCConstraintChecker.getBoundsProperties(component, direction);
		BoundsPropertyNames b = FCConstraintChecker.getBoundsPropertyNames(component, direction);

		DoublePoint xy = getGeometryCommander().getItemXY(component);

		// Delete obsolete right/bottom property.
		FCGeometryPropertyManager.removeProperty(component, b.rightBottom);

		// The left/top plus right/bottom pair fixed the size. Once right/bottom is gone, the size
		// is kept by setting it when it is required or differs from the default.
		if (props.contains(BoundsProperty.leftTop))
		{
			// for width/height, must set explictly if empty,
			// as well as if it differs from the default width/height.

			setWidthHeightIfNeeded(component, dimensions, direction, b.widthHeight, wh);
		}
		else {
			// keep the item at its current position.
			FCGeometryPropertyManager.setProperty(component, b.xy,
					getXY(xy, direction)
			); 								
		}
	}
	
	private void unconstrainCenter(
			IComponentInstance component,
			FloatRectangle bounds, DoublePoint parentSize,
			ConstraintDirection direction)
			throws ModelEditException
	{
		BoundsPropertyNames b = FCConstraintChecker.getBoundsPropertyNames(component, direction);
		unconstrainCenterOrBaseline(component, bounds, parentSize, direction, b.center);
	}
	
	private void unconstrainBaseline(
			IComponentInstance component,
			FloatRectangle bounds, DoublePoint parentSize,
			ConstraintDirection direction)
			throws ModelEditException
	{
		BoundsPropertyNames b = FCConstraintChecker.getBoundsPropertyNames(component, direction);
		unconstrainCenterOrBaseline(component, bounds, parentSize, direction, b.baseline);
	}
	
	/**
	 * Shared by center and baseline removal: it deletes the given property and pins the item at
	 * its current x or y. The position is read before the delete, so it is the constrained
	 * position.
	 */
	private void unconstrainCenterOrBaseline(
			IComponentInstance component,
			FloatRectangle bounds, DoublePoint parentSize,
			ConstraintDirection direction, String property)
			throws ModelEditException
	{
		BoundsPropertyNames b = FCConstraintChecker.getBoundsPropertyNames(component, direction);
		DoublePoint xy = getGeometryCommander().getItemXY(component);
		
		// Delete obsolete center/baseline property.
		FCGeometryPropertyManager.removeProperty(component, property);
		
		// keep the item at its current position.
		FCGeometryPropertyManager.setProperty(component, b.xy,
				getXY(xy, direction)
		); 								
	}
	
	/**
	 * Returns true only for an item whose content parent is the model root, where that root has no
	 * layout property or has a layout that is an instance of spark.layouts.BasicLayout. Unparented
	 * items and items nested deeper are rejected.
	 */
	private boolean isConstrainable(IComponentInstance component)
	{
		IComponentInstance parent = ModelUtils.getContentParent(component);
		if (parent == null) {
			return false; // unparented item
		}
		
		if (parent != component.getModel().getRoot())
		{
			// item is a sub item of a container, so it is not
			// automatically constrainable.
			return false;
		}
		
		IMXMLProperty property = parent.getProperty("layout");
		if (property == null)
			return true;
		else
		{
			Object value = property.getValue();
			assert (value != null && value instanceof IComponentInstance);
			// A layout value that is null or not a component instance falls through and returns
			// false.
			if (value != null && value instanceof IComponentInstance)
			{
				return ((IComponentInstance)value).isInstanceOf("spark.layouts.BasicLayout");
			}
		}
		return false;
	}
	
	/**
	 * Uses the enum constant's name as the property name, so a constraint counts as present
	 * whenever a property with that name exists, whatever its value.
	 */
	private boolean hasConstraint(IComponentInstance component, ConstraintType constraintType)
	{
		if (component.getProperty(constraintType.name()) != null)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * These axis selectors return the x-side value for horizontal and the y-side value for
	 * vertical. The overloads take a rectangle or a point type.
	 */
	private static double getXY(
			FloatRectangle rect,
			ConstraintDirection direction)
	{
		return direction == ConstraintDirection.horizontal ? rect.x : rect.y;
	}

	private static double getRightBottom(
			FloatRectangle rect,
			ConstraintDirection direction)
	{
		return direction == ConstraintDirection.horizontal ? rect.getRight() : rect.getBottom();
	}

	private static double getWidthHeight(
			FloatRectangle rect,
			ConstraintDirection direction)
	{
		return direction == ConstraintDirection.horizontal ? rect.width : rect.height;
	}

	private static double getXY(DoublePoint point, ConstraintDirection direction)
	{
		return direction == ConstraintDirection.horizontal ? point.x : point.y;
	}

	private static double getXY(Point2D.Float point, ConstraintDirection direction)
	{
		return direction == ConstraintDirection.horizontal ? point.x : point.y;
	}

	/**
	 * Reads the natural size map and picks width or height by axis. The caller decides whether the
	 * axis must be swapped first.
	 */
	private double getDefaultWidthHeight(IComponentInstance component, ConstraintDirection direction)
	{
		return (Double)getNaturalSize(component).get((direction == ConstraintDirection.horizontal) ? "width" : "height");
	}

	/**
	 * Writes the size when the component requires one, when the current size differs from the
	 * natural size by more than 0.1, or when the global flag asks for a size every time. Example:
	 * 120.05 against a default of 120 is within tolerance and is not written unless another
	 * condition holds.
	 */
	private void setWidthHeightIfNeeded(IComponentInstance component, DoublePoint dimensions,
			ConstraintDirection direction, String widthHeight, double wh) throws ModelEditException {
		double dimension = getXY(dimensions, direction);
		// dimensions was already swapped for swapped components, so the default is looked up on
		// the swapped axis to compare like with like.
		double defaultDimension =
				getDefaultWidthHeight(component, maybeSwapDirection(component, direction));
		if (
			FCConstraintChecker.sizeMustBeSet(component)
			|| Math.abs(dimension - defaultDimension) > 0.1  // pretty small value for rounding errors
			|| GeometryManager.alwaysAddWidthHeightWhenStrippingConstraints
		)
		{
			setWidthHeight(component, widthHeight, wh, direction);
		}
	}

	/**
	 * Gives the opposite axis for components whose width and height are swapped, and the same axis
	 * otherwise.
	 */
	private static ConstraintDirection maybeSwapDirection(IComponentInstance component,
			ConstraintDirection direction) {
		if (!FCConstraintChecker.shouldSwapWH(component)) {
			return direction;
		}
		return (direction == ConstraintDirection.horizontal) ?
				ConstraintDirection.vertical : ConstraintDirection.horizontal;
	}
	
	private static DoublePoint swapXY(DoublePoint point) {
		return new DoublePoint(point.y, point.x);
	}

	/**
	 * Turns a requested width or height into new end-point values, moving whichever end has the
	 * larger coordinate. Example: xFrom 10 and xTo 50 with width 100 gives xTo = 110. With xFrom
	 * 50 and xTo 10, xFrom = 110. A null argument leaves that axis out of the map.
	 */
	private static Map<String, Double> calcLineSettingsFromWidthAndHeight(IComponentInstance component,
			Double width, Double height)
	{
		Map<String, Double> result = new HashMap<String, Double>();
		if (width != null) {
			double from = FCGeometryPropertyManager.getProperty(component, "xFrom");
			double too = FCGeometryPropertyManager.getProperty(component, "xTo");
			// Equal end points take the else branch and move the from end.
			if (too > from) {
				result.put("xTo", width + from);
			}
			else {
				result.put("xFrom", width + too);
			}
		}
		if (height != null) {
			double from = FCGeometryPropertyManager.getProperty(component, "yFrom");
			double too = FCGeometryPropertyManager.getProperty(component, "yTo");
			if (too > from) {
				result.put("yTo", height + from);
			}
			else {
				result.put("yFrom", height + too);
			}
		}
		return result;
	}
	
	/**
	 * Sets the width property to the given value only when the component has an explicit height,
	 * has no explicit width, and the checker says such components need a width alongside a height.
	 */
	private static void maybeAddMandatoryWidth(IComponentInstance component, double width) throws ModelEditException
	{
		if (hasExplicitHeight(component) && !hasExplicitWidth(component))
		{
			// some components need a width whenever a height is set
			if (FCConstraintChecker.mustHaveWidthIfHeightIsSet(component)) {
				FCGeometryPropertyManager.setProperty(component, "width", width);
			}
		}
	}

	
    /**
     * Height is explicit when a height property exists, or when the pair of edges on the height
     * axis is set: top and bottom normally, left and right when width and height are swapped.
     */
    private static boolean hasExplicitHeight(IComponentInstance component)
    {
    	boolean swap = FCConstraintChecker.shouldSwapWH(component);
        
        if (
        		(component.getProperty("height") != null) ||
        		((swap ||
        				(component.getProperty("top") != null) &&
        				(component.getProperty("bottom") != null)) &&
        		(!swap ||
        				(component.getProperty("left") != null) &&
        				(component.getProperty("right") != null)))
   		)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
	
	/**
	 * Width is explicit when a width property exists, or when the pair of edges on the width axis
	 * is set: left and right normally, top and bottom when width and height are swapped.
	 */
	private static boolean hasExplicitWidth(IComponentInstance component)
	{
    	boolean swap = FCConstraintChecker.shouldSwapWH(component);

    	if (
        		(component.getProperty("width") != null) ||
        		((!swap ||
        				(component.getProperty("top") != null) &&
        				(component.getProperty("bottom") != null)) &&
        		(swap ||
        				(component.getProperty("left") != null) &&
        				(component.getProperty("right") != null)))
   		)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
