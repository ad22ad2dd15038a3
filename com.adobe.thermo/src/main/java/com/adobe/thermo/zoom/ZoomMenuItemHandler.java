/*
 * Command handler that applies one fixed zoom level. The level arrives as text in
 * setInitializationData, and execute parses it, looks up the matching ZoomMenu action and runs it.
 */
package com.adobe.thermo.zoom;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.jface.action.Action;

public class ZoomMenuItemHandler extends AbstractHandler implements
		IExecutableExtension {

	public ZoomMenuItemHandler() {
		super();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.commands.IHandler#execute(org.eclipse.core.commands.ExecutionEvent)
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// getAction returns null for a percent with no action, or before ZoomMenu.init fills its
		// map, so nothing runs then.
		Action zoomAction = ZoomMenu.getAction(Integer.parseInt(this.zoomLevel));
		if (zoomAction != null)
			zoomAction.run();
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.IExecutableExtension#setInitializationData(org.eclipse.core.runtime.IConfigurationElement, java.lang.String, java.lang.Object)
	 */
	public void setInitializationData(IConfigurationElement config,
			String propertyName, Object data) throws CoreException {
		assert(propertyName.equals("defaultHandler"));
		
		// data carries the percent as a string, for example "200" for 200%.
		this.zoomLevel = (String)data;
	}

	private String zoomLevel = null;
}
