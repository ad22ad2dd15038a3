/*
 * Schedules and drives thumbnail and component-preview generation for targets held in a
 * ThumbnailPriorityQueue. Callers add targets and call kick, which schedules a runnable on the SWT
 * display timer. Only the newest scheduled runnable runs processRequests, which waits for the
 * artboard and the communication channel and then pulls requests one at a time through
 * processRequestsSub. Each request is either sent to ThumbnailCommunicationChannel with a
 * follow-up kick, dropped so the next one is tried at once, or put back and retried after a delay.
 * The host supplies the artboard, surfaces and offscreen models.
 */
package com.adobe.thermo.thumbnails;

import com.adobe.flexbuilder.mxmlmodel.IBaseComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.util.SafeTimer;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.designitems.surface.DesignSurface;
import com.adobe.thermo.artboard.ArtBoardPart;

import java.util.Collection;

import org.eclipse.swt.widgets.Display;

class ThumbnailRequestQueue 
{
	public ThumbnailRequestQueue(IRequestQueueSupport host) {
		this.host = host;
	}

	public void addRequests (Collection<IThumbnailTarget> targets)
	{
		for (IThumbnailTarget target : targets)
		{
			// Skips targets already pending in the same state group, as judged by their equals, so
			// repeated requests for one target do not queue duplicates.
			if (!dirtyThumbnails.contains(target)) 
			{
				dirtyThumbnails.add(target);
			}
		}
	}

	public void removeRequest (ThumbnailTarget request)
	{
		dirtyThumbnails.remove(request);
	}

	public void clear ()
	{
		dirtyThumbnails.clear();
	}

	/**
	 * Puts a failed request back so a later run retries it; a reschedule happens only when
	 * saveRequest is true, and every caller here passes true.
	 */
	private void abortOutstandingRequest (IThumbnailTarget currentRequest, boolean saveRequest, int delay)
	{
		assert currentRequest != null;

		// put the request back so it is retried later
		dirtyThumbnails.add(currentRequest);
		if (saveRequest) kick(delay);
	}


	/**
	 * Each call builds a new runnable, which bumps currentGeneration; after kick(50) then
	 * kick(1000), the 50 ms timer fires but sees a newer generation and does nothing, so only the
	 * later run processes.
	 */
	public void kick(final int delayMillis)
	{
		SafeTimer.timerExec (Display.getDefault(), delayMillis, new ThumbnailProcessingRunnable());
	}

	private class ThumbnailProcessingRunnable implements Runnable 
	{
		public ThumbnailProcessingRunnable()
		{
			generation = ++currentGeneration;
		}

		public void run()
		{
			// only the most recently scheduled runnable does any work
			if (currentGeneration == generation) 
				processRequests();
		}
		private int generation;
	}
	
	public void processRequests()
	{
		ArtBoardPart currentArtboard = ArtBoardPart.getCurrentInstance();
		// Both waits reschedule after 100 ms and return without touching the queue, so requests
		// stay pending until the artboard is ready and the channel is initialized.
		if (currentArtboard == null || !currentArtboard.isReadyForThumbnails())
		{
			// put off requesting thumbnails for a short period
			kick(100);
			return;
		}
		
		ArtBoardPart artboard = host.getArtboardAndSetup();
		trySetupCommunicationChannel(artboard); 
		
		if (!ThumbnailCommunicationChannel.isChannelInitialized())
		{
			if (doLog > 0) log("putting off thumbnails until initialized!!!");
			kick(100);
			return;
		}

		// Loops only while processRequestsSub drops requests; a send, an abort or an empty queue
		// ends it, and sends and aborts have already scheduled the next run.
		boolean done = false; 
		while (!done)
		{
			boolean tryAgain = processRequestsSub();
			if (!tryAgain) done = true;
		}		
	}

