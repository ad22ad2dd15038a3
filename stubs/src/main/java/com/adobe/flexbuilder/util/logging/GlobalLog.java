// Stand-in for the host IDE's global log: messages go to the Eclipse log; traces (logT) only for the categories set in -Dthermo.trace.
package com.adobe.flexbuilder.util.logging;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class GlobalLog
{
	private static final String ID = "com.adobe.thermo.stubs";
	private static final int TRACE = Integer.getInteger("thermo.trace", 0);

	private static void write(int severity, String message, Throwable t)
	{
		ILog.of(GlobalLog.class).log(new Status(severity, ID, message, t));
	}

	public static void log(String message) { write(IStatus.INFO, message, null); }
	public static void log(String message, Throwable t) { write(IStatus.WARNING, message, t); }
	public static void log(Throwable t) { write(IStatus.WARNING, String.valueOf(t.getMessage()), t); }
	public static void logFatal(String message) { write(IStatus.ERROR, message, null); }
	public static void logFatal(String message, Throwable t) { write(IStatus.ERROR, message, t); }
	public static void logFatal(Throwable t) { write(IStatus.ERROR, String.valueOf(t.getMessage()), t); }

	/** A trace line of a category (bit mask) at a nesting level, written when -Dthermo.trace has the category's bit. */
	public static void logT(int category, int level, String message)
	{
		if ((TRACE & category) != 0)
			write(IStatus.INFO, "    ".repeat(Math.max(0, level)) + message, null);
	}
}
