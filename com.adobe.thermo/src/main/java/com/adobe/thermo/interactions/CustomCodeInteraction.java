package com.adobe.thermo.interactions;

import com.adobe.flexbuilder.designmodel.IDesignModel;

import java.util.Collections;
import java.util.Map;

/**
 * For interactions which don't have an associated GUI.  These are placeholders for
 * other people's code.
 */
public class CustomCodeInteraction extends Interaction
{

    @Override
    public boolean isCustom()
    {
        return true;
    }

    /**
     * Custom code has no generated form; this always throws UnsupportedOperationException.
     */
    @Override
    public String toActionscriptCode()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * This type name, like the other interactions' names, identifies the kind of interaction.
     */
    @Override
    public String getName()
    {
        return "custom";
    }

    @Override
    public Map<String, Object> getProperties(IDesignModel model)
    {
        return Collections.emptyMap();
    }

    @Override
    public void configureFromProperties(Map<String, Object> props, Interaction.IInteractionEditingContext context)
    {
        //Nothing to configure here
    }

}