	/**
	 * Process the next thumbnail request if possible.
	 * 
	 * @return true if we should try to do more work..
	 */
	public boolean processRequestsSub ()
	{
		if (doLog > 0) log("Processing requests.");
		if (doLog > 1) log("    Dirty list: " + dirtyThumbnails);
		assert (Thread.currentThread() == Display.getDefault().getThread());
		assert(ThumbnailCommunicationChannel.isChannelInitialized());  // caller needs to check this first

		if (dirtyThumbnails.isEmpty()) 
		{
			log("    No dirty thumbnails to process.");
			return false;
		}

		// take the next pending request
		IThumbnailTarget nextThumbnail = dirtyThumbnails.remove();
		if (doLog > 0) log("    Getting thumbnail for " + nextThumbnail);

		DesignSurface designSurface = host.getSurface(nextThumbnail);
		// A missing surface puts the request back and waits the full 1000 ms retry delay.
		if (designSurface == null) 
		{
			log("    Waiting to re-create offscreen design surface. Doing nothing.");
			abortOutstandingRequest(nextThumbnail, true, delayBeforeRetry);
			return false;
		}


		// Any target that is not a ThumbnailTarget is cast to ComponentPreviewTarget.
		if (nextThumbnail instanceof ThumbnailTarget)
			return finishThumbnailRequest((ThumbnailTarget)nextThumbnail,designSurface);
		else
			return finishPreviewRequest((ComponentPreviewTarget)nextThumbnail,designSurface);
	}
	
	/**
	 * Called when building thumbnails (normal case)
	 */
	private boolean finishThumbnailRequest (ThumbnailTarget nextThumbnail, DesignSurface designSurface)
	{		
		// Targets with an explicit state are rendered on the offscreen model, whose viewed state
		// must be switched before the node is looked up.
		if (!nextThumbnail.isCurrentStateThumbnail()) {
			log("    Setting offscreen model's viewed state");
			String state = nextThumbnail.getState();
			
			IStatefulMXMLModel offscrenModel = host.getOffscreenModel(nextThumbnail);
			IStatefulMXMLModel xmodel = (IStatefulMXMLModel)nextThumbnail.getModel(offscrenModel);
			if (xmodel == null)
			{
				GlobalLog.logFatal("Thumbnail found with null model");
				abortOutstandingRequest(nextThumbnail, true, delayBeforeRetry);
				return false;
			}
			IMXMLItem root = xmodel.getRoot();
			if (!(root instanceof IStatefulComponentInstance)) {
				GlobalLog.logFatal("Thumbnail found that is not stateful");
				abortOutstandingRequest(nextThumbnail, true, delayBeforeRetry);
				return false;
			}
			IBaseComponentInstance brootItem = (IBaseComponentInstance) xmodel.getBaseItem(root);		
			// Returning true drops a request whose state no longer exists on the base root and
			// lets the loop try the next one at once.
			if (brootItem.getState(state) == null) {
				// the requested state no longer exists; drop the request
				return true;
			}						
			((IStatefulComponentInstance) root).setViewedState(state);			
		}
		
		IStatefulMXMLModel offscreenModel = host.getOffscreenModel(nextThumbnail);
		IMXMLItem node = nextThumbnail.getNode(offscreenModel);

		String designItemID = designSurface.getItemID(node);
		if (doLog > 0) log("    Getting thumbnail for " + ((node == null) ? "null-item" : node.getTag().getQName()) + " from surface " + designSurface); 
		
		if (designItemID == null) {
			
			if (doLog > 0) {
				log("ERROR: Unknown design Item. qname = " + ((node == null) ? "null-item" : node.getTag().getQName()));
				log("ERROR: Unknown design Item. tostr=: " + node);
			}

			// An item with no design id is reported as a render error and dropped instead of
			// retried.
			ThumbnailModel.getInstance()._onRenderError(nextThumbnail);
			return true; // nothing to do here!
		}

		if (designSurface.isOffscreen())
		{
			// resize the surface to match the artboard's current surface
			DesignSurface onscreenSurface = host.getArtboardAndSetup().getOnscreenSurfaceForModel(host.getWatchedModel());
			if (onscreenSurface != null)
				designSurface.getCommander().matchSurfaceSize(onscreenSurface);
		}

		// Unfinished surface tasks put the request back and check again after 10 ms.
		if (!designSurface.getCommander().areAllTasksCompleted())
		{
			log("  Waiting for all tasks to complete");
			abortOutstandingRequest(nextThumbnail, true, delayBeforeCheckLayout);
			return false;
		}
	
		if (doLog > 0) log("  requesting " + designItemID);
		// State thumbnails (targets with no node) get a 65-pixel square, node thumbnails a
		// 15-pixel one.
		int maxWidth = nextThumbnail.isStateThumbnail() ? 65 : 15;
		int maxHeight = maxWidth;
				
		String mxmlModelSharingID = nextThumbnail.getDocumentId();
		String nodeSharingID = nextThumbnail.getNodeSharingId(node);
		String state = nextThumbnail.getState();
		
		// The channel gets empty strings instead of nulls, so a current-state target sends state
		// ""; only previews pass a non-empty component id.
		if (state == null) state = "";
		if (nodeSharingID == null) nodeSharingID = "";
		
		ThumbnailCommunicationChannel.getInstance().requestThumbnail(	designItemID, 
																		maxWidth, maxHeight,
																		mxmlModelSharingID, 
																		nodeSharingID,
																		state, 
																		"",
																		true);				  
		// After one request is sent, processing pauses 50 ms and returns false, so each run sends
		// at most one request.
		kick(delayBeforeNextThumbnail);
		return false;			
	}
	
