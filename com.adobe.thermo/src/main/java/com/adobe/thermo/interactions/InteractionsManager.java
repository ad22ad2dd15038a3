package com.adobe.thermo.interactions;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.codemodel.definitions.IDefinition;
import com.adobe.flexbuilder.codemodel.definitions.IFunction;
import com.adobe.flexbuilder.codemodel.indices.ISearchIndex;
import com.adobe.flexbuilder.codemodel.project.IProject;
import com.adobe.flexbuilder.codemodel.search.IDefinitionOccurrence;
import com.adobe.flexbuilder.codemodel.search.IOccurrence;
import com.adobe.flexbuilder.codemodel.search.SearchFilter;
import com.adobe.flexbuilder.codemodel.search.SearchScope;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.project.actionscript.ActionScriptCore;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.util.DebugUtil;
import com.adobe.flexide.fcproject.InteractionUtils;
import com.adobe.flexide.fcproject.validator.IInteractionDefinitionHelper;
import com.adobe.flexide.fcproject.validator.InteractionValidator;
import com.adobe.thermo.core.sharedmodel.SharedModelManager;
import com.adobe.thermo.core.workspace.IDesignStackFrame;
import com.adobe.thermo.core.workspace.IDesignStackListener;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.interfaces.InteractionsFlexInterface;
import com.adobe.thermo.library.ImportExportLibraryManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.eclipse.core.resources.IFile;

/**
 * Thermo's InteractionsManager.  This top-level singleton class
 * provides a public interface to existing InteractionsModel
 * instances, lets callers look up Interactions within those
 * InteractionsModel instances, and acts as an IDesignStackListener
 * event sink in order to create InteractionsModel instances as 
 * necessary when new design stack frames are created.
 */
public class InteractionsManager implements EditDetector.IEditDetectorListener{
	
	/**
	 * Little data structure to handle tracking of non-pushed
	 * design models that are also preserved.
	 */
	private static class InteractionsFrameInfo {
		public InteractionsModel model;
		public InteractionsModelSharingAdapter adapter;
	}
	
	/**
	 * Mirrors the design stack: one entry is pushed per frame push and popped per frame pop.
	 * Entries are matched by identity, so the same object may also sit in _preservedModels.
	 */
	private Stack<InteractionsFrameInfo> _frames;
	/**
	 * Holds the same InteractionsFrameInfo objects as _frames. An entry stays here after its frame
	 * is popped, so a later push of the same base model can reuse it.
	 */
	private List<InteractionsFrameInfo> _preservedModels;
	/**
	 * May only change while _frames is empty (see setInteractionType), so all stacked models share
	 * one type.
	 */
	private InteractionsConstants.InteractionType _activeType;
	private EditDetector _editDetector;
	
	// Cache of getter functions that are referenced by dev code, so that
	// we can decide whether or not we should move them into dev code
	private GetterDevCodeReferenceCache _getterCache;
	
	private InteractionsManager() {
		// Frames pushed before this listener is registered are never tracked. A later pop of such
		// a frame would then pop an empty _frames and throw.
		WorkspaceManager.getInstance().getDesignStack().addListener(new DesignStackListener());
		_frames = new Stack<InteractionsFrameInfo>();
		_preservedModels = new ArrayList<InteractionsFrameInfo>();
		_activeType = InteractionsConstants.InteractionType.FUNCTION;
		_editDetector = new EditDetector();
		_getterCache = new GetterDevCodeReferenceCache();
		
		_editDetector.addListener(this); // I am my own edit detector client
	}
	
	private static InteractionsManager _instance;
	
	public static InteractionsManager getInstance() {
		if (_instance == null) {
			_instance = new InteractionsManager();
		}
		
		return _instance;
	}
	
	/**
	 * Each call adds another import/export participant, so this should run once. It should also
	 * run before any design stack frame is pushed.
	 */
	public static void initialize() {
		InteractionsManager.getInstance();
		// Plug ourselves into the Import/Export Library (for importing and exporting apps, not interactions)
		ImportExportLibraryManager.getInstance().addParticipant(new InteractionsImportExportParticipant());
	}
	
