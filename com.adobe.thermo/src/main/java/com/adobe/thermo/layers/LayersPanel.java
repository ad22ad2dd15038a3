/*
 * Flash panel whose view is chosen by FlashViewIds.LayersPanel's ordinal.
 */
package com.adobe.thermo.layers;

import com.adobe.thermo.core.flashviews.FlashPanel;
import com.adobe.thermo.core.flashviews.FlashViewIds;

public class LayersPanel extends FlashPanel
{
	protected int getViewID()
	{
		return FlashViewIds.LayersPanel.ordinal();
	}
}
