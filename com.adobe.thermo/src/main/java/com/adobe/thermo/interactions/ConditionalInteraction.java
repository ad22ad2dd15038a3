/*
 * Generates an ActionScript if statement that tests either a component's currentState against a
 * state name or its selectedIndex against a list index, or tests a named variable instead, and
 * wraps the code of its child interactions. The setters keep state versus index, and component
 * target versus variable target, mutually exclusive. The same values round-trip through
 * getProperties and configureFromProperties for editing.
 */
package com.adobe.thermo.interactions;

import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.ModelEditException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores the information for an "if x == y { a }" code block.
 */
public class ConditionalInteraction extends BlockInteractionContainer
{
    /**
     * When non-null, replaces the component target in the generated condition; setVariableTarget
     * and setTarget each clear the other.
     */
    private String _variableTarget;
    private String _state;
    /**
     * Minus one means the condition compares currentState with _state; zero or more means it
     * compares selectedIndex with this index.
     */
    private int _listIndex;
    
    public ConditionalInteraction(String targetID, String state)
    {
        // _target is inherited; the constructor starts in state mode with no variable target.
        _target = new InteractionTarget(InteractionTarget.Type.COMPONENT, targetID);
        _state = state;
        _listIndex = -1;
        _variableTarget = null;
    }

    public String getTarget()
    {
        return _target != null ? _target.targetID : null;
    }
    public String getState()
    {
        return _state;
    }
    public int getListIndex()
    {
        return _listIndex;
    }
    public void setState(String state)
    {
        _state = state;
        _listIndex = -1;
    }
    public void setListIndex(int index)
    {
        _state = null;
        _listIndex = index;
    }
    public void setTarget(String target)
    {
        _target = new InteractionTarget(InteractionTarget.Type.COMPONENT, target);
        _variableTarget = null;
    }
    
    public void setVariableTarget(String variable)
    {
        _target = null;
        _variableTarget = variable;
    }
    
    @Override
    public boolean isCustom()
    {
        return false;
    }
    
    @Override
    public String toActionscriptCode()
    {
        StringBuffer toReturn = new StringBuffer();
        List<Interaction> children = getContents();
        // With no children no code is written at all, not even an empty if.
        if (!children.isEmpty())
        {
            toReturn.append("if ( ");
            // Example: target btn1 and state open give if ( btn1.currentState == 'open' ) {…};
            // target list1 and index 2 give if ( list1.selectedIndex == 2 ) {…}; variable v with
            // state open gives if ( v == 'open' ) {…}; a null target leaves the property
            // unqualified.
            if (_variableTarget == null)
            {
                           
                if (_target != null && _target.targetID != null)
                    toReturn.append(_target.targetID + ".");
                if (_listIndex == -1)
                    toReturn.append("currentState");
                else
                    toReturn.append("selectedIndex");
            }
            else
                toReturn.append(_variableTarget);
            toReturn.append(" == ");
            if (_listIndex == -1)
                toReturn.append('\'' + _state + '\'');
            else
                toReturn.append(_listIndex);
            toReturn.append(" ) {");
            // Child code comes from BlockInteractionContainer, so plain children end with
            // semicolons inside the braces.
            toReturn.append(super.toActionscriptCode());
            toReturn.append("}");
        }
        return toReturn.toString();
    }

    @Override
    public String getName()
    {
        return "condition";
    }

    @Override
    public Map<String, Object> getProperties(IDesignModel model)
    {
        Map<String, Object> toReturn = new HashMap<String, Object>();
        // Only one of the two condition keys is written, matching the mode chosen by _listIndex;
        // the variable target is not included.
        toReturn.put("target", _target != null ? _target.targetID : null);
        if (_listIndex == -1)
            toReturn.put("conditionTargetState", _state);
        else
            toReturn.put("conditionTargetSelectedIndex", _listIndex);
        return toReturn;
    }

    @Override
    public void configureFromProperties(Map<String, Object> props, Interaction.IInteractionEditingContext context)
            throws ModelEditException
    {
        // A state is applied only when present and an index is applied after it, so when both
        // arrive with a valid index the index wins because setListIndex clears the state.
        String state = (String) props.get("conditionTargetState");
        if (state != null)
            setState(state);
        
        if (props.containsKey("conditionTargetSelectedIndex"))
        {
            // The index arrives as a Double and is rounded, so 2.0 becomes 2; a rounded value of
            // -1 or lower leaves the current mode unchanged.
            Double dIndex = (Double) props.get("conditionTargetSelectedIndex");
            int index = (int) Math.round(dIndex);
            if (index > -1)
            {
                setListIndex(index);
            }
        }
        
        String targetMXMLID = null;
        //only update the target if the user set the condition on some other component's state.
        if (props.containsKey("conditionTargetSharedID"))
        {
            String targetSharingID = null;
            targetSharingID = (String) props.get("conditionTargetSharedID");
            // The sharing ID is mapped to an MXML ID by getOrCreateID against the base model, and
            // setting it as target also clears any variable target.
            targetMXMLID = getOrCreateID(targetSharingID, context.getBaseModel());
            setTarget(targetMXMLID);
        }
    }

}
