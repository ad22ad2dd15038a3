package com.adobe.thermo.timeline;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.IBasePropertyHolder;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IEffect;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IPropertyHolder;
import com.adobe.flexbuilder.mxmlmodel.ITransition;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.util.logging.GlobalLog;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This is the abstract base class for both fill and stroke effect bars
 **/
public abstract class FillStrokeEffectBar extends CompositeEffectBar {

    public static final String weightFrom = "weightFrom";
    public static final String weightTo = "weightTo";

    /** Identifies the type of color effect */
    public enum ColorType {
        Fill,
        Stroke
    }
    
    /** Allows subclasses to identify the type of color effect being created */
    protected ColorType _colorType;
    
    /** Returns the color type for this effect (stroke or fill) */
    public ColorType getColorType() {
    	return _colorType;
    }

    /**
     * Checks whether there are fill or stroke effects for the specified set of components on the specified property ("fill" or "stroke")
     * @param items Items to check for effects on fills or strokes
     * @param property The property that the effects are for
     */
    public static boolean checkItemsForEffects(Collection<IComponentInstance> items, String property) {
        // Only "stroke" and "fill" are searched; any other property, or an empty item collection,
        // returns false without reading the timeline.
        boolean result = false;

        boolean lookForStrokeEffects = "stroke".equals(property);
        boolean lookForFillEffects   = "fill".equals(property);

        if (lookForStrokeEffects || lookForFillEffects) {
        	// IDs for fills or strokes in items
        	Set<String> targetIDs = new HashSet<String>();

        	// Loop over items and collect item IDs
            for (IComponentInstance item : items) {
                // Items are resolved to their base item, and the fill or stroke is read from the
                // base state (null state name).
                IBaseMXMLItem baseItem = StatefulMXMLModelFactory.getBaseItem(item);
                IBaseMXMLItem fsItem = lookForStrokeEffects ? getStrokeItem(baseItem, null)
                                                            : getFillItem(baseItem, null);
                // A fill or stroke without an ID is skipped, since effects are matched to their
                // targets by ID.
                if (fsItem != null) {
                    String fsID = fsItem.getID();
                    if (fsID != null) {
                        targetIDs.add(fsID);
                    }
                }
            }

            // If any items have fills or strokes, look for effects that may refer to them
            if (!targetIDs.isEmpty()) {
            	// Defined transitions are searched first; action sequences are read only when no
            	// transition matched, and the first match ends the search.
            	Collection<TimelineModel.ITransitionListEntry> transitions = TimelineModel.getInstance().getTransitions();
            	Collection<TimelineModel.ISequenceListEntry> sequences     = TimelineModel.getInstance().getActionSequences();
            	
            	// First look for matches in defined transitions
            	if (transitions != null && !transitions.isEmpty()) {
            		for (TimelineModel.ITransitionListEntry transition : transitions) {
            			// Transitions that are not defined are skipped.
            			if (transition.isDefined()) {
		            		result = FillStrokeEffectBar.findTargetsInTransition(transition.getTransition(), targetIDs);
		            		if (result) {
		            			break;
		            		}
            			}
            		}
            	}
            	// If we didn't find a match in a transition, check the action sequences
            	if (!result && sequences != null && !sequences.isEmpty()) {
            		for (TimelineModel.ISequenceListEntry sequence : sequences) {
            			result = FillStrokeEffectBar.findTargetsInEffect(sequence.getRootEffect(), targetIDs);
            			if (result) {
            				break;
            			}
            		}
            	}
            }
        }

        return (result);
    }
    
	@Override
	protected String getCompositeEffectTargetID() {
		// Null when the color type is unset, when the target has no base-state stroke or fill, or
		// when the ID lookup throws ModelEditException.
		String result = null;
		IBaseMXMLItem targetItem = null;
		if (_colorType == ColorType.Stroke) {
            targetItem = FillStrokeEffectBar.getStrokeItem(_target, null);
		} else if (_colorType == ColorType.Fill) {
            targetItem = FillStrokeEffectBar.getFillItem(_target, null);
		}
		if (targetItem != null) {
			try {
				result = TransitionUtils.getItemID(targetItem);
			} catch (ModelEditException e) {
				result = null;
			}
		}
		return (result);
	}

    @Override
    protected boolean needsColorEffect() {
        return true;
    }

    @Override
    protected boolean needsAnimateEffect() {
        return true;
    }
    
