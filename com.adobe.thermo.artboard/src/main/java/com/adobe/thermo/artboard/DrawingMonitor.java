package com.adobe.thermo.artboard;

import com.adobe.flexbuilder.utils.osnative.IPlayerRunner;
import com.adobe.flexide.embeddedplayer.ExternalPlayer;
import com.adobe.flexide.playerview.IPlayerListener;
import com.adobe.flexide.playerview.PlayerCaller;
import com.adobe.flexide.playerview.PlayerListenerHost;
import com.adobe.flexide.playerview.YieldTimeToPlayer;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Control;

/**
 * This class keeps the Art Board drawing disabled while the MXML model is getting changed, and only
 * reenables drawing once the player has finished the associated updates.
 */
public class DrawingMonitor {
	private Control myPlayerControl;
	private ExternalPlayer myExternalPlayer;
	private DrawingStatus myStatus;
	/**
	 * volatile, so reads through isDrawingEnabled from other threads see the latest value.
	 */
	private volatile boolean myDrawingEnabled;
	private IPlayerRunner myPlayerRunner;
	private PlayerListenerHost myPlayerListenerHost;
	private PlayerCallbacks myPlayerCallbacks;

	/**
	 * @param inPlayerControl - single SWT control that contains the player, which is where we call setRedraw
	 * @param inExternalPlayer - used to call the player.swf
	 * @param inPlayerListenerHost - used by the monitor to listen to the various Flash events that indicate completion of drawing
	 */
	public DrawingMonitor(Control inPlayerControl, ExternalPlayer inExternalPlayer,
						PlayerListenerHost inPlayerListenerHost) {
		myPlayerControl = inPlayerControl;
		myExternalPlayer = inExternalPlayer;
		myPlayerListenerHost = inPlayerListenerHost;
		myStatus = DrawingStatus.ready;
		myDrawingEnabled = true;
		myPlayerRunner = YieldTimeToPlayer.createPlayerRunner();
		
		myPlayerCallbacks = new PlayerCallbacks();
		myPlayerListenerHost.addPlayerListener(myPlayerCallbacks);
	}
	
	public void dispose() {
		myPlayerListenerHost.removePlayerListener(myPlayerCallbacks);
	}

	public void beginBatch() {
		setStatus(DrawingStatus.withinBatch);
		disableDrawing();
	}

	public void endBatch() {
		// Only the literal reply "false" ends the batch at once. Any other reply waits for
		// layoutTasksCompleted before drawing is turned back on.
		String needsToWait = PlayerCaller.stripXML( PlayerCaller.callFunction(myExternalPlayer, "waitForUpdateComplete", new Object[]{10000}));
		if ("false".equals(needsToWait)) {
			// no need to wait for anything else to complete
			setStatus(DrawingStatus.ready);
			enableDrawing();
		}
		else {
			// Flex layout needs to be finished before moving to the next step
			setStatus(DrawingStatus.waitingForFlexLayout);
		}
	}
	
	/**
	 * A repeated status is ignored, so listeners get one startUpdate per batch. endUpdate is sent
	 * only on reaching ready, and the waiting statuses notify no one.
	 */
	private void setStatus(DrawingStatus inStatus) {
		if (myStatus == inStatus) {
			return;
		}
		myStatus = inStatus;
		// notify listeners
		if (inStatus == DrawingStatus.withinBatch)
			ArtBoardPart.getCurrentInstance().notifyListeners(IArtBoardListener.NotificationType.startUpdate);
		else
			if (inStatus == DrawingStatus.ready)
				ArtBoardPart.getCurrentInstance().notifyListeners(IArtBoardListener.NotificationType.endUpdate);
	}

	/**
	 * Redraw and the player runner are touched only when drawing was off. The frame rate is reset
	 * to 10 every time.
	 */
	private void enableDrawing() {
		if (!myDrawingEnabled) {
			myPlayerControl.setRedraw(true);
			myDrawingEnabled = true;
			myPlayerRunner.stop();
		}
		// reset fps back to interactive
		PlayerCaller.callFunction(myExternalPlayer, "setFrameRate", new Object[]{10});
	}

	private void disableDrawing() {
		if (myDrawingEnabled) {
			myPlayerControl.setRedraw(false);
			myDrawingEnabled = false;
			// speed up rendering to batch mode
			PlayerCaller.callFunction(myExternalPlayer, "setFrameRate", new Object[]{24});
		}
	}

	public boolean isDrawingEnabled() { return myDrawingEnabled; }

	public void waitForDrawingComplete() {
		if (!myDrawingEnabled) {
			// The player runner runs only while drawing is disabled. enableDrawing stops it.
			myPlayerRunner.start(60.0);
		}
	}

	public void dumpInfo() {
		System.out.println("  ArtBoard DrawingMonitor: Status = " + myStatus + ", Drawing Enabled = " + myDrawingEnabled);
	}

	/**
	 * These are messages initiated in the plug-in
	 */
	public class PlayerCallbacks implements IPlayerListener {
		public void layoutTasksCompleted(ArrayList<String> inParams) {
			// Events that arrive outside the expected status are ignored. This keeps the order
			// withinBatch, waitingForFlexLayout, waitingForFlashRender, ready. This step raises
			// the frame rate and asks the player for the next enter-frame event.
			if (myStatus == DrawingStatus.waitingForFlexLayout) {
				setStatus(DrawingStatus.waitingForFlashRender);
				PlayerCaller.callFunction(myExternalPlayer, "setFrameRate", new Object[]{1000});
				PlayerCaller.callFunction(myExternalPlayer, "listenForEnterFrame", new Object[0]);
			}
		}

		public void enterFrameDispatched(ArrayList<String> inParams) {
			if (myStatus == DrawingStatus.waitingForFlashRender) {
				setStatus(DrawingStatus.ready);
				enableDrawing();
			}
		}

		/**
		 * Drawing is restored, but the status is left as it was.
		 */
		public void reportInternalError(ArrayList<String> inParams) {
			// reset the drawing control back so we can see the problem
			enableDrawing();
		}

		/** Edit actions start a batch, during which drawing is disabled */
		public void addNewShape(ArrayList<String> inParams) {
			beginBatch();
		}

		public void updateProperties(ArrayList<String> inParams) {
			beginBatch();
		}

		public void batchEdits(ArrayList<String> inParams) {
			beginBatch();
		}
	}

	private enum DrawingStatus { ready, withinBatch, waitingForFlexLayout, waitingForFlashRender;}
}
