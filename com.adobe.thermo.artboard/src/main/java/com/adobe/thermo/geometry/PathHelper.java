package com.adobe.thermo.geometry;

import com.adobe.flexbuilder.mxmlmodel.IArray;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Breaks up the path data of vector elements into structures that are easier to work
 * with. Like tags, paths are composed of multiple segments. 
 */
public class PathHelper
{
	 // Commands
	private static final String MOVE_COMMAND = "M";
	private static final String LINE_COMMAND = "L";
	private static final String CLOSE_COMMAND = "Z";
	private static final String CUBIC_BEZIER_COMMAND = "C";
	private static final String QUADRATIC_BEZIER_COMMAND = "Q";
	private static final String SPACE = " ";
	
	// Path Coordinates
	private static final String controlPoint_x = "x";
	private static final String controlPoint_y = "y";
	private static final String controlPoint_control1X = "control1X";
	private static final String controlPoint_control1Y = "control1Y";
	private static final String controlPoint_control2X = "control2X";
	private static final String controlPoint_control2Y = "control2Y";
	
	/**
	 * This base class represents an SVG command for the construction of a path
	 */
	public static class Segment
	{		
	}
	
	/**
	 * Z carries no coordinates, so it extends Segment rather than PathSegment.
	 */
	public static class CloseSegment extends Segment
	{		
	}
	
	/**
	 * This class represents a generic SVG command for the construction of a path that has an
	 * (X,Y) point coordinate
	 */
	public static class PathSegment extends Segment
	{
		/**
		 * The x coordinate
		 */
		public double x;

		/**
		 * The y coordinate
		 */
		public double y;

		/**
		 * Creates a new PathSegment
		 * 
		 * @param x The x-coordinate
		 * @param y The y-coordinate
		 */
		public PathSegment(double x, double y)
		{
			this.x = x;
			this.y = y;
		}
	}

	/**
	 * This class represents an SVG moveto command, indicating a new starting point for the next
	 * path segment.
	 */
	public static class MoveSegment extends PathSegment
	{
		/**
		 * Creates a new MoveSegment.
		 * 
		 * @param x The x-coordinate
		 * @param y The y-coordinate
		 */
		public MoveSegment(double x, double y)
		{
			super(x, y);
		}
	}

	/**
	 * This class represents an SVG lineto command, which draws a line from the current point to the
	 * given point.
	 */
	public static class LineSegment extends PathSegment
	{
		/**
		 * Creates a new LineSegment.
		 * 
		 * @param x The x-coordinate
		 * @param y The y-coordinate
		 */
		public LineSegment(double x, double y)
		{
			super(x, y);
		}
	}

	/**
	 * This class represents an SVG quadratic Bezier curveto command, which draws curve from the
	 * current point to the given point using the given control point.
	 */
	public static class QuadraticBezierSegment extends PathSegment
	{
		/**
		 * The x-coordinate of the control point
		 */
		public double control1X;

		/**
		 * The y-coordinate of the control point
		 */
		public double control1Y;

		/**
		 * Creates a new QuadraticBezierSegment.
		 * 
		 * @param control1X The x-coordinate of the control point
		 * @param control1Y The y-coordinate of the control point
		 * @param x The x-coordinate of the end point
		 * @param y The y-coordinate of the end point
		 */
		public QuadraticBezierSegment(double control1X, double control1Y, double x, double y)
		{
			super(x, y);
			this.control1X = control1X;
			this.control1Y = control1Y;
		}
	}

	/**
	 * This class represents an SVG cubic Bezier curveto command, which draws curve from the
	 * current point to the given point using the given control points.
	 */
	public static class CubicBezierSegment extends PathSegment
	{
		/**
		 * The x-coordinate of the first control point
		 */
		public double controlX;

		/**
		 * The y-coordinate of the first control point
		 */
		public double controlY;

		/**
		 * The x-coordinate of the second control point
		 */
		public double control2X;

		/**
		 * The y-coordinate of the second control point
		 */
		public double control2Y;

		/**
		 * Creates a new CubicBezierSegment.
		 * 
		 * @param controlX The x-coordinate of the first control point
		 * @param controlY The y-coordinate of the first control point
		 * @param control2X The x-coordinate of the second control point
		 * @param control2Y The y-coordinate of the second control point
		 * @param x The x-coordinate of the end point
		 * @param y The y-coordinate of the end point
		 */
		public CubicBezierSegment(double controlX, double controlY, double control2X, double control2Y, double x, double y)
		{
			super(x, y);
			this.controlX = controlX;
			this.controlY = controlY;
			this.control2X = control2X;
			this.control2Y = control2Y;
		}
	}

