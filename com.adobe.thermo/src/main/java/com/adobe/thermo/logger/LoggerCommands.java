/*
 * Exposes one remote-callable method that forwards a message string to the global log, through a
 * single eagerly created instance returned by getInstance.
 */
package com.adobe.thermo.logger;

import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.thermo.core.RemoteFunction;
import com.adobe.thermo.core.remoteobject.IRemoteObjectImplementation;

public class LoggerCommands implements IRemoteObjectImplementation {
	public static LoggerCommands getInstance() {
		return _instance;
	}

	private static LoggerCommands _instance = new LoggerCommands();

	private LoggerCommands() {
	}

	@RemoteFunction
	public void writeToLog(String msg) {
		GlobalLog.log(msg);
	}
}