	/**
	 * Return the InteractionsModel instance that corresponds to the
	 * most recently pushed design model.  Passed-in design model does
	 * NOT have to be the design model for which an InteractionsModel
	 * is requested, and can either be a base-state or a virtual state
	 * design model.
	 */
	public InteractionsModel getModel(IDesignModel designModel) {
		// designModel must be an IBaseMXMLModel or an IStatefulMXMLModel, or the cast throws.
		// Comparing base models lets a virtual state model find its base frame.
		IBaseMXMLModel baseModel = designModel instanceof IBaseMXMLModel ? (IBaseMXMLModel) designModel : ((IStatefulMXMLModel) designModel).getBaseModel();
		
		// Stack iteration runs from the bottom frame upward, and the first match wins.
		for (InteractionsFrameInfo frame : _frames) {
			if (frame.model.getBaseModel() == baseModel) {
				return frame.model;
			}
		}
		
		// Also null for a preserved model whose frame has already been popped.
		return null;
	}
	
	public InteractionsModel getModel(String sharingID) {
		return (InteractionsModel) SharedModelManager.getInstance().getModel(sharingID);
	}
		
	/** 
	 * Return a *private* InteractionsModel instance for a
	 * particular design model.  The returned instance is NOT
	 * shared with the InteractionsFlexInterface manager or
	 * anybody else; the caller of this API takes full responsibility
	 * for disposing the InteractionsModel when they are finished
	 * with it.  Changes made to a private InteractionsModel 
	 * will not be reflected in the model accessed via
	 * InteractionsManager.getModel.
	 */
	public InteractionsModel getPrivateModel(IDesignModel designModel) {
		IBaseMXMLModel baseModel = designModel instanceof IBaseMXMLModel ? (IBaseMXMLModel) designModel : ((IStatefulMXMLModel) designModel).getBaseModel();
		// Not pushed, preserved or given a sharing adapter, so nothing here ever disposes it.
		return new InteractionsModel(baseModel, _activeType);
	}

	/**
	 * Given an InteractionsModel (retrieved via getModel(String)), return
	 * the specific Interaction that corresponds to the passed-in sharingID/URI.
	 */
	public Interaction getInteraction(InteractionsModel model, String interactionSharingID) {
		// Only models currently on the design stack are searched.
		for (InteractionsFrameInfo frame : _frames) {
			if (frame.model == model) {
				return frame.adapter.getInteraction(interactionSharingID);
			}
		}
		
		return null;
	}

	/**
	 * Given an InteractionsModel (retrieved via getModel(String)), return
	 * this Interaction's unique sharingID
	 */
	public String getInteractionID(InteractionsModel model, Interaction i) {
		for (InteractionsFrameInfo frame : _frames) {
			if (frame.model == model) {
				return frame.adapter.getInteractionID(i);
			}
		}
		
		return null;
	}

	/**
	 * Dump all interaction models, for debugging
	 */
	public void dumpAllModels() {
		for (InteractionsFrameInfo frame : _frames) {
			frame.adapter.dump();
		}
	}
	
	/**
	 * Before instantiation of any InteractionsModel instances,
	 * the desired modeling semantics must be set.  Calling this
	 * function at any other point in time will result in an
	 * assertion failure.
	 */
	public void setInteractionType(InteractionsConstants.InteractionType type) {
		// Only checked when assertions are enabled.
		assert(_frames.isEmpty());
		
		_activeType = type;
	}
	
	/**
	 * Add this InteractionsModel to the preserve list
	 */
	public void preserveModel(InteractionsModel model) {
		for (InteractionsFrameInfo frame : _frames) {
			if (frame.model == model) {
				// There is no duplicate check. Preserving a model twice adds two entries, and each
				// releaseModel call removes only one.
				_preservedModels.add(frame);
				return;
			}
		}
		
		throw new IllegalArgumentException("Interaction model not on design stack");
	}
	
	/**
	 * Remove this InteractionsModel from the preserve list
	 */
	public void releaseModel(InteractionsModel model) {
		InteractionsFrameInfo infoToRemove =  null;
		
		for (InteractionsFrameInfo frame : _preservedModels) {
			if (frame.model == model) {
				infoToRemove = frame;
				break;
			}
		}
		
		if (infoToRemove == null) {
			throw new IllegalArgumentException("Interaction model not preserved");
		}
		
		_preservedModels.remove(infoToRemove);
		
		// If the model is no longer in the design stack, it must be
		// disposed immediately.  If it's in the design stack, destruction
		// must occur when the design stack frame is popped, so that anybody
		// listening globally for pop events is able to inspect the singleton
		// InteractionsManager and get themselves notified about model destruction...
		if (!_frames.contains(infoToRemove)) {
			// The adapter goes first: its dispose releases the shared model and unregisters from
			// the model, which needs the model still live.
			infoToRemove.adapter.dispose();
			infoToRemove.model.dispose();
		}
	}
	
