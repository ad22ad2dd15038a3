/*
 * Holds the string names used for element tags (FlaxTag_), attributes (FlaxProp_) and enumerated
 * attribute values (FlaxValue_), grouped by the kind of node they belong to. Every field in an
 * interface is implicitly public, static and final, so implementers can use these names
 * unqualified. Each one is a compile-time constant that Java inlines into the classes that read
 * it, so changing a value means recompiling those classes too. Comparing these constants with
 * strings read at runtime still needs equals rather than ==.
 */
package com.adobe.thermo.importnativeartwork.importer;

/**
 * This interface takes the Native/XML like names of tags, attributes and enumeration values to help
 * reduce the risk of typos in implementations
 *
 */
public interface IFlax
{

	/** *********** PARENTS ************* */

	// Document
	public static final String FlaxTag_Folder = "Folder";
	public static final String FlaxTag_Document = "Document";
	public static final String FlaxTag_Frame = "Frame";
	/**
	 * duration and label are attribute names, listed under the Document group next to Frame, not
	 * tags.
	 */
	public static final String FlaxProp_duration = "duration";
	public static final String FlaxProp_label = "label";
	public static final String FlaxTag_Group = "Group";
	public static final String FlaxTag_Timeline = "Timeline";
	/**
	 * Despite the FlaxTag_ prefix, the value starts with a lowercase letter, so a case-sensitive
	 * match keeps it apart from "Timeline" by its case as well as by the trailing s.
	 */
	public static final String FlaxTag_timelines = "timelines";

	// Item Instance
	public static final String FlaxTag_SymbolInstance = "SymbolInstance";
	public static final String FlaxTag_SymbolItem = "SymbolItem";
	public static final String FlaxTag_ItemInstance = "ItemInstance";
	public static final String FlaxProp_blendMode = "blendMode";
	public static final String FlaxProp_defaultRotationPoint = "defaultRotationPoint";

	// Layer
	public static final String FlaxTag_Layer = "Layer";
	public static final String FlaxProp_mask = "mask";
	public static final String FlaxProp_masked = "masked";
	public static final String FlaxProp_visible = "visible";
	public static final String FlaxTag_LayerGroup = "LayerGroup";

	// Library Item
	public static final String FlaxTag_Library = "Library";
	public static final String FlaxTag_LibraryItem = "LibraryItem";
	public static final String FlaxProp_behavior = "behavior";
	/**
	 * The three FlaxValue_ strings that follow FlaxProp_behavior (movieClip, button, graphic) are
	 * the values listed for that attribute in this group.
	 */
	public static final String FlaxValue_movieClip = "movieClip";
	public static final String FlaxValue_button = "button";
	public static final String FlaxValue_graphic = "graphic";
	public static final String FlaxProp_id = "id";

	// Movie
	public static final String FlaxTag_Movie = "Movie";
	public static final String FlaxTag_Scene = "Scene";

	// Shape const//
	public static final String FlaxTag_Shape = "Shape";
	public static final String FlaxProp_drawingObject = "drawingObject";
	public static final String FlaxProp_fillRule = "fillRule";
	public static final String FlaxTag_Path = "Path";

	// Shape Path
	public static final String FlaxTag_ShapePath = "ShapePath";
	public static final String FlaxTag_MoveTo = "MoveTo";
	public static final String FlaxTag_LineTo = "LineTo";
	public static final String FlaxTag_Cubic = "Cubic";
	public static final String FlaxProp_x0 = "x0";
	public static final String FlaxProp_y0 = "y0";
	public static final String FlaxProp_x1 = "x1";
	public static final String FlaxProp_y1 = "y1";
	public static final String FlaxProp_x2 = "x2";
	public static final String FlaxProp_y2 = "y2";
	public static final String FlaxProp_x3 = "x3";
	public static final String FlaxProp_y3 = "y3";

