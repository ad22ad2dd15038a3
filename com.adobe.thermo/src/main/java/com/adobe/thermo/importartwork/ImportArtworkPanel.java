/*
 * Flash-backed panel that identifies its view to FlashPanel by the ordinal of
 * FlashViewIds.ImportArtworkPanel.
 */
package com.adobe.thermo.importartwork;

import com.adobe.thermo.core.flashviews.FlashPanel;
import com.adobe.thermo.core.flashviews.FlashViewIds;

public class ImportArtworkPanel extends FlashPanel
{

	@Override
	protected int getViewID()
	{
		return FlashViewIds.ImportArtworkPanel.ordinal();
	}

}
