/*
 * Collects the string constants the FXG importer matches against: namespace URIs, prefixes,
 * element and attribute local names, file and directory names, and import-only attribute names.
 * The SAX handlers compare parsed names against these. The stats counter uses Definition and name,
 * and the preparser uses Graphic, Library, Private, Group and the common namespace. Changing a
 * value therefore changes which tags those handlers recognise.
 */
package com.adobe.thermo.importfxg;

import com.adobe.flexbuilder.codemodel.common.IMXMLConstants;

/**
 * Holds only public static final String fields and has no methods.
 */
public class Defs {
	// FXG format namespaces
	public static final String COMMON_NAMESPACE = "http://ns.adobe.com/fxg/2008/dt";
	public static final String THERMO_NAMESPACE = "http://ns.adobe.com/flashcatalyst/2009";
	/**
	 * Passed as the namespace argument when reading attributes that have no prefix, as the stats
	 * counter does for a Definition's name attribute.
	 */
	public static final String NO_NAMESPACE = IMXMLConstants.emptyString;
	public static final String FXG_NAMESPACE = "http://ns.adobe.com/fxg/2008";
	public static final String AI_PRIVATE_NAMESPACE = "http://ns.adobe.com/ai/2009";
	
	// xml prefixes
	public static final String common_prefix = "d";
	public static final String thermo_prefix = "fc";
	public static final String fxg_prefix = "";
	
	public static final String library_prefix = "lib";
	
	// fxg element names
	public static final String Item         = "Item";
	public static final String Graphic      = "Graphic";
	public static final String Library      = "Library";
	public static final String Private      = "Private";
	/**
	 * Matched by local name alone, so a Definition element is recognised in any namespace. The
	 * stats counter opens its per-definition count at this start tag and stores the count at the
	 * matching end tag.
	 */
	public static final String Definition   = "Definition";
	
	// fxg attribute names
	public static final String color = "color";
	/**
	 * Although it is listed with the attribute names, the preparser compares it against element
	 * local names to find page groups.
	 */
	public static final String Group = "Group";
	public static final String highightColor = "highightColor";
	public static final String id = "id";
	public static final String kerning = "kerning";
	public static final String lineHeight = "lineHeight";
	/**
	 * Read as the unqualified attribute that names a Definition, and used as the key of the stats
	 * counter's definition map.
	 */
	public static final String name = "name";
	public static final String ref = "ref";
	public static final String segments = "segments";
	public static final String shadowColor = "shadowColor";
	public static final String source = "source";
	public static final String text = "text";
	public static final String userLabel = "userLabel";
	public static final String version = "version";
	public static final String whiteSpaceCollapse = "whiteSpaceCollapse";
	
	
	// properties - can be element or attribute in xml
	public static final String locked = "locked";
	public static final String repeat = "repeat";
	public static final String normal = "normal";
	public static final String exportRoot = "exportRoot";
	public static final String type = "type";
	public static final String instance = "instance";
	public static final String graphic = "graphic";
	public static final String group = "group";
	public static final String container = "container";
	public static final String state = "state";
	public static final String wasGroup = "wasGroup";
	/**
	 * The field name differs from its value, so a search for the attribute string "comment" finds
	 * it under exportComment.
	 */
	public static final String exportComment = "comment";
	public static final String skin = "skin";
	public static final String proxy = "proxy";
		
	// directory and file names
	public static final String etc = "etc";
	public static final String layer = "layer";
	public static final String mxml = "mxml";
	public static final String DOTmxml = ".mxml";
	public static final String STARDOTmxml = ".mxml";
	public static final String foo = "foo";
    
    public static final String xmlns = "xmlns";
    
    //prefixes
    public static final String fileColonSlashSlash = "file://";
    public static final String embedTemplate = "@Embed('%s')";
    
    public static final String DOT = ".";
    public static final String DOTSTAR = ".*";
    public static final String POUND = "#";
    public static final String zeroX = "0x";
    
    // version of the FXG file that this import code expects to see
    public static final String CURRENT_FXG_VERSION = "1";
    
    public static final String emptyString = "";
    public static final String PLUGIN_ID = "com.adobe.thermo.fxg";
    public static final String fxg = "fxg";
    public static final String zzz = "zzz";
    public static final String safeCharacter = "_";
    
    public static final String pathSeparator = "/";
    
    public static final String FONT_TIMES_NEW_ROMAN = "Times New Roman";
    public static final String FONT_ARIAL = "Arial";
    public static final String WEIGHT_1 = "1";
    
    public static final String ROUNDTRIP_TEMP_FOLDER = "catalystRoundtrip";
    
	public static final String SCALE_GRID_ATTR_PREFIX = "scaleGrid";
    public static final String TRUE = "true";
    
    // hidden attributes for import only...
    public static final String instanceVisible = "instanceVisible";
    public static final String forceInvisible = "forceInvisible";
    public static final String tempProxyID = "tempProxyID";
    public static final String origFilename = "origFilename";
    public static final String proxyOffsetX = "proxyOffsetX";
    public static final String proxyOffsetY = "proxyOffsetY";
    public static final String artboardActive = "artboardActive";
    public static final String artboardIndex = "artboardIndex";
    public static final String objID = "objID";
    public static final String seqID = "seqID";
}
