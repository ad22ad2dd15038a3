/*
 * Supplies the data collections view id to the Flash-backed panel base class.
 */
package com.adobe.thermo.datacollections;

import com.adobe.thermo.core.flashviews.FlashPanel;
import com.adobe.thermo.core.flashviews.FlashViewIds;

public class DataCollectionsPanel extends FlashPanel {

    @Override
    protected int getViewID()
    {
        // The id is the constant's ordinal, so reordering FlashViewIds changes it.
        return FlashViewIds.DataCollectionsPanel.ordinal();
    }
}
