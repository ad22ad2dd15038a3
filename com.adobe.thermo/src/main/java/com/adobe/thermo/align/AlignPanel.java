/*
 * Flash panel whose view id is the ordinal of the AlignPanel entry in FlashViewIds.
 */
package com.adobe.thermo.align;

import com.adobe.thermo.core.flashviews.FlashPanel;
import com.adobe.thermo.core.flashviews.FlashViewIds;

public class AlignPanel extends FlashPanel
{	
	@Override
	protected int getViewID() 
	{
		return FlashViewIds.AlignPanel.ordinal();
	}

}
