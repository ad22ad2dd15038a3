/*
 * Timeline panel shown through the Flash view layer, identified by the ordinal of
 * FlashViewIds.TimelinePanel.
 */
package com.adobe.thermo.timeline;

import com.adobe.thermo.core.flashviews.FlashPanel;
import com.adobe.thermo.core.flashviews.FlashViewIds;

public class TimelinePanel extends FlashPanel
{
	public static final String ECLIPSE_VIEW_ID = "com.adobe.thermo.timeline.Timeline";

	@Override
	protected int getViewID()
	{
		return FlashViewIds.TimelinePanel.ordinal();
	}
}
