/*
 * Supplies FlashPanel with its view ID, taken as the ordinal of FlashViewIds.ContextBar.
 */
package com.adobe.thermo.contextbar;

import com.adobe.thermo.core.flashviews.FlashPanel;
import com.adobe.thermo.core.flashviews.FlashViewIds;

public class ContextBar extends FlashPanel {

	@Override
	protected int getViewID()
	{
		return FlashViewIds.ContextBar.ordinal();
	}
	
}
