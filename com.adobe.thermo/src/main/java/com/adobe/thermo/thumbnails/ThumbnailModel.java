/*
 * Tracks which thumbnail targets are watched for one stateful MXML model and feeds render requests
 * into a ThumbnailRequestQueue, which calls back through IRequestQueueSupport for surfaces, models
 * and the artboard. It keeps two offscreen contexts: index 0 for node and state thumbnails,
 * rendered from a stateful model of the watched model's base model, and index 1 for component
 * previews, rendered in a throwaway document. Edits to the base model dirty every watched target,
 * while UI state changes dirty only targets that report isDirtiedWhenUIStateChanges. Watching
 * under a different base model clears all targets and pending requests. Offscreen surfaces are
 * created lazily on the artboard and dropped when it refreshes or when the last design stack frame
 * is popped.
 */
package com.adobe.thermo.thumbnails;

import com.adobe.flexbuilder.codemodel.components.IComponentDescriptor;
import com.adobe.flexbuilder.designmodel.DesignModelEvent;
import com.adobe.flexbuilder.designmodel.DesignModelManager;
import com.adobe.flexbuilder.designmodel.IDesignModelListener;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.designitems.surface.DesignSurface;
import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.artboard.IArtBoardListener;
import com.adobe.thermo.componentspanel.ComponentsCommands;
import com.adobe.thermo.core.workspace.IDesignStackFrame;
import com.adobe.thermo.core.workspace.IDesignStackListener;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.models.UIModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.resources.IProject;

public class ThumbnailModel implements IRequestQueueSupport {
	public static ThumbnailModel getInstance() {
		return _instance;
	}
	
	/**
	 * Runs once at class load through the eager singleton field, so the design stack listener is
	 * registered then.
	 */
	public ThumbnailModel() {
		WorkspaceManager.getInstance().getDesignStack().addListener(
				new IDesignStackListener() {
					public void framePopped(IDesignStackFrame frame) {
						// If popped the last frame, clean up ourselves.
						if (WorkspaceManager.getInstance().getDesignStack().isEmpty()) {
							// Both calls remove any offscreen surfaces from the artboard and clear
							// both contexts.
							setComponentModel(null);
							setModel(null);
						}
					}

					public void framePushed(IDesignStackFrame frame) { }
				});
		
		// For debugging, you can enable/disable thumbnail types specifically.
		// - 0: disable all thumbnails
		// - 1: enable node thumbnails
		// - 2: enable state thumbnails
		String enableThumbnailTypes = System.getProperty("THUMBNAILS");
		// The property is parsed as a decimal integer bit mask: for example "2" gives 2&1 = 0
		// (node thumbnails off) and 2&2 = 2 (state thumbnails on), and "0" turns both off.
		if (enableThumbnailTypes != null) {
			int enableThumbnailTypesInt = Integer.parseInt(enableThumbnailTypes);
			enableNodeThumbnails = (enableThumbnailTypesInt & 1) != 0;
			enableStateThumbnails = (enableThumbnailTypesInt & 2) != 0;
		}
	}
	
	public void watchNode(IStatefulMXMLModel model, IMXMLItem node, String docId) {
		if (enableNodeThumbnails) {
			// A null state marks a plain node thumbnail, while watchNodeInState passes a state
			// name.
			watchTarget(model, new ThumbnailTarget(node, null, docId));
		}
	}
	
	public void unwatchNode(IStatefulMXMLModel model, IMXMLItem node, String docId) {
		// Unwatching ignores the enable flags and removes by List.remove, which matches this newly
		// built target by equals.
		unwatchTarget(new ThumbnailTarget(node, null, docId));
	}
	
	public void watchNodeInState(
			IStatefulMXMLModel model, IBaseMXMLItem node, String docId, String state) {
		if (enableStateThumbnails) {
			watchTarget(model, new ThumbnailTarget(node, state, docId));
		}
	}
	
