/*
 * Wraps a DesignSurface for a model: it uses the onscreen surface when asked and one exists, and
 * otherwise gets an offscreen surface that it owns and removes in dispose. Each of the three wait
 * methods blocks the caller by running a player runner up to a time limit. A listener callback
 * (artboard Ready, all FXG swfs loaded, or player layout tasks completed) sets a volatile flag,
 * stops that runner and wakes the display. A shared waiting flag guards against reentry. An
 * artboard Refreshing notification moves the surface into lostSurface so dispose can still detach
 * from it.
 */
package com.adobe.thermo.geometry;

import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexbuilder.utils.osnative.IPlayerRunner;
import com.adobe.flexide.designitems.modeltree.IItemFilter;
import com.adobe.flexide.designitems.surface.DesignSurface;
import com.adobe.flexide.designitems.surface.IFXGComponentManagerListener;
import com.adobe.flexide.playerview.IPlayerListener;
import com.adobe.flexide.playerview.YieldTimeToPlayer;
import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.artboard.IArtBoardListener;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Display;

/**
 * PrivateDesignSurface is used to capture geometry with a MXMLModel that isn't fixed to any particular surface.
 */
public class PrivateDesignSurface {

	public PrivateDesignSurface(IStatefulMXMLModel rootModel, String userKind, boolean tryUseOnscreenSurface, IItemFilter filter) {
		// Registered before any wait, because the Ready notification from this listener is what
		// ends waitForArtboardReady early.
		ArtBoardPart.getCurrentInstance().addListener(artboardListener);
		if (tryUseOnscreenSurface) {
			waitForArtboardReady();
			designSurface = ArtBoardPart.getCurrentInstance().getOnscreenSurfaceForModel(rootModel);
			if (designSurface != null) {
				haveOwnSurface  = false;
			}
		}
		if (designSurface == null) {
			designSurface = ArtBoardPart.getCurrentInstance().createOffscreenDesignSurface(rootModel, userKind, filter);
			// If no offscreen surface could be created yet, it waits for the artboard and then
			// looks up the model's offscreen surface; either way the surface counts as owned.
			if ( designSurface == null) {
				waitForArtboardReady();
				designSurface = ArtBoardPart.getCurrentInstance().getOffscreenSurfaceForModel(rootModel);
			}
			haveOwnSurface = true;
		}
		assert(designSurface != null);
		setupSurface();
	}

	private void setupSurface() {
		designSurface.addPlayerListener(playerListener);
	}



	public DesignSurface getSurface() {
		return designSurface;
	}
	
	public boolean hasOwnSurface() {
		return haveOwnSurface;
	}
	
	public void dispose() {

		// A second call does nothing, since both surface references are cleared below.
		DesignSurface surface = (designSurface != null) ? designSurface : lostSurface;
		if (surface != null) {
			surface.removePlayerListener(playerListener);
			
			// With no current ArtBoardPart, the artboard listener is left registered and an owned
			// surface is not removed, but both references are still cleared.
			if (ArtBoardPart.getCurrentInstance() != null) {
				ArtBoardPart.getCurrentInstance().removeListener(artboardListener);
				if (haveOwnSurface) {
					ArtBoardPart.getCurrentInstance().removeDesignSurface(surface);
				}
			}
			
			designSurface = null;
			lostSurface = null;
		}
	}

	public void matchSize(IMXMLModel model)
	{
		// Only an owned surface is resized to match, so an onscreen surface shared with the editor
		// keeps its size.
		if (!haveOwnSurface)
		{
			return;
		}
		
		DesignSurface modelSurface = ArtBoardPart.getCurrentInstance().getOnscreenSurfaceForModel(model);
		if (modelSurface != null)
		{
			designSurface.getCommander().matchSurfaceSize(modelSurface);
		}
	}

	
	private volatile boolean waiting = false;
	public void waitForUpdateComplete() {
		assert !waiting;		// have problems if we re-enter this
		waiting = true;

		// The posted runnable runs only when the UI event loop dispatches queued work; if waiting
		// is still true then, that work ran during a wait, and this is logged as fatal.
		Display.getDefault().asyncExec(new Runnable(){
			public void run() {
				if (waiting) {
					System.out.println("!!!!!!!!! AsyncExec while waiting !!!!!!!!!!!");
					GlobalLog.logFatal("AsyncExec processed while waiting", new Throwable());
				}
			}
		});
		
		// The commander's result is negated, so a false return counts as already complete and
		// skips the player runner.
		updateCompleted = !designSurface.getCommander().waitForUpdateComplete(-1);
		if (updateCompleted) {
			waiting = false;
			return;
		}
		
		GlobalLog.logT(2048, 0, "PrivateDesignSurface.waitForUpdateComplete");		
		// Blocks until layoutTasksCompleted stops the runner or the limit of 15 passes; the
		// callback sets updateCompleted before stopping it, so the check below tells which of the
		// two ended the wait.
		updateCompleteRunner.start(15); 

		if (!updateCompleted) {
			GlobalLog.log("PrivateDesignSurface.waitForUpdateComplete() timed out");		
			ArtBoardPart.getCurrentInstance().cancelPendingTasks();	
		}		

		// Display.getCurrent() returns null off the UI thread, so this method must run on it;
		// update() flushes pending paints before waiting is cleared.
		Display display = Display.getCurrent();
		display.update();

		waiting = false;
		
		GlobalLog.logT(2048, 0, "leave PrivateDesignSurface.waitForUpdateComplete");
	}

