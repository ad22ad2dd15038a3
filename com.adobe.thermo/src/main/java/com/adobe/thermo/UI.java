/*
 * Installs process-wide delegates. initialize must run before holdUpdates or releaseUpdates,
 * because instance stays null until then. Holding updates makes every shared MXML model ignore
 * changes and also suspends the topmost design stack entry; releasing updates reverses both. File
 * progress dialogs are routed to the Flex progress dialog.
 */
package com.adobe.thermo;

import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.designstack.DesignStackCommands;
import com.adobe.thermo.dialog.DialogUtils;
import com.adobe.thermo.geometry.DocumentEditWrapper;
import com.adobe.thermo.models.MXMLModelSharingAdapter;
import com.adobe.thermo.utils.FileUIUtils;
import com.adobe.thermo.utils.IRunnableWithMonitor;

public class UI 
{
	public static void holdUpdates()
	{
		instance.holdUpdates();
	}
	
	public static void releaseUpdates()
	{
		instance.releaseUpdates();
	}
	
	private UI(){}
	
	private static DocumentEditWrapper.IUI instance;
	public static void initialize()
	{
		instance = new DocumentEditWrapper.IUI()
		{
			public void holdUpdates() 
			{
				MXMLModelSharingAdapter.ignoreChangesInAll(true);
				// Index size()-1 addresses the top of the design stack, so only the innermost
				// design level is suspended.
				DesignStackCommands.ignoreChanges(WorkspaceManager.getInstance().getDesignStack().size()-1, true);
			}

			public void releaseUpdates() 
			{
				MXMLModelSharingAdapter.ignoreChangesInAll(false);
				DesignStackCommands.ignoreChanges(WorkspaceManager.getInstance().getDesignStack().size()-1, false);
			}			
		};
		// The same instance is also published to DocumentEditWrapper, so geometry edits and the
		// static methods share one implementation.
		DocumentEditWrapper.iui = instance;
		
		FileUIUtils.setDelegate(new FileUIUtils.IFileUIUtilsDelegate()
		{
			public void runWithFlexProgressDialog(String title, String message, IRunnableWithMonitor runnable, boolean fixedMessage) 
			{
				DialogUtils.runWithFlexProgressDialog(title, message, runnable, fixedMessage);
			}
			
		});
	}

}
