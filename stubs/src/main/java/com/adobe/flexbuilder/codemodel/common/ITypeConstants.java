// Stand-in for the host IDE code model: ITypeConstants, ActionScript type names and the Flex classes that FXG elements map to.
package com.adobe.flexbuilder.codemodel.common;

public interface ITypeConstants
{
	String Boolean = "Boolean";
	String Number = "Number";
	String Object = "Object";
	String String = "String";
	String uint = "uint";

	/** Qualified names of the Flex classes written as FXG elements. */
	String[] fxgClasses = {
		"spark.components.Group", "spark.primitives.Graphic", "spark.primitives.Rect", "spark.primitives.Ellipse",
		"spark.primitives.Line", "spark.primitives.Path", "spark.primitives.BitmapImage", "spark.components.RichText",
		"mx.graphics.SolidColor", "mx.graphics.LinearGradient", "mx.graphics.RadialGradient", "mx.graphics.BitmapFill",
		"mx.graphics.GradientEntry", "mx.graphics.SolidColorStroke", "mx.graphics.LinearGradientStroke",
		"mx.graphics.RadialGradientStroke", "spark.filters.BevelFilter", "spark.filters.BlurFilter",
		"spark.filters.ColorMatrixFilter", "spark.filters.DropShadowFilter", "spark.filters.GlowFilter",
		"spark.filters.GradientBevelFilter", "spark.filters.GradientGlowFilter", "mx.geom.Transform",
		"flash.geom.Matrix", "flash.geom.ColorTransform", "mx.core.DesignLayer" };
}
