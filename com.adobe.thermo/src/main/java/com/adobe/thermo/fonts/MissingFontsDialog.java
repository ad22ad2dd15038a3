package com.adobe.thermo.fonts;

import com.adobe.thermo.interfaces.FlexDialogManagerInterface;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/** 
 * Class used for showing the missing fonts dialog.
 * 
 * */
public class MissingFontsDialog implements IWorkbenchWindowActionDelegate {
	
	/**Map used for setting the data for the dialog*/
	private Map <String, Object> m_initialData = new HashMap<String, Object>();
	
	/**
	 * Constructor which sets the display string of the missing fonts dialog.
	 * @param displayString Text for the missing fonts dialog
	 * */
	public MissingFontsDialog(String displayString)
	{
		// "displayString" is the field name passed to the MissingFonts Flex dialog.
		m_initialData.put("displayString", displayString);
		
	}
	
	/**
	 * The workbench delegate methods are empty; the only state held is the initial data map.
	 */
	@Override
	public void dispose() {
	}


	@Override
	public void init(IWorkbenchWindow window) {
	}

	/**
	 * Overridden function to start the dialog using the FlexDialogManagerInterface 
	 * and passing the initial data map for the dialog.
	 * */
	@Override
	public void run(IAction action) {
		FlexDialogManagerInterface flexDialogs = FlexDialogManagerInterface.getInstance();
		// The result of doModal is discarded, so nothing is applied when the dialog closes.
		flexDialogs.doModal("MissingFonts", m_initialData);
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

}