	// Text
	public static final String FlaxTag_Text = "Text";
	public static final String FlaxProp_adjustIllustratorPointTextPosition = "adjustIllustratorPointTextPosition";
	public static final String FlaxProp_fontName = "fontName";
	public static final String FlaxProp_fontFamily = "fontFamily";
	public static final String FlaxProp_fullFont = "fullFont";
	/**
	 * The constant name and its value differ: the attribute string is "swfFontName", not
	 * "swfFont", so code that builds the name from the field name would not match.
	 */
	public static final String FlaxProp_swfFont = "swfFontName";
	public static final String FlaxProp_origFont = "origFont";

	// Text Children
	public static final String FlaxTag_Characters = "Characters";
	public static final String FlaxProp_isNewLine = "isNewLine";
	public static final String FlaxProp_text = "text";
	public static final String FlaxTag_CharacterOptions = "CharacterOptions";
	public static final String FlaxProp_absoluteTracking = "absoluteTracking";
	public static final String FlaxProp_bold = "bold";
	public static final String FlaxProp_fontHeight = "fontHeight";
	public static final String FlaxProp_genericFont = "genericFont";
	/**
	 * The six FlaxValue_ strings from sans through mincho sit under FlaxProp_genericFont as its
	 * value set.
	 */
	public static final String FlaxValue_sans = "sans";
	public static final String FlaxValue_serif = "serif";
	public static final String FlaxValue_typewriter = "typewriter";
	public static final String FlaxValue_gothic = "gothic";
	public static final String FlaxValue_tohaba = "tohaba";
	public static final String FlaxValue_mincho = "mincho";

	public static final String FlaxProp_italic = "italic";
	public static final String FlaxProp_kerning = "kerning";
	public static final String FlaxProp_position = "position";
	/**
	 * normal, subScript and superScript follow FlaxProp_position and form the value set grouped
	 * with it.
	 */
	public static final String FlaxValue_normal = "normal";
	public static final String FlaxValue_subScript = "subScript";
	public static final String FlaxValue_superScript = "superScript";

	public static final String FlaxProp_romanRotation = "romanRotation";

	public static final String FlaxProp_target = "target";
	public static final String FlaxProp_tracking = "tracking";
	public static final String FlaxProp_urlLink = "urlLink";
	public static final String FlaxProp_underline = "underline";
	public static final String FlaxProp_strikethrough = "strikethrough";
	/**
	 * This value is all lowercase ("baselineshift"), unlike the camelCase field name and its
	 * neighbours, so an exact lookup for "baselineShift" will not find it.
	 */
	public static final String FlaxProp_baselineShift = "baselineshift";

	public static final String FlaxProp_locale = "locale";

	/**
	 * The field is named for character type case, but the attribute string it holds is
	 * "capsOption".
	 */
	public static final String FlaxProp_characterTypeCase = "capsOption";

	// ParagraphOptions
	public static final String FlaxTag_ParagraphOptions = "ParagraphOptions";
	public static final String FlaxProp_absoluteLineSpacing = "absoluteLineSpacing";
	public static final String FlaxProp_indentation = "indentation";
	public static final String FlaxProp_justify = "justify";
	/**
	 * left, right, center and full follow FlaxProp_justify as its grouped values; leftMargin and
	 * rightMargin below are separate numeric-style attribute names, not justify values.
	 */
	public static final String FlaxValue_left = "left";
	public static final String FlaxValue_right = "right";
	public static final String FlaxValue_center = "center";
	public static final String FlaxValue_full = "full";
	public static final String FlaxProp_leftMargin = "leftMargin";
	public static final String FlaxProp_lineSpacing = "lineSpacing";
	public static final String FlaxProp_rightMargin = "rightMargin";
	public static final String FlaxProp_spaceBefore = "spaceBefore";
	public static final String FlaxProp_spaceAfter = "spaceAfter";

