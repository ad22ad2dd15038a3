/*
 * Source lookup director whose participant initialization hook adds no participants.
 */
package com.adobe.thermo.launching.ui;

import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupDirector;

public class FlexSourceLookupParticipant extends AbstractSourceLookupDirector {
    
    public void initializeParticipants() {
    // do nothing
    }
}
