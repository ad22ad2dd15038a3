/*
 * Turns a component file name into a display name in two lookups: the fixed map gives a bundle
 * key, and the resource bundle gives the text. A miss at either step returns the looked-up string
 * wrapped in exclamation marks, so an unlisted "fc_foo.fxg" yields "!fc_foo.fxg!". The bundle
 * loads once during class initialization, and if it cannot be found, the class fails to
 * initialize.
 */
package com.adobe.thermo.componentlibrary;

import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ComponentLocalizationUtility 
{

	private static final String BUNDLE_NAME = "com.adobe.thermo.componentlibrary.ComponentLocalizationMessages";
	
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	public static String getString(String key) 
	{
		try 
		{
			return RESOURCE_BUNDLE.getString(key);
		} 
		
		catch (MissingResourceException e) 
		{
			// A key absent from the bundle, such as "CommonComponents.map", comes back as
			// "!CommonComponents.map!".
			return '!' + key + '!';
		}
	}
	
	public static String getLocalizedFriendlyNameByComponentFileName(String componentName)
	{
		String componentLookupKey = componentFriendlyNameLocalizationKeyLookup.get(componentName);
		// A null name also misses here and yields "!null!".
		if (componentLookupKey == null)
		{
			return '!' + componentName + '!';
		}
		return getString(componentLookupKey);
	}
	
	/**
	 * Keys must match the file name exactly, extension and case included, since
	 * CommonLibraryComponent passes in its file's name.
	 */
	private static final Map <String, String> componentFriendlyNameLocalizationKeyLookup = new HashMap <String, String>()
	{
		private static final long serialVersionUID = 1L;
		
		{
			// Charts            					
			put( "fc_bar.fxg" , "CommonComponents.barChart" );
			put( "fc_pie.fxg" , "CommonComponents.pieChart" );
			put( "fc_column.fxg" , "CommonComponents.columnChart" );
			put( "fc_line.fxg" , "CommonComponents.lineChart" );
			// Other Diagrams			
			put( "fc_avatar.fxg" , "CommonComponents.avatar" );
			put( "fc_map.fxg" , "CommonComponents.map" );
			// Media			
			put( "fpo_image.png" , "CommonComponents.image" );
			put( "fpo_video.flv" , "CommonComponents.video" );
			// Advertisements			
			put( "fc_standard_ad.fxg" , "CommonComponents.adUnitStandard" );
			put( "fc_skyscraper_ad.fxg" , "CommonComponents.adUnitSkyscraper" );
			put( "fc_leaderboard_ad.fxg" , "CommonComponents.adUnitLeaderboard" );
			// other
			put( "fpo_swf.swf" , "CommonComponents.swf" );				
		}
	};
}