	/**
	 * InteractionValidator needs a way to map IDs back to tag names and vice versa, in
	 * order to do lazy validation on a hydrated Interaction tree.  Return an 
	 * IInteractionDefinitionHelper instance that provides this service.
	 */
	public IInteractionDefinitionHelper getDefinitionHelper() {
		// A new stateless helper is built on every call.
		return new IInteractionDefinitionHelper() {

			public String getQNameByID(String id, IClass parentClass) {
				// TODO: redirect event handling to methods that can handle  
				// Thermo models, use methods that match the signature of our old state
				// utilities?
				return null;
			}

			public boolean isFileCompatible(IFile file) {
				return InteractionsManager.isFileCompatible(file);
			}

			public boolean isValidState(String stateName, String compClassQName) {
				// Don't know where to get this one from...
				return false;
			}
		};
	}
	
	/**
	 * isFileCompatible: return true if "file" is a candidate for Thermo
	 * document processing (interactions, getting current project, getting
	 * sources, etc.)
	 */
	public static boolean isFileCompatible(IFile file) {
		// Under Thermo unit tests every file counts as compatible, and the compatibility manager
		// is not consulted.
		return DebugUtil.isRunningThermoUnitTests() || WorkspaceManager.getInstance()
				.getCurrentPartialCompatibilityManager().
					isCompatible(file);
	}
	
	public boolean isGetterReferencedByDevCode(IFunction f) {
		return _getterCache.isReferencedByDevCode(f);
	}
	
	/**
	 * DesignStack listener implementation
	 */
	private class DesignStackListener implements IDesignStackListener {
		public void framePopped(IDesignStackFrame frame) {
			handleFramePopped(frame);
		}

		public void framePushed(IDesignStackFrame frame) {
			handleFramePushed(frame);
		}
	}

	private void handleFramePopped(IDesignStackFrame frame) {
		// The popped frame is not compared with the argument. This relies on pops arriving in
		// reverse push order, one per push.
		InteractionsFrameInfo oldFrame = _frames.pop();
		
		// A preserved entry is kept alive, so re-pushing its base model reuses the same model and
		// adapter.
		if (!_preservedModels.contains(oldFrame)) {
			oldFrame.adapter.dispose();
			oldFrame.model.dispose();
		}
		
		// Clear the cache any time Application.mxml is left.
		// By the time we push into a new root tag (besides Application.mxml),
		// the previous root will be stowed away.  The cost to clearing is zero,
		// and the chance we miss a Getter change is low since the getter
		// has to change while in App.mxml to affect the dev model 
		// (otherwise it wouldn't have its own dev code, see?)
		if (frame.getModel().getRoot().isInstanceOf("spark.components.Application")) {
			_getterCache.clear();
		}

	}

	private void handleFramePushed(IDesignStackFrame frame) {
		// The getter cache is filled only when an Application root is pushed, and cleared when one
		// is popped.
		if (frame.getModel().getRoot().isInstanceOf("spark.components.Application")) {
			// Examine application's source if we're in AppDoc
			IActionScriptProject proj = ActionScriptCore.getProject(frame.getModel().getTextProvider().getFile());
			_getterCache.examineGetters(proj);
		}
		
		// Sort through the retained models (which can still be around even
		// though they aren't in the design stack!) and try to find one that
		// might match the IDesignModel we just pushed.  If so, re-push that
		// model.  Base models are compared so that virtual state models
		// match too.

		for (InteractionsFrameInfo info : _preservedModels) {
			// The reused entry keeps its existing adapter, so its shared-model IDs stay the same.
			if (frame.getModel().getBaseModel() == info.model.getBaseModel()) {
				_frames.push(info);
				return;
			}
		}

		// If we get here, we need to create a new InteractionsModel and a new sharing adapter
		InteractionsFrameInfo newFrame = new InteractionsFrameInfo();
		// Always built on the base model, even when a virtual state model was pushed.
		newFrame.model = new InteractionsModel(frame.getModel().getBaseModel(), 
				_activeType);
		newFrame.adapter = new InteractionsModelSharingAdapter(newFrame.model);
		_frames.push(newFrame);
	}
	