	/**
	 * Convert the given path data string into a list of typed segments.
	 * This method will handle absolute and relative paths but will convert all of them into
	 * absolute paths.
	 * 
	 * @param data The path data string to convert
	 * @return An list containing all segments of this path
	 */
	public static List<Segment> decodePath(String data)
	{
		// Some data strings have the 'l' sometimes attached to the next number. Add a space here
		// to fix this.
		String temp = data.replaceAll("([A-DF-Za-df-z])([0-9\\-\\.])", "$1 $2");
		// For some reason, the opposite of the 'l' fix sometimes happens, as well, so we need to
		// fix that, too.
		temp = temp.replaceAll("([0-9\\.])([A-DF-Za-df-z\\-])", "$1 $2");
		// And we need to fix it if an identifier follows an identifier
		temp = temp.replaceAll("([A-DF-Za-df-z\\-])([A-DF-Za-df-z\\-])", "$1 $2");
		// Treat commas as separators
		temp = temp.replaceAll(",", " ");
		// Get rid of whitespace at the beginning
		temp = temp.replaceAll("^\\s+", "");
		// And at the end
		temp = temp.replaceAll("\\s+$", "");
		
		
		// Split the data into its component parts
		String[] args = temp.split("\\s+");

		// The decoded segments
		List<Segment> newSegments = new ArrayList<Segment>();

		// The splitting above leaves e and E out of the letter classes so exponents survive: 1e-3
		// stays one token, while 10-5 splits into 10 and -5, and zM into z and M. A number with no
		// letter before it reuses the last command, so "L 1 2 3 4" yields two line segments.
		String identifier = "?";

		// prevX and prevY hold the current point, starting at the origin. Relative coordinates and
		// smooth reflections are taken from it.
		double prevX = 0, prevY = 0;
		// The start of the current subpath, where a close returns the current point.
		double startX = 0, startY = 0;
		double x = 0, y = 0;
		double controlX = 0, controlY = 0;
		double control2X = 0, control2Y = 0;

		// i advances only when a token is consumed, either as an identifier here or as a number
		// inside the switch.
		for(int i = 0; i < args.length;)
		{
			String arg = args[i];

			// If the current value isn't a number, we'll use it as the identifier.
			if(!isNumber(arg))
			{
				identifier = args[i++];
			}

			// Empty or whitespace-only data splits into one empty token. Skipping it after it has
			// been taken as the identifier keeps charAt(0) below from failing, and the result is
			// an empty list.
			if(arg.length() == 0)
			{
				continue;
			}

			// A lowercase letter marks relative coordinates added to the current point: after
			// (10,10), "l 5 -2" gives a line to (15,8).
			boolean useRelative = identifier.toLowerCase().equals(identifier);

			switch(identifier.toLowerCase().charAt(0))
			{
				case 'm':
					// moveto
					x = getNumber(args, useRelative, i++, prevX);
					y = getNumber(args, useRelative, i++, prevY);
					newSegments.add(new MoveSegment(x, y));
					startX = x;
					startY = y;
					// all repeated coordinates should be taken as lineto commands
					identifier = identifier.charAt(0) == 'M' ? LINE_COMMAND : "l";
					break;

				case 'h':
					// horizontal lineto
					x = getNumber(args, useRelative, i++, prevX);
					// H and V keep the other coordinate of the current point, and both come out as
					// line segments.
					y = prevY;
					newSegments.add(new LineSegment(x, y));
					break;

				case 'v':
					// vertical lineto
					x = prevX;
					y = getNumber(args, useRelative, i++, prevY);
					newSegments.add(new LineSegment(x, y));
					break;

				case 'z':
					// close path command
					newSegments.add(new CloseSegment());
					x = startX;
					y = startY;
					break;

				case 'l':
					// lineto
					x = getNumber(args, useRelative, i++, prevX);
					y = getNumber(args, useRelative, i++, prevY);
					newSegments.add(new LineSegment(x, y));
					break;

				case 'c':
					// curveto
					controlX = getNumber(args, useRelative, i++, prevX);
					controlY = getNumber(args, useRelative, i++, prevY);
					control2X = getNumber(args, useRelative, i++, prevX);
					control2Y = getNumber(args, useRelative, i++, prevY);
					x = getNumber(args, useRelative, i++, prevX);
					y = getNumber(args, useRelative, i++, prevY);
					newSegments.add(new CubicBezierSegment(controlX, controlY, control2X, control2Y, x, y));
					break;

				case 's':
					// shorthand/smooth curveto
					// Control point must be reflected over previous one
					controlX = prevX + (prevX - control2X);
					// Reflects the last second control point through the current point: current
					// (10,10) with control2 (8,6) gives (12,14). control2X and control2Y keep
					// whatever the last segment that set them left, starting at 0.
					controlY = prevY + (prevY - control2Y);
					control2X = getNumber(args, useRelative, i++, prevX);
					control2Y = getNumber(args, useRelative, i++, prevY);
					x = getNumber(args, useRelative, i++, prevX);
					y = getNumber(args, useRelative, i++, prevY);
					newSegments.add(new CubicBezierSegment(controlX, controlY, control2X, control2Y, x, y));
					break;

				case 'q':
					// quadratic Bezier curveto
					controlX = getNumber(args, useRelative, i++, prevX);
					controlY = getNumber(args, useRelative, i++, prevY);
					x = getNumber(args, useRelative, i++, prevX);
					y = getNumber(args, useRelative, i++, prevY);
					newSegments.add(new QuadraticBezierSegment(controlX, controlY, x, y));
					break;

				case 't':
					// shorthand/smooth quadratic Bezier curveto
					// Control point must be reflected over previous one
					controlX = prevX + (prevX - controlX);
					// Reflects the last first control point, which c, s, q and t all set: current
					// (10,10) with control (6,10) gives (14,10).
					controlY = prevY + (prevY - controlY);
					x = getNumber(args, useRelative, i++, prevX);
					y = getNumber(args, useRelative, i++, prevY);
					newSegments.add(new QuadraticBezierSegment(controlX, controlY, x, y));
					break;

				default:
					// An unrecognized command (such as an arc) is skipped with its numbers, one a pass.
					if(isNumber(arg))
					{
						i++;
					}
					break;
			}

			// Unrecognized commands leave x and y unchanged, so the current point carries over.
			prevX = x;
			prevY = y;
		}

		return newSegments;
	}