	public void waitForFXGLoadComplete() {
		assert !waiting;		// have problems if we re-enter this
		waiting = true;

		Display.getDefault().asyncExec(new Runnable(){
			public void run() {
				if (waiting) {
					System.out.println("!!!!!!!!! AsyncExec while waiting 3 !!!!!!!!!!!");
					GlobalLog.logFatal("possible AyncExec failure in waitForFXGLoading", new Throwable());
				}
			}
		});
		
		fxgLoadCompleted = ArtBoardPart.getCurrentInstance().fxgComponentsLoaded();
		if (fxgLoadCompleted) {
			waiting = false;
			return;
		}

		// If the listener cannot be registered, it returns at once with fxgLoadCompleted still
		// false.
		if (!ArtBoardPart.getCurrentInstance().addfxgComponentManagerListener(fxgComponentManagerListener)) {
			waiting = false;
			return;
		}

		fxgLoadCompletedRunner.start(20); 

		if (!fxgLoadCompleted) {
			GlobalLog.logFatal("PrivateDesignSurface.waitForFXGLoading() timed out");				
			ArtBoardPart.getCurrentInstance().cancelPendingTasks();
			// On timeout the listener has not removed itself, so it is removed here.
			ArtBoardPart.getCurrentInstance().removefxgComponentManagerListener(fxgComponentManagerListener);
		}		

		Display display = Display.getCurrent();
		display.update();

		waiting = false;
	}

	public void waitForArtboardReady() {

		assert !waiting;		// have problems if we re-enter this
		waiting = true;

		Display.getDefault().asyncExec(new Runnable(){
			public void run() {
				if (waiting) {
					System.out.println("!!!!!!!!! AsyncExec while waiting2 !!!!!!!!!!!");
					GlobalLog.logFatal("posible AyncExec failure in waitForArtboardReady", new Throwable());
				}
			}
		});


		artboardReady = ArtBoardPart.getCurrentInstance().isReady();
		if (artboardReady) {
			waiting = false;
			return;
		}

		// Limit of 30 here, against 15 and 20 in the other waits.
		artboardReadyRunner.start(30);  // it can take a while...

		if (!artboardReady) {
			GlobalLog.logFatal("PrivateDesignSurface.waitForArtboardReady() timed out");						
			ArtBoardPart.getCurrentInstance().cancelPendingTasks();
		}		

		Display display = Display.getCurrent();
		display.update();

		waiting = false;
	}

	/**
	 * Display.wake may be called from any thread, so this wakes a UI thread sleeping inside a
	 * runner's event loop.
	 */
	private void wakeMainThread() {
		// wake the display from a separate thread
		Thread t = new Thread(new Runnable(){
			public void run() {
				Display.getDefault().wake();			}
		});
		t.start();		
	}



	private IArtBoardListener artboardListener = new IArtBoardListener() {
		@Override
		public void artBoardNotification(NotificationType inType) {
			// Clearing designSurface makes getSurface return null afterwards; dispose falls back
			// to lostSurface to remove the player listener.
			if (inType == NotificationType.Refreshing) {		// anything that loses the surface
				if (designSurface != null) {
					lostSurface = designSurface;
				}
				designSurface = null;
			} else if (inType == NotificationType.Ready) {
				artboardReady = true;
				artboardReadyRunner.stop();
				wakeMainThread();
			}
		}
	}; // artboardListener
	
	private  IFXGComponentManagerListener fxgComponentManagerListener = new IFXGComponentManagerListener() {
		@Override
		public void notifyAllSwfsLoaded(IMXMLModel inModel) {
			fxgLoadCompleted = true;
			fxgLoadCompletedRunner.stop();
			wakeMainThread();			
			ArtBoardPart.getCurrentInstance().removefxgComponentManagerListener(fxgComponentManagerListener);
		}
		
	};


	private DesignSurface designSurface;
	private DesignSurface lostSurface;

	
	/**
	 * Volatile because callbacks set it while the waiting method reads it after its runner
	 * returns.
	 */
	private volatile boolean updateCompleted;
	public class MyPlayerListener implements IPlayerListener {

		@Override
		public void layoutTasksCompleted(ArrayList<String> arrayList) {
			updateCompleted = true;
			updateCompleteRunner.stop();
			wakeMainThread();
		}		
	};
	private IPlayerRunner updateCompleteRunner = YieldTimeToPlayer.createPlayerRunner();
	
	private volatile boolean artboardReady;
	private IPlayerRunner artboardReadyRunner = YieldTimeToPlayer.createPlayerRunner();

	private volatile boolean fxgLoadCompleted;
	private IPlayerRunner fxgLoadCompletedRunner = YieldTimeToPlayer.createPlayerRunner();
	
	private IPlayerListener playerListener = new MyPlayerListener();
	private boolean haveOwnSurface;
	


}
