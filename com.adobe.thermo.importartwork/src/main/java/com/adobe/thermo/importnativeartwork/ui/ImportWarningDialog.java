/*
 * Action delegate that shows the modal "ImportWarning" Flex dialog with the title and message
 * passed to the constructor; unlike the optimize dialog it keeps no result, and its other
 * workbench hooks are empty.
 */
package com.adobe.thermo.importnativeartwork.ui;

import com.adobe.thermo.interfaces.FlexDialogManagerInterface;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class ImportWarningDialog implements IWorkbenchWindowActionDelegate
{
	private Map<String, Object> m_initialData = new HashMap<String, Object>();

	public ImportWarningDialog(String title, String message)
	{
		m_initialData.put( "title", title );
		m_initialData.put( "message", message );
	}

	@Override
	public void dispose()
	{
	}

	@Override
	public void init( IWorkbenchWindow window )
	{
	}

	@Override
	public void run( IAction action )
	{
		// doModal's return value is discarded, so callers cannot learn which button closed the
		// warning.
		FlexDialogManagerInterface.getInstance().doModal("ImportWarning",m_initialData);
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection)
	{
	}
}
