/*
 * Action delegate that opens the modal "ImportOptimize" Flex dialog with a title and message, then
 * keeps which button dismissed it. Callers call run and afterward read getDismisser; before run,
 * getDismisser returns null.
 */
package com.adobe.thermo.importnativeartwork.ui;

import com.adobe.thermo.core.flashviews.FlexDialogResultHandler;
import com.adobe.thermo.interfaces.FlexDialogManagerInterface;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class ImportOptimizeDialog implements IWorkbenchWindowActionDelegate
{
	private Map<String, Object> m_initialData = new HashMap<String, Object>();
	private String m_dismisser;

	public ImportOptimizeDialog(String title, String message)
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
		FlexDialogResultHandler resultHandler = FlexDialogManagerInterface.getInstance().doModal("ImportOptimize", m_initialData);
		// The dismisser is read from the handler that doModal returns, once the modal call has
		// come back.
		m_dismisser = resultHandler.getDismisser();
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection)
	{
	}
	
	public String getDismisser()
	{
		return m_dismisser;
	}
}