	// TextOptions
	public static final String FlaxTag_TextOptions = "TextOptions";
	public static final String FlaxProp_aaSharpness = "aaSharpness";
	public static final String FlaxProp_aaThickness = "aaThickness";
	public static final String FlaxProp_antiAlias = "antiAlias";
	/**
	 * The six values from applicationDefault through custom follow FlaxProp_antiAlias; aaSharpness
	 * and aaThickness above are separate attributes in the same TextOptions group.
	 */
	public static final String FlaxValue_applicationDefault = "applicationDefault";
	public static final String FlaxValue_device = "device";
	public static final String FlaxValue_bitmap = "bitmap";
	public static final String FlaxValue_animation = "animation";
	public static final String FlaxValue_readability = "readability";
	public static final String FlaxValue_custom = "custom";

	public static final String FlaxProp_borderOn = "borderOn";
	public static final String FlaxProp_disableSelect = "disableSelect";
	public static final String FlaxProp_htmlFormat = "htmlFormat";
	public static final String FlaxProp_leftToRight = "leftToRight";
	public static final String FlaxValue_linearRGB = "linearRGB";
	public static final String FlaxProp_maxInputChar = "maxInputChar";
	public static final String FlaxProp_multipleLine = "multipleLine";
	public static final String FlaxProp_password = "password";
	public static final String FlaxProp_selectable = "selectable";
	public static final String FlaxValue_static = "static";
	public static final String FlaxValue_style = "style";
	public static final String FlaxValue_dynamic = "dynamic";
	public static final String FlaxValue_input = "input";
	public static final String FlaxProp_useDeviceFonts = "useDeviceFonts";
	public static final String FlaxProp_variableName = "variableName";
	public static final String FlaxProp_vertical = "vertical";
	public static final String FlaxProp_wordWrapOn = "wordWrapOn";

	// Effects

	public static final String FlaxTag_Effects = "Effects";
	public static final String FlaxTag_Effect = "Effect";
	public static final String FlaxProp_effectType = "effectType";
	/**
	 * dropShadow is the only FlaxValue_ given for FlaxProp_effectType here. The inner, angle,
	 * blur, noise and distance attributes that follow sit in the same Effects group.
	 */
	public static final String FlaxValue_dropShadow = "dropShadow";
	public static final String FlaxProp_inner = "inner";
	public static final String FlaxProp_angle = "angle";
	public static final String FlaxProp_blur = "blur";
	public static final String FlaxProp_noise = "noise";
	public static final String FlaxProp_distance = "distance";

	// Text Metrics
	public static final String FlaxTag_TextMetric = "TextMetric";
	public static final String FlaxProp_ascent = "ascent";
	public static final String FlaxProp_descent = "descent";
	public static final String FlaxProp_leading = "leading";
	public static final String FlaxProp_ideoEmBox_xMax = "ideoEmBox_xMax";
	public static final String FlaxProp_ideoEmBox_xMin = "ideoEmBox_xMin";
	public static final String FlaxProp_ideoEmBox_yMax = "ideoEmBox_yMax";
	public static final String FlaxProp_ideoEmBox_yMin = "ideoEmBox_yMin";

	// *********** TRANSFORMATIONS ***************
	public static final String FlaxTag_Matrix = "Matrix";
	public static final String FlaxProp_centerPointX = "centerPointX";
	public static final String FlaxProp_centerPointY = "centerPointY";
	// Each entry of the matrix has its own name
	public static final String FlaxProp_a = "a";
	public static final String FlaxProp_b = "b";
	public static final String FlaxProp_c = "c";
	public static final String FlaxProp_d = "d";
	/**
	 * Together with a, b, c and d, tx and ty give the six entries of a 2D affine matrix in the
	 * usual naming, where tx and ty hold the translation. centerPointX and centerPointY above are
	 * extra attributes of the same Matrix tag.
	 */
	public static final String FlaxProp_tx = "tx";
	public static final String FlaxProp_ty = "ty";

	public static final String FlaxTag_CenterPoint = "CenterPoint";
	public static final String FlaxTag_Concat = "Concat";
	public static final String FlaxTag_Invert = "Invert";
	public static final String FlaxTag_Rotate = "Rotate";
	/**
	 * degrees is listed right after the Rotate tag and is the only attribute named in the
	 * transformation-operation group.
	 */
	public static final String FlaxProp_degrees = "degrees";

