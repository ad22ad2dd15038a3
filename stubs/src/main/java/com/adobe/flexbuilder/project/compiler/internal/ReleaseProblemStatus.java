/*
 * Stand-in for the host IDE's release build (the compiler is not rebuilt): the same source check and
 * output as the project build, written to the export folder. Plain and working; called members only.
 */
package com.adobe.flexbuilder.project.compiler.internal;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/** A compile problem of a release build. */
public class ReleaseProblemStatus extends Status
{
	private final String location;

	public ReleaseProblemStatus(IMarker marker)
	{
		super(marker.getAttribute(IMarker.SEVERITY, 0) == IMarker.SEVERITY_ERROR ? IStatus.ERROR : IStatus.WARNING,
				FlexCompiler.SOURCE_ID, marker.getAttribute(IMarker.MESSAGE, ""));
		location = marker.getResource().getLocation() + "(" + marker.getAttribute(IMarker.LINE_NUMBER, 0) + ")";
	}

	/** The problem as a command-line build prints it: file(line): Error: message. */
	public String getAntMessage()
	{
		return location + ": " + (getSeverity() == IStatus.ERROR ? "Error: " : "Warning: ") + getMessage();
	}
}