	public void unwatchNodeInState(
			IStatefulMXMLModel model, IBaseMXMLItem node, String docId, String state) {
		unwatchTarget(new ThumbnailTarget(node, state, docId));
	}
	
	public void watchState(IStatefulMXMLModel model, String stateName, String docId) {
		if (enableStateThumbnails) {
			watchTarget(model, new ThumbnailTarget(null, stateName, docId));
		}
	}

	public void unwatchState(IStatefulMXMLModel model, String stateName, String docId) {
		unwatchTarget(new ThumbnailTarget(null, stateName, docId));
	}

	/**
	 * Just like watch/unwatchState, except that the watched state is
	 * a dummy (null) state.
	 */
	public void watchDummyState(IStatefulMXMLModel model, String docId) {
		if (enableStateThumbnails) {
			watchTarget(model, new ThumbnailTarget(null, null, docId));
		}
	}
	public void unwatchDummyState(IStatefulMXMLModel model, String docId) {
		unwatchTarget(new ThumbnailTarget(null, null, docId));
	}

	/**
	 * Render a preview of the given component type, placed in a freshly
	 * created model.
	 */
	public void takeComponentSnapshot(IComponentDescriptor comp, String componentId) {
		// Null means the component could not be placed, so nothing is rendered.
		IMXMLItem item = createModelForPreview(comp);
		if(item == null) {
			return;
		}
		IStatefulMXMLModel model = (IStatefulMXMLModel) item.getModel();
		// Replaces any earlier preview model and its surface in the component context.
		setComponentModel(model);
		// Queued with no delay and not added to watchedTargets, so later edits and state changes
		// never re-render it.
		dirty(new ComponentPreviewTarget(componentId, item), 0);
	}
	
	// Disable all thumbnails.
	public void disable() {
		// Only new watches are blocked; targets already watched stay and are still dirtied.
		enableNodeThumbnails = false;
		enableStateThumbnails = false;
	}
	
	// ---- IRequestQueueSupport ---------------------------------------------
	
	/**
	 * Get the design surface that we'll use to render the passed target instance.
	 * 
	 * @return The surface to render the target with, or null if there is no artboard.
	 */
	public DesignSurface getSurface(IThumbnailTarget target) {
		// Also attaches the artboard listener the first time an artboard is found.
		if (getArtboardAndSetup() == null) {
			log("    Cannot get design surface because there is no artboard.");
			return null;
		}
		
		int contextIndex = target.getOffscreenContextIndex();
		IStatefulMXMLModel offscreenModel = offscreenModels[contextIndex];
		DesignSurface offscreenSurface = offscreenSurfaces[contextIndex];
		
		// Targets that render from the context's offscreen model share one surface per context;
		// any other model uses the artboard's surface for that model.
		if (target.getModel(offscreenModel) == offscreenModel) {
			assert(offscreenModel != null);
			// If the artboard is not ready, no surface is created and null is returned, so the
			// request can be retried later.
			if (offscreenSurface == null && getArtboardAndSetup().isReady()) {
				assert log("    Creating offscreen design surface.");
				offscreenSurfaces[contextIndex] = currentArtboard.createOffscreenDesignSurface(
						offscreenModel, "Thumbnails", null);
			}
			return offscreenSurfaces[contextIndex];
		}
		return currentArtboard.getSurfaceForModel(target.getModel(offscreenModel));
	}
	
	/**
	 * Predecessor to getArtboardAndSetup. Use for context-sensitive logic where it's better to
	 * not setup than to setup.
	 * 
	 * @return Return the current artboard instance, if any. Returns null if there is none.
	 */
	public ArtBoardPart getCurrentArtboard() {
		return currentArtboard;
	}
	
