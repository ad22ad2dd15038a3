/*
 * Extends the property info map with a wantToExpose flag and an optional category, both stored as
 * map entries through put and get. A missing flag reads as false.
 */
package com.adobe.thermo.propertiespanel;

import com.adobe.flexide.fcproject.FCPropertiesInfo;

@SuppressWarnings("restriction")
public class PropertyInfo extends FCPropertiesInfo.FCPropertyInfo {

	public void setWantToExpose(boolean wantToExpose) {
		put("wantToExpose", wantToExpose);
	}

	public boolean wantToExpose() {
		Boolean b = (Boolean)get("wantToExpose");
		return b == null  ? false : b;
	}

	// additional optional field to provide a `grouping' to each property
	public void setCategory(String category) {
		put("category", category);
	}

}