	/**
	 * Called when building component previews
	 */
	private boolean finishPreviewRequest (ComponentPreviewTarget nextThumbnail, DesignSurface designSurface)
	{			
		// Previews check surface tasks before resolving the node and send no view state or sharing
		// ids, only a 100-pixel square and the component id.
		if (!designSurface.getCommander().areAllTasksCompleted())
		{
			log("  Waiting for all tasks to complete");
			abortOutstandingRequest(nextThumbnail, true, delayBeforeCheckLayout);
			return false;
		}
		
		IStatefulMXMLModel offscreenModel = host.getOffscreenModel(nextThumbnail);
		IMXMLItem node = nextThumbnail.getNode(offscreenModel);
		String designItemID = designSurface.getItemID(node);
		
		if (designItemID == null) 
		{
			return true; // nothing to do here!
		}
		
		if (doLog > 0) log("  requesting " + designItemID);
		int maxWidth = 100, maxHeight = 100;

		String mxmlModelSharingID = "";
		String nodeSharingID = "";
		String state = "";
		String componentId = nextThumbnail.getComponentId();
		ThumbnailCommunicationChannel.getInstance().requestThumbnail(	designItemID, 
				maxWidth, maxHeight,
				mxmlModelSharingID, 
				nodeSharingID,
				state, 
				componentId,
				true);				  
		kick(delayBeforeNextThumbnail);
		return false;			
	}

	private void trySetupCommunicationChannel (ArtBoardPart artboard)
	{
		// Initialization is tried on every run while the artboard is ready; processRequests checks
		// isChannelInitialized afterwards.
		if (artboard != null && artboard.isReady())
			ThumbnailCommunicationChannel.init(artboard);
	}
	
	// ------------------------------------------------------------------------
	// Logging
	// ------------------------------------------------------------------------	
	
	private boolean log(String s)
	{
		// Nothing is written while doLog is 0.
		if (doLog > 0) GlobalLog.logT(32, 0, "ThumbnailRequestQueue: " + s); 
		return true; 
	}
	
	/**
	 * Logging level: 0 is silent, above 0 traces each step, above 1 also dumps the pending list.
	 */
	private int doLog = 0;
	private ThumbnailPriorityQueue dirtyThumbnails = new ThumbnailPriorityQueue();
	/**
	 * Bumped by each new runnable; only the runnable whose generation matches it processes.
	 */
	private int currentGeneration;
	private final IRequestQueueSupport host;

	/**
	 * Delays in milliseconds: 1000 after a missing surface or bad model, 10 while surface tasks
	 * are pending, 50 between sent requests.
	 */
	private static final int delayBeforeRetry = 1000;
	private static final int delayBeforeCheckLayout = 10;
	private static final int delayBeforeNextThumbnail = 50;
}
