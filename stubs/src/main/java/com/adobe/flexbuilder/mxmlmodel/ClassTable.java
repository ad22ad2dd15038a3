// Stand-in for the host IDE's MXML model: the classes of the standard tags and their superclasses.
package com.adobe.flexbuilder.mxmlmodel;

import java.util.HashMap;
import java.util.Map;

final class ClassTable
{
	static final String SPARK = "library://ns.adobe.com/flex/spark", MX = "library://ns.adobe.com/flex/mx", FX = "http://ns.adobe.com/mxml/2009";
	/** simple name to "qualified name|superclass simple name|interfaces". */
	private static final Map<String, String> CLASSES = new HashMap<String, String>();
	private static final Map<String, String> SIMPLE = new HashMap<String, String>();
	static
	{
		String[] t = {
			"flash.events.EventDispatcher|", "mx.core.UIComponent|EventDispatcher|mx.core.IVisualElement",
			"spark.components.supportClasses.GroupBase|UIComponent", "spark.components.Group|GroupBase", "spark.components.HGroup|Group",
			"spark.components.VGroup|Group", "spark.components.TileGroup|Group", "spark.components.DataGroup|GroupBase",
			"spark.components.supportClasses.Skin|Group", "spark.skins.SparkSkin|Skin", "spark.components.supportClasses.ItemRenderer|Group",
			"spark.components.supportClasses.SkinnableComponent|UIComponent", "spark.components.SkinnableContainer|SkinnableComponent",
			"spark.components.Application|SkinnableContainer", "spark.components.Panel|SkinnableContainer",
			"spark.components.supportClasses.SkinnableDataContainer|SkinnableComponent", "spark.components.supportClasses.ListBase|SkinnableDataContainer",
			"spark.components.List|ListBase", "spark.components.DataGrid|SkinnableContainerBase", "spark.components.supportClasses.ButtonBase|SkinnableComponent",
			"spark.components.Button|ButtonBase", "spark.components.supportClasses.ToggleButtonBase|ButtonBase", "spark.components.ToggleButton|ToggleButtonBase",
			"spark.components.CheckBox|ToggleButtonBase", "spark.components.RadioButton|ToggleButtonBase",
			"spark.components.supportClasses.SkinnableTextBase|SkinnableComponent", "spark.components.TextInput|SkinnableTextBase", "spark.components.TextArea|SkinnableTextBase",
			"spark.components.supportClasses.Range|SkinnableComponent", "spark.components.supportClasses.TrackBase|Range", "spark.components.supportClasses.ScrollBarBase|TrackBase",
			"spark.components.HScrollBar|ScrollBarBase", "spark.components.VScrollBar|ScrollBarBase", "spark.components.supportClasses.SliderBase|TrackBase",
			"spark.components.HSlider|SliderBase", "spark.components.VSlider|SliderBase", "spark.components.Scroller|SkinnableComponent",
			"spark.components.supportClasses.TextBase|UIComponent", "spark.components.RichText|TextBase", "spark.components.Label|TextBase",
			"spark.components.RichEditableText|UIComponent", "spark.components.VideoPlayer|SkinnableComponent", "spark.components.VideoDisplay|UIComponent",
			"spark.core.SpriteVisualElement|EventDispatcher|mx.core.IVisualElement", "spark.primitives.supportClasses.GraphicElement|EventDispatcher|mx.core.IVisualElement",
			"spark.primitives.supportClasses.StrokedElement|GraphicElement", "spark.primitives.supportClasses.FilledElement|StrokedElement",
			"spark.primitives.Rect|FilledElement", "spark.primitives.Ellipse|FilledElement", "spark.primitives.Path|FilledElement", "spark.primitives.Line|StrokedElement",
			"spark.primitives.BitmapImage|GraphicElement", "spark.primitives.VideoElement|GraphicElement", "mx.controls.Image|UIComponent", "mx.controls.SWFLoader|UIComponent",
			"mx.graphics.SolidColor||mx.graphics.IFill", "mx.graphics.GradientBase|", "mx.graphics.LinearGradient|GradientBase|mx.graphics.IFill",
			"mx.graphics.RadialGradient|GradientBase|mx.graphics.IFill", "mx.graphics.BitmapFill||mx.graphics.IFill", "mx.graphics.GradientEntry|",
			"mx.graphics.SolidColorStroke||mx.graphics.IStroke", "mx.graphics.GradientStroke||mx.graphics.IStroke", "mx.graphics.LinearGradientStroke|GradientStroke",
			"mx.graphics.RadialGradientStroke|GradientStroke", "spark.layouts.supportClasses.LayoutBase|", "spark.layouts.BasicLayout|LayoutBase",
			"spark.layouts.HorizontalLayout|LayoutBase", "spark.layouts.VerticalLayout|LayoutBase", "spark.layouts.TileLayout|LayoutBase",
			"spark.filters.DropShadowFilter|", "spark.filters.GlowFilter|", "spark.filters.BlurFilter|", "spark.filters.BevelFilter|",
			"spark.filters.ColorMatrixFilter|", "spark.filters.GradientGlowFilter|", "spark.filters.GradientBevelFilter|",
			"mx.states.State|", "mx.states.Transition|", "mx.core.DesignLayer|EventDispatcher", "mx.effects.Effect||mx.effects.IEffect", "mx.effects.CompositeEffect|Effect", "mx.effects.Parallel|CompositeEffect", "mx.effects.Sequence|CompositeEffect", "spark.effects.Animate|Effect", "spark.effects.Fade|Animate", "spark.effects.AnimateColor|Animate", "spark.effects.AnimateFilter|Animate", "spark.effects.Scale|Animate", "spark.effects.Wipe|Animate", "spark.effects.SetAction|Effect", "spark.effects.AddAction|Effect", "spark.effects.RemoveAction|Effect", "spark.effects.CallAction|Effect",
			"spark.effects.Move|Animate", "spark.effects.Resize|Animate", "spark.effects.Rotate|Animate",
			"flashx.textLayout.elements.TextFlow|", "Array|", "Object|", "String|", "Number|", "Boolean|", "int|", "uint|", "XML|", "XMLList|",
			"mx.collections.ArrayCollection|", "mx.collections.ArrayList|" };
		for (String s : t)
		{
			String q = s.substring(0, s.indexOf('|'));
			String n = q.substring(q.lastIndexOf('.') + 1);
			CLASSES.put(n, s);
			SIMPLE.put(q, n);
		}
	}

