/*
 * Exposes a remote-callable help search that runs an Eclipse workbench command instead of
 * searching itself. searchHelp looks up the command and its two parameters through the command
 * service, binds the caller's query and a fixed help configuration, and hands the parameterized
 * command to the handler service; getIntance creates the single instance on first call.
 */
package com.adobe.thermo.help;

import com.adobe.thermo.core.RemoteFunction;
import com.adobe.thermo.core.remoteobject.IRemoteObjectImplementation;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.IParameter;
import org.eclipse.core.commands.Parameterization;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;

public class HelpCommands implements IRemoteObjectImplementation {
	
	@RemoteFunction
	public void searchHelp(String searchQueryStr) throws Exception {
		ICommandService commandService = (ICommandService)PlatformUI.getWorkbench().getService(ICommandService.class);
		IHandlerService handlerService = (IHandlerService)PlatformUI.getWorkbench().getService(IHandlerService.class);
		
		Command searchHelp=commandService.getCommand("com.adobe.flexide.communityhelp.searchHelp");
		IParameter searchQuery=searchHelp.getParameter("com.adobe.flexide.communityhelp.searchHelpQuery");
		IParameter helpConfig=searchHelp.getParameter("productHelpConfig");
		
		Parameterization searchQueryParam=new Parameterization(searchQuery, searchQueryStr);
		// The configuration value is constant, so every search uses the same help set whatever the
		// query.
		Parameterization helpConfigParam=new Parameterization(helpConfig, "FlashCatalyst_1.5");
		ParameterizedCommand command=new ParameterizedCommand(searchHelp, new Parameterization[] {searchQueryParam, helpConfigParam});
		
		// A null trigger event is passed, and any lookup or execution exception propagates to the
		// remote caller.
		handlerService.executeCommand(command, null);
	}
	
	private static HelpCommands _instance ;
	private HelpCommands() {}
	public static HelpCommands getIntance() {
		if (_instance==null) _instance= new HelpCommands();
		return _instance; 
	}

}
