// Stand-in for the host IDE's skinning info of the design tool: which host components it can skin.
package com.adobe.flexide.fcproject;

import java.util.Arrays;
import java.util.List;

public class FCSkinningInfo
{
	/** The standard components the design tool skins. */
	private static final List<String> WHITELIST = Arrays.asList("spark.components.Button", "spark.components.ToggleButton", "spark.components.CheckBox",
		"spark.components.RadioButton", "spark.components.TextInput", "spark.components.TextArea", "spark.components.HSlider", "spark.components.VSlider",
		"spark.components.HScrollBar", "spark.components.VScrollBar", "spark.components.List", "spark.components.Scroller", "spark.components.Panel",
		"spark.components.DataGrid", "spark.components.VideoPlayer", "spark.components.SkinnableContainer");

	public static boolean isWhitelistSkinnableComponent(String qualifiedName)
	{
		return WHITELIST.contains(qualifiedName);
	}
}
