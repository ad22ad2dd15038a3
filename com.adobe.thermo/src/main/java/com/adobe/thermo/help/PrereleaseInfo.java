/*
 * When run, opens a fixed web page with the platform's default program for it.
 */
package com.adobe.thermo.help;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.program.Program;

/** Opens the pre-release information page in the system's browser. */
public class PrereleaseInfo
{
	private static final String PRERELEASE_URL = "http://www.vendor.example/go/prerelease"; //$NON-NLS-1$

	/** The action is not used and may be null. */
	public void run(IAction action)
	{
		Program.launch(PRERELEASE_URL);
	}
}
