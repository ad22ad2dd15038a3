package com.adobe.thermo.editincs;

import com.adobe.thermo.core.flashviews.FlashPanel;
import com.adobe.thermo.core.flashviews.FlashViewIds;

/**
 * The "Edit in CS" panel, a FlashPanel hosting the corresponding Flash view.
 */
public class EditInCSPanel extends FlashPanel
{	
	protected int getViewID()
	{
		// The id is the constant's position, so reordering FlashViewIds changes which view this
		// panel loads.
		return FlashViewIds.EditInCSPanel.ordinal();
	}
}
