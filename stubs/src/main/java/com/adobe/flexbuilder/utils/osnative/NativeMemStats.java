/*
 * Stand-in for the host IDE's native memory statistics (osnative): the process figures the OS
 * reports in /proc where there is one, else the Java runtime's.
 */
package com.adobe.flexbuilder.utils.osnative;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class NativeMemStats
{
	public static String getNativeMemStats()
	{
		StringBuilder result = new StringBuilder();
		try
		{
			for (String line : Files.readAllLines(Paths.get("/proc/self/status")))
				if (line.startsWith("Vm"))
					result.append(line).append('\n');
		}
		catch (IOException e)
		{
			Runtime runtime = Runtime.getRuntime();
			result.append(String.format("%8dK total memory%n", runtime.totalMemory() / 1024));
		}
		return result.toString();
	}
}
