package com.adobe.thermo.geometry;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.util.IXMLConstants;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.designitems.surface.Commander;
import com.adobe.flexide.designitems.utils.FloatRectangle;
import com.adobe.flexide.fcproject.FCGeometryPropertyManager;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Transform
 *
 * Value class used to represent geometric transforms.  Usually represents affine transforms with or without
 * transform points, but can sometimes be used simply to store bounding boxes / origins, in which case x,y
 * will be the top-left of the bounding box and transformPt will be null.
 */
public class Transform {
	private Transform() {
		transform = new AffineTransform();
	}
	private Transform(AffineTransform transform, Commander.DoublePoint tp) {
		this.transform = transform;
		this.transformPt = tp;
	}
	public Transform(double x, double y) {
		transform = new AffineTransform();
		transform.translate(x, y);
	}
	/**
	 * Rotation is in radians, as AffineTransform.rotate expects, and the rotation is applied
	 * first. A point p maps to R·p + (x, y). With x=10, y=0 and rotation π/2, the origin lands
	 * at (10, 0).
	 */
	public Transform(double x, double y, double rotation) {
		transform = new AffineTransform();
		transform.translate(x, y);
		transform.rotate(rotation);
	}
	/**
	 * Expects six comma-separated numbers in getMatrix order (m00, m10, m01, m11, m02, m12). The
	 * closing assertion requires the exact asString format, 15 decimals each. Fewer than six parts
	 * throws, and extra parts are ignored.
	 */
	public Transform(String text) {
		transform = new AffineTransform() ;
	    String[] strings = text.split(",");
	    assert(strings.length == 6);
	    double[] matrix = new double[6];
	    for (int i = 0; i < 6; i++) {
		    matrix[i] = Double.parseDouble(strings[i]);
	    }
	    transform.setTransform(matrix[0],  matrix[1],  matrix[2],  matrix[3],  matrix[4],  matrix[5]);
	    assert(asString().equals(text));
	}

	/**
	 * If you need to change the transform point of visualItem so that it will be positioned,
	 * sized, and rotated the same, you need to adjust the visualItem's x/y by the offset
	 * returned from this method. 
	 * 
	 */
	public static Point2D.Double getOriginOffsetForNewTransformPt(
		double x, double y, double rotation,
		Commander.DoublePoint curTP, Commander.DoublePoint newTP) {
		
		Point2D.Double newOffset = new Point2D.Double(0, 0);
		
		AffineTransform t = new AffineTransform();
		t.translate(curTP.x, curTP.y);
		// Rotation here is in degrees, converted to radians. The x and y arguments take no part in
		// the result.
		t.rotate(rotation / 360.0 * 2.0 * Math.PI);
		t.translate(-curTP.x, -curTP.y);
		Point2D.Double originOffset = new Point2D.Double(0,0);
		// Where the origin lands when rotated about the current transform point.
		t.transform(new Point2D.Double(0, 0), originOffset);
		
		newOffset = new Point2D.Double(originOffset.x, originOffset.y);
		
		// Rotating about the origin leaves the origin fixed, so a zero newTP adds no second
		// offset. Example: rotation 90, curTP (0,0), newTP (10,0). The second origin lands at
		// (10,-10), giving an offset of (-10,10).
		if (newTP.x != 0 || newTP.y != 0) {
			AffineTransform t2 = new AffineTransform();
			t2.translate(newTP.x, newTP.y);
			t2.rotate(rotation / 360.0 * 2.0 * Math.PI);
			t2.translate(-newTP.x, -newTP.y);
			Point2D.Double originOffset2 = new Point2D.Double(0,0);
			t2.transform(new Point2D.Double(0, 0), originOffset2);
			
			newOffset.x -= originOffset2.x;
			newOffset.y -= originOffset2.y;
		}
		
		return newOffset;
	}

	public String asString() {
		double[] matrix = new double[6];
		transform.getMatrix(matrix);
		// Locale.US keeps '.' as the decimal mark, so the commas stay unambiguous and the text
		// parses back with Double.parseDouble.
		String result = String.format(Locale.US, "%.15f,%.15f,%.15f,%.15f,%.15f,%.15f",
			matrix[0],matrix[1],matrix[2],matrix[3],matrix[4],matrix[5]);
		return result;
	}
	public AffineTransform getTransform() {
		return transform;
	}
	public Commander.DoublePoint getTransformPt() {
		return transformPt;
	}
	public Transform invert() {
	    try {
	    	// The inverse keeps the same transform point.
	    	return new Transform(transform.createInverse(), transformPt);
		} catch (NoninvertibleTransformException e) {
			// A singular matrix, such as one with zero scale, yields an identity with no transform
			// point rather than an exception.
			GlobalLog.logFatal(IXMLConstants.emptyString, e);
			return new Transform();
		}
	}
	
