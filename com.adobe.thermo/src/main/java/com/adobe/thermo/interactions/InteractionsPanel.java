/*
 * Flash-backed panel that identifies itself to FlashPanel by the InteractionsPanel view constant's
 * ordinal.
 */
package com.adobe.thermo.interactions;

import com.adobe.thermo.core.flashviews.FlashPanel;
import com.adobe.thermo.core.flashviews.FlashViewIds;

public class InteractionsPanel extends FlashPanel {

	@Override
	protected int getViewID() {
		return FlashViewIds.InteractionsPanel.ordinal();
	}

}
