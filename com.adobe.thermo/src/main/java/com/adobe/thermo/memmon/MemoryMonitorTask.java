/*
 * On Windows, polls a memory evaluator from an SWT display timer every 15 seconds and shows a
 * modal out-of-memory alert when it reports the process near its limit. The constructor creates
 * the evaluator and starts the timer only on Windows; elsewhere the evaluator stays null and
 * nothing runs. Checks are skipped while an alert is open and for five minutes after one is
 * dismissed.
 */
package com.adobe.thermo.memmon;

import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.core.flashviews.FlexAlert;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Display;

public class MemoryMonitorTask {
	private static MemoryMonitorTask _instance = null;

	private static final int queryIntervalSeconds = 15;
	private static final int minSecondsBetweenNags = 5 * 60;

	public static synchronized MemoryMonitorTask getInstance() {
		if (_instance == null) {
			_instance = new MemoryMonitorTask();
		}

		return _instance;
	}

	private boolean amDisplayingDialog;
	private long lastNagTime;
	MemoryEvaluatorWin32 evaluator;

	private MemoryMonitorTask() {
		if (Platform.getOS().equals(Platform.OS_WIN32)) {
			evaluator = new MemoryEvaluatorWin32();
			startTimer();
		}
	}

	private void handlePeriodicTimer() {
		if (evaluator != null && !amDisplayingDialog) {
			// is it time to do the query?
			if (System.currentTimeMillis() >= lastNagTime + minSecondsBetweenNags * 1000) {
				boolean danger = evaluator.isNearLimit();

				if (danger) {
					// Set before showing the alert so that ticks arriving while it is open skip
					// the check.
					amDisplayingDialog = true;
					// now display something and tell the user about it
					FlexAlert alert = new FlexAlert(ThermoMessages
							.getString("Application.OutOfMemDlgTitle"),
							ThermoMessages
									.getString("Application.OutOfMemDlgContent"),
							FlexAlert.DismisserSet.OK);
					alert.showModal();
					amDisplayingDialog = false;
					lastNagTime = System.currentTimeMillis();
				}
			}
		}
	}

	private void startTimer() {
		Display disp = Display.getDefault();
		assert (disp != null);
		if (disp != null) {
			// timerExec runs the task once, so each run re-arms the timer to keep polling.
			disp.timerExec(queryIntervalSeconds * 1000, new Runnable() {
				public void run() {
					handlePeriodicTimer();
					// recursively call ourself to set up the next timer run
					startTimer();
				}
			});
		}
	}
}
