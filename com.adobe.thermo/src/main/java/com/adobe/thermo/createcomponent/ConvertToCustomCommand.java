/*
 * Command handler that calls ConvertToComponentMenu.convertToCustom, which refreshes enablement
 * and runs the custom conversion only when allowed.
 */
package com.adobe.thermo.createcomponent;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class ConvertToCustomCommand extends AbstractHandler
{
    public ConvertToCustomCommand()
    {
    }

    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        ConvertToComponentMenu.convertToCustom();
        return null;
    }
}
