package com.adobe.thermo.modelmanipulation.editconflictmanager;

import com.adobe.flexbuilder.util.DebugUtil;
import com.adobe.flexbuilder.util.logging.GlobalLog;

import org.eclipse.swt.widgets.Display;

/**
 * Catalyst should always use the functions in {@link StructuralEditApprover} to ask if a given structural edit is 
 * going to break anything. This class is a test mechanism to check if we always ask before we delete.
 *
 */
public class UnaprovedOperationDetector {
	/**
	 * This flag is static and unsynchronized. It is set here and cleared by a runnable on the SWT
	 * display thread.
	 */
	private static boolean inApprovedOperation;
		
	/**
	 * This is called in {@link StructuralEditApprover} after it makes the calls that determine 
	 * if it is to be ok to do an operation. Until the next event loop run, we assume
	 * that we are in an approved operation.
	 * Returns immediately if the detector is not enabled.
	 * 
	 * @param result the result of the approval; not used
	 */
	public static void justCalledApprover(boolean result) {
		if (!isTestEnabled()) return;
		// Only one approval may be open per event-loop run.
		assert(!inApprovedOperation);
		inApprovedOperation = true;	
		// asyncExec runs the runnable after the events already queued, so the flag stays set for
		// the rest of the current UI work.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				approvedOperationFinished();
			}
		});
	}
	
	/**
	 * See {@link #justCalledApprover}
	 */
	private static void approvedOperationFinished() {
		assert(inApprovedOperation);	
		inApprovedOperation = false;
	}
	
	/**
	 * We call this in the callback from removeInstance. If we have not just called {@link StructuralEditApprover},
	 * then we have bad news. Returns if the test is not enabled.
	 */
	public static void idAboutToBeRemoved() {
		if (doLog) log("idAboutToBeRemoved enabled=" + isTestEnabled() + " inApp=" + inApprovedOperation);

		if (!isTestEnabled()) return;
		if (!inApprovedOperation) {
			// This logs a new Throwable to capture the caller's stack. It does not throw, so the
			// removal continues.
			GlobalLog.logFatal("idAboutToBeRemoved when not in approved operation", new Throwable());
		}
	}
	
	/**
	 * Is the test enabled. If they turned on testEnabled and they're not running unit tests, then it is enabled.
	 * @return true if the test is enabled
	 */
	private static boolean isTestEnabled() {
		// Running unit tests always turns the detector off, even if testEnabled is true.
		return testEnabled && !DebugUtil.isRunningThermoUnitTests();
	}
	
	/**
	 * Both flags are false and nothing here sets them, so the detector and its logging stay off.
	 */
	private static boolean testEnabled = false;
	private static boolean doLog = false;
	
	
	private static void log(String s) {
		if (doLog) System.out.println("UnaprovedOperationDetector: " + s);
	}
}
