/*
 * Writes the time between two stamps the caller took to the global log.
 */
package com.adobe.thermo.utils;

import com.adobe.flexbuilder.util.logging.GlobalLog;

/** Timings of long jobs (imports) written to the log. */
public class Logger
{
	private Logger()
	{
	}

	/** Logs e.g. "importFXG: 1234 ms (Drawing.fxg)". */
	public static void logExecutionTime(String label, long start, long end, String detail)
	{
		// Start and end are subtracted as given and labelled "ms"; a null detail drops the
		// parentheses.
		GlobalLog.log(label + ": " + (end - start) + " ms" + (detail == null ? "" : " (" + detail + ")"));
	}
}
