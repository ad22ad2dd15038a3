/*
 * Shows the component library as an Eclipse view whose Flash content is picked by the
 * ComponentLibraryPanel ordinal in FlashViewIds.
 */
package com.adobe.thermo.componentlibrary;

import com.adobe.thermo.core.flashviews.FlashPanel;
import com.adobe.thermo.core.flashviews.FlashViewIds;

public class ComponentLibraryPanel extends FlashPanel
{
	public static final String ECLIPSE_VIEW_ID  	 = "com.adobe.thermo.componentlibrary.ComponentLibrary";

	@Override
	protected int getViewID()
	{		
		return FlashViewIds.ComponentLibraryPanel.ordinal();
	}	
}
