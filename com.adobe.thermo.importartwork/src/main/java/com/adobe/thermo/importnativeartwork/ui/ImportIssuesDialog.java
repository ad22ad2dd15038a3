/*
 * Action delegate that shows the modal "ImportIssues" Flex dialog with a single value, the trimmed
 * display string given at construction; only run does work, and the other workbench hooks are
 * empty.
 */
package com.adobe.thermo.importnativeartwork.ui;

import com.adobe.thermo.interfaces.FlexDialogManagerInterface;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class ImportIssuesDialog implements IWorkbenchWindowActionDelegate
{
	private Map<String, Object> m_initialData = new HashMap<String, Object>();

	public ImportIssuesDialog( String displayString )
	{
		// trim is called on the argument, so a null displayString throws NullPointerException
		// here.
		m_initialData.put( "displayString", displayString.trim() );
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
		FlexDialogManagerInterface.getInstance().doModal("ImportIssues",m_initialData);
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection)
	{
	}
}
