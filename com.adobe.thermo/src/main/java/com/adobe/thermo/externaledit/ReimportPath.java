package com.adobe.thermo.externaledit;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexide.designitems.surface.Commander.DoublePoint;
import com.adobe.flexide.fcproject.FCGeometryPropertyManager;
import com.adobe.thermo.externaledit.PathPointAccess.IPoint;
import com.adobe.thermo.geometry.GeometryHelperCache;
import com.adobe.thermo.geometry.IGeometryHelper;
import com.adobe.thermo.geometry.PathHelper;
import com.adobe.thermo.geometry.PathHelper.CloseSegment;
import com.adobe.thermo.geometry.PathHelper.LineSegment;
import com.adobe.thermo.geometry.PathHelper.MoveSegment;
import com.adobe.thermo.geometry.PathHelper.Segment;

import java.util.List;

/**
 * Decides, after an external edit, whether a reimported Path is only a scaled copy of the
 * original. If it is, the original data string is kept, and width/height and x/y are changed to
 * reach the new geometry.
 */
public class ReimportPath {

	public static void maybeReuseOriginalData (IComponentInstance originalItem, IComponentInstance newItem, GeometryHelperCache geometryHelperCache) throws ModelEditException {
		//
		// Decide if we want to keep the original data.
		// The rule is to keep the original data if the new data is a scaled version of the old.
		//
		
		assert originalItem.isInstanceOf("spark.primitives.Path");
		assert newItem.isInstanceOf("spark.primitives.Path");

		// Don't optimize out the original data and x/y position if the new item has
		// a rotation, scale or mask.
		
		if ((newItem.getProperty("rotation") != null) ||
		    (newItem.getProperty("scaleX")   != null) ||
		    (newItem.getProperty("scaleY")   != null) ||
		    (newItem.getProperty("mask")     != null)) return;
		
		// get the original data string
		String originalData = originalItem.getPropertyStringValue("data");
		assert originalData != null;
		if (originalData == null) return;
		
		// get the rew data stirng
		String newData = newItem.getPropertyStringValue("data");
		assert newItem != null;
		if (newData == null) return;
		
		// Identical strings need no work, because the new item already carries the original data.
		if (originalData.equals(newData)) return;
		
		// decode the data strings
		List<PathHelper.Segment> originalSegments = PathHelper.decodePath(originalData);
		List<PathHelper.Segment> newSegments = PathHelper.decodePath(newData);
		
		// Simpilfy any auto-generated paths
		removeUnnecessaryLineTo(originalSegments);
		// Both lists must be simplified the same way. Otherwise a closing line-to on only one side
		// would fail the structure check below.
		removeUnnecessaryLineTo(newSegments);
		
		// if they are two different sorts of data, don't try to optimize.
		if (!hasIdenticalStructure(originalSegments, newSegments)) return;
		
		// get an array of points that can be modified
		List<IPoint> originalPoints = PathPointAccess.getPoints(originalSegments);
		List<IPoint> newPoints     = PathPointAccess.getPoints(newSegments);
		
		// if there are no points, there is nothing to compare
		if (originalPoints.size() == 0) return;
		
		// Use the minimum x/y as the left/top side of the margins
		DoublePoint originalMargins = findMinXY(originalPoints);
		DoublePoint newMargins = findMinXY(newPoints);
		
		// Subtract the margens so that the data starts at 0,0 (x/y are not info)
		subtractOffset(originalPoints, originalMargins);
		// After this both point sets start at 0,0, so only shape and size are compared.
		subtractOffset(newPoints, newMargins);
		
		// find the maximum x/y to calculate the scale
		DoublePoint originalMaxXY = findMaxXY(originalPoints);
		DoublePoint newMaxXY      = findMaxXY(newPoints);
		
		// early outs
		if (originalMaxXY.x == 0.0 || originalMaxXY.y == 0.0) return;
		
		// Example: the original spans 0..100 and the new one 0..150, so scaleX is 1.5.
		double scaleX = newMaxXY.x / originalMaxXY.x;
		double scaleY = newMaxXY.y / originalMaxXY.y;
		
		// early out if scaling makes no sense
		boolean isScaled = checkIsScaled (originalPoints, newPoints, scaleX, scaleY);
		// Every point must match within 0.01 on both axes. A single outlier keeps the new data.
		if (!isScaled) return;
		
		//
		// Now that we know the skeleton has been scaled, and have the scaleX and scaleY, 
		// then apply them with minimal changes.
		// 
		
		IGeometryHelper newGH = geometryHelperCache.getGeometryHelper(newItem.getModel());
		// The bounds are measured before the data is replaced, so they describe the new geometry.
		DoublePoint newPathDataBounds = newGH.getGeometryCommander().calcPathDataBounds(newItem);

		newItem.setProperty("data", originalData);
		
		double newWidth = newPathDataBounds.x;
		double newHeight = newPathDataBounds.y;
		if (!checkIsScaledOneToOne(scaleX, scaleY, newWidth, newHeight)) {
			newItem.setProperty("width", newWidth);
			newItem.setProperty("height", newHeight);
		} else {
			// if the data is scaled 1:1, keep the old width/height values
			if (originalItem.getProperty("width") != null)
				newItem.setProperty("width", originalItem.getProperty("width").getStringValue());
			if (originalItem.getProperty("height") != null)
				newItem.setProperty("height", originalItem.getProperty("height").getStringValue());
		}
		
		// The original minimum also scales with the data. Example: original min x 10, scale 2, new
		// min x 30 gives an offset of 30 - 20 = 10.
		double offsetX = newMargins.x - (originalMargins.x * scaleX);
		double offsetY = newMargins.y - (originalMargins.y * scaleY);

		FCGeometryPropertyManager.setProperty(newItem, "x", FCGeometryPropertyManager.getProperty(newItem,"x") + offsetX);
		FCGeometryPropertyManager.setProperty(newItem, "y", FCGeometryPropertyManager.getProperty(newItem,"y") + offsetY);		
	}

