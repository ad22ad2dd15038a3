/*
 * Tracks the content bounds of an MXML component in each of its view states and keeps the
 * component root's origin and size in step with them. Construction measures every state with an
 * offscreen geometry helper, storing one rectangle per state name, and records the root size and
 * the edit-in-place target's origin as baselines. As a model listener it adds or drops state
 * entries when the state list changes, and as an undo-history listener it remeasures all states
 * once an undo or redo finishes. fixupComponentBounds, areBoundsNormalized and updateManualBounds
 * act on the union of those rectangles. fixupInstances passes the accumulated origin and size
 * change to GeometryManager.offsetInstances, and dispose detaches both listeners.
 */
package com.adobe.thermo.geometry;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.codemodel.common.IMXMLConstants;
import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.designmodel.DesignModelEvent;
import com.adobe.flexbuilder.designmodel.DesignModelManager;
import com.adobe.flexbuilder.designmodel.IDesignModelListener;
import com.adobe.flexbuilder.designmodel.IThermoOperationHistoryListener;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstanceHolder;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IState;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.designitems.surface.Commander;
import com.adobe.flexide.designitems.surface.DesignCommander;
import com.adobe.flexide.designitems.surface.DesignSurface;
import com.adobe.flexide.designitems.utils.FloatPoint;
import com.adobe.flexide.designitems.utils.FloatRectangle;
import com.adobe.flexide.designitems.utils.ItemUtils;
import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.undo.ThermoUndoSystem;
import com.adobe.thermo.utils.CodeModelUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;

