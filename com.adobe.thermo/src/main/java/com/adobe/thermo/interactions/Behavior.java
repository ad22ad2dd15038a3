package com.adobe.thermo.interactions;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexide.fcproject.InteractionUtils;

import java.util.List;

/**
 * Stores a script associated with the addition of an interaction (like a tooltip script or addition
 * script).  Contains an InteractionContainer for the code written as part of the "script".
 */
public abstract class Behavior extends InteractionContainer
{
    /**
     * When false, the final ';' of the generated code is stripped.
     */
    protected boolean wantsTrailingSemicolon = false;
    
    /**
     * Returns whether this behavior needs to be custom.
     * @return true if this behavior is custom.
     */
    @Override
    public abstract boolean isCustom();
    /**
     * Returns the instance object which initiated this Behavior, for example the button that launches a menu.
     * @return The component instance from which this Behavior launches interactions.
     */
    public abstract IComponentInstance getSource();
    /**
     * Returns the name of the event which launches this Behavior, for example "click".
     * @return The name of the event that causes this Behavior to be performed.
     */
    public abstract String getEvent();
    
    /**
     * This object should write itself into the code. 
     * @return An InteractionsCodeEdit object which has a populated map of MXML model edits.
     * @throws ModelEditException if there is a problem creating the edit map for the model.
     */
    public abstract InteractionsCodeEdit writeToCode() throws ModelEditException;
    /** 
     * This object should remove itself from the code. 
     * @return An InteractionsCodeEdit object which has a populated map of MXML model edits.
     * @throws ModelEditException if there is a problem creating the edit map for the model.
     */
    public abstract InteractionsCodeEdit removeFromCode() throws ModelEditException;
    
    /**
     * Returns a list of objects showing possible interactions to add to this Behavior.
     * The valid return type of this list depends on the implementation: any method which
     * takes the object as a parameter can use it to instantiate a new Interaction which
     * will be added to this Behavior.
     * @param referenceCache the cache of interactions references to search over in order to check if interactions are present in an MXML file. 
     * @return The list of possible interactions.
     */
    public abstract List<? extends Object> potentialInteractions(InteractionUtils.InteractionsReferenceCache referenceCache);
    /**
     * Given an object enumerated in the list returned from potentialInteractions()
     * create a new Interaction which can be added to this Behavior's contents.
     * @param potentialInteraction an object from the potential interactions list
     * @return an Interaction interface to the object indicated in the potential interactions list
     */
    public abstract Interaction buildInteraction(Object potentialInteraction);

    /**
     * Refresh any data that needs to be refreshed from this Behavior's source.
     */
    public void refreshFromSource(){}
    
    /**
     * Writes the bindings' code first, then each interaction of the container built by
     * insertBindings. Non-container interactions get a ';' after them; containers write their own
     * blocks and get none.
     */
    @Override
    public String toActionscriptCode() {
        //give the bindings a chance to write in the properties they must handle
        InteractionBindings bindings = new InteractionBindings(this);
        // The container returned by insertBindings is emitted in place of this one, so its
        // contents, not getContents(), are written.
        InteractionContainer toWrite = (InteractionContainer) bindings.insertBindings(this);
        StringBuffer code = new StringBuffer();
        code.append(bindings.toActionscriptCode());
        for (Interaction i : toWrite.getContents()) 
        {
            code.append(i.toActionscriptCode());
            if (!(i instanceof InteractionContainer))
                code.append(";");
        }
        
        // remove trailing semicolon.
        if (!wantsTrailingSemicolon && code.length() > 0 && code.charAt(code.length()-1) == ';')
            code.deleteCharAt(code.length()-1);
        
        return code.toString();
    }
    
    /**
     * Narrows the clone's return type so callers get a Behavior without casting.
     */
    @Override
    public Behavior clone()
    {
        return (Behavior)super.clone();
    }
    
}