	@Override
	protected void makeReal() {
		// Only a virtual bar is converted. Consolidation and super.makeReal share one edit batch,
		// and finally closes the batch even if either throws.
		if (isVirtual()) {
            IMXMLModel model = TimelineModel.getInstance().getMXMLModel(false);
            model.beginEditBatch();
            try {
				// Before turning the transition into a real effect, consolidate the items
	            if (_colorType == ColorType.Stroke) {
	            	consolidateStrokes(_target, getFromState(), getToState());
	            } else {
	            	consolidateFills(_target, getFromState(), getToState());
	            }

	            // Then make the new effect real
				super.makeReal();
            } finally {
                model.endEditBatch();
            }
		}
	}


    /**
     * Test whether a composite effect targets the specified item's stroke of the specified type
     */
    protected static boolean effectTargetsStroke(IEffect effect, IBaseMXMLItem target, String strokeClass) {
    	// True if the effect targets the stroke's ID directly, or if it has child effects and
    	// every one of them targets that ID. False for a null target, a target with no base-state
    	// stroke, a stroke that is not an instance of strokeClass, or a stroke without an ID.
    	boolean result = false;
    	
    	if (target != null) {
            IBaseMXMLItem stroke = FillStrokeEffectBar.getStrokeItem(target, null);
            if ((stroke != null) && stroke.isInstanceOf(strokeClass)) {
                String strokeID = stroke.getID();
                
                if (strokeID != null) {
                    if (strokeID.equals(effect.getTarget(true))) {
                        result = true;
                    } else {
                        // If a consolidated color effect doesn't exist, there might still be individual
                        // effects sharing this item as a target 
                        List<IEffect> colorEffects = effect.getChildEffects();
                        // An empty child list leaves the result false.
                        if (colorEffects != null && !colorEffects.isEmpty()) {
                            for (IEffect colorEffect : colorEffects) {
                                String colorTarget = colorEffect.getTarget(true);
                                if (strokeID.equals(colorTarget)) {
                                    // All color effects must match ID
                                    result = true;
                                } else {
                                    // A single child with another target makes the whole test
                                    // fail, even if earlier children matched.
                                    result = false;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
    	}

    	return (result);
    }

    /**
     * Test whether a composite effect targets the specified item's fill of the specified type
     */
    protected static boolean effectTargetsFill(IEffect effect, IBaseMXMLItem target, String fillClass) {
    	// Same rules as effectTargetsStroke, applied to the base-state fill and fillClass.
    	boolean result = false;
    	
    	if (target != null) {
            IBaseMXMLItem fill = FillStrokeEffectBar.getFillItem(target, null);
            if ((fill != null) && fill.isInstanceOf(fillClass)) {
                String fillID = fill.getID();
                
                if (fillID != null) {
                    if (fillID.equals(effect.getTarget(true))) {
                        result = true;
                    } else {
                        // If a consolidated color effect doesn't exist, there might still be individual
                        // effects sharing this item as a target 
                        List<IEffect> colorEffects = effect.getChildEffects();
                        if (colorEffects != null && !colorEffects.isEmpty()) {
                            for (IEffect colorEffect : colorEffects) {
                                String colorTarget = colorEffect.getTarget(true);
                                if (fillID.equals(colorTarget)) {
                                    // All color effects must match ID
                                    result = true;
                                } else {
                                    // A single mismatching child makes the whole test fail.
                                    result = false;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

    	return (result);
    }

    /**
     * Search the specified transition for any effects that target any of the specified item IDs
     */
    private static boolean findTargetsInTransition(ITransition transition, Collection<String> targetIDs) {
        // A null transition has nothing to search and returns false.
        if (transition != null) {
        	IEffect rootEffect = transition.getEffect();
        	if (findTargetsInEffect(rootEffect, targetIDs)) {
        		return (true);
        	}
        }
        return (false);
    }

    /**
     * Search the specified effect for any effects that target any of the specified item IDs
     */
    private static boolean findTargetsInEffect(IEffect effect, Collection<String> targetIDs) {
    	// Depth-first search. The effect's own target list is checked before its children, and the
    	// first match returns true. A null effect returns false.
    	boolean result = false;
    	
    	if (effect != null) {
            List<String> targetIDList = effect.getEffectTargetList();
            if (targetIDList != null && !targetIDList.isEmpty()) {
                for (String targetID : targetIDList) {
                    if (targetIDs.contains(targetID)) {
                    	result = true;
                        break;
                    }
                }
            }

            if (!result) {    // If we haven't found a match, dig deeper
            	List<IEffect> childEffects = effect.getChildEffects();
            	if (childEffects != null && !childEffects.isEmpty()) {
            		for (IEffect childEffect : childEffects) {
            			result = findTargetsInEffect(childEffect, targetIDs);
            			if (result) {
            				break;
            			}
            		}
            	}
            }
        }

    	return (result);
    }


    /**
     * Retrieves the stroke object for the specified item and state
     * 
     * @param target Item to retrieve stroke for
     * @param stateName Name of the state to retrieve from, must be null to retrieve from base state
     * @return Returns the stroke, or null if stroke doesn't exist in specified state
     */
    protected static IBaseMXMLItem getStrokeItem(IBaseMXMLItem target, String stateName) {
        // A null stateName reads the base state; for another state a null result means the stroke
        // is missing there.
        return (FillStrokeEffectBar.getPropertyItemForState(target, "stroke", stateName));
    }
    
    /**
     * Retrieves the fill object for the specified item and state
     * 
     * @param target Item to retrieve fill for
     * @param stateName Name of the state to retrieve from, must be null to retrieve from base state
     * @return Returns the fill, or null if fill doesn't exist in specified state
     */
    protected static IBaseMXMLItem getFillItem(IBaseMXMLItem target, String stateName) {
        return (FillStrokeEffectBar.getPropertyItemForState(target, "fill", stateName));
    }
    
    
    /**
     * Retrieves the base class to which the stroke/fill objects of the target can be consolidated in every state
     * in which they have explicit values
     * 
     * @param target Item to retrieve consolidated class for
     * @param type Type of color item (stroke or fill) to retrieve class for
     * @return Returns the shared base class, or null if consolidation not possible
     */
    private static String getConsolidatedClassName(IBaseMXMLItem target, ColorType type) {
        // Returns the class of the first visited state's item (the base item where the state sets
        // none). Every state's item must be an instance of that class. Any number of ID-less items
        // may take part, but all items that have an ID must be the same object. Example: the base
        // stroke has ID "s1", state A sets nothing and reuses it, state B sets a new stroke with
        // ID "s2"; the result is null. A target with no extant states also returns null.
        String colorClass = null;
        
        // Extract a collection of all states defined in the document
        // State objects may or may not set the value of a given property though
        Set<String> states = target.getExtantStates();
        
        IBaseMXMLItem baseItem = ((type == ColorType.Stroke) ? FillStrokeEffectBar.getStrokeItem(target, null)
                                                             : FillStrokeEffectBar.getFillItem(target, null));
        // The base item's ID, if present, is the one every other ID-bearing item must match.
        boolean haveID = (baseItem != null) && (baseItem.getID() != null);
        IBaseMXMLItem itemWithID = haveID ? baseItem : null;
        
        // If all items have the same class and all items with IDs share the same object, consolidation is possible
        for (String stateName : states) {
            // If a property isn't set in a state, reuse the item from base state
            IBaseMXMLItem itemFromState = ((type == ColorType.Stroke) ? FillStrokeEffectBar.getStrokeItem(target, stateName)
                                                                      : FillStrokeEffectBar.getFillItem(target, stateName));
            if (itemFromState == null) {
                itemFromState = baseItem;
            }
            
            // Initialize the color class if needed
            if (colorClass == null && itemFromState instanceof IInstance) {
                colorClass = ((IInstance) itemFromState).getAsClass();
            }
            
            if (colorClass == null || itemFromState == null) {
                colorClass = null;
                break;
            }
            
            // If all items don't share a common base class, they can't be consolidated
            if (!itemFromState.isInstanceOf(colorClass)) {
                colorClass = null;
                break;
            }
            
            if (!haveID) {
                // Track the first item that has an ID
                haveID = (itemFromState.getID() != null);
                if (haveID) {
                    itemWithID = itemFromState;
                }
            } else {
                // If we already have an ID but this item has a different one, then
                // consolidation isn't possible
                if ((itemFromState != itemWithID) && (itemFromState.getID() != null)) {
                    colorClass = null;
                    break;
                }
            }
        }
        
        return (colorClass);
    }
    
    /**
     * Checks whether the fill or stroke of an item can be consolidated between all states in which it has explicit values
     * 
     * @param target Item to check for consolidation
     * @param type Type of color item (stroke or fill) to check
     * @return True if consolidation can be performed or false if it can't
     */
    private static boolean canConsolidateAll(IBaseMXMLItem target, ColorType type) {
        String colorClass = getConsolidatedClassName(target, type);
        return (colorClass != null);
    }
    
    /**
     * Checks whether the stroke of an item can be consolidated between all states in which it has explicit values
     * 
     * @param target Item to check for consolidation
     * @return True if consolidation can be performed or false if it can't
     */
    protected static boolean canConsolidateAllStrokes(IBaseMXMLItem target) {
        return (canConsolidateAll(target, ColorType.Stroke));
    }
    
    /**
     * Checks whether the fill of an item can be consolidated between all states in which it has explicit values
     * 
     * @param target Item to check for consolidation
     * @return True if consolidation can be performed or false if it can't
     */
    protected static boolean canConsolidateAllFills(IBaseMXMLItem target) {
        return (canConsolidateAll(target, ColorType.Fill));
    }
    
    
    /**
     * Checks whether the fill or stroke of an item can be consolidated between two states
     * 
     * @param target Item to check for consolidation
     * @param state1 Name of the first state to check, must be null to check base state
     * @param state2 Name of the second state to check, must be null to check base state
     * @param type Type of color item (stroke or fill) to check
     * @return True if consolidation can be performed or false if it can't
     */
    private static boolean canConsolidate(IBaseMXMLItem target, String state1, String state2, ColorType type) {
        // Checks only the two given states, except when there is no base-state item; then every
        // state must consolidate.
        boolean result = false;
        
        IBaseMXMLItem baseItem = ((type == ColorType.Stroke) ? FillStrokeEffectBar.getStrokeItem(target, null)
                                                             : FillStrokeEffectBar.getFillItem(target, null));
        if (baseItem == null) {
            // Without a base object, all states must be consolidatable
            result = canConsolidateAll(target, type);
        } else {
            // If an item doesn't define a value in a given state, reuse the object
            // from base state
            IBaseMXMLItem item1 = ((type == ColorType.Stroke) ? FillStrokeEffectBar.getStrokeItem(target, state1)
                                                              : FillStrokeEffectBar.getFillItem(target, state1));
            IBaseMXMLItem item2 = ((type == ColorType.Stroke) ? FillStrokeEffectBar.getStrokeItem(target, state2)
                                                              : FillStrokeEffectBar.getFillItem(target, state2));
            if (item1 == null) {
                item1 = baseItem;
            }
            if (item2 == null) {
                item2 = baseItem;
            }
            
            // Both items must be instances sharing the first item's class
            result = (item1 instanceof IInstance) &&
                     (item2 instanceof IInstance) &&
                     item2.isInstanceOf(((IInstance) item1).getAsClass());
            if (result) {
                // Items outside base state must not have IDs
                if (item1 != baseItem) {
                    if (item1.getID() != null) {
                        result = false;
                    }
                }
                if (item2 != baseItem) {
                    if (item2.getID() != null) {
                        result = false;
                    }
                }
            }
        }
        
        return (result);
    }
    
    /**
     * Checks whether the stroke of an item can be consolidated between two states
     * 
     * @param target Item to check for consolidation
     * @param state1 Name of the first state to check, must be null to check base state
     * @param state2 Name of the second state to check, must be null to check base state
     * @return True if consolidation can be performed or false if it can't
     */
    protected static boolean canConsolidateStrokes(IBaseMXMLItem target, String state1, String state2) {
        return (canConsolidate(target, state1, state2, ColorType.Stroke));
    }
    
    /**
     * Checks whether the fill of an item can be consolidated between two states
     * 
     * @param target Item to check for consolidation
     * @param state1 Name of the first state to check, must be null to check base state
     * @param state2 Name of the second state to check, must be null to check base state
     * @return True if consolidation can be performed or false if it can't
     */
    protected static boolean canConsolidateFills(IBaseMXMLItem target, String state1, String state2) {
        return (canConsolidate(target, state1, state2, ColorType.Fill));
    }
    
    
    /**
     * Consolidates the stroke or fill of an item in the specified state into the base state
     */
    protected void consolidate(IBaseMXMLItem target, String stateName, ColorType type) throws ModelEditException {
        // Precondition: the consolidated class spans all states and must not be null, and at least
        // one of the base and state items must exist. If the base item has that class, the state's
        // item is merged into it; otherwise the state's property is pushed back to its default.
        String propertyName = (type == ColorType.Stroke) ? "stroke" : "fill";
        IMXMLItem targetItem = (IMXMLItem) ((type == ColorType.Stroke) ? FillStrokeEffectBar.getStrokeItem(target, null) : FillStrokeEffectBar.getFillItem(target, null));
        IMXMLItem sourceItem = (IMXMLItem) ((type == ColorType.Stroke) ? FillStrokeEffectBar.getStrokeItem(target, stateName) : FillStrokeEffectBar.getFillItem(target, stateName));
        IBaseMXMLProperty property = (IBaseMXMLProperty) FillStrokeEffectBar.getPropertyForState(target, propertyName, stateName);
        String consolidatedClass = getConsolidatedClassName(target, type);
        assert (((sourceItem != null) || (targetItem != null)) && (consolidatedClass != null));
        
        // If the base item already has the consolidated class, merge the state's item into it;
        // otherwise reset the state's property
        if (targetItem != null && targetItem.isInstanceOf(consolidatedClass)) {
            // Nothing is merged when the state reuses the base object or sets no item of its own.
            if (sourceItem != null && !targetItem.equals(sourceItem) && targetItem instanceof IPropertyHolder) {
                // Acquire base item since that's where the object is being moved to
                IBasePropertyHolder propertyHolder = (IBasePropertyHolder) StatefulMXMLModelFactory.getBaseItem(targetItem);
                FillStrokeEffectBar.consolidateItems(propertyHolder, stateName, target.getExtantStates(), sourceItem);
                
                // Remove the state from the old property's included states
                if (property != null) {
                    // The state is removed from the old property's included states, so that
                    // property no longer applies in this state.
                    Set<String> includedStates = ((IBaseMXMLItem) property).getIncludedStates(target.getExtantStates());
                    includedStates.remove(stateName);
                    ((IBaseMXMLItem) property).setIncludedStates(includedStates, null, true);
                }
                
                // Clean property definitions if needed
                target.coalesceRedundantProperties(true);
            }
        } else {
            // Precondition for this branch: the state defines the property.
            assert property != null;
            // Remove the state's value so the default applies
            property.pushToDefaultValue();
        }
    }
    
    /**
     * Consolidates the fill objects of the targeted item across the specified states
     */
    protected void consolidateFills(IBaseMXMLItem target, String state1, String state2) {
        // Nothing changes unless the two states can be consolidated. An exception is logged rather
        // than rethrown; if state1 throws, state2 is not consolidated. The delta model is
        // refreshed in every case once editing starts.
        if (canConsolidateFills(target, state1, state2)) {
            StateDeltaModel deltaModel = TimelineModel.getInstance().getDeltaModel(target.getModel());
            try {
                consolidate(target, state1, ColorType.Fill);
                consolidate(target, state2, ColorType.Fill);
            } catch (ModelEditException e) {
                GlobalLog.log("Error consolidating fill objects", e);
            } finally {
                if (deltaModel != null) {
                    deltaModel.updateTrackDelta(target);
                }
            }
        }
    }

    /**
     * Consolidates the stroke objects of the targeted item across the specified states
     */
    protected void consolidateStrokes(IBaseMXMLItem target, String state1, String state2) {
        // Same rules as consolidateFills, applied to strokes.
        if (canConsolidateStrokes(target, state1, state2)) {
        	StateDeltaModel deltaModel = TimelineModel.getInstance().getDeltaModel(target.getModel());
	        try {
	            consolidate(target, state1, ColorType.Stroke);
	            consolidate(target, state2, ColorType.Stroke);
	        } catch (ModelEditException e) {
	        	GlobalLog.log("Error consolidating stroke objects", e);
	        } finally {
	        	if (deltaModel != null) {
	                deltaModel.updateTrackDelta(target);
	        	}
	        }
        }
    }
    
    
    protected FillStrokeEffectBar(ColorType type, TimelineModel.ITrackListEntry parentTrack, IEffect effect) {
    	super(parentTrack, effect);
    	// The color type is set after the super constructor, so code reached from that constructor
    	// sees null. It is set before initEffectBarInfo runs.
    	_colorType = type;
    	// This constructor wraps an existing effect and passes false; the from/to-state
    	// constructor passes true.
    	initEffectBarInfo(false);
    }

    protected FillStrokeEffectBar(ColorType type, TimelineModel.ITrackListEntry parentTrack, String fromState, String toState) {
    	super(parentTrack, fromState, toState);
    	_colorType = type;
    	initEffectBarInfo(true);
    }
}
