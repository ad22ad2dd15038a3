/*
 * Plain code block that writes its child interactions one after another, has no editable
 * properties and ignores any properties it is given.
 */
package com.adobe.thermo.interactions;

import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.ModelEditException;

import java.util.Collections;
import java.util.Map;

public class BlockInteractionContainer extends InteractionContainer
{

    @Override
    public boolean isCustom()
    {
        return false;
    }

    @Override
    public String toActionscriptCode()
    {
        String toReturn = "";
        // Each non-container child is followed by a semicolon and container children are not, so
        // plain children a() and b() give a();b(); and an empty block gives an empty string.
        for(Interaction i : getContents())
        {
            toReturn += i.toActionscriptCode();
            if (!(i instanceof InteractionContainer))
                toReturn += ";"; 
        }
        return toReturn;
    }
    
    @Override
    public Map<String, Object> getProperties(IDesignModel model)
    {
        return Collections.emptyMap();
    }

    @Override
    public void configureFromProperties(Map<String, Object> props, Interaction.IInteractionEditingContext context)
            throws ModelEditException
    {
        //No way to configure me from properties.
    }

}