	/** The qualified class of a tag: standard names from the table, other namespaces "pkg.*" as packages. */
	static String qualify(String uri, String local)
	{
		// an .fxg file read as a document (an optimized graphic's definition) names the same classes
		if (SPARK.equals(uri) || MX.equals(uri) || FX.equals(uri) || "http://ns.adobe.com/fxg/2008".equals(uri))
		{
			String s = CLASSES.get(local);
			return s == null ? local : s.substring(0, s.indexOf('|'));
		}
		if (uri.endsWith("*"))
			return uri.length() > 1 ? uri.substring(0, uri.length() - 1) + local : local;
		return local;
	}

	/** The tag namespace for a qualified class name. */
	static String namespaceOf(String qname)
	{
		String n = SIMPLE.get(qname);
		if (qname.equals("DesignLayer"))
			return FX;
		if (n != null)
			return qname.startsWith("mx.controls") ? MX : qname.indexOf('.') < 0 ? FX : SPARK;
		int i = qname.lastIndexOf('.');
		return i < 0 ? "*" : qname.substring(0, i) + ".*";
	}

	/** Whether the class declares the property though it is unset: the media classes' source. */
	static boolean declares(String qname, String property)
	{
		if (qname != null && property.equals("source"))
			for (String c : new String[] { "spark.primitives.BitmapImage", "spark.primitives.VideoElement", "mx.controls.SWFLoader", "mx.controls.Image", "spark.components.VideoPlayer" })
				if (isInstanceOf(qname, c))
					return true;
		return false;
	}

	static boolean isInstanceOf(String qname, String of)
	{
		for (String q = qname; q != null && !q.isEmpty(); )
		{
			String last = q;
			if (q.equals(of))
				return true;
			String s = CLASSES.get(SIMPLE.containsKey(q) ? SIMPLE.get(q) : "");
			if (s == null)
				return false;
			String[] p = (s + "| ").split("\\|");
			if ((" " + p[2] + " ").contains(" " + of + " "))
				return true;
			s = CLASSES.get(p[1]);
			q = s == null ? null : s.substring(0, s.indexOf('|'));
			if (last.equals(q))
				return false;
		}
		return false;
	}
}
