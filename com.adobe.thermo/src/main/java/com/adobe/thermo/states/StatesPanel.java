/*
 * Flash panel that shows the States view, picked out by its constant in FlashViewIds.
 */
package com.adobe.thermo.states;

import com.adobe.thermo.core.flashviews.FlashPanel;
import com.adobe.thermo.core.flashviews.FlashViewIds;

/**
 * Flash-based view hosting the States panel.
 */
public class StatesPanel extends FlashPanel {

    @Override
    protected int getViewID() {
      // The id is an enum ordinal, so reordering FlashViewIds constants changes the value returned
      // here.
      return FlashViewIds.StatesPanel.ordinal();
    }
}
