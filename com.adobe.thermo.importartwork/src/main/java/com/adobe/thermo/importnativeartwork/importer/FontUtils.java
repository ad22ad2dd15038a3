/*
 * Supplies a static font-name check that returns true for every input.
 */
package com.adobe.thermo.importnativeartwork.importer;

public class FontUtils {
	public static boolean validateFontName(String fontFamily, String nameToValidate) {
		return true;
	}
}