public class ComponentBoundsManager implements IDesignModelListener, IThermoOperationHistoryListener,
		DesignSurface.IRootBoundsManager {
	// How much margin to leave around the bounds
	// Some pixels of fudge because getting the properties does not
	// provide pixel exactness
	private static final int BOUND_FUDGE_FACTOR = 2;
	// the bounds of this instance, in all states
	private Map<String, FloatRectangle> mContentBoundsForState = new HashMap<String, FloatRectangle>();
	/**
	 * Model this object is registered on as a listener; set by initStateBounds and nulled by
	 * dispose.
	 */
	private IBaseMXMLModel mBaseModel;
	/**
	 * Stateful model whose root receives width, height and the manageBounds attribute.
	 */
	private IStatefulMXMLModel mStatefulModel;
	/**
	 * Snapshot of state names from the last measurement; modelChanged compares it with the current
	 * names to decide whether to do any work.
	 */
	private HashSet<String> mStatesSet = new HashSet<String>();
	/**
	 * Shared offscreen helper, created lazily when setStateBounds gets a null helper, and released
	 * by clearGH after each fixup or normalization pass.
	 */
	private IGeometryHelper mGeometryHelper;
	/**
	 * Visual origin of the edit-in-place target when last recorded; getOriginOffset subtracts it
	 * from the current origin. Without an artboard, updateComponentBounds lowers it by each shift
	 * it applies, so the offset accumulates those shifts.
	 */
	private FloatPoint mOrigOrigin = new FloatPoint(0, 0);
	private boolean mAutoBounds = true; // whether we manage bounds or not

	private ArtBoardPart mArtboardPart = null;
	/**
	 * Root size baseline; fixupInstances compares the current root size with it and then adds the
	 * difference, so each size change is passed on once.
	 */
	private FloatPoint mOrigSize = new FloatPoint(0, 0);

	/**
	 * initStateBounds must run first: both the union below and getRootSize, which falls back to
	 * the union when width or height is unset, read the filled map. For example, width="200" and
	 * height="100" give mOrigSize (200,100), while with both unset and a union of 300x150 it
	 * becomes (300,150).
	 */
	public ComponentBoundsManager(IStatefulMXMLModel model, ArtBoardPart artboardPart) {
		mArtboardPart = artboardPart;
		mStatefulModel = model;
		initStateBounds(model.getBaseModel());
		FloatRectangle bounds = getContentBoundsAcrossAllStates();

		// If there was no size specified in the model, we need to 
		// account for the size of the final generated component
		FloatPoint rootSize = getRootSize(model.getBaseModel().getRoot());
		if (rootSize != null) {
			mOrigSize = new FloatPoint(rootSize.x, rootSize.y);
		} else if (bounds != null) {
			mOrigSize = new FloatPoint(bounds.width, bounds.height);
		}
		mOrigOrigin = new FloatPoint(0, 0);
		if (mArtboardPart != null) {
			mOrigOrigin = getEIPTargetOrigin();
		}
	}

	/**
	 * Measures every state from scratch: it clears both maps, wraps the model in an offscreen
	 * stateful model, and uses a local helper that is disposed here, leaving mGeometryHelper
	 * untouched. It also registers the model and undo-history listeners, which dispose removes.
	 */
	private void initStateBounds(IBaseMXMLModel model) {
		IStatefulMXMLModel offscreenModel = StatefulMXMLModelFactory.getStatefulModel(model);
		IGeometryHelper gh = GeometryManager.newOffscreenGeometryHelper(offscreenModel);

		mBaseModel = model;
		model.addModelListener(this);
		ThermoUndoSystem.getInstance().getThermoHistory().addThermoOperationHistoryListener(this);
		mStatesSet.clear();
		mContentBoundsForState.clear();

		setAllStateBounds(offscreenModel, gh);
		gh.dispose();
	}

	/**
	 * ModelUtils.visitStates calls preVisitState for each state it visits. Each call records the
	 * content bounds under that state's name, and mStatesSet is refreshed afterwards. Entries for
	 * states that are not visited stay in the map unless the caller cleared it first.
	 */
	private void setAllStateBounds(final IStatefulMXMLModel offscreenModel, final IGeometryHelper gh) {
		class BoundsFinder implements ModelUtils.IStateVisitor {
			@Override
			public void postVisitState(IState state) {
			}

			@Override
			public void preVisitState(IState state) {
				gh.waitForUpdateComplete();
				setStateBounds(offscreenModel, gh, state);
			}
		}
		BoundsFinder bf = new BoundsFinder();
		ModelUtils.visitStates(offscreenModel, null, true, false, bf);
		mStatesSet = getStatesSet();
	}

	/**
	 * Returns the top-left corner of the surface's edit-in-place item, measured with an onscreen
	 * helper that is disposed afterwards. It returns (0,0) when there is no artboard or no such
	 * item.
	 */
	private FloatPoint getEIPTargetOrigin() {
		FloatPoint origin = new FloatPoint(0, 0);
		if (mArtboardPart != null) {
			DesignSurface ds = mArtboardPart.getSurfaceForModel(mStatefulModel);
			IComponentInstance eiptarget = ds.getEditInPlaceItem();
			if (eiptarget != null) {
				IGeometryHelper gh2 = GeometryManager.newOnscreenGeometryHelper(eiptarget.getModel());
				gh2.waitForUpdateComplete();
				FloatRectangle itemBounds = gh2.getVisualBounds(eiptarget);
				origin = new FloatPoint(itemBounds.x, itemBounds.y);
				gh2.dispose();
			}
		}
		return origin;
	}

	/**
	 * Current edit-in-place origin minus the recorded one; for example, a recorded (50,40) and a
	 * current (45,40) give (-5,0).
	 */
	public FloatPoint getOriginOffset() {
		FloatPoint curOrigin = new FloatPoint(0, 0);
		if (mArtboardPart != null) {
			curOrigin = getEIPTargetOrigin();
		}
		return new FloatPoint(curOrigin.x - mOrigOrigin.x, curOrigin.y - mOrigOrigin.y);
	}

	public void dispose() {
		if (mContentBoundsForState != null) {
			mContentBoundsForState.clear();
		}
		if (mBaseModel != null) {
			mBaseModel.removeModelListener(this);
			mBaseModel = null;
		}
		ThermoUndoSystem.getInstance().getThermoHistory().removeThermoOperationHistoryListener(this);
		if (mStatesSet != null) {
			mStatesSet.clear();
		}
		if (mGeometryHelper != null) {
			mGeometryHelper.dispose();
			mGeometryHelper = null;
		}
	}

	/**
	 * Returns null when no state has been measured. The first rectangle is the starting value, so
	 * with a single state the stored rectangle itself is returned, and changing it changes the
	 * map.
	 */
	public FloatRectangle getContentBoundsAcrossAllStates() {
		FloatRectangle uberBounds = null;
		Iterator<Map.Entry<String, FloatRectangle>> it = mContentBoundsForState.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, FloatRectangle> entry = it.next();
			if (uberBounds == null) {
				uberBounds = entry.getValue();
			} else {
				uberBounds = uberBounds.union(entry.getValue());
			}
		}

		return uberBounds;
	}

	@Override
	public void modelAboutToBeChanged(DesignModelEvent event) {
	}

	@Override
	public void modelChanged(DesignModelEvent event) {
		// When a state has been removed from the model we need to remove it
		// from the list of bounds otherwise we still see the "phantom" bounds from it
		HashSet<String> statesSet = getStatesSet();
		// Work is done only when the set of state names differs. New states are measured with a
		// fresh helper each, and entries whose names are gone are removed.
		if (!statesSet.equals(mStatesSet)) {
			List<IState> states = ((IBaseComponentInstance) mBaseModel.getRoot()).getStates();
			IStatefulMXMLModel model = StatefulMXMLModelFactory.getStatefulModel(mBaseModel);
			for (Object stateObject : states) {
				IState state = (IState) stateObject;

				// compute the bounds of states that have none yet
				if (mContentBoundsForState.get(state.getStateName()) == null) {
					IGeometryHelper gh = GeometryManager.newOffscreenGeometryHelper(model);
					gh.waitForUpdateComplete();
					setStateBounds(model, gh, state);
					gh.dispose();
				}
			}
			// Names are collected first and removed afterwards, because calling remove on the map
			// while iterating its entry set would break the iterator.
			Iterator<Map.Entry<String, FloatRectangle>> it = mContentBoundsForState.entrySet().iterator();
			ArrayList<String> statesToRemove = new ArrayList<String>();
			while (it.hasNext()) {
				Map.Entry<String, FloatRectangle> entry = it.next();
				if (!statesSet.contains(entry.getKey())) {
					statesToRemove.add(entry.getKey());
				}
			}
			for (String stateName : statesToRemove) {
				mContentBoundsForState.remove(stateName);
			}
			mStatesSet = getStatesSet();
		}
	}

	// When any thermo undo/redos happen, we need to recalculate this entire bounding dictionary
	@Override
	public void undoRedoStateChanged(States state) {
		// Acts only when the history reports UNDOREDO_NONE, then remeasures every visited state in
		// place without clearing the map.
		if (state == States.UNDOREDO_NONE) {
			IStatefulMXMLModel offscreenModel = StatefulMXMLModelFactory.getStatefulModel(mBaseModel);
			IGeometryHelper gh2 = GeometryManager.newOffscreenGeometryHelper(offscreenModel);
			setAllStateBounds(offscreenModel, gh2);
			gh2.dispose();
		}
	}

	/**
	 * Collects the names of the root's declared states; duplicate names collapse into one entry.
	 */
	private HashSet<String> getStatesSet() {
		List<IState> states = ((IBaseComponentInstance) mBaseModel.getRoot()).getStates();
		HashSet<String> statesSet = new HashSet<String>();
		for (Object stateObject : states) {
			IState state = (IState) stateObject;
			statesSet.add(state.getStateName());
		}
		return statesSet;
	}

	/**
	 * A null helper makes the three-argument overload use the shared mGeometryHelper, creating it
	 * for this model if none exists.
	 */
	private void setStateBounds(IStatefulMXMLModel model, String viewedState) {
		setStateBounds(model, null, viewedState);
	}

	// Get the contentBounds for an item in a particular state
	// and store them in the dictionary
	private void setStateBounds(IStatefulMXMLModel offscreenModel, IGeometryHelper gh, IState state) {
		// The null state is stored under the empty name.
		String stateName = (state == null) ? "" : state.getStateName();
		setStateBounds(offscreenModel, gh, stateName);
	}

	/**
	 * Records bounds only when the root holds instances. A null measurement is ignored by
	 * updateStateBounds, so an earlier value for that state is kept.
	 */
	private void setStateBounds(IStatefulMXMLModel offscreenModel, IGeometryHelper gh, String stateName) {
		stateName = (stateName != null) ? stateName : "";
		if (offscreenModel.getRoot() instanceof IInstanceHolder) {
			if (gh == null) {
				if (mGeometryHelper == null) {
					mGeometryHelper = GeometryManager.newOffscreenGeometryHelper(offscreenModel);
				}
				gh = mGeometryHelper;
			}
			gh.waitForUpdateComplete();
			FloatRectangle boundsInState = getContentBounds(offscreenModel, gh);
			updateStateBounds(stateName, boundsInState);
		}
	}

	private void updateStateBounds(String stateName, FloatRectangle boundsInState) {
		if (boundsInState != null) {
			mContentBoundsForState.put(stateName, boundsInState);
		}
	}

	/**
	 * Measures the root's direct instances through the helper's design commander after any pending
	 * updates finish.
	 */
	private FloatRectangle getContentBounds(IStatefulMXMLModel model, IGeometryHelper gh) {
		IInstanceHolder root = (IInstanceHolder) model.getRoot();

		gh.waitForUpdateComplete();
		FloatRectangle boundsInState = gh.getDesignCommander().getContentBounds(root.getInstances());

		return boundsInState;
	}

	/**
	 * The next null-helper call to setStateBounds then builds a fresh helper, which sees model
	 * edits made since.
	 */
	private void clearGH() {
		if (mGeometryHelper != null) {
			mGeometryHelper.dispose();
			mGeometryHelper = null;
		}
	}

	/**
	 * Shifts the stored rectangles in place by minus the origin without remeasuring; for example,
	 * (12,8,100,50) shifted by (12,8) becomes (0,0,100,50).
	 */
	private void offsetAllBounds(FloatPoint origin) {
		Iterator<Map.Entry<String, FloatRectangle>> it = mContentBoundsForState.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, FloatRectangle> entry = it.next();
			FloatRectangle stateBounds = entry.getValue();
			stateBounds.x -= origin.x;
			stateBounds.y -= origin.y;
		}
	}

	/**
	 * Sets only the flag and the UI option; unlike toggleAutoBounds, it writes nothing to the
	 * model.
	 */
	public void initAutoBounds(boolean b) {
		mAutoBounds = b;
		if (mArtboardPart != null) {
			UIModel.getInstance().setAutoSizeComponent(b);
		}
	}

	public boolean isAutoBounds() {
		return mAutoBounds;
	}

	public void setClipComponent(boolean clipComponent) {
		if (mArtboardPart != null) {
			UIModel.getInstance().setClipComponent(clipComponent);
		}
	}

	/**
	 * Flips the mode and records it in the manageBounds private attribute: null for automatic and
	 * FALSE for manual, all within one undo transaction. Turning automatic on remeasures all
	 * states and normalizes. Turning it off on a resizable component freezes the current content
	 * size as explicit width and height in all states.
	 */
	public void toggleAutoBounds() throws ModelEditException {
		mAutoBounds = !mAutoBounds;

		IMXMLItem compRoot = mStatefulModel.getRoot();
		ThermoUndoSystem.getInstance().beginUndoTransaction("updateManualBounds");
		try {
			boolean isResizable = ItemUtils.isResizable(mBaseModel);
			if (mAutoBounds) {
				((IInstance) compRoot).setPrivateAttribute("http://ns.adobe.com/flashcatalyst/2009",
						"manageBounds", null);
				fixupComponentBounds(true);
			} else {
				((IInstance) compRoot).setPrivateAttribute("http://ns.adobe.com/flashcatalyst/2009",
						"manageBounds", IMXMLConstants.FALSE);
				// if we do not manage bounds when not resizable, we have no designSurface!

				if (isResizable) {
					DesignCommander commander = mArtboardPart.getCommanderForModel(mStatefulModel);
					List<IInstance> rootItem = new ArrayList<IInstance>();
					rootItem.add((IInstance) compRoot);

					FloatRectangle bounds = commander.getContentBounds(rootItem);
					if (bounds != null) {
						((IComponentInstance) compRoot).setPropertyInAllStates("width",
								bounds.width);
						((IComponentInstance) compRoot).setPropertyInAllStates("height",
								bounds.height);
					}
				}
			}
		} finally {
			ThermoUndoSystem.getInstance().endUndoTransaction();
		}
	}

	/**
	 * Treats the given offset and size as the new content rectangle, so updateComponentBounds
	 * shifts the children by the offset and sets the root to the new size. manageBounds is marked
	 * FALSE only if it is still unset. Edit failures are logged, and the transaction always ends.
	 */
	public void updateManualBounds(FloatPoint originOffset, FloatPoint newSize) {
		ThermoUndoSystem.getInstance().beginUndoTransaction("updateManualBounds");
		try {
			updateComponentBounds(new FloatRectangle(originOffset.x, originOffset.y, newSize.x, newSize.y));

			IMXMLItem compRoot = mStatefulModel.getRoot();
			if (((IInstance) compRoot).getPrivateAttribute("http://ns.adobe.com/flashcatalyst/2009",
					"manageBounds") == null) {
				((IInstance) compRoot).setPrivateAttribute("http://ns.adobe.com/flashcatalyst/2009",
						"manageBounds", IMXMLConstants.FALSE);
			}
		} catch (ModelEditException e) {
			GlobalLog.log("Failed to update manual bounds");
		} finally {
			ThermoUndoSystem.getInstance().endUndoTransaction();
		}
		return;
	}

	/**
	 * With initBounds true every state is remeasured; otherwise only the viewed state is refreshed
	 * through the shared helper. The union is then normalized, and the helper is dropped. With
	 * manual bounds this does nothing beyond the optional remeasure.
	 */
	public void fixupComponentBounds(boolean initBounds) throws ModelEditException {
		if (initBounds) {
			initStateBounds(mBaseModel);
		}

		if (mAutoBounds) {
			// update the offscreen content from the model
			String viewedState = ((IStatefulComponentInstance) mStatefulModel.getRoot()).getViewedState();
			setStateBounds(mStatefulModel, viewedState);
			FloatRectangle newContentBounds = getContentBoundsAcrossAllStates();
			if (newContentBounds != null) {
				updateComponentBounds(newContentBounds);
			}
			clearGH();
		}
	}

	/**
	 * The bounds count as normalized when the union starts at (0,0) and the root size is within
	 * BOUND_FUDGE_FACTOR of it on each axis. For example, content (0,0,201,100) with a 200x100
	 * root differs by 1, so it passes and the root is rewritten as 201x100. Content at x=3 returns
	 * false and writes nothing. With manual bounds or no measured state, this returns true.
	 */
	public boolean areBoundsNormalized() {
		boolean normalized = true;
		if (mAutoBounds) {
			// update the offscreen content from the model
			String viewedState = ((IStatefulComponentInstance) mStatefulModel.getRoot()).getViewedState();
			setStateBounds(mStatefulModel, viewedState);
			FloatRectangle newContentBounds = getContentBoundsAcrossAllStates();
			if (newContentBounds != null) {
				IComponentInstance modelRoot = (IComponentInstance) mStatefulModel.getRoot();
				FloatPoint rootSize = getRootSize(modelRoot);
				Commander.DoublePoint rootSizeDelta;
				// When width or height is unset, getRootSize returns the union size, so the delta
				// is zero anyway.
				if (rootSize != null)
					rootSizeDelta = new Commander.DoublePoint(newContentBounds.width - rootSize.x,
							newContentBounds.height - rootSize.y);
				else
					rootSizeDelta = new Commander.DoublePoint(0, 0);
				if (newContentBounds.x != 0 || newContentBounds.y != 0 || Math.abs(rootSizeDelta.x) > BOUND_FUDGE_FACTOR
						|| Math.abs(rootSizeDelta.y) > BOUND_FUDGE_FACTOR) {
					normalized = false;
				} else {
					// Both properties are written inside one edit batch and a supplemental undo
					// transaction, and both are closed even if a write fails.
					ThermoUndoSystem.getInstance().beginSupplementalUndoTransaction(
							"ComponentBoundsManager.setRootSize");
					try {
						mStatefulModel.beginEditBatch();
						modelRoot.setPropertyInAllStates("width", newContentBounds.width);
						modelRoot.setPropertyInAllStates("height", newContentBounds.height);
					} catch (ModelEditException e) {
						GlobalLog.log("Failed to update root bounds");
					} finally {
						mStatefulModel.endEditBatch();
						ThermoUndoSystem.getInstance().endSupplementalUndoTransaction();
					}
				}
			}
			clearGH();
		}
		return normalized;
	}

	/**
	 * Moves the content so the union's top-left becomes the root origin, and adjusts the root
	 * size. The size delta counts only when the root has a size and the component is resizable or
	 * bounds are manual; otherwise only the origin shift is applied. For example, content
	 * (10,-5,120,60) on a resizable 100x60 root gives an origin of (10,-5) and a delta of (20,0).
	 * The stored bounds become (0,0,120,60) and the root becomes 120x60.
	 */
	private void updateComponentBounds(FloatRectangle newContentBounds) throws ModelEditException {

		// Calculate the new size vs the old one.
		Commander.DoublePoint newSize = new Commander.DoublePoint(newContentBounds.width, newContentBounds.height);
		IComponentInstance modelRoot = (IComponentInstance) mStatefulModel.getRoot();
		FloatPoint rootSize = getRootSize(modelRoot);
		boolean isResizable = ItemUtils.isResizable(mBaseModel);
		Commander.DoublePoint rootSizeDelta;
		if (rootSize != null && (isResizable || !mAutoBounds)) {
			rootSizeDelta = new Commander.DoublePoint(newSize.x - rootSize.x, newSize.y - rootSize.y);
		} else {
			rootSizeDelta = new Commander.DoublePoint(0, 0);
		}

		final FloatPoint origin = new FloatPoint(newContentBounds.x, newContentBounds.y);

		ThermoUndoSystem.getInstance().beginSupplementalUndoTransaction(
				"ComponentBoundsManager.updateComponentBounds");
		try {
			// If nothing would change, we don't make any changes to the model
			if (!(origin.x == 0 && origin.y == 0 && rootSizeDelta.x == 0 && rootSizeDelta.y == 0)) {
				final IStatefulMXMLModel offscreenModel = StatefulMXMLModelFactory.getStatefulModel(mBaseModel);
				final IGeometryHelper gh = GeometryManager.newOffscreenGeometryHelper(offscreenModel);
				// Each visited state passes the origin and delta to offsetVisualBounds for each
				// child instance inside an edit batch. A failure on one child is logged, and the
				// remaining children are still processed.
				ModelUtils.visitStates(offscreenModel, null, true, false, new ModelUtils.IStateVisitor() {
					@Override
					public void postVisitState(IState state) {
					}

					@Override
					public void preVisitState(IState state) {
						IInstanceHolder root = (IInstanceHolder) offscreenModel.getRoot();
						gh.waitForUpdateComplete();
						offscreenModel.beginEditBatch();
						try {
							for (IComponentInstance instance : ModelUtils.getChildInstances(root)) {
								try {
									// move each compinstance by delta, then resize it so the scale stays the same.
									gh.offsetVisualBounds(instance, new Commander.DoublePoint(origin.x, origin.y),
											rootSizeDelta);
								} catch (ModelEditException e) {
									GlobalLog.log("Failed to update component bounds");
								}
							}
						} finally {
							offscreenModel.endEditBatch();
						}
					}
				});
				gh.dispose();
				// The stored bounds are shifted by the same origin instead of being remeasured,
				// and the shared helper is dropped because it was built before these edits.
				offsetAllBounds(origin);
				clearGH();
				// update the model properties
				if (isResizable || !mAutoBounds) {
					modelRoot.setPropertyInAllStates("width", newContentBounds.width);
					modelRoot.setPropertyInAllStates("height", newContentBounds.height);
				}

				// With an artboard, a nonzero origin moves the edit-in-place item by the origin
				// and shifts the guides by its negation, truncated to int. Without an artboard,
				// mOrigOrigin drops by the origin; for example, (0,0) minus (10,-5) gives (-10,5),
				// so getOriginOffset then reports (10,-5).
				if (mArtboardPart != null) {
					// Do this first before eipComp might be reset to null
					DesignSurface ds = mArtboardPart.getSurfaceForModel(mStatefulModel);
					// adjust position of EIP item if there is one
					if (ds != null && !(origin.x == 0 && origin.y == 0)) {
						IComponentInstance eipComp = ds.getEditInPlaceItem();
						if (eipComp != null) {
							GeometryManager.deltaScreenPosition(eipComp, origin.x, origin.y);

							mArtboardPart.getGuidesManager().adjustGuidesForOriginChange(mStatefulModel.getRoot(),
									-(int) origin.x, -(int) origin.y);
							mArtboardPart.getGuidesManager().updateSurfaceGuideSettings(ds);
						}
					}
				} else {
					mOrigOrigin.x -= origin.x;
					mOrigOrigin.y -= origin.y;
				}
			}
			// This runs even when nothing moved: with automatic bounds on a component that is not
			// resizable, width and height are cleared in every state.
			if (mAutoBounds && !isResizable) {
				modelRoot.setPropertyInAllStates("width", (String) null);
				modelRoot.setPropertyInAllStates("height", (String) null);
			}

			// now cleanup any attributes added that are at their default value
			mBaseModel.getRoot().coalesceRedundantProperties(true);
		} finally {
			ThermoUndoSystem.getInstance().endSupplementalUndoTransaction();
		}
	}

	/**
	 * Both width and height must be present and parse as floats; a value such as "100%" makes
	 * Float.valueOf throw NumberFormatException. If either is missing, the union size is used.
	 * Returns null if the root is not an IComponentInstance or no bounds exist.
	 */
	private FloatPoint getRootSize(IMXMLItem root) {
		FloatPoint rootSize = null;
		if (root instanceof IComponentInstance) {
			String widthStr = ((IComponentInstance) root).getPropertyStringValue("width");
			String heightStr = ((IComponentInstance) root).getPropertyStringValue("height");
			if (widthStr != null && heightStr != null) {
				rootSize = new FloatPoint((Float.valueOf(widthStr).floatValue()),
						(Float.valueOf(heightStr).floatValue()));
			} else {
				FloatRectangle bounds = getContentBoundsAcrossAllStates();
				if (bounds != null) {
					rootSize = new FloatPoint(bounds.width, bounds.height);
				}
			}
		}
		return rootSize;
	}

	// Resets the original origin to the current edit in place target origin after fixing up
	public boolean fixupInstances(IComponentInstance eipTarget) throws ModelEditException {
		// make sure the edit in place target is the same type as the model we are about to fix up
		IBaseMXMLModel baseModel = mBaseModel;
		String targetClassName = null;
		boolean showWarning = false;
		synchronized (CMFactory.getLockObject()) { // lock the codemodel briefly
			IClass targetClass = mStatefulModel.getCodeModelClass(false);
			if (targetClass != null) {
				targetClassName = targetClass.getQualifiedName();
				if (mStatefulModel.getRoot().isInstanceOf("spark.components.supportClasses.Skin")) {
					if (eipTarget != null) {
						String eipfactoryValue = eipTarget.getPropertyStringValue("skinClass");
						if (eipfactoryValue == null || !eipfactoryValue.equals(targetClassName))
							return showWarning;
					}
					targetClassName = CodeModelUtils.getHostComponentClass(targetClass);
				}

				if (eipTarget != null && !eipTarget.getCodeModelClass().getQualifiedName().equals(targetClassName)) {
					return showWarning;
				}
			}
		}

		// Only Skin or Group roots are propagated. The size delta is measured against mOrigSize
		// and is zero when either baseline dimension is zero; for example, a baseline of 200x100
		// and a 220x100 root give (20,0).
		GeometryHelperCache ghc = new GeometryHelperCache();
		if (baseModel.getRoot().isInstanceOf("spark.components.supportClasses.Skin")
				|| baseModel.getRoot().isInstanceOf("spark.components.Group")) {
			FloatPoint bmOffset = getOriginOffset();
			FloatPoint contentOffset = bmOffset;
			IComponentInstance modelRoot = (IComponentInstance) mStatefulModel.getRoot();
			FloatPoint rootSize = getRootSize(modelRoot);
			FloatPoint rootSizeDelta;
			if (rootSize != null && mOrigSize.x != 0 && mOrigSize.y != 0) {
				rootSizeDelta = new FloatPoint(rootSize.x - mOrigSize.x, rootSize.y - mOrigSize.y);
			} else {
				rootSizeDelta = new FloatPoint(0, 0);
			}
			if (!(contentOffset.x == 0 && contentOffset.y == 0 && rootSizeDelta.x == 0 && rootSizeDelta.y == 0)) {
				// Update the eipTarget.
				float dx = contentOffset.x;
				float dy = contentOffset.y;
				// Move the eipTarget back to its origin
				if (eipTarget != null && !(bmOffset.x == 0 && bmOffset.y == 0)) {
					GeometryManager.deltaScreenPosition(eipTarget, -dx, -dy);
				}

				// save the target file if necessary
				try {
					// The model is saved to disk before instances are offset; a save failure is
					// logged and the offset still proceeds.
					DesignModelManager.saveDiskModel(baseModel, true);
				} catch (CoreException e) {
					GlobalLog.log("error saving model in fixupInstances");
				}

				showWarning = GeometryManager.offsetInstances(baseModel, targetClassName, -dx, -dy, rootSizeDelta.x,
						rootSizeDelta.y, ghc);
				// The baselines are reset so the next call starts with a zero offset and a zero
				// size delta; in the example, mOrigSize becomes 220x100.
				mOrigOrigin = getEIPTargetOrigin();
				// Add the size change to the original size for the next time
				mOrigSize.x += rootSizeDelta.x;
				mOrigSize.y += rootSizeDelta.y;
			}
		}
		// The cache is disposed on every path that returns normally here, because the early
		// mismatch returns happen before it is created.
		ghc.dispose();
		return showWarning;
	}

}