	private class GetterDevCodeReferenceCache {
		
		/**
		 * Keyed by qualified name, so different IFunction objects for the same getter match. The
		 * List allows duplicates and contains() is linear.
		 */
		private List<String> gettersReferencedByDevCode = new ArrayList<String>();
		
		
		/**
		 * Build a set of Getter functions that are referenced in dev code.
		 * Interaction validators will mark (and ignore) these getters for the 
		 * lifetime of the current root item.
		 * @param project	The current IActionscriptProject
		 */
		public void examineGetters(IActionScriptProject project) {
			// The whole scan, including every reference search, runs while holding the code
			// model's lock object.
			synchronized (CMFactory.getLockObject()) {
				// Get all the project Getters
				IProject cmProject = CMFactory.getManager().getProjectFor(project.getProject());
				List<IFunction> getters = InteractionUtils.getGettersForProject(
					cmProject, getDefinitionHelper());
				
				// Go through each Getter, check its references
				// Remember references in dev code
				for (IFunction getter : getters) {
					if (hasDevReference(getter, cmProject)) {
						gettersReferencedByDevCode.add(getter.getQualifiedName());
					}
				}
			}
		}
		
		/**
		 * Does the given function have an incompatible reference? 
		 * 
		 * If a getter function is referenced by code that isn't a compatible
		 * interaction, then that means its function code must be moved into
		 * an arbitrary ActionScript block
		 */
		private boolean hasDevReference(IFunction f, IProject cmProject) {
			ISearchIndex index = 
				(ISearchIndex) cmProject.getIndex("searchIndex");
			
			SearchScope scope = SearchScope.createWorkspaceScope(
				cmProject.getSpecification().getPath());
			
			SearchFilter filter = 
				new SearchFilter(true, true, false);
			
			IOccurrence[] refs = 
				index.getOccurrences(f, scope, filter);
			
			// Returns true on the first non-declaration reference that is outside a function or
			// inside a function failing interaction validation.
			for (IOccurrence r : refs) {
				if (!(r instanceof IDefinitionOccurrence)) {
					// Not likely ;) but ignore
					continue;
				}
				
				IDefinitionOccurrence ido = (IDefinitionOccurrence) r;
				IDefinition container = ido.getContainer();
				
				// Ignore declarations
				if (ido.isDeclaration()) {
					continue;
				}
				
				// This isn't in a function, its in dev code!!
				if ((container instanceof IFunction) == false) {
					return true;
				}
				
				// Container is in a function -- validate the function!
				InteractionValidator iv = new InteractionValidator();
				IInteractionDefinitionHelper helper =  
					InteractionsManager.getInstance().getDefinitionHelper();
				
				if (iv.valid((IFunction) container, helper) == false) {
					return true;
				}
			}
			
			// No references at all or all references were in
			// somebody else's valid code!
			return false;
		}
		
		/**
		 * Clear the getter cache.  Could leave a getter that was affected in
		 * a custom interaction cached here, easiest way to clear them is to
		 * clear the entire cache 
		 */
		public void clear() {
			gettersReferencedByDevCode.clear();
		}
			
		public boolean isReferencedByDevCode(IFunction getter) {
			return gettersReferencedByDevCode.contains(getter.getQualifiedName());
		}
	}


	public void startListeningForEdits() {
		_editDetector.startDetecting();
	}

	public void stopListeningForEdits() {
		// The guard lets this be called when detection was never started.
		if (_editDetector.isDetecting()) {
			_editDetector.stopDetecting();
		}
	}


	/**
	 * Our edit detector has detected edit (while listening),
	 * stop listening for targets and forward the cancel to
	 * the InteractionsCommands singleton
	 */
	@Override
	public void editDetected() {
		// The targeting session is ended before the cancel is forwarded.
		InteractionsFlexInterface.getInstance().endTargetingSession();
		InteractionsCommands.getInstance().editCanceled();
	}
}