	/**
	 * Expects both lists to be the same size with offsets already removed. The tolerance is an
	 * absolute 0.01 in path units.
	 */
	private static boolean checkIsScaled(List<IPoint> oldPoints, List<IPoint> newPoints, double scaleX, double scaleY) {

		for (int i = 0; i < oldPoints.size(); i++) {
			IPoint oldPoint = oldPoints.get(i);
			IPoint newPoint = newPoints.get(i);
			
			double expectedNewX = oldPoint.getX() * scaleX;
			double expectedNewY = oldPoint.getY() * scaleY;
			
			double deltaX = Math.abs(newPoint.getX() - expectedNewX);
			double deltaY = Math.abs(newPoint.getY() - expectedNewY);
			
			// not a scaled version if there is too large an error
			if (deltaX > 0.01) return false;
			if (deltaY > 0.01) return false;
		}
		
		return true;
	}	
	
	/**
	 * Example: scaleX 1.0001 on width 50 changes the size by 0.005, which is under 0.01, so the
	 * original width/height strings are kept exactly.
	 */
	private static boolean checkIsScaledOneToOne(double scaleX, double scaleY, double width, double height) {
		// if the root cause of the change is due to scale less than 1 pixel of change in x or y, set all to 1:1
		// to make sure that all the values are exactly the same.
		double deltaX =  Math.abs(1 - scaleX) * width;
		double deltaY =  Math.abs(1 - scaleY) * height;

		if (deltaX < 0.01 && deltaY < 0.01) return true;

		return false;
	}

	/**
	 * Only acts on a single closed subpath: exactly one move, which comes first, and one close,
	 * which comes last. Coordinates are compared with exact double equality.
	 */
	private static void removeUnnecessaryLineTo (List<Segment> segments) {
		// Drop a line-to back to the start point that directly precedes the close
		
		if (segments.size() < 3) return;
		if (countSegments(segments, MoveSegment.class) != 1) return;
		if (countSegments(segments, CloseSegment.class) != 1) return;

		Segment firstSegment = segments.get(0);
		if (!(firstSegment instanceof MoveSegment)) return;
		
		Segment penultimateSegment = segments.get(segments.size()-2);
		if (!(penultimateSegment instanceof LineSegment)) return;

		Segment lastSegment = segments.get(segments.size()-1);
		if (!(lastSegment instanceof CloseSegment)) return;

		if ((((MoveSegment)firstSegment).x != ((LineSegment)penultimateSegment).x) ||
			(((MoveSegment)firstSegment).y != ((LineSegment)penultimateSegment).y)) return;
			
		segments.remove(penultimateSegment);		
	}
	
	/**
	 * Matches the exact class only, so subclasses are not counted.
	 */
	private static int countSegments(List<Segment> segments, Class<?> clazz) {
		int result = 0;
		for (Segment s : segments) 
			if (s.getClass() == clazz) result++;
		
		return result;
	}
	
	private static boolean hasIdenticalStructure(List<Segment> a, List<Segment> b) {
		// different lengths is a simple no
		if (a.size() != b.size()) return false;
		
		// if any of the segments are of a different type, return false, otherwise true
		for (int i = 0; i < a.size(); i++) {
			Segment aSegment = a.get(i);
			Segment bSegment = b.get(i);
			
			// Only segment types are compared here; coordinates are checked later.
			if (aSegment.getClass() != bSegment.getClass()) return false;
		}
		
		return true;
	}
	
	private static void subtractOffset(List<IPoint> points, DoublePoint offset) {
		for (IPoint point : points) {
			point.setX(point.getX() - offset.x);
			point.setY(point.getY() - offset.y);
		}
	}
	
	private static DoublePoint findMinXY (List<IPoint> points) {
		assert(points.size() > 0);
		double minX = java.lang.Double.MAX_VALUE;
		double minY = java.lang.Double.MAX_VALUE;

		for (IPoint point : points) {
			if (point.getX() < minX) minX = point.getX();
			if (point.getY() < minY) minY = point.getY();
		}
		
		return new DoublePoint(minX, minY);
	}

	private static DoublePoint findMaxXY (List<IPoint> points) {
		assert(points.size() > 0);
		// Starts at -MAX_VALUE rather than Double.MIN_VALUE, because MIN_VALUE is the smallest
		// positive double and would be wrong for negative coordinates.
		double maxX = - java.lang.Double.MAX_VALUE;
		double maxY = - java.lang.Double.MAX_VALUE;

		for (IPoint point : points) {
			if (point.getX() > maxX) maxX = point.getX();
			if (point.getY() > maxY) maxY = point.getY();
		}
		
		return new DoublePoint(maxX, maxY);
	}
	
}