	public static final String FlaxTag_Scale = "Scale";

	// Fills
	public static final String FlaxTag_Fill = "Fill";

	public static final String FlaxValue_linear = "linear";
	public static final String FlaxValue_radial = "radial";
	public static final String FlaxValue_solid = "solid";
	/**
	 * tiled is an attribute name mixed in among the fill-kind values linear, radial and solid,
	 * which are all FlaxValue_ strings.
	 */
	public static final String FlaxProp_tiled = "tiled";
	public static final String FlaxTag_LinearFill = "LinearFill";

	// Gradient Props
	public static final String FlaxProp_rotation = "rotation";
	public static final String FlaxProp_colors = "colors";
	public static final String FlaxProp_numColors = "numColors";
	/**
	 * colors, numColors and ratios are three separate attribute names. The shown code does not tie
	 * the count in numColors to the lengths of the other two.
	 */
	public static final String FlaxProp_ratios = "ratios";

	// Stroke
	public static final String FlaxTag_Stroke = "Stroke";
	public static final String FlaxProp_weight = "weight";

	// Rect
	public static final String FlaxTag_Rect = "Rect";
	public static final String FlaxProp_xmin = "xmin";
	public static final String FlaxProp_xmax = "xmax";
	public static final String FlaxProp_ymin = "ymin";
	public static final String FlaxProp_ymax = "ymax";

	// BitMap Stuff
	public static final String FlaxTag_MediaBits = "MediaBits";
	/**
	 * This lowercase "path" and the "Path" tag in the Shape group are distinct constants. A
	 * case-sensitive comparison keeps them apart, while a case-insensitive one would treat them as
	 * the same tag.
	 */
	public static final String FlaxTag_path = "path";

	// Media Bits
	public static final String FlaxProp_alphaType = "alphaType";
	/**
	 * unknown, none and preMultiplied follow FlaxProp_alphaType as its value set; depth,
	 * matteColor and the Row/bytes names after them belong to the same MediaBits group.
	 */
	public static final String FlaxValue_unknown = "unknown";
	public static final String FlaxValue_none = "none";
	public static final String FlaxValue_preMultiplied = "preMultiplied";
	public static final String FlaxProp_depth = "depth";
	public static final String FlaxProp_matteColor = "matteColor";
	public static final String FlaxTag_Row = "Row";
	public static final String FlaxProp_bytes = "bytes";

	// Bitmap Overrides
	public static final String FlaxTag_Bitmap = "Bitmap";

	public static final String FlaxTag_ColorTransformation = "ColorTransformation";
	/**
	 * The eight ColorTransformation attributes pair a multiply and an addition term for each of
	 * the red, green, blue and alpha channels, four channels times two terms.
	 */
	public static final String FlaxProp_multiplyRed = "multiplyRed";
	public static final String FlaxProp_multiplyGreen = "multiplyGreen";
	public static final String FlaxProp_multiplyBlue = "multiplyBlue";
	public static final String FlaxProp_multiplyAlpha = "multiplyAlpha";
	public static final String FlaxProp_additionRed = "additionRed";
	public static final String FlaxProp_additionGreen = "additionGreen";
	public static final String FlaxProp_additionBlue = "additionBlue";
	public static final String FlaxProp_additionAlpha = "additionAlpha";

	// *********** PROPS ***************

	// Colors Layer
	public static final String FlaxProp_color = "color";

	// Filter
	public static final String FlaxProp_alpha = "alpha";

	// Generic Attributes
	public static final String FlaxProp_height = "height";
	/**
	 * These generic attribute names are not tied to one tag; for example, x and y name a position,
	 * while x0 through y3 above are the separate indexed names in the Shape Path group.
	 */
	public static final String FlaxProp_name = "name";
	public static final String FlaxProp_type = "type";
	public static final String FlaxProp_width = "width";
	public static final String FlaxProp_x = "x";
	public static final String FlaxProp_y = "y";
}
