/*
 * Command handler that runs the share-to-all-states action of the shared ShareToStateMenu and
 * returns null.
 */
package com.adobe.thermo.states;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class ShareToAllStatesCommand extends AbstractHandler
{
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        ShareToStateMenu.getInstance().shareToAllStates();
        return null;
    }
}
