// Stand-in for the host IDE's drawing tool properties: stroke and fill that new shapes get.
package com.adobe.flexide.designitems.surface;

import java.util.ArrayList;
import java.util.List;

public class ToolProperties
{
	public static final String DEFAULT_CAPS = "none";
	public static final String DEFAULT_JOINTS = "miter";
	public static final String DEFAULT_MITER_LIMIT = "4";

	/** One entry of a gradient: color, alpha and ratio as MXML values. */
	public static class GradientEntry
	{
		public String m_color;
		public String m_alpha;
		public String m_ratio;

		public GradientEntry(String color, String alpha, String ratio)
		{
			m_color = color;
			m_alpha = alpha;
			m_ratio = ratio;
		}
	}

	private String myStrokeType, myStrokeColor, myCaps, myJoints, myMiterLimit, myStrokeGradientRotation;
	private String myStrokeWeight;
	private String myFillType = "mx.graphics.SolidColor", myFillColor = "0xFFFFFF", myFillGradientRotation = "0";
	private final List<GradientEntry> myStrokeEntries = new ArrayList<GradientEntry>(), myFillEntries = new ArrayList<GradientEntry>();

	public ToolProperties()
	{
		resetStrokeProperties();
		myFillEntries.add(new GradientEntry("0xFFFFFF", "1", "0"));
		myFillEntries.add(new GradientEntry("0x000000", "1", "1"));
	}

	public static boolean isGradient(String type)
	{
		return type != null && type.contains("Gradient");
	}

	/** A one pixel black solid stroke. */
	public void resetStrokeProperties()
	{
		myStrokeType = "mx.graphics.SolidColorStroke";
		myStrokeColor = "0x000000";
		myStrokeWeight = "1";
		myCaps = DEFAULT_CAPS;
		myJoints = DEFAULT_JOINTS;
		myMiterLimit = DEFAULT_MITER_LIMIT;
		myStrokeGradientRotation = "0";
		myStrokeEntries.clear();
		myStrokeEntries.add(new GradientEntry("0x000000", "1", "0"));
		myStrokeEntries.add(new GradientEntry("0xFFFFFF", "1", "1"));
	}

	public String strokeType() { return myStrokeType; }
	public String strokeColor() { return myStrokeColor; }
	public String strokeWeight() { return myStrokeWeight; }
	public String caps() { return myCaps; }
	public String joints() { return myJoints; }
	public String miterLimit() { return myMiterLimit; }
	public String strokeGradientRotation() { return myStrokeGradientRotation; }
	public List<GradientEntry> strokeGradientEntries() { return myStrokeEntries; }
	public String fillType() { return myFillType; }
	public String fillColor() { return myFillColor; }
	public String fillGradientRotation() { return myFillGradientRotation; }
	public List<GradientEntry> fillGradientEntries() { return myFillEntries; }
}
