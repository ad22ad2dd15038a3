/*
 * Command handler that calls ConvertToComponentMenu.convertToButton and returns null as its
 * result.
 */
package com.adobe.thermo.createcomponent;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class ConvertToButtonCommand extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		ConvertToComponentMenu.convertToButton();
		return null;
	}

}
