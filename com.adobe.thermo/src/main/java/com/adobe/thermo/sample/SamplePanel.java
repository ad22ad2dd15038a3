package com.adobe.thermo.sample;

import com.adobe.thermo.core.flashviews.FlashPanel;
import com.adobe.thermo.core.flashviews.FlashViewIds;

/**
 *          A class that displays the sample view (web page in the flash panel)
 */
public class SamplePanel extends FlashPanel
{ 	
	/**
	 * The ordinal ties this panel to its position in FlashViewIds, so reordering that enum changes
	 * which view is returned.
	 */
	protected int getViewID()
	{
		return FlashViewIds.SamplePanel.ordinal();
	}
}