	/**
	 * Return the current artboard instance. Setup the artboard for use here if necessary.
	 * 
	 * @return The current artboard, or null if there is none.
	 */
	public ArtBoardPart getArtboardAndSetup() {
		// The artboard is fetched lazily and never reset here, so the listener is added only once.
		if (currentArtboard == null) {
			currentArtboard = ArtBoardPart.getCurrentInstance();
			if(currentArtboard != null) {
				currentArtboard.addListener(artboardListener);
			}
		}
		return currentArtboard;
	}
	
	public IStatefulMXMLModel getOffscreenModel(IThumbnailTarget target) {
		int offscreenModelIndex = target.getOffscreenContextIndex();
		// Null when no model is watched (context 0) or no preview has been taken (context 1).
		return offscreenModels[offscreenModelIndex];
	}
	
	public IStatefulMXMLModel getWatchedModel() {
		return watchedModel;
	}
	
	public void onReimportFinished() {
		dirty(watchedTargets, delayAfterEditMillis);
	}
	
	void _onRenderError(ThumbnailTarget thumbnailTarget)
	{
		// A node no longer in the offscreen model has been removed from the document, so it is
		// unwatched instead of being requested again.
		IStatefulMXMLModel _offscreenModel = getOffscreenModel(thumbnailTarget);
		IMXMLItem item = thumbnailTarget.getNode(_offscreenModel);
		if(_offscreenModel != null && item != null)
		{
			boolean disconnected = !_offscreenModel.contains(item);
			if (disconnected) {			
				unwatchTarget(thumbnailTarget);
			}
		}
	}
	
	// ---- Private ----------------------------------------------------------
	
	private void watchTarget(IStatefulMXMLModel model, ThumbnailTarget target) {
		int contextIndex = target.getOffscreenContextIndex();
		assert contextIndex == 0;
		// Only context 0 targets are watched; this check still holds when assertions are disabled.
		if (contextIndex != IRequestQueueSupport.thumbnailOffscreenContextIndex) {
			return;
		}
		
		// Watching with a null model drops every target and listener.
		if (model == null) {
			setModel(null);
			return;
		}
		
		IStatefulMXMLModel offscreenModel = offscreenModels[contextIndex];
		// Skips the target when it is already watched under the same base model, so the list holds
		// no duplicates.
		boolean isWatchingTarget =
				offscreenModel != null
				&& offscreenModel.getBaseModel() == model.getBaseModel()
				&& watchedTargets.contains(target);
		if (!isWatchingTarget) {
			if (doLog > 0) {
				log("Watching " + target);
			}
	
			// Watch the new target under our added model.
			if (offscreenModel == null
					|| offscreenModel.getBaseModel() != model.getBaseModel())
			{
				// A different base model resets everything, so targets from the previous document
				// are discarded first.
				setModel(model);
			}
			
			watchedTargets.add(target);
			if (doLog > 1) {
				log("    All targets: " + watchedTargets);
			}
			// Each new target renders after 500 ms rather than at once.
			dirty(target, delayAfterWatchMillis);
		}
	}

	private void unwatchTarget(ThumbnailTarget target) {
		if (doLog > 0) {
			log("Unwatching " + target);
		}
		watchedTargets.remove(target);
		// Also drops any pending request so an unwatched target is not rendered later.
		requestQueue.removeRequest(target);
		if (doLog > 1) {
			log("    All targets: " + watchedTargets);
		}
	}
	
