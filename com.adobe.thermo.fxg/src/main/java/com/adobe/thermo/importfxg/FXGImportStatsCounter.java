package com.adobe.thermo.importfxg;

import com.adobe.thermo.fxg.FXGUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * SAX handler that estimates the size of an import by counting visible FXG objects and summing
 * bitmap pixel areas. Each countStats call resets all per-parse state.
 */
public class FXGImportStatsCounter extends DefaultHandler {
	
	public IImportStats countStats(IPath fxgFilePath)
			throws FileNotFoundException, IOException, SAXException {
		
		// The tag set is static and is built on the first call only.
		FXGImportStatsCounter.setupCountableTags();
		this.currentEstimate = new ImportStats();
		this.currentDefinition = null;
		this.currentDefinitionEstimate = 0;
		this.definitionCounts = new HashMap<String,Integer>();
		
		XMLReader xmlReader = null;
		xmlReader = XMLReaderFactory.createXMLReader();
		// Namespace processing is needed so that uri and localName are filled in; startElement
		// matches on both.
		xmlReader.setFeature("http://xml.org/sax/features/namespaces", true);
		xmlReader.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
		// do not resolve external entities
		xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		
		// set content handler to this (see startElement() etc. below)
		xmlReader.setContentHandler(this);
		InputSource inputSource = new InputSource(new FileInputStream(
				fxgFilePath.toFile()));
		xmlReader.parse(inputSource);
		
		return this.currentEstimate;
	}
	

	/**
	 * Class used to describe approximate import stats.
	 */
	private class ImportStats implements IImportStats {

		private int totalObjectCount = 0;
		private int totalImagePixels = 0;
		
		public int getTotalObjectCount() {
			return totalObjectCount;
		}

		public int getTotalImagePixels() {
			return totalImagePixels;
		}

		public void printStats(String prefix) {
	
			System.out.println(prefix);
			System.out.println("    Total object count: " + getTotalObjectCount());
			System.out.println("    Total image pixels: " + getTotalImagePixels());
		}
	}

	
	
	/**
	 * list of tag names (we only care about the local name part - not the namespace part)
	 * representing objects (shapes or graphics) that are visible when rendered
	 */
	static private String[] COUNTABLE_TAGS = {
		"BitmapImage",
		"Ellipse",
		"Group",
		"Line",
		"Path",
		"Rect",
		"RichText",
		
		"DropShadowFilter",
		"BlurFilter",
		"BevelFilter",
		"GradientBevelFilter",
		"GlowFilter",
		"GradientGlowFilter",
		"ColorMatrixFilter",
		
		"BitmapGraphic",
		"TextGraphic"
	};
	
	/**
	 * Set of Countable tag names
	 */
	static private Set<String> countableTagSet = null; 
	
	/**
	 * Initialize the list of tags to be counted
	 */
	static private void setupCountableTags() {
		if (countableTagSet == null) {
			countableTagSet = new HashSet<String>();
			for (String tag : FXGImportStatsCounter.COUNTABLE_TAGS) {
				countableTagSet.add(tag);
			}
		}
	}
	
	/**
	 * Check whether this localName is in the COUNTABLE_TAGS list
	 * @param localName
	 * @return
	 */
	private boolean isCountableObjectTag(String localName) {
		// Relies on countStats having built the set first.
		return countableTagSet.contains(localName);
	}
	
	
	/**
	 * Starter value for the new stats object that we parse into.
	 */
	private ImportStats currentEstimate = null;

	/**
	 * Map of definition name to object count. Filled in as definitions are parsed. 
	 */
	private Map<String,Integer> definitionCounts = null; // key = definition name, value = object count
	
	/**
	 * Name of current Definition we've parsed and not yet reached /Definition
	 */
	private String currentDefinition = null;
	
	/**
	 * Objects counted in current Definition
	 */
	private int currentDefinitionEstimate = 0;
	
	
	
	// when counting objects that are parsed into pieces by FXG import, use this as size of each 'piece'
	private static final int SIMPLE_PATH_DATA_SIZE = 224;
	
	@Override
	public void startElement(String uri, String localName, String name, Attributes atts)
			throws SAXException {
		// Definition is matched by local name alone, in any namespace.
		if (localName.equals(Defs.Definition)) {
			
			// A Definition without a name leaves currentDefinition null, so its children count
			// toward the overall total and nothing is recorded for it.
			this.currentDefinition = atts.getValue(Defs.NO_NAMESPACE, Defs.name);
			this.currentDefinitionEstimate = 0;
			
		} else {
			if (FXGUtils.isFXGNamespace(uri)) {
				if (isCountableObjectTag(localName)) {
					int numObjects = 0;
					if (localName.equals("Path")) {
						String data = atts.getValue("data");
						// no path data: count as a single object
						if (data == null) {
							numObjects = 1;
						} else {
							// Long path data counts as several pieces: 500 characters gives
							// 500/224 + 1 = 3 objects, and anything under 224 gives 1.
							numObjects = data.length() / SIMPLE_PATH_DATA_SIZE + 1;
						}
					} else {
						numObjects = 1;
					}
					
					// Objects inside a definition are held aside rather than added to the total;
					// each later usage adds only 1.
					if (this.currentDefinition != null) {
						// this tag is inside of a <Definition> - just add to running estimate
						this.currentDefinitionEstimate += numObjects;
					} else {
						// not inside of a <Definition> tag when we encountered this tag - add to overall total
						this.currentEstimate.totalObjectCount += numObjects;
					}
					
					if (localName.equals("BitmapGraphic") ||
							localName.equals("BitmapImage")) {
						
						// integer part of width and height
						String w = atts.getValue("width");
						// Fractional sizes are truncated at the dot, so width "120.7" and height
						// "80" give 120 * 80 = 9600 pixels.
						int wdot = w != null ? w.indexOf('.') : -1;
						String width = wdot == 0 ? "0" : wdot > 0 ? w.substring(0, wdot) : w;

						String h = atts.getValue("height");
						int hdot = h != null ? h.indexOf('.') : -1;
						String height = hdot == 0 ? "0" : hdot > 0 ? h.substring(0,h.indexOf('.')) : h;

						// Pixels are added only when both dimensions are present, and this
						// includes bitmaps inside definitions.
						if (width != null && height != null) {
							this.currentEstimate.totalImagePixels +=
								Integer.parseInt(width) * Integer.parseInt(height);
						}
					}
					
				} else {
					// tag is not a counted object tag
					
					if (this.definitionCounts.containsKey(localName)) {
						// this is a usage of another definition - bump counter by 1 (not 100% ideal, but it's just an estimate)
						this.currentEstimate.totalObjectCount++;
					}
				}
			}
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		if (localName.equals(Defs.Definition)) {
			
			if(this.currentDefinition != null) {
				
				// Recording the name makes later tags with this local name count as one usage
				// each. Usages that appear before the definition closes are not counted.
				this.definitionCounts.put(this.currentDefinition, new Integer(this.currentDefinitionEstimate));
				this.currentDefinition = null;
				this.currentDefinitionEstimate = 0;
				
			}

		}
	}
}