	/**
	 * Encodes a list of segments in a path data string.
	 * 
	 * @param segments The list to encode
	 * @return The result of the path generation
	 */
	public static String encodePath(List<Segment> segments)
	{
		StringBuilder result = new StringBuilder();

		// Output always uses absolute uppercase M, L, C, Q and Z, because decodePath has already
		// expanded H, V, S, T and the relative forms.
		for(Segment segment : segments)
		{
			// Spaces go only between segments, so the result has no leading or trailing space.
			if(result.length() != 0)
			{
				result.append(SPACE);
			}
			
			if (segment instanceof CloseSegment)
			{
				result.append(CLOSE_COMMAND);
			}
			else if (segment instanceof CubicBezierSegment)
			{
				CubicBezierSegment cubicBezierSegment = (CubicBezierSegment)segment;
				result.append(CUBIC_BEZIER_COMMAND);
				result.append(SPACE);
				result.append(ModelUtils.doubleToString(cubicBezierSegment.controlX));
				result.append(SPACE);
				result.append(ModelUtils.doubleToString(cubicBezierSegment.controlY));
				result.append(SPACE);
				result.append(ModelUtils.doubleToString(cubicBezierSegment.control2X));
				result.append(SPACE);
				result.append(ModelUtils.doubleToString(cubicBezierSegment.control2Y));
				result.append(SPACE);
				result.append(ModelUtils.doubleToString(cubicBezierSegment.x));
				result.append(SPACE);
				result.append(ModelUtils.doubleToString(cubicBezierSegment.y));
			}
			else if (segment instanceof LineSegment)
			{
				LineSegment lineSegment = (LineSegment)segment;
				result.append(LINE_COMMAND);
				result.append(SPACE);
				result.append(ModelUtils.doubleToString(lineSegment.x));
				result.append(SPACE);
				result.append(ModelUtils.doubleToString(lineSegment.y));
			}
			else if (segment instanceof MoveSegment)
			{
				MoveSegment moveSegment = (MoveSegment)segment;
				result.append(MOVE_COMMAND);
				result.append(SPACE);
				result.append(ModelUtils.doubleToString(moveSegment.x));
				result.append(SPACE);
				result.append(ModelUtils.doubleToString(moveSegment.y));
			}
			else if (segment instanceof QuadraticBezierSegment)
			{
				QuadraticBezierSegment quadraticBezierSegment = (QuadraticBezierSegment)segment;
				result.append(QUADRATIC_BEZIER_COMMAND);
				result.append(SPACE);
				result.append(ModelUtils.doubleToString(quadraticBezierSegment.control1X));
				result.append(SPACE);
				result.append(ModelUtils.doubleToString(quadraticBezierSegment.control1Y));
				result.append(SPACE);
				result.append(ModelUtils.doubleToString(quadraticBezierSegment.x));
				result.append(SPACE);
				result.append(ModelUtils.doubleToString(quadraticBezierSegment.y));
			}
			else
			{
				// A bare Segment or PathSegment matches no branch. With assertions off, only its
				// separating space is written.
				assert(false);
			}
			
		}

		return result.toString();
	}

	/**
	 * Returns true if the given string is a number.
	 * 
	 * @param num The number to check
	 * @return True if it is a number
	 */
	private static boolean isNumber(String num)
	{
		try
		{
			// Double.parseDouble trims surrounding whitespace and also accepts forms such as NaN,
			// Infinity or a trailing d or f, so any such token counts as a number here.
			Double.parseDouble(num);
		}
		catch(NumberFormatException e)
		{
			return false;
		}
		return true;
	}