	/**
	 * The result applies other first, then this. It carries other's transform point, and this
	 * transform is left unchanged because it is cloned.
	 */
	public Transform concat(Transform other) {
	    AffineTransform newTransform = (AffineTransform) transform.clone();
	    newTransform.concatenate(other.transform);
	    return new Transform(newTransform, other.transformPt);
	}

	public double getTranslateX() {
		return transform.getTranslateX();
	}

	public double getTranslateY() {
		return transform.getTranslateY();
	}

	
	public boolean isTranslationOnly() {
		// getType returns bit flags, so translation combined with any rotation, scale or flip
		// gives false.
		int type = transform.getType();
		if (type == AffineTransform.TYPE_IDENTITY ||
			type == AffineTransform.TYPE_TRANSLATION) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Compares the matrices only; the transform point is ignored.
	 */
	public boolean equals(Object other) {
		if (other instanceof Transform) {
			return ((Transform) other).transform.equals(this.transform);
		} else {
			return false;
		}
	}
	
	public String toString() {
		return transform.toString();
	}
	
	
	
	
	
	
	
	/**
	 * align a source item and its children with the corresponding destItem and its children, using the passed
	 * sourceToDestTransform as an offset.
	 */
	public static void alignAcrossCoordinateSpaces(Transform sourceToDestTransform, IInstance sourceItem, IInstance destItem, GeometryHelperCache ghc) throws ModelEditException {
		// Items are paired by index, so both trees must hold the same number of visual items in
		// the same order.
		List<IComponentInstance> sourceDescendants = ModelUtils.getVisualSelfOrChildren(sourceItem);
		List<IComponentInstance> destDescendants = ModelUtils.getVisualSelfOrChildren(destItem);

		assert(sourceDescendants.size() == destDescendants.size());
		for (int i=0;  i< sourceDescendants.size(); i++) {
			doAlignAcrossCoordinateSpaces(sourceToDestTransform, sourceDescendants.get(i), destDescendants.get(i), ghc);
		}
	}


	/**
	 * Get a transform that translates from the content area of document modelA to modelB.
	 */
	public static Transform getTransformBetweenModels(IStatefulMXMLModel modelA,
													  IStatefulMXMLModel modelB) {
		IGeometryHelper ghA = GeometryManager.newOnscreenGeometryHelper(modelA);
		assert !ghA.getDesignCommander().myIsOffscreen:
			"Couldn't get onscreen surface for model " + modelA.getTextProvider().getFileName();
		
		Transform transform = null;
		try {
			// Nested so that ghA is disposed even if creating ghB throws.
			IGeometryHelper ghB = GeometryManager.newOnscreenGeometryHelper(modelB);
			assert !ghB.getDesignCommander().myIsOffscreen:
				"Couldn't get onscreen surface for model " + modelB.getTextProvider().getFileName();
			
			try {
				FloatRectangle rootContentBoundsA = getRootBoundsRelativeToContentView(modelA, ghA);
				FloatRectangle rootContentBoundsB = getRootBoundsRelativeToContentView(modelB, ghB);

				// Example: A's root content at (100,50) and B's at (30,20) give a translation of
				// (70,30).
				transform = new Transform(rootContentBoundsA.x - rootContentBoundsB.x,
										  rootContentBoundsA.y - rootContentBoundsB.y);
			}
			finally {
				ghB.dispose();
			}
		}
		finally {
			ghA.dispose();
		}
		return transform;
	}

    /**
	 * Returns the x,y of the bounding box of a passed list of items, relative to the root of that item's
	 * model.
	 * 
	 * Note that the list of items must be from the same Model for this to make any sense.
	 */
	public static Transform getBoundingBoxTransformRelativeToRoot(List<? extends IInstance> items, GeometryHelperCache ghc) {
		// An empty list yields null. Every item is measured on the first item's model.
		if (items.isEmpty()) {
			return null;
		}

		IMXMLModel model = items.get(0).getModel();
		IGeometryHelper gh = ghc.getGeometryHelper(model);

		List<IInstance> visualItems = new ArrayList<IInstance>();
		
		for (IInstance item : items) {
			visualItems.addAll(ModelUtils.getVisualSelfOrChildren(item));
		}
		assert !visualItems.isEmpty();
		
		gh.waitForUpdateComplete();
		FloatRectangle contentBounds = gh.getDesignCommander().getContentBounds(visualItems);
		FloatRectangle rootContentBounds = gh.getDesignCommander().getItemContentBounds(model.getRoot());
		
		// Example: items bounded at (120,80) with the root content at (20,30) give (100,50).
		double transformX = contentBounds.x - rootContentBounds.x;
		double transformY = contentBounds.y - rootContentBounds.y;

		return new Transform(transformX,  transformY);
	}

	/**
	 * 	This method is similar to getBoundingBoxTransformRelativeToRoot(), but assesses the bounding
	 *  box relative to the model root (x,y) and returns that rather then the content area.
	 */
	public static Transform getFullBoundingBoxTransformRelativeToRoot(IInstance item, GeometryHelperCache ghc) {
		IMXMLModel model = item.getModel();
		IGeometryHelper gh = ghc.getGeometryHelper(model);
		gh.waitForUpdateComplete();
		FloatRectangle bounds = gh.getDesignCommander().getRootRelativeItemBounds(item);
		return  new Transform(bounds.x, bounds.y);
	}

	/**
	 * set the transform relative to the root of the item being transformed.
	 */
	public static void setTransformRelativeToRoot(IComponentInstance visualItem, Transform transform, GeometryHelperCache ghc) throws ModelEditException {
		// Parent-relative = inverse(parent-to-root) × target. With the parent at (20,30) and a
		// target of (50,50), this gives (30,20).
		Transform parentTransformRelativeToRoot = getTransformRelativeToRoot(ModelUtils.findContainingComponent(visualItem), ghc);
		Transform newTransformRelativeToParent =
			parentTransformRelativeToRoot.invert().concat(transform);
			
		
		setTransformRelativeToParent(visualItem, newTransformRelativeToParent, ghc);		
	}
	
	/**
	 * set the transform relative to the design surface of the item being transformed.
	 */
	public static void setTransformRelativeToMain(IComponentInstance visualItem, Transform transform, GeometryHelperCache ghc)
		throws ModelEditException {
		Transform parentTransformRelativeToDesignSurface = getTransformRelativeToMain(ModelUtils.findContainingComponent(visualItem), ghc);
		Transform newTransformRelativeToParent =
			parentTransformRelativeToDesignSurface.invert().concat(transform);
			
		
		setTransformRelativeToParent(visualItem, newTransformRelativeToParent, ghc);		
	}
	
	/**
	 * Return a transform that can be used to transform a point in some visualItems coordinate system
	 * to the global coordinate system.  Note that this uses a 2D affine transform, anything that converts
	 * points to 3D space is not supported.
	 */
	public static Transform getTransformRelativeToMain(IComponentInstance visualItem, GeometryHelperCache ghc) {
		IMXMLModel model = visualItem.getModel();
		IGeometryHelper gh = ghc.getGeometryHelper(model);
		gh.waitForUpdateComplete();

		// get and reset the TP since different TPs yield different transforms
		Commander.DoublePoint origTP = resetTransformPtToOrigin(visualItem);
		gh.waitForUpdateComplete();		// need to call this after update the TP.

		AffineTransform transform = gh.getGeometryCommander().getTransformRelativeToMain(visualItem);
		
		// reset the TP to what it was originally, if it was there
		try {
			// Restored only when non-zero, since only then was it reset. A restore failure is
			// logged, not thrown, and origTP is still returned as the transform point.
			if (origTP.x != 0 || origTP.y != 0) {
				GeometryManager.setTransformPt(visualItem, ModelUtils.doubleToString(origTP.x), ModelUtils.doubleToString(origTP.y));
			}
		} catch (ModelEditException e) {
			GlobalLog.log("Failed to reset transform pt in getTransformRelativeToMain.", e);
		}

		return new Transform(transform, origTP);		
	}

	/**
	 * Return a transform that can be used to transform a point in some visualItems coordinate system
	 * to the coordinate system of the root the visualItem is within.  Note that this uses a 2D 
	 * affine transform, anything that converts points to 3D space is not supported.
	 */
	public static Transform getTransformRelativeToRoot(IComponentInstance visualItem, GeometryHelperCache ghc) {
		IMXMLModel model = visualItem.getModel();
		// The root yields an identity with no transform point, without touching the surface.
		if (visualItem == model.getRoot()) {
			return new Transform();
		}
		IGeometryHelper gh = ghc.getGeometryHelper(model);

		gh.waitForUpdateComplete();

		// get and reset the TP since different TPs yield different transforms
		Commander.DoublePoint origTP = resetTransformPtToOrigin(visualItem);
		gh.waitForUpdateComplete();		// need to call this after update the TP.


		AffineTransform transform = gh.getGeometryCommander().getTransformRelativeToAncestor(visualItem, visualItem.getModel().getRoot());
		
		// reset the TP to what it was originally, if it was there
		try {
			if (origTP.x != 0 || origTP.y != 0) {
				GeometryManager.setTransformPt(visualItem, ModelUtils.doubleToString(origTP.x), ModelUtils.doubleToString(origTP.y));
			}
		} catch (ModelEditException e) {
			GlobalLog.log("Failed to reset transform pt in getTransformRelativeToRoot.", e);
		}

		return new Transform(transform, origTP);		
	}

	/**
	 * Reset the transformPt to 0,0 and return what its value was.
	 * Note that this property change requires a full update cycle to actually occur.
	 * @return the original transformPt
	 */
	public static Commander.DoublePoint resetTransformPtToOrigin(IComponentInstance visualItem) {
		Double transformX = FCGeometryPropertyManager.getProperty(visualItem, "transformX");
		Double transformY = FCGeometryPropertyManager.getProperty(visualItem, "transformY");
		Commander.DoublePoint origTP = new Commander.DoublePoint(transformX, transformY);
		try {
			// A failed reset is logged and the original values are still returned, so callers
			// restore values that were never changed.
			if (transformX != 0 || transformY != 0) {
				GeometryManager.setTransformPt(visualItem, "0", "0");
			}
		} catch (ModelEditException e) {
			GlobalLog.logFatal("Failed to reset transform pt.", e);
		}
		return origTP;
	}

	/**
	 * Returns the content bounds of the model's root.
	 */
	private static FloatRectangle getRootBoundsRelativeToContentView(IMXMLModel model, IGeometryHelper gh) {
		gh.waitForUpdateComplete();
		FloatRectangle rootGlobalBounds = gh.getDesignCommander().getItemContentBounds(model.getRoot());
		assert rootGlobalBounds != null:
			"Should always be able to compoute the bounds of the root of a document";
		return rootGlobalBounds;
	}
	
	
	private static void doAlignAcrossCoordinateSpaces(Transform sourceToDestTransform, IComponentInstance sourceItem, IComponentInstance destItem, GeometryHelperCache ghc) throws ModelEditException {
		Transform sourceTransform = getTransformRelativeToRoot(sourceItem, ghc);
		// destTransform carries the source's transform point, which setTransformRelativeToParent
		// applies to destItem when destItem's own point is zero.
		Transform destTransform = sourceToDestTransform.concat(sourceTransform);
		setTransformRelativeToRoot(destItem, destTransform, ghc);
	}
	
	/**
	 * set the transform property applied to the passed visual item as if the visual item
	 * appeared in a canvas that was the same size the parent container of this visual item.
	 */
	public static void setTransformRelativeToParent(IComponentInstance visualItem, Transform transform, GeometryHelperCache ghc) throws ModelEditException {
		IGeometryHelper gh = ghc.getGeometryHelper(visualItem.getModel());

		// stash away the TP prior to changing it to 0.
		Commander.DoublePoint origTP = resetTransformPtToOrigin(visualItem);
		gh.waitForUpdateComplete();		// need to do this after changing tp because all future calls depend on the tp.

		gh.setTransform(visualItem, transform.transform, false);
		
		// restore the original TP.
		if (origTP.x == 0 && origTP.y == 0) {
			if (transform.getTransformPt() != null) {
				Commander.DoublePoint tp = transform.getTransformPt();
				GeometryManager.setTransformPt(visualItem, ModelUtils.doubleToString(tp.x), ModelUtils.doubleToString(tp.y));
			}
		} else {
			GeometryManager.setTransformPt(visualItem, ModelUtils.doubleToString(origTP.x), ModelUtils.doubleToString(origTP.y));
		}
	}
	
	/**
	 * Returns a transform representing the x, y, rotation properties of the passed item and does not take
	 * any scaling properties into account.
	 */
	public static Transform getTransformRelativeToParent(IComponentInstance item) {
		double x = FCGeometryPropertyManager.getProperty(item, "x");
		double y = FCGeometryPropertyManager.getProperty(item, "y");
		double rotation = FCGeometryPropertyManager.getProperty(item, "rotation");
		// Scale properties are ignored; rotation is converted from degrees and applied before
		// translation, as in the three-argument constructor.
		return new Transform(x, y, Math.toRadians(rotation));
	}
  
	/**
	 * If you need to change the transform point of visualItem so that it will be positioned,
	 * sized, and rotated the same, you need to adjust the visualItem's x/y by the offset
	 * returned from this method. 
	 * 
	 */
	public static Point2D.Double getOriginOffsetForNewTransformPt(IComponentInstance item, Commander.DoublePoint newTP) {
		double x = FCGeometryPropertyManager.getProperty(item, "x");
		double y = FCGeometryPropertyManager.getProperty(item, "y");
		double rotation = FCGeometryPropertyManager.getProperty(item, "rotation");
		double transformX = FCGeometryPropertyManager.getProperty(item, "transformX");
		double transformY = FCGeometryPropertyManager.getProperty(item, "transformY");

		return getOriginOffsetForNewTransformPt(x, y, rotation,
			new Commander.DoublePoint(transformX, transformY), newTP);
	}

	private final AffineTransform transform;
	/**
	 * Stays null unless set by the private constructor, as for bounding-box and identity results.
	 */
	private Commander.DoublePoint transformPt = null;
}
