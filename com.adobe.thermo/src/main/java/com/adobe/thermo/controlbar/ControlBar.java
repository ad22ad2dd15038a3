/*
 * A Flash-backed panel whose view id is the ordinal of FlashViewIds.ControlBar.
 */
package com.adobe.thermo.controlbar;

import com.adobe.thermo.core.flashviews.FlashPanel;
import com.adobe.thermo.core.flashviews.FlashViewIds;

public class ControlBar extends FlashPanel {
	protected int getViewID() {
		return FlashViewIds.ControlBar.ordinal();
	}	
}
