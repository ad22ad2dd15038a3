package com.adobe.thermo.interactions;

/**
 * Represents the creation of removal of an Interaction's code
 * from inside the Interactions Model, triggered by a change
 * in the Interaction Panel.
 */
public abstract class InteractionEvent {
    
    public enum Type {
        ADD,
        REMOVE
    }

    /**
     * The type of the InteractionEvent.
     * 
     * @see Type
     */
    protected Type _type;
    
    /**
     * The Interaction that changed.
     */
    protected Interaction _interaction; // the interaction changed
    
    /**
     * @return the type of the event.
     */
    public Type getType() {
        return _type;
    }
    
    /**
     * @return the interaction affected by the event.
     */
    public Interaction getInteraction() {
        return _interaction;
    }
    
}