	/**
	 * Set the model we're watching. This is the model that all our thumbnail
	 * targets have in common. The offscreen model is obtained from the passed
	 * model's base model.
	 */
	private void setModel(IStatefulMXMLModel model) {
		// Clearing first ensures no queued request refers to the old offscreen model.
		watchedTargets.clear();
		requestQueue.clear();
		
		// The surface is removed from the artboard before its model is dropped so that it does not
		// outlive the model.
		if (offscreenSurfaces[IRequestQueueSupport.thumbnailOffscreenContextIndex] != null) {
			assert(currentArtboard != null);
			currentArtboard.removeDesignSurface(
					offscreenSurfaces[IRequestQueueSupport.thumbnailOffscreenContextIndex]);
			offscreenSurfaces[IRequestQueueSupport.thumbnailOffscreenContextIndex] = null;
		}
		offscreenModels[IRequestQueueSupport.thumbnailOffscreenContextIndex] = null;
		
		if (watchedModel != null) {
			// remove listeners from old model
			watchedModel.removeStateChangeListener(statefulModelListener);
			// Listeners are removed from the old model so its edits no longer dirty targets.
			watchedModel.getBaseModel().removeModelListener(baseModelListener);
		}
		
		watchedModel = model;
		if(watchedModel != null) {
			// add listeners to new model
			watchedModel.addStateChangeListener(statefulModelListener);
			watchedModel.getBaseModel().addModelListener(baseModelListener);
			
			// The offscreen model comes from the factory for the base model, not the passed
			// stateful model itself, so rendering does not depend on the editor's current state.
			offscreenModels[IRequestQueueSupport.thumbnailOffscreenContextIndex] =
						StatefulMXMLModelFactory.getStatefulModel(watchedModel.getBaseModel());
			
		}
	}
	
	private void setComponentModel(IStatefulMXMLModel model) {
		if (offscreenSurfaces[IRequestQueueSupport.componentOffscreenContextIndex] != null) {
			assert(currentArtboard != null);
			currentArtboard.removeDesignSurface(
					offscreenSurfaces[IRequestQueueSupport.componentOffscreenContextIndex]);
			offscreenSurfaces[IRequestQueueSupport.componentOffscreenContextIndex] = null;
			offscreenModels[IRequestQueueSupport.componentOffscreenContextIndex] = null;
		}
		if (model != null) {
			// A non-null model always becomes the component context's model, whether or not a
			// surface existed.
			offscreenModels[IRequestQueueSupport.componentOffscreenContextIndex] = model;
		}
	}
	
	private IDesignModelListener baseModelListener = new IDesignModelListener() {
		public void modelAboutToBeChanged(DesignModelEvent event) {
		}

		public void modelChanged(DesignModelEvent event) {
			if (doLog > 0) {
				log("Base model changed - dirty");
			}
			// Any edit dirties all watched targets after a 1000 ms delay.
			dirty(watchedTargets, delayAfterEditMillis);
		}
	};
	
	private IStatefulMXMLModel.IStateChangeListener statefulModelListener =
		new IStatefulMXMLModel.IStateChangeListener() {
			public void stateChanged(IStatefulComponentInstance componentInstance, String oldState) {
				// Only targets that depend on the UI state are re-rendered, after 500 ms.
				List<IThumbnailTarget> dirtyTargets = new ArrayList<IThumbnailTarget>();
				for (IThumbnailTarget target : watchedTargets) {
					if (target.isDirtiedWhenUIStateChanges()) {
						dirtyTargets.add(target);
					}
				}
				dirty(dirtyTargets, delayAfterStateChangeMillis);
			}
		};
	
	private void dirty(IThumbnailTarget target, int delayBeforeRequest) {
		List<IThumbnailTarget> dirtyList = new ArrayList<IThumbnailTarget>();
		// Wraps one target so both overloads share the same queue path.
		dirtyList.add(target);
		dirty(dirtyList, delayBeforeRequest);
	}

	
	private void dirty(Collection<IThumbnailTarget> targets, int delayBeforeRequest) {
		// The targets are queued first, then the queue is kicked with the delay.
		requestQueue.addRequests(targets);
		requestQueue.kick(delayBeforeRequest);
	}
	
