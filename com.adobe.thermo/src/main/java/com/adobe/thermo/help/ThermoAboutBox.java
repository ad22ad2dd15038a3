/*
 * Replaces the handler of the workbench's standard About command with one that opens an in-app
 * modal dialog, and reports version text to remote callers. initialize needs a running workbench,
 * since it fetches the command service; each About invocation then builds a new ThermoAboutBox and
 * schedules the dialog on the display thread. getThermoVersion joins two installation strings with
 * a dot.
 */
package com.adobe.thermo.help;

import com.adobe.flexbuilder.project.FlexBuilderInstallation;
import com.adobe.thermo.core.RemoteFunction;
import com.adobe.thermo.core.Synchronous;
import com.adobe.thermo.core.remoteobject.IRemoteObjectImplementation;
import com.adobe.thermo.interfaces.FlexDialogManagerInterface;

import java.util.HashMap;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;

/***************************************************************************
 * About thermo menu together with function to get version information of thermo
 *
 */
public class ThermoAboutBox implements IRemoteObjectImplementation{
	public static void initialize()
	{		
			ICommandService cmdSvc = (ICommandService)PlatformUI.getWorkbench().getService(ICommandService.class);
			Command aboutCmd = cmdSvc.getCommand("org.eclipse.ui.help.aboutAction");			
			aboutCmd.setHandler(new AbstractHandler() {			
				@Override
				public Object execute(ExecutionEvent event) throws ExecutionException {
					new ThermoAboutBox().show();								
					return null;
				}
			});
		}
	private void show() {
		// asyncExec queues the dialog on the UI thread and returns at once, so the handler's
		// execute returns before the modal dialog opens.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				// The dialog is picked by name alone; its argument map is empty.
				FlexDialogManagerInterface.getInstance().doModal("AboutThermo", new HashMap<>());
			}
			
		});
	}
	
	
	//returns the user visible version followed by the build number
	@RemoteFunction
	@Synchronous
	public String getThermoVersion() {
		String ver = FlexBuilderInstallation.getThermoUserVisibleApplicationVersion();
		String build = FlexBuilderInstallation.getThermoBuildNumber();
			
		// For version 1.5 and build 123 the result is 1.5.123.
		return ver + "." + build;
	}
}
