package com.adobe.thermo.interactions;

/**
 * Shared keys and values for the interactions schema and the action registry properties.
 */
public interface InteractionsConstants {
	public static enum InteractionType { INLINE, FUNCTION };
	//  Name of the various nodes of our interactions schema that
    //  will be loaded into the XML element tree
    
    /**dot**/
    public static final String DOT = ".";
    
    /** The play-transition interaction */ 
    public static final String PLAY_TRANS_TYPE = "play-transition";
    
    /** The play-sequence interaction */
    public static final String PLAY_SEQ_TYPE = "play-sequence";
    
    /** The go to URL interaction */
    public static final String GOTO_URL = "goto-url";
    
    /** The video interaction */
    public static final String VIDEO_TYPE = "video";
    
    /** The custom action interaction */
    public static final String CUSTOM_TYPE = "custom";
    
    /** The condition interaction */
    public static final String CONDITION_TYPE = "condition";
    
    /** An attribute on all types */
    public static final String TARGET_ID="target";
    
    /** An attribute on all types */
    public static final String TARGET_STATE     ="targetState";    
    
    /** The 5 different types of targets for an interaction. Typically only one of these exists in an interaction */
    public static final String TARGETS_APP        ="targetsApp";
    /**
     * These keys select the kind of target; the comment above expects at most one of them per
     * interaction.
     */
    public static final String TARGETS_CONTEXT    ="targetsContext";
    public static final String TARGET_GLOBAL    ="targetsGlobal";
    public static final String TARGET_MODEL_SHARED_ID ="targetModelID";
    public static final String TARGET_COMP_SHARED_ID ="targetComponentID";
    
    /** When we write the state to one of these targets, we actually add a suffix that represents the command */
    public static final String NEW_STATE_CMD = DOT + "newState" + DOT;
    /**
     * Evaluates to ".dupState.", built the same way as NEW_STATE_CMD.
     */
    public static final String DUP_STATE_CMD = DOT + "dupState" + DOT;
    
    /*
     * Properties as defined in our actionregistry that our interactions relies on
     */
    public static final String EVENT_PROPERTY = "event";
    public static final String ACTION_PROPERTY = "action";
    
    public static final String TARGET_APP_PROPERTY = "targetApp";
    public static final String TARGET_CONTEXT_PROPERTY = "targetContext";
    public static final String TARGET_SHARED_ID_PROPERTY = "targetSharedID";
    public static final String TARGET_URL_PROPERTY = "targetURL";
    public static final String GOTO_URL_WINDOW_PROPERTY = "gotoURLWindow";
    /**
     * Has the same value, "targetState", as TARGET_STATE above.
     */
    public static final String TARGET_STATE_PROPERTY = "targetState";
    public static final String TARGET_QNAME_PROPERTY = "targetQName";
    public static final String TARGET_SOURCE_PROPERTY = "targetSource";
    
    public static final String NEW_STATE_PROPERTY = "newState";
    public static final String DUP_STATE_PROPERTY = "duplicateState";
    
    /**
     * The condition properties mirror the target properties but are read for the condition's
     * target.
     */
    public static final String CONDITION_TARGET_SHARED_ID_PROPERTY = "conditionTargetSharedID";
    public static final String CONDITION_TARGET_STATE_PROPERTY = "conditionTargetState";
    public static final String CONDITION_TARGET_SELECTED_INDEX_PROPERTY = "conditionTargetSelectedIndex";
    public static final String NEXT_SIBLING_SHARED_ID_PROPERTY = "nextSiblingSharedID";
    
    // VisualStateModel and SiblingTransitionModel properties
    public static final String STATE_INFO_PROPERTY = "virtualStateInfo";
    
    public static final String TARGET_ID_CHAIN_PROPERTY = "idChain";
    
    // Video action properties and values
    public static final String VIDEO_ACTION = "videoAction";
    /**
     * These are the allowed values of the VIDEO_ACTION property.
     */
    public static final String VIDEO_ACTION_PLAY = "play";
    public static final String VIDEO_ACTION_PAUSE = "pause";
    public static final String VIDEO_ACTION_STOP = "stop";
    
    // Target Names
    public static final String LOCAL_TARGET = "localTarget";
    public static final String NEW_GLOBAL_TARGET = "newGlobalTarget";
    public static final String EXISTING_GLOBAL_TARGET = "existingGlobalTarget";
    public static final String CONTEXT_STATE = "state";
    /**
     * Capitalized suffix, "State", appended to generated names.
     */
    public static final String STATE_POSTFIX = "State";
    
}
