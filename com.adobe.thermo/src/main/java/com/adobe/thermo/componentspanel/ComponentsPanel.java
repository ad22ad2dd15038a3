/*
 * Supplies the Components panel's Flash view ID to the FlashPanel base class.
 */
package com.adobe.thermo.componentspanel;

import com.adobe.thermo.core.flashviews.FlashPanel;
import com.adobe.thermo.core.flashviews.FlashViewIds;

/**
 * Flash-based view for the Components panel.
 */
public class ComponentsPanel extends FlashPanel
{
	protected int getViewID()
	{
		// The ID is the constant's position in FlashViewIds, so reordering that enum changes it.
		return FlashViewIds.ComponentsPanel.ordinal();
	}
}
