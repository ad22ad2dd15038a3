package com.adobe.thermo.interactions;

import com.adobe.flexbuilder.codemodel.common.IASKeywordConstants;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Maintains a set of variable bindings that allow the display of a set of interactions
 * in a linear sequence of state checks suitable for display in a 
 * {@link BlockInteractionContainer} in the Interaction Panel.
 * 
 */
public class InteractionBindings {
    // Maps variable name -> target mapping
    private Map<String,InteractionTarget> _variablesToValues;
    // Reverse mapping back the other way
    private Map<InteractionTarget,String> _valuesToVariables;
    /**
     * Keyword that starts each declaration written by toActionscriptCode.
     */
    public static final String VARIABLE_DECL = IASKeywordConstants.CONST;
    
    public InteractionBindings() {
        _variablesToValues = new HashMap<String,InteractionTarget>();
        _valuesToVariables = new HashMap<InteractionTarget,String>();
    }
    
    /**
     * Walks a block of interactions to generate bindings that are
     * relevant for the set.
     * 
     */
    public InteractionBindings(Interaction root) {
        // The maps must exist before generateNeededBindings starts adding to them.
        this();
        generateNeededBindings(root);
    }
    
    /**
     * Finding out what bindings are relevant involves computing
     * the intersection between component targets that are changed
     * and component targets that are queried as conditions.
     * 
     * If there is an action statement, bindings are generated for
     * all conditions that are checked.  Otherwise, it essentially
     * reduces to a check for things like toggle buttons.
     */
    private void generateNeededBindings(Interaction root) {
        Set<InteractionTarget> changedInstances = new HashSet<InteractionTarget>();
        Set<InteractionTarget> conditionInstances = new HashSet<InteractionTarget>();
        findReferences(root, changedInstances, conditionInstances);
        // With no action sequence, only targets that are both changed and queried get a binding.
        // With one anywhere in the tree, every queried target is bound.
        if(!hasActionSequence(root))
            conditionInstances.retainAll(changedInstances);
        for (InteractionTarget target : conditionInstances) {
            // Names follow getVariableNameForTarget, e.g. the context gives "state" and component
            // "btn1" gives "btn1State". Two targets with the same name overwrite each other in
            // _variablesToValues.
            addBinding(getVariableNameForTarget(target), target);
        }
    }

    /**
     * Extracts a variable name for the binding corresponding
     * to the {@link InteractionTarget} in question.  
     */
    private String getVariableNameForTarget(InteractionTarget target) {
        assert (target.type != InteractionTarget.Type.APPLICATION);
        // Only CONTEXT and COMPONENT produce a name; any other type yields null, which addBinding
        // asserts against.
        if(target.type == InteractionTarget.Type.CONTEXT)
            return "state";
        else if(target.type == InteractionTarget.Type.COMPONENT)
            return target.targetID+"State";
        else
            return null;
    }

    /**
     * Builds up - through recursion - a list of references and changes
     * that this interaction does and cares about.
     * 
     * @param changedInstances InteractionTargets that have changed somewhere
     *   in this interaction.
     * @param conditionInstances InteractionTargets that have been queried
     *   somewhere in this interaction.
     */
    private void findReferences(Interaction i,
            Set<InteractionTarget> changedInstances,
            Set<InteractionTarget> conditionInstances) {
        // The target is null for anything that is neither a transition nor a conditional; only
        // those two branches read it.
        InteractionTarget target = getInteractionTarget(i);
        if(i instanceof PlayTransitionInteraction) {
            changedInstances.add(target);
        }
        else if(i instanceof ConditionalInteraction) {
            ConditionalInteraction cond = (ConditionalInteraction)i;
            // A conditional with no state is not recorded as a query, so it never gets a binding.
            if(cond.getState() != null)
            		conditionInstances.add(target);
        }
        // Recursion runs after the node itself is classified, so a container that is also a
        // conditional counts both itself and its children.
        if(i instanceof InteractionContainer) {
            for (Interaction child : ((InteractionContainer)i).getContents())
                findReferences(child, changedInstances, conditionInstances);
        }
    }

    /**
     * Checks the interaction hierarchy rooted at this interaction
     * for the prescence of {@link PlayActionSequenceInteraction}
     */
    private boolean hasActionSequence(Interaction i) {
        // The search stops at the first match found in child order.
        if(i instanceof PlayActionSequenceInteraction)
            return true;
        else if (i instanceof InteractionContainer) {
            for (Interaction child : ((InteractionContainer)i).getContents())
                if(hasActionSequence(child))
                 return true;
            return false;
        } else {
            return false;
        }
    }

