/*
 * A Flash-hosted panel whose view is chosen by the ToolsPanel ordinal in FlashViewIds.
 */
package com.adobe.thermo.tools;

import com.adobe.thermo.core.flashviews.FlashPanel;
import com.adobe.thermo.core.flashviews.FlashViewIds;

public class ToolsPanel extends FlashPanel
{
	protected int getViewID()
	{
		return FlashViewIds.ToolsPanel.ordinal();
	}

}
