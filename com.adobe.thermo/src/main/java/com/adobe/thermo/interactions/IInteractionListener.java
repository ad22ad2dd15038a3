/*
 * Receives a batch of interaction events in one call.
 */
package com.adobe.thermo.interactions;

import java.util.List;

public interface IInteractionListener {
	void handleEvents(List<InteractionEvent> events);
}