    /**
     * Adds a new binding, associating a variable name with an InteractionTarget.
     * 
     * @param variable the variable name to associate with the target.
     * @param value the target corresponding to this binding.
     */
    public void addBinding(String variable, InteractionTarget value) {
        assert(variable != null);
        assert(value != null);
        // Both maps are written together so each is the inverse of the other. Rebinding a name to
        // a new target leaves the old target's reverse entry in place.
        this._variablesToValues.put(variable, value);
        this._valuesToVariables.put(value, variable);
    }

    /**
     * Inserts bindings into a cloned interaction without
     * disturbing the original.
     */
    public Interaction insertBindings(Interaction i) {
        // Working on a clone leaves the caller's tree unchanged. InteractionContainer.clone copies
        // children recursively, so the whole subtree is copied.
        Interaction bound = i.clone();
        insertBindingsHelper(bound);
        return bound;
    }
    
    /**
     * Walks the interaction tree looking for conditions and
     * swapping out their targets for the variables bound to them.
     */
    private void insertBindingsHelper(Interaction i) {
        if(i instanceof ConditionalInteraction) {
            InteractionTarget target = getInteractionTarget(i);
            assert(target != null);
            // getInteractionTarget builds a new InteractionTarget each time, so this lookup
            // matches only through InteractionTarget's equals and hashCode. Unbound conditionals
            // keep their original target.
            if(this._valuesToVariables.containsKey(target)) {
                ((ConditionalInteraction)i).setVariableTarget(_valuesToVariables.get(target));
            }
        }
        if(i instanceof InteractionContainer) {
            for (Interaction child : ((InteractionContainer)i).getContents())
                insertBindingsHelper(child);
        }
    }
    
    /**
     * Extracts an appropriate {@link InteractionTarget} from an interaction.  
     * @return a valid InteractionTarget, or null if this interaction has none.
     */
    private InteractionTarget getInteractionTarget(Interaction i) {
        if(i instanceof PlayTransitionInteraction)
                return ((PlayTransitionInteraction)i).getTarget();
        else if(i instanceof ConditionalInteraction) {
            String targetID = ((ConditionalInteraction)i).getTarget();
            // A null ID stands for the context; substituteHelper relies on the same convention in
            // reverse.
            if(targetID == null) // no target ID means the context
                    return new InteractionTarget(InteractionTarget.Type.CONTEXT);
            else
                return new InteractionTarget(InteractionTarget.Type.COMPONENT, targetID);
        } else
            return null;
    }

    /**
     * Further refines a cloned interaction by substituting bound variables
     * for their component instances.
     * 
     * Variable names represent the meaningful parts of an InteractionTarget.
     */
    public Interaction substitute(Interaction i) {
        Interaction subbed = i.clone();
        substituteHelper(subbed);
        return subbed;
    }

    private void substituteHelper(Interaction i) {
        // if this is a conditional on a component
        if(i instanceof ConditionalInteraction) {
            InteractionTarget target = getInteractionTarget(i);
            assert(target.type == InteractionTarget.Type.COMPONENT || 
                    target.type == InteractionTarget.Type.CONTEXT);
            // Context conditionals are left untouched here. For a component conditional, its
            // target ID is looked up as a variable name, e.g. "btn1State", and replaced by the
            // bound target.
            if(target.type == InteractionTarget.Type.COMPONENT) {
                if(this._variablesToValues.containsKey(target.targetID)) {
                    InteractionTarget realTarget = this._variablesToValues.get(target.targetID);
                    assert(realTarget.type != InteractionTarget.Type.APPLICATION);
                    // Stays null for a CONTEXT binding, which marks the conditional as targeting
                    // the context again.
                    String realTargetID = null;
                    if(realTarget.type == InteractionTarget.Type.COMPONENT)
                        realTargetID = realTarget.targetID;
                    // realTarget should be an InteractionTarget of COMPONENT or CONTEXT (resp. null or ID)
                    ((ConditionalInteraction)i).setTarget(realTargetID);
                }
            }
        }
        if(i instanceof InteractionContainer) {
            for (Interaction child : ((InteractionContainer)i).getContents())
                substituteHelper(child);
        }
    }
    
    /**
     * Produces the Actionscript variable lines for all the used variables.
     * 
     * @return String containing Actionscript code appropriate for this set of bindings.
     */
    public String toActionscriptCode() {
        StringBuffer asCode = new StringBuffer();
        // HashMap order, so the order of declarations is unspecified. Each one ends in ';' with no
        // newline, e.g. "<VARIABLE_DECL> btn1State:String = btn1.currentState;".
        for (String var : this._variablesToValues.keySet()) {
            if(this._variablesToValues.get(var).type == InteractionTarget.Type.CONTEXT) {
                // local currentState
                asCode.append(VARIABLE_DECL+" "+var+":String = "+"currentState"+";");
            } else {
                // foo.currentState
                asCode.append(VARIABLE_DECL+" "+var+":String = "+_variablesToValues.get(var).targetID+"."+"currentState"+";");
            }
        }
        return asCode.toString();
    }
}
