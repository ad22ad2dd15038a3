/*
 * Exposes the editable coordinates of path segments as a flat list of point adapters, so callers
 * can move anchors and control points without knowing the segment types. getPoints walks the
 * segments in order and creates one adapter per coordinate pair. Each adapter keeps a reference to
 * its segment, reads live values from it and writes changes straight back into it. The adapters
 * also keep their own copy of x and y, which the setters update alongside the segment.
 */
package com.adobe.thermo.externaledit;

import com.adobe.thermo.geometry.PathHelper.CubicBezierSegment;
import com.adobe.thermo.geometry.PathHelper.PathSegment;
import com.adobe.thermo.geometry.PathHelper.QuadraticBezierSegment;
import com.adobe.thermo.geometry.PathHelper.Segment;

import java.util.ArrayList;
import java.util.List;

public class PathPointAccess
{
	///////////////////////////////////////////////////////////////////////////
	/////     PUBLIC
	///////////////////////////////////////////////////////////////////////////
	
	public static interface IPoint
	{
		double getX();
		void   setX( double x );
		double getY();
		void   setY( double y );
	}
	
	/**
	 * In the result, each path segment's anchor point comes first, followed by its control points.
	 * A quadratic segment gives two entries (anchor, control) and a cubic gives three (anchor,
	 * first control, second control), so a quadratic followed by a cubic yields five. Segments
	 * that are not PathSegment are skipped, and an empty list gives an empty result.
	 */
	public static List<IPoint> getPoints( List<Segment> segments )
	{
		List<IPoint> points = new ArrayList<IPoint>();
		
		for( Segment segment : segments )
		{
			if( segment instanceof PathSegment )
			{
				points.add( new PathPoint( (PathSegment)segment ) );
				
				// The Bezier checks run only inside the PathSegment branch, so a Bezier segment
				// adds control points only if it is also a PathSegment.
				if( segment instanceof QuadraticBezierSegment )
					points.add( new QuadraticBezierPoint( (QuadraticBezierSegment)segment ) );
				else if( segment instanceof CubicBezierSegment )
				{
					points.add( new CubicBezierPoint1( (CubicBezierSegment)segment ) );
					points.add( new CubicBezierPoint2( (CubicBezierSegment)segment ) );
				}
			}
		}
		
		return points;
	}
	
	///////////////////////////////////////////////////////////////////////////
	/////     PRIVATE
	///////////////////////////////////////////////////////////////////////////
	
	// Base for the point adapters; keeps a copy of the point's coordinates
	private static class SegmentPointBase
	{
		/**
		 * The constructor fills this copy and only the setters update it; toString prints it, for
		 * example "1.5, 2.0".
		 */
		public double x;
		public double y;
		
		@Override
		public String toString()
		{
			return String.valueOf( x ) + ", " + String.valueOf( y );
		}
	}
	
	private static class PathPoint extends SegmentPointBase implements IPoint
	{
		private PathSegment segment;
		
		public PathPoint( PathSegment segment )
		{
			this.segment = segment;
			
			this.x = segment.x;
			this.y = segment.y;
		}
		
		@Override
		public double getX()
		{
			// The getters read the segment rather than the copy, so they see changes made to the
			// segment elsewhere.
			return segment.x;
		}

		@Override
		public double getY()
		{
			return segment.y;
		}

		@Override
		public void setX( double x )
		{
			// The new value is written through to the shared segment, so the change shows in the
			// path itself, and the copy is kept in step.
			this.segment.x = x;
			this.x = x;
		}

		@Override
		public void setY( double y )
		{
			this.segment.y = y;
			this.y = y;	
		}
	}
	
	private static class QuadraticBezierPoint extends SegmentPointBase implements IPoint
	{
		private QuadraticBezierSegment segment;
		
		public QuadraticBezierPoint( QuadraticBezierSegment segment )
		{
			this.segment = segment;
			
			// A quadratic segment's only control point is control1X/control1Y.
			this.x = segment.control1X;
			this.y = segment.control1Y;
		}
		
		@Override
		public double getX()
		{
			return segment.control1X;
		}

		@Override
		public double getY()
		{
			return segment.control1Y;
		}

		@Override
		public void setX( double x )
		{
			this.segment.control1X = x;
			this.x                 = x;
		}

		@Override
		public void setY( double y )
		{
			this.segment.control1Y = y;
			this.y                 = y;
		}
	}
	
	private static class CubicBezierPoint1 extends SegmentPointBase implements IPoint
	{
		private CubicBezierSegment segment;
		
		public CubicBezierPoint1( CubicBezierSegment segment)
		{
			this.segment = segment;
			
			// The first adapter of a cubic segment covers controlX/controlY, and CubicBezierPoint2
			// covers control2X/control2Y.
			this.x = segment.controlX;
			this.y = segment.controlY;
		}

		@Override
		public double getX()
		{
			return segment.controlX;
		}

		@Override
		public double getY()
		{
			return segment.controlY;
		}
		
		@Override
		public void setX( double x )
		{
			this.segment.controlX = x;
			this.x = x;
		}

		@Override
		public void setY( double y )
		{
			this.segment.controlY = y;
			this.y                = y;
		}
	}
	
	private static class CubicBezierPoint2 extends SegmentPointBase implements IPoint
	{
		private CubicBezierSegment segment;
		
		public CubicBezierPoint2( CubicBezierSegment segment)
		{
			this.segment = segment;
			
			this.x = segment.control2X;
			this.y = segment.control2Y;
		}

		@Override
		public double getX()
		{
			return segment.control2X;
		}

		@Override
		public double getY()
		{
			return segment.control2Y;
		}
		
		@Override
		public void setX( double x )
		{
			this.segment.control2X = x;
			this.x                 = x;
		}

		@Override
		public void setY( double y )
		{
			this.segment.control2Y = y;
			this.y                 = y;
		}
	}
}
