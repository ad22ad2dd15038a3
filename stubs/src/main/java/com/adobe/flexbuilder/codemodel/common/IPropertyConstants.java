// Stand-in for the host IDE code model: IPropertyConstants, the FXG property and attribute name tables.
package com.adobe.flexbuilder.codemodel.common;

public interface IPropertyConstants
{
	/** Child property tags FXG allows. */
	String[] fxgProperties = { "fill", "stroke", "filters", "mask", "transform", "matrix", "colorTransform", "entries", "content" };

	/** Attributes FXG 1.0 allows. */
	String[] fxgAttributes = {
		"x", "y", "width", "height", "rotation", "scaleX", "scaleY", "alpha", "blendMode", "visible", "id", "maskType",
		"color", "weight", "caps", "joints", "miterLimit", "pixelHinting", "scaleMode", "angle", "focalPointRatio",
		"spreadMethod", "interpolationMethod", "ratio", "data", "winding", "radiusX", "radiusY", "xFrom", "yFrom", "xTo",
		"yTo", "source", "repeat", "smooth", "blurX", "blurY", "quality", "distance", "inner", "knockout", "strength",
		"hideObject", "highlightColor", "highlightAlpha", "shadowColor", "shadowAlpha", "type", "a", "b", "c", "d", "tx",
		"ty", "redMultiplier", "greenMultiplier", "blueMultiplier", "alphaMultiplier", "redOffset", "greenOffset",
		"blueOffset", "alphaOffset", "scaleGridLeft", "scaleGridTop", "scaleGridRight", "scaleGridBottom", "text" };

	/** Attributes FXG 2.0 added outside text content. */
	String[] fxg2NonTextContentAttributes = {
		"fillMode", "luminosityClip", "luminosityInvert", "topLeftRadiusX", "topLeftRadiusY", "topRightRadiusX",
		"topRightRadiusY", "bottomLeftRadiusX", "bottomLeftRadiusY", "bottomRightRadiusX", "bottomRightRadiusY",
		"alignmentBaseline", "baselineShift", "breakOpportunity", "cffHinting", "digitCase", "digitWidth",
		"dominantBaseline", "fontLookup", "justificationRule", "justificationStyle", "leadingModel", "ligatureLevel",
		"locale", "renderingMode", "textRotation", "typographicCase" };

	/** Text content attributes of FXG 2.0 RichText and its children. */
	String[] fxg2TextContentAttributes = {
		"fontFamily", "fontSize", "fontStyle", "fontWeight", "lineHeight", "textAlpha", "textDecoration", "textAlign",
		"textAlignLast", "textIndent", "textJustify", "paragraphStartIndent", "paragraphEndIndent",
		"paragraphSpaceBefore", "paragraphSpaceAfter", "direction", "tracking", "trackingLeft", "trackingRight",
		"kerning", "lineThrough", "whiteSpaceCollapse", "paddingLeft", "paddingRight", "paddingTop", "paddingBottom",
		"verticalAlign", "blockProgression", "lineBreak", "columnCount", "columnGap", "columnWidth",
		"firstBaselineOffset", "tabStops", "backgroundColor", "backgroundAlpha", "href", "target" };

	/** Each row: an attribute, then the values FXG 2.0 added for it. */
	String[][] fxg2AttributeValues = {
		{ "blendMode", "colordodge", "colorburn", "exclusion", "softlight", "hue", "saturation", "color", "luminosity", "auto" },
		{ "maskType", "luminosity" },
		{ "scaleMode", "none", "normal", "horizontal", "vertical" } };

	/** Layout geometry of an element. */
	String[] fxgGeometryProperties = { "x", "y", "width", "height", "rotation", "scaleX", "scaleY" };
}