	private IArtBoardListener artboardListener = new IArtBoardListener() {
		public void artBoardNotification(NotificationType inType) {
			if (inType == NotificationType.Refreshing) {
				if (doLog > 0) {
					log("Artboard is being refreshed." +
							" Throwing away offscreen design surface.");
				}
				for (int iContext = 0; iContext < IRequestQueueSupport.numOffscreenContexts;
					 	++iContext) {
					// Surfaces are only dropped, not removed, during a refresh; getSurface
					// recreates them on demand.
					offscreenSurfaces[iContext] = null;
				}
			}
		}
	};
	
	private IMXMLItem createModelForPreview(IComponentDescriptor comp) {
	
		IProject proj = UIModel.getInstance().getCurrentProject();
		
		String defaultModePrefix = "s";
		String defaultModeName = "Application";
		String defaultSparkNS = "library://ns.adobe.com/flex/spark";
		String defaultFxNS = "http://ns.adobe.com/mxml/2009";
		
		// Produces a minimal empty Spark Application document, declaring the s and fx namespace
		// prefixes, to host the component.
		String contents = String.format(
					"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
					"<%s:%s xmlns:%s=\"%s\" xmlns:%s=\"%s\"/>",
					defaultModePrefix, defaultModeName,
					defaultModePrefix, defaultSparkNS,
					"fx", defaultFxNS);
	
		IMXMLModel tempComponentModel = DesignModelManager.createMXMLModelFromText(
				contents, proj);
	
		IBaseMXMLModel dummyBaseModel = (IBaseMXMLModel)tempComponentModel;
	
		IStatefulMXMLModel dummyModel = StatefulMXMLModelFactory.getStatefulModel(dummyBaseModel);
		
		// Index 0 holds the qualified name and index 1 the skin; without a name no instance is
		// created.
		String[] qnameAndSkin = ComponentsCommands.convertCompDescpritorToQnameAndSkin(comp);
		IMXMLItem result = null;
		if(qnameAndSkin[0] != null) {
			try {
				// A ModelEditException leaves result null, which is then logged below.
				result = ComponentsCommands.createInstance(dummyModel,
						qnameAndSkin[0], qnameAndSkin[1], false, 0, 0, false);
			} catch (ModelEditException e) {
			}
		}
		if(result == null)
			GlobalLog.log("preview can't insert comp");
		return result;
	}
	
	/**
	 * Receives this object as its IRequestQueueSupport, through which it reaches surfaces and
	 * models.
	 */
	private ThumbnailRequestQueue requestQueue = new ThumbnailRequestQueue(this);
	
	private List<IThumbnailTarget> watchedTargets = new ArrayList<IThumbnailTarget>();
	private IStatefulMXMLModel watchedModel;
	private ArtBoardPart currentArtboard;
	private IStatefulMXMLModel[] offscreenModels = new IStatefulMXMLModel[IRequestQueueSupport.numOffscreenContexts];
	private DesignSurface[] offscreenSurfaces = new DesignSurface[IRequestQueueSupport.numOffscreenContexts];
	
	/**
	 * Delays in milliseconds, passed to the queue's kick.
	 */
	private int delayAfterEditMillis = 1000;
	private int delayAfterStateChangeMillis = 500;
	private int delayAfterWatchMillis = 500;
	
	private boolean enableNodeThumbnails = true;
	private boolean enableStateThumbnails = true;
	
	private static ThumbnailModel _instance = new ThumbnailModel();
	
	/**
	 * Above 0, watches, unwatches and edits are logged; above 1, the full target list is logged
	 * too.
	 */
	private int doLog = 0;
	
	/**
	 * Always returns true so it can be used inside assert statements, which then log only when
	 * assertions are enabled.
	 */
	private boolean log(String message) {
		if (doLog > 0) {
			GlobalLog.logT(32, 0, "ThumbnailModel: " + message);
		}
		return true;
	}
	
	// Debug printing
	public void dumpThumbnails() {
		// Prints every watched target to standard output, one per line.
		System.out.println("**** thumbnailModel watched targets ****");
		for (IThumbnailTarget target : watchedTargets) {
			System.out.println(target);
		}
	}
}