	/**
	 * Returns the absolute value from the Double arg located at index I. This will add the offset
	 * to the value if it is relative (lowercase command)
	 * 
	 * @param args The string array to parse for the double
	 * @param useRelative Whether to include the offset or not
	 * @param index The index of the string array that contains the double
	 * @param offset The amount to add to this value if it is relative
	 * @return value The result of the operation
	 */
	private static double getNumber(String[] args, boolean useRelative, int index, double offset)
	{
		double result = 0;
		try
		{
			// An unparsable token yields 0 without the offset, even when relative. An index past
			// the end is not caught here and propagates.
			result = Double.parseDouble(args[index]);
			if(useRelative)
			{
				result += offset;
			}
		}
		catch(NumberFormatException e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Convert the given list of segment tags to a path data string
	 * 
	 * @param segments The list of segment tags to convert
	 * @return A string formatted for use in the Path object's data value
	 */
	public static String segmentTagsToDataString(IArray segments)
	{
		StringBuilder result = new StringBuilder();
		
        for (IMXMLItem segment : segments)
        {
             // Every element must be an IComponentInstance, or this cast throws.
             IComponentInstance item = (IComponentInstance)segment;
             if(item.isInstanceOf("spark.primitives.pathSegments.MoveSegment"))
             {
                 // Each segment writes its own leading space, so the result begins with a space
                 // whenever any segment is written.
                 result.append(PathHelper.SPACE + PathHelper.MOVE_COMMAND + PathHelper.SPACE);
                 // Coordinates are appended as the properties' string values, without parsing.
                 result.append(PathHelper.getCoordinate(item, PathHelper.controlPoint_x) + PathHelper.SPACE);
                 result.append(PathHelper.getCoordinate(item, PathHelper.controlPoint_y));
             }
             else if(item.isInstanceOf("spark.primitives.pathSegments.CloseSegment"))
             {
                 result.append(PathHelper.SPACE + PathHelper.CLOSE_COMMAND);                 
             }
             else if(item.isInstanceOf("spark.primitives.pathSegments.LineSegment"))
             {
                 result.append(PathHelper.SPACE + PathHelper.LINE_COMMAND + PathHelper.SPACE);
                 result.append(PathHelper.getCoordinate(item, PathHelper.controlPoint_x) + PathHelper.SPACE);
                 result.append(PathHelper.getCoordinate(item, PathHelper.controlPoint_y));
             }
             else if(item.isInstanceOf("spark.primitives.pathSegments.CubicBezierSegment"))
             {
                 result.append(PathHelper.SPACE + PathHelper.CUBIC_BEZIER_COMMAND + PathHelper.SPACE);
                 result.append(PathHelper.getCoordinate(item, PathHelper.controlPoint_control1X) + PathHelper.SPACE);
                 result.append(PathHelper.getCoordinate(item, PathHelper.controlPoint_control1Y) + PathHelper.SPACE);
                 result.append(PathHelper.getCoordinate(item, PathHelper.controlPoint_control2X) + PathHelper.SPACE);
                 result.append(PathHelper.getCoordinate(item, PathHelper.controlPoint_control2Y) + PathHelper.SPACE);
                 result.append(PathHelper.getCoordinate(item, PathHelper.controlPoint_x) + PathHelper.SPACE);
                 result.append(PathHelper.getCoordinate(item, PathHelper.controlPoint_y));
             }
             else if(item.isInstanceOf("spark.primitives.pathSegments.QuadraticBezierSegment"))
             {
                 result.append(PathHelper.SPACE + PathHelper.QUADRATIC_BEZIER_COMMAND + PathHelper.SPACE);
                 result.append(PathHelper.getCoordinate(item, PathHelper.controlPoint_control1X) + PathHelper.SPACE);
                 result.append(PathHelper.getCoordinate(item, PathHelper.controlPoint_control1Y) + PathHelper.SPACE);
                 result.append(PathHelper.getCoordinate(item, PathHelper.controlPoint_x) + PathHelper.SPACE);
                 result.append(PathHelper.getCoordinate(item, PathHelper.controlPoint_y));
             }
             else
             {
                 // Unknown segments are reported and skipped, so the remaining ones still form the
                 // string.
                 System.out.println("Unknown path segment " + item.getName().getName());
             }
        }
        
        return result.toString();
	}
	
	private static String getCoordinate(IComponentInstance item, String name)
	{
		IMXMLProperty prop = item.getProperty(name);
		if (prop == null)
		{
			// A missing coordinate is written as 0.
			return "0";
		}
		else
		{
			return prop.getStringValue() ;
		}
	}
}
