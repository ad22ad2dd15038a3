package com.adobe.thermo.geometry;

import com.adobe.flexbuilder.codemodel.common.IMXMLConstants;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.IDesignModelPrivate;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.IState;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.util.StringUtil;
import com.adobe.flexide.designitems.modeltree.IItemFilter;
import com.adobe.flexide.designitems.surface.Commander;
import com.adobe.flexide.designitems.surface.DesignSurface;
import com.adobe.flexide.designitems.utils.FloatPoint;
import com.adobe.flexide.designitems.utils.ItemUtils;
import com.adobe.flexide.fcproject.FCConstraintChecker;
import com.adobe.flexide.fcproject.FCGeometryPropertyManager;
import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.undo.ThermoUndoSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

abstract class NormalizationManager extends GeometryHelperBase {

	protected NormalizationManager(IMXMLModel modelToUse, boolean tryUseOnscreenSurface, IItemFilter filter) {
		super(modelToUse, tryUseOnscreenSurface, filter);
	}

	//TODO: consolidate several of these duplicated routines.
	/**
	 * Align the edges of a component to the pixel boundaries.  Groups are only aligned when their rotation
	 * is a multiple of 90 degrees.
	 * @param component - a component which may need editing.
	 * @param round - passed on to the geometry commander's edge alignment for non-group components.
	 * @throws ModelEditException
	 */
	public void alignEdges(IComponentInstance component, boolean round) throws ModelEditException {
		assert !GeometryManager.isDescendentOfManagedGroup(component);
		
		Map<String, Double> newProperties = null;
		if (component.getAsClass().equals("spark.components.Group")) {
			// This is OK, but sad: any property-based general fixup will do bad things to groups in
			// non-90-rotated states.
			if (FCGeometryPropertyManager.getProperty(component, "rotation") % 90 == 0) {
				// Only the geometry properties the group already has are offered for alignment, so
				// no new properties are added to it.
				newProperties = myGeometryCommander.alignGroupEdges(component, getAlignableProperties(component));
			}
		}
		else
		{
			newProperties = myGeometryCommander.alignEdges(component, round, FCConstraintChecker.sizeSettable(component));
		}

		if (newProperties != null) {
			// Must run before setProperties, so that for a Line, width and height are written as
			// endpoint values and never as width/height.
			fixupResultsForLine(component, newProperties);
			FCGeometryPropertyManager.setProperties(component, newProperties);
		}
	}

	/**
	 * This method returns the strings of the properties on a group that could realistically be set in a call to
	 * alignEdges.  This is used for Groups, which have various geometric properties that could be in any combination.
	 * @param group
	 * @return the names of the geometry properties that are set on the group.
	 */
	private static Collection<String> getAlignableProperties(IComponentInstance group) {
		Collection<String> result = new ArrayList<String>();
		
		if (group.getProperty("x") != null) {
			result.add("x");
		}
		if (group.getProperty("y") != null) {
			result.add("y");
		}		
		if (group.getProperty("left") != null) {
			result.add("left");
		}
		if (group.getProperty("right") != null) {
			result.add("right");
		}
		if (group.getProperty("top") != null) {
			result.add("top");
		}
		if (group.getProperty("bottom") != null) {
			result.add("bottom");
		}
		if (group.getProperty("horizontalCenter") != null) {
			result.add("horizontalCenter");
		}
		if (group.getProperty("verticalCenter") != null) {
			result.add("verticalCenter");
		}
		if (group.getProperty("baseline") != null) {
			result.add("baseline");
		}
		if (group.getProperty("width") != null) {
			result.add("width");
		}
		if (group.getProperty("height") != null) {
			result.add("height");
		}
		return result;
	}

	public boolean canHaveGeometry(IMXMLItem item) {
		// The root and non-visual instances never get geometry.
		if (item instanceof IComponentInstance && ((IComponentInstance)item).isVisual() && item != item.getModel().getRoot()) {
			return true;
		}
		return false;
	}

	/**
	 * <P> Description: This is the expensive function to normalize all states of an application.
	 *
	 * Fixup all the bounds and positions in all the states of the current model.
	 * This is pure model bashing, no UI changes are performed.
	 * @param normalizeRoot if the root component tag should also have its position changed; this is generally undesirable as it changes all states, and isn't necessary as the root can't move in Thermo.
	 */
	public void normalizeModelInAllStates(final boolean normalizeRoot) throws ModelEditException {
		final IStatefulMXMLModel stModel = (IStatefulMXMLModel) myModel;
		final IBaseMXMLModel baseModel = stModel.getBaseModel();
		final IBaseMXMLItem baseRoot = baseModel.getRoot();

		ThermoUndoSystem.getInstance().beginUndoTransaction("GeometryHelper.normalizeModelInAllStates"); //$NON-NLS-1$
		try {
			// The visitor methods cannot throw the checked ModelEditException, so a failure is
			// stored here and rethrown after the visit. Later states are still visited, and only
			// the last failure is kept.
			final ModelEditException[] results = new ModelEditException[1];
			ModelUtils.visitStates(baseModel, null, new ModelUtils.IStateVisitor() {
				public void postVisitState(IState state) {
				}

				public void preVisitState(IState state) {
					String stateName = state == null ? null : state.getStateName();
					((IStatefulComponentInstance)stModel.getRoot()).setViewedState(stateName);
					// Waits for pending updates after switching the viewed state, before any
					// geometry is measured in that state.
					waitForUpdateComplete();
					try {
						normalizeModel(normalizeRoot);
					} catch (ModelEditException e) {
						results[0] = e;
					}
				}
			});
			if (results[0] != null) {
				throw results[0];
			}
			// Runs once after every state has been visited, and is skipped when a failure is
			// rethrown.
			baseRoot.coalesceRedundantProperties(true);
		} finally {
			// The undo transaction is closed even when normalization throws, so it stays balanced.
			ThermoUndoSystem.getInstance().endUndoTransaction();
		}
	}

	/**
	 * Fixup all the bounds and positions in the current state of the current model.
	 * @param normalizeRoot if the root component tag should also have its position changed; this is generally undesirable as it changes all states, and isn't necessary as the root can't move in Thermo.
	 * @return the warning keys collected by the normalization passes.
	 */
	public Collection<String> normalizeModel(boolean normalizeRoot) throws ModelEditException {
		// Passing true runs pass 1 as well as pass 2. Only this call gathers warnings for the
		// caller.
		Collection<String> result = normalizeItems(myModel.getRootItem(), true);
		// Item passes must finish updating before groups are measured and normalized.
		waitForUpdateComplete();
		
		try {
			myModel.beginEditBatch();
			Collection<? extends IComponentInstance> groups = getGroupsToNormalize(myModel, normalizeRoot);
			normalizeGroups(groups, normalizeRoot);
		} finally {
			myModel.endEditBatch();
		}
		return result;
	}

	public void normalizeGroupsInAllStates() throws ModelEditException {
		normalizeGroupsInStates(null);
	}

	public void normalizeGroupsInStates(Set<String> statesOfInterest) throws ModelEditException {
		// null means all states. An empty set is not allowed.
		assert statesOfInterest == null || !statesOfInterest.isEmpty();
		final IStatefulMXMLModel stModel = (IStatefulMXMLModel) myModel;
		final IBaseMXMLItem baseRoot = stModel.getBaseModel().getRoot();

		ThermoUndoSystem.getInstance().beginUndoTransaction("GeometryHelper.normalizeGroupsInAllStates"); //$NON-NLS-1$
		try {
			final ModelEditException[] results = new ModelEditException[1];
			ModelUtils.visitStates(stModel, statesOfInterest, new ModelUtils.ISimpleStateVisitor() {
				public void visit(String state) {
					waitForUpdateComplete();
					stModel.beginEditBatch();
					try {
						normalizeGroups(getGroupsToNormalize(stModel, false), false);
					} catch (ModelEditException e) {
						results[0] = e;
					} finally {
						stModel.endEditBatch();
					}
				}
			});
			if (results[0] != null) {
				throw results[0];
			}
			baseRoot.coalesceRedundantProperties(true);
		} finally {
			ThermoUndoSystem.getInstance().endUndoTransaction();
		}
	}

	/**
	 * Fix up the positions and sizes of a group of instances.  The instances must be inside groups
	 *
	 * @param groups - list of IComponentInstances.
	 * @param normalizeRoot if the root component tag should also have its position changed; this is generally undesirable as it changes all states, and isn't necessary as the root can't move in Thermo.
	 */
	public void normalizeGroups(Collection<? extends IComponentInstance> groups, boolean normalizeRoot) throws ModelEditException {
		Map<IMXMLItem, Map<String, Double>> result = myGeometryCommander.normalizeGroups(groups);
		try {
			myModel.beginEditBatch();
			for (Map.Entry<IMXMLItem, Map<String, Double>> entry : result.entrySet()) {
				IMXMLItem item = entry.getKey();
				Map<String, Double> properties = entry.getValue();
				// The root is skipped unless normalizeRoot is set, and children of managed groups
				// are never repositioned here.
				if (item instanceof IComponentInstance && (normalizeRoot || item != myModel.getRoot())) {
					IComponentInstance comp = (IComponentInstance)item;
					if (!GeometryManager.isChildOfManagedGroup(comp)) {
						updatePosition(comp, properties);
					}
				}
			}
		} finally {
			myModel.endEditBatch();
		}

		// Transform points are adjusted in a separate batch, after all positions in the first
		// batch have been written.
		updateTransformPtAfterNormalization(normalizeRoot, result);
		
	}

	private void updateTransformPtAfterNormalization(boolean normalizeRoot, Map<IMXMLItem, Map<String, Double>> result) throws ModelEditException {
		try {
			myModel.beginEditBatch();
			for (Map.Entry<IMXMLItem, Map<String, Double>> entry : result.entrySet()) {
				IMXMLItem item = entry.getKey();
				Map<String, Double> properties = entry.getValue();
				if (item instanceof IComponentInstance && (normalizeRoot || item != myModel.getRoot())) {
					IComponentInstance comp = (IComponentInstance)item;
					if (!GeometryManager.isChildOfManagedGroup(comp)) {
						// fixup transform center

						IBaseMXMLItem baseItem = ((IStatefulMXMLModel)comp.getModel()).getBaseItem(comp);
						Set<String> extStates = baseItem.getExtantStates();
						// Only basic-layout groups that exist in more than one state get their
						// transform point moved, by the negated delta.
						if (ItemUtils.isBasicLayoutGroup(comp) && extStates.size() > 1) {
							Double deltaX = properties.get("deltaX");
							Double deltaY = properties.get("deltaY");
							// Nothing to adjust when the group did not move.
							if(deltaX == 0 && deltaY == 0){
								continue;
							}
							GeometryManager.offsetTransformPoint(comp, -deltaX, -deltaY); // negative is correct
						}
					}
				}
			}
		} finally {
			myModel.endEditBatch();
		}
	}

	/**
	 * IHasCompatibleGeometryManager handler which identifies the first bad property in the model.
	 * This is a non-Java paradigm (C-like error-return) of getting the results from the "hasCompatibleGeoemtry"
	 * method.
	 */
	private static class MyHasCompatibleGeometryResultHandler implements FCGeometryPropertyManager.IHasCompatibleGeometryResultHandler {
		List<String> errors = new ArrayList<String>();

		public String getResultString() {
			// Only the first recorded problem is reported. warningSmallNonZeroRotation prints but
			// records nothing, so it never makes the geometry non-compliant.
			return errors.isEmpty() ? null : errors.get(0);
		}

		public void errorPropertyOnBlacklist(IComponentInstance compInst, IMXMLProperty prop) {
			errors.add("item has illegal geometry properties: " + compInst);
		}

		public void errorConstraintsOnNonTopLevelLayoutItem(IComponentInstance compInst, Collection<IMXMLProperty> constraintProps) {
			errors.add("Component in a Group has constraints: " + compInst);
		}

		public void errorLineWithXToAndXFrom(IComponentInstance compInst, Collection<IMXMLProperty> lineXEndpoints) {
			errors.add("Line shouldn't have both xTo and xFrom: " + compInst);
		}

		public void errorLineWithYToAndYFrom(IComponentInstance compInst, Collection<IMXMLProperty> lineYEndpoints) {
			errors.add("Line shouldn't have both yTo and yFrom: " + compInst);
		}

		public void warningNegativeLineProp(IComponentInstance compInst, IMXMLProperty propName) {
			errors.add("Line xTo, XFrom, yTo, yFrom must be >= 0" + compInst);
		}

		public void errorIncompatibleHorizontalBoundsCombination(IComponentInstance component, Collection<IMXMLProperty> horizontalProps) {
			errors.add("Component has an unsupported combination of geometry properties: " + component);
		}

		public void errorIncompatibleVerticalBoundsCombination(IComponentInstance component, Collection<IMXMLProperty> verticalProps) {
			errors.add("Component has an unsupported combination of geometry properties: " + component);
		}

		public void errorNoHeightOnSizefulComponent(IComponentInstance component, Collection<IMXMLProperty> vertialProps) {
			errors.add("Component has an unsupported combination of geometry properties: " + component);
		}

		public void errorNoWidthOnSizefulComponent(IComponentInstance component, Collection<IMXMLProperty> horizontalProps) {
			errors.add("Component has an unsupported combination of geometry properties: " + component);
		}

		public void errorSizeSetOnSizelessComponent(IComponentInstance component, Collection<IMXMLProperty> sizeProps) {
			errors.add("Component has an unsupported combination of geometry properties: " + component);
		}

		public void errorUnexpectedStatefulPropertyOnRoot(IComponentInstance component, IMXMLProperty prop) {
			errors.add("This property may not be stateful on the root tag: " + prop);
		}

		public void warningSmallNonZeroRotation(IComponentInstance compInst, IMXMLProperty rotation) {
			System.out.println("item has small non-zero rotation: " + StringUtil.firstLine(compInst.toString()));
		}

		public void errorMixedRootWidthHeight(IComponentInstance component, IMXMLProperty width, IMXMLProperty height) {
			errors.add("The width and height properties on the root tag must be either both unset, both absolute, or both percent: " + component);
		}

		public void errorUnexpectedPercentProperty(IComponentInstance component, IMXMLProperty prop) {
			errors.add("This property may not be a percent: " + prop);
		}

		public void errorUnexpectedClipAndEnableScrolling(IComponentInstance root, IMXMLProperty clipAndEnableScrolling) {
			errors.add("Component may should not have clipAndEnableScrolling unless fc:manageBounds=\"false\"");
		}

		public void errorXYSetOnXYLessComponent(IComponentInstance component, IMXMLProperty prop) {
			errors.add("Component may not have x or y, but it did" + component);
		}

		public void errorUnexpectedManagedLayout(IComponentInstance component, IMXMLProperty layoutProp) {
			errors.add("Component may not have managed layout, but it did" + component);		}
	}

	/**
	 * Is the model normalized
	 *
	 * @return - null if the model is normalized, otherwise a string explaining why it isn't.
	 */
	public String hasCompliantGeometry() {
		MyHasCompatibleGeometryResultHandler resultHandler = new MyHasCompatibleGeometryResultHandler();
		FCGeometryPropertyManager.hasCompatibleGeometryInCurrentState(myModel, resultHandler);
		String result = resultHandler.getResultString();
		// The per-state normalization and pixel checks run only when the property checks found
		// nothing.
		if (result == null) {
			result = isNormalized(false);
		}
		// Long messages are cut to 500 characters plus "...".
		if (result != null && result.length() > 500) {
			result = result.substring(0, 500) + "...";
		}
		return result;
	}

	/**
	 * Finds all the "group" items in the current model and calls
	 * {@link #normalizeGroups(Collection, boolean) normalizeGroups} on them in the current state.
	 * A ModelEditException thrown while normalizing is not passed on.
	 */
	public void normalizeGroupsInCurrentState() throws ModelEditException {
		final IStatefulMXMLModel stModel = (IStatefulMXMLModel) myModel;
		final ModelEditException[] results = new ModelEditException[1];
		
		waitForUpdateComplete();
		stModel.beginEditBatch();
		try {
			normalizeGroups(getGroupsToNormalize(stModel, false), false);
		} catch (ModelEditException e) {
			results[0] = e;
		} finally {
			stModel.endEditBatch();
		}
	}

	/**
	 * Fixup all the bounds and positions of a component in the current state (usually x/y),
	 * without global normalization.
	 * @param component - a component to set the position and bounds in the current state of.
	 * @param round - passed on to {@link #alignEdges(IComponentInstance, boolean) alignEdges}.
	 * @param recurse - true if the component's contents and the component itself should be normalized as well.
	 * @throws ModelEditException
	 */
	protected void fixupComponent(IComponentInstance component, boolean round, boolean recurse)
			throws ModelEditException {
		assert GeometryManager.isValidForGeometryOperations(component);
		
		// fix up this one component
		myDesignSurface.getSurface().refreshItemForGeometry(component);
		validateSelfAndAncestors(component); // sync with rendered bounds -- do this before recursive normalizeItems
		myDesignSurface.waitForUpdateComplete();
		// Contents are only normalized when every ancestor is alignable. The component's own edges
		// are aligned either way.
		if (recurse && myGeometryCommander.allAncestorsAlignable(component)) {
			normalizeItems(component, false);
		}
		
		// Edges are aligned after the contents, then refreshed and waited on, so that normalizing
		// the containing group sees the final edges.
		alignEdges(component, round);
		myDesignSurface.getSurface().refreshItemForGeometry(component);
		myDesignSurface.waitForUpdateComplete();
			
		// With recurse, the component itself is normalized as a group along with its containing
		// group.
		normalizeContainingGroups(component, recurse);		
	}

	private Collection<String> normalizeItems(Object root, boolean allowWarnings) {

		Collection<String> result = new HashSet<String>();
		if (allowWarnings) {
			try {
				myModel.beginEditBatch();
				result.addAll(applyNormalizePass(root, new NormalizeModelPass1(this)));
			} finally {
				myModel.endEditBatch();
			}
		}
		waitForUpdateComplete();
		
		try {
			myModel.beginEditBatch();
			result.addAll(applyNormalizePass(root, new NormalizeModelPass2(this)));
		} finally {
			myModel.endEditBatch();
		}
		return result;
	}

	private Collection<String> applyNormalizePass(Object root, NormalizeModelPass normalizePass) {
		// root is either a single design item or a collection of component instances. Collection
		// entries are skipped unless all their ancestors are alignable.
		if (root instanceof IDesignItem) {
			((IDesignItem) root).visit(normalizePass);
		} else {
			for (IComponentInstance item : (Collection<IComponentInstance>)root) {
				if (myGeometryCommander.allAncestorsAlignable(item)) {
					((IDesignItem) item).visit(normalizePass);
				}
			}
		}
		return  normalizePass.getWarningKeys();
	}

	/**
	 * Fix up the geometry properties of a collection of instances.
	 * Instances may not be inside of managed groups.
	 *
	 * @param components - instances to operate on.
	 * @param round - if the instances should be nudged one way or other to pixel boundaries, or just moved.
	 * @param fixGroupContents - true if the contents of the components should be normalized; otherwise only the
	 * edges of the components are aligned.
	 */
	public void fixupComponents(Collection<? extends IComponentInstance> components, boolean round, boolean fixGroupContents)
			throws ModelEditException {
		// Returns before the first element is read, so an empty collection is a no-op.
		if (components.size() == 0) {
			return;
		}

		assert !GeometryManager.containsDescendentOfManagedGroup(components);

		// All components are taken to share the model of the first one.
		IMXMLModel model = components.iterator().next().getModel();
		// Must not be called while a notification batch is open on the model.
		assert !((IDesignModelPrivate) model).inNotificationBatch();

		// pass 1: do the group contents, or align the edges of the components
		if (fixGroupContents) {
			normalizeItems(components, false);
		} else {
			try {
				model.beginEditBatch();
				for (IComponentInstance component : components) {
					// Paths are skipped here and get no edge alignment.
					if(!component.getAsClass().equals("spark.primitives.Path")){
						if(myGeometryCommander.allAncestorsAlignable(component)){
							alignEdges(component, round);
						}
					}
				}
			} finally {
				model.endEditBatch();
			}
		}
		
		// pass 2: fix up all the groups
		myDesignSurface.waitForUpdateComplete();
		try {
			model.beginEditBatch();
			// Every normalizable group in the model is processed, not only those holding the given
			// components.
			normalizeGroups(getGroupsToNormalize(myModel, false), false);
		} finally {
			model.endEditBatch();
		}
	}

	private void normalizeContainingGroups(IComponentInstance component, boolean meToo) throws ModelEditException {
		Collection<IComponentInstance> groups = new ArrayList<IComponentInstance>();
		if (meToo) {
			groups.add(component);
		}
		IComponentInstance containingGroup = GeometryManager.getContainingGroup(component);
		if (containingGroup != null) {
			groups.add(containingGroup);
		}
		
		if (groups.size() > 0) {
			normalizeGroups(groups, false); // note: not normalizing the root -- just components that are within groups
		}		
	}

	// For lines, a new width/height is turned into the matching xTo/xFrom or yTo/yFrom value.
	private static void fixupResultsForLine(IComponentInstance component, Map<String, Double> result) {
		if (component.isInstanceOf("spark.primitives.Line")) {
			Double size = result.get("width");
			
			if (size != null) {
				double from = FCGeometryPropertyManager.getProperty(component, "xFrom");
				double to =FCGeometryPropertyManager.getProperty(component, "xTo");
				result.remove("width");

				// Turns a new width into an endpoint, keeping the smaller endpoint fixed. For
				// example, xFrom 10, xTo 30 and width 25 give xTo = 35. With xFrom 30 and xTo 10
				// it gives xFrom = 35. When the endpoints are equal, xFrom is the one that moves.
				if (to > from) {
					result.put("xTo", size + from);
				} else {
					result.put("xFrom", size + to);
				}
			}

			size = result.get("height");
			if (size != null) {
				double from = FCGeometryPropertyManager.getProperty(component, "yFrom");
				double to =FCGeometryPropertyManager.getProperty(component, "yTo");
				result.remove("height");

				if (to > from) {
					result.put("yTo", size + from);
				} else {
					result.put("yFrom", size + to);
				}
			}
		}
	}

	//TODO: also is used for offsetting a gradient.  needs a rename.
	private static void offsetStrokeOrFillOrigin(IComponentInstance component, String propertyName,
			Commander.DoublePoint offset) throws ModelEditException {
		assert GeometryManager.isValidForGeometryOperations(component);
		
		IMXMLProperty property = component.getProperty(propertyName);
		if (property != null) {
			Object value = property.getValue();
			if (value instanceof IComponentInstance) {
				IComponentInstance propValue = (IComponentInstance)value;
				if (propValue.isInstanceOf("mx.graphics.GradientBase") || propValue.isInstanceOf("mx.graphics.BitmapFill")) {
					// Only origins that are already set are offset. Absent x or y stays absent.
					if (propValue.getProperty("x") != null) {
						FCGeometryPropertyManager.setProperty(propValue, "x",
								offset.x + FCGeometryPropertyManager.getProperty(propValue, "x"));
					}
					if (propValue.getProperty("y") != null) {
						FCGeometryPropertyManager.setProperty(propValue, "y",
								offset.y + FCGeometryPropertyManager.getProperty(propValue, "y"));
					}
				}
			}
		}
	}
	
	private static void applyOffset(IComponentInstance item, double offset, String propertyName) throws ModelEditException {
		assert !GeometryManager.isChildOfManagedGroup(item);
		double value = FCGeometryPropertyManager.getProperty(item, propertyName);	
		value += offset;
		FCGeometryPropertyManager.setProperty(item, propertyName, value);
	}

	/**
	 * Delta position, ignoring both the explicit width and explicit height of components.
	 * Components must be screened for being within groups.  Limited transformations are allowed.
	 * 
	 * @param obj - a component
	 * @param deltaX - the amount to change it by in the X direction
	 * @param deltaY - the amount to change it by in the Y direction
	 * @param widthDelta 
	 * @param heightDelta 
	 */
	public static void deltaPosition(IComponentInstance obj, double deltaX, double deltaY, double widthDelta, double heightDelta) throws ModelEditException {
		assert GeometryManager.isValidForGeometryOperations(obj);
		
		boolean hasConstraint = false;
		
		// Horizontal
		if (deltaX != 0) 
		{
			if (obj.getProperty("horizontalCenter") != null) {
				applyOffset(obj, deltaX, "horizontalCenter");
				hasConstraint = true;
			}
			if (obj.getProperty("left") != null) {
				applyOffset(obj, deltaX, "left");
				hasConstraint = true;
			}
			if (obj.getProperty("right") != null) {
				// The right constraint moves opposite to x and also absorbs any growth. For
				// example, moving 10 right while growing by 4 lowers right by 14, so the right
				// edge moves 14 pixels.
				applyOffset(obj, -deltaX - widthDelta, "right");
				hasConstraint = true;
			}
			// hasConstraint is only set inside this block, so x is touched only for a nonzero
			// deltaX with no horizontal constraint.
			if (!hasConstraint) {
				applyOffset(obj, deltaX, "x");
			}
		}

		// Vertical
		if (deltaY != 0)
		{		
			// Reset so that horizontal constraints do not stop the y offset.
			hasConstraint = false;
			if (obj.getProperty("verticalCenter") != null) {
				applyOffset(obj, deltaY, "verticalCenter");
				hasConstraint = true;
			}
			if (obj.getProperty("top") != null) {
				applyOffset(obj, deltaY, "top");
				hasConstraint = true;
			}
			if (obj.getProperty("bottom") != null) {
				applyOffset(obj, -deltaY - heightDelta, "bottom");
				hasConstraint = true;
			}
			if (obj.getProperty("baseline") != null) {
				applyOffset(obj, deltaY, "baseline");
				hasConstraint = true;
			}
			if (!hasConstraint) {
				applyOffset(obj, deltaY, "y");
			}
		}
	}
	
	
	/**
	 * <P>
	 * Description: Sets the [intrinsic] bounds of a component to the passed in
	 * value
	 * 
	 * @param obj
	 *            the component we want to update in the model
	 * @param data ensure that the properties in the map are left, top, right, bottom, deltaX and deltaY.
	 */
	public void updatePosition(IComponentInstance obj, Map<String, Double> data) throws ModelEditException {
		assert !GeometryManager.isChildOfManagedGroup(obj);
		
		// Root item width and height
		boolean hasConstraint = false;
		FloatPoint rootSize = getRootWidthHeight();

		if (obj.getProperty("horizontalCenter") != null) {
			// Center constraints are measured from the root's center, and data left/right are
			// taken as offsets from the root's left edge. For example, with root width 400, left
			// 100 and right 200, the object center is 150 and horizontalCenter = 150 - 200 = -50.
			double objectWidth = data.get("right") - data.get("left");
			double objectCenter = data.get("left")+ objectWidth / 2.0d;
			double horizontalCenterValue = objectCenter - rootSize.x/ 2.0f;
			FCGeometryPropertyManager.setProperty(obj, "horizontalCenter", horizontalCenterValue);
			hasConstraint = true;
		}
		if (obj.getProperty("left") != null) {
			FCGeometryPropertyManager.setProperty(obj, "left", data.get("left"));
			hasConstraint = true;
		}
		if (obj.getProperty("right") != null) {
			// Converts the right edge into a distance from the root's right side. For example,
			// with root width 400 and right edge 200, right = 200.
			FCGeometryPropertyManager.setProperty(obj, "right",	rootSize.x - data.get("right"));
			hasConstraint = true;
		}
		// x is only offset when no horizontal constraint was written, so constrained components
		// are positioned by their constraints alone.
		if (!hasConstraint) {
			applyOffset(obj, data.get("deltaX"), "x");
		}

		hasConstraint = false;

		if (obj.getProperty("verticalCenter") != null) {
			double objectHeight = data.get("bottom") - data.get("top");
			double objectCenter = data.get("top")+ objectHeight / 2.0d;
			double verticalCenterValue = objectCenter - rootSize.y/ 2.0f;
			FCGeometryPropertyManager.setProperty(obj, "verticalCenter", verticalCenterValue);
			hasConstraint = true;
		}

		if (obj.getProperty("top") != null) {
			FCGeometryPropertyManager.setProperty(obj, "top", data.get("top"));
			hasConstraint = true;
		}
		if (obj.getProperty("bottom") != null) {
			FCGeometryPropertyManager.setProperty(obj, "bottom", rootSize.y- data.get("bottom"));
			hasConstraint = true;
		}

		if (!hasConstraint) {
			applyOffset(obj, data.get("deltaY"), "y");
		}
	}



	/**
	 * Pixel alignment is only checked once normalization passes. Both checks walk every state and
	 * leave the root viewing the last state visited.
	 */
	private String isNormalized(boolean checkRoot) {
		String result = isNormalizedInAllStates(checkRoot);
		if (result == null) {
			result = isPixelAlignedInAllStates(checkRoot);
		}
		return result;
	}

	private String isNormalizedInAllStates(final boolean checkRoot) {
		final IStatefulMXMLModel stModel = (IStatefulMXMLModel) myModel;
		final IBaseMXMLModel baseModel = stModel.getBaseModel();
		final String[] result = new String[1];
		result[0] = null;

		ModelUtils.visitStates(baseModel, null, new ModelUtils.IStateVisitor() {
			public void postVisitState(IState state) {
			} // do nothing

			public void preVisitState(IState state) {
				String stateName = state == null ? null : state.getStateName();
				IStatefulComponentInstance root = (IStatefulComponentInstance) stModel.getRoot();
				root.setViewedState(stateName);
				
				waitForUpdateComplete();
			
				IMXMLItem nonNormalizedItem = myGeometryCommander.isNormalized(root, checkRoot);
				if (nonNormalizedItem != null) {
					// A later failing state overwrites an earlier message, so the item named comes
					// from the last failing state.
					result[0] = "item is not normalized: " + nonNormalizedItem;
				}
			}
		});
		
		return result[0];
	}

	private String isPixelAlignedInAllStates(boolean checkRoot) {
		final IStatefulMXMLModel stModel = (IStatefulMXMLModel) myModel;
		final IBaseMXMLModel baseModel = stModel.getBaseModel();
		final String[] result = new String[1];
		result[0] = null;

		ModelUtils.visitStates(baseModel, null, new ModelUtils.IStateVisitor() {
			public void postVisitState(IState state) {
			} // do nothing

			public void preVisitState(IState state) {
				String stateName = state == null ? null : state.getStateName();
				IStatefulComponentInstance root = (IStatefulComponentInstance) stModel.getRoot();
				root.setViewedState(stateName);
				
				waitForUpdateComplete();
				
				IMXMLItem nonPixelAlignedItem = myGeometryCommander.isPixelAligned(root);
				if (nonPixelAlignedItem != null) {
					result[0] = "item is not pixel aligned: " + nonPixelAlignedItem;
				}
			}
		});
		
		return result[0];
	}

	/**
	 * Moves the line so that its smaller endpoint in each direction is 0, shifting x and y
	 * by the same amount so the line keeps its place.
	 * @throws ModelEditException 
	 */
	public void normalizeLine(IComponentInstance line) throws ModelEditException {
		assert GeometryManager.isValidForGeometryOperations(line);
		try {
			line.getModel().beginEditBatch();
			
			Double from = FCGeometryPropertyManager.getProperty(line, "xFrom");
			Double to = FCGeometryPropertyManager.getProperty(line, "xTo");
			Double position = FCGeometryPropertyManager.getProperty(line, "x");
			// Moves the smaller endpoint to 0 and adds it to the position, so the drawn endpoints
			// stay put. For example, xFrom 10, xTo 30 and x 5 become xFrom 0, xTo 20 and x 15,
			// which still draw at 15 and 35. Equal endpoints take the else branch, and both end up
			// at 0.
			if (to > from) {
				FCGeometryPropertyManager.setProperty(line, "xFrom", 0.0d);
				FCGeometryPropertyManager.setProperty(line, "xTo", to - (double)from);
				FCGeometryPropertyManager.setProperty(line, "x", position + from);
			} else {
				FCGeometryPropertyManager.setProperty(line, "xTo", 0.0d);
				FCGeometryPropertyManager.setProperty(line, "xFrom", from - (double)to);
				FCGeometryPropertyManager.setProperty(line, "x", position + to);
			}

			from = FCGeometryPropertyManager.getProperty(line, "yFrom");
			to = FCGeometryPropertyManager.getProperty(line, "yTo");
			position = FCGeometryPropertyManager.getProperty(line, "y");
			if (to > from) {
				FCGeometryPropertyManager.setProperty(line, "yFrom", 0.0d);
				FCGeometryPropertyManager.setProperty(line, "yTo", to - (double)from);
				FCGeometryPropertyManager.setProperty(line, "y", position + from);
			} else {
				FCGeometryPropertyManager.setProperty(line, "yTo", 0.0d);
				FCGeometryPropertyManager.setProperty(line, "yFrom", from - (double)to);
				FCGeometryPropertyManager.setProperty(line, "y", position + to);
			}
		} finally {
			line.getModel().endEditBatch();
		}
	}

	/**
	 * If the path has no rotation, width or height set, shift its data by the path offset and move
	 * the path's position, stroke and fill origin to match.
	 * 
	 * @param path
	 *            a component to be checked
	 * @throws ModelEditException
	 */
	public void normalizePath(IComponentInstance path) throws ModelEditException {
		assert GeometryManager.isValidForGeometryOperations(path);
		
		// Only paths without rotation, width or height have their data rewritten. Any of these
		// leaves the path unchanged.
		if (path.getProperty("rotation") == null
				&& path.getProperty("width") == null
				&& path.getProperty("height") == null) {
			String data = path.getPropertyStringValue("data");
			if (data != null) {
				List<PathHelper.Segment> segments = PathHelper.decodePath(data);
				Commander.DoublePoint delta = myGeometryCommander.calcPathOffset(path);
				
				for (PathHelper.Segment segment : segments) {
					// Each check is a separate if, so a segment matching more than one type gets
					// every matching shift.
					if (segment instanceof PathHelper.PathSegment) {
						((PathHelper.PathSegment)segment).x += delta.x;
						((PathHelper.PathSegment)segment).y += delta.y;
					}
					if (segment instanceof PathHelper.CubicBezierSegment) {
						((PathHelper.CubicBezierSegment)segment).controlX += delta.x;
						((PathHelper.CubicBezierSegment)segment).controlY += delta.y;
						((PathHelper.CubicBezierSegment)segment).control2X += delta.x; 
						((PathHelper.CubicBezierSegment)segment).control2Y += delta.y;
					}
					if (segment instanceof PathHelper.QuadraticBezierSegment) {
						((PathHelper.QuadraticBezierSegment)segment).control1X += delta.x; 
						((PathHelper.QuadraticBezierSegment)segment).control1Y += delta.y;
					}
				}
				String newData = PathHelper.encodePath(segments);
				// The property is only written when the encoded data changed, which avoids a
				// needless model edit.
				if (!newData.equals(path.getPropertyStringValue("data"))) {
					path.setProperty("data", newData);
				}
				// Position, stroke and fill origin are shifted by the same delta as the data.
				GeometryManager.offsetPosition(path, delta);
				offsetStrokeOrFillOrigin(path, "stroke", delta);
				offsetStrokeOrFillOrigin(path, "fill", delta);
			}
		}
	}


	private static double nearest90(double num) {
		boolean negative = num < 0;
		// Rounds the absolute value so that halves go away from zero on both sides. For example,
		// -135 gives 135 / 90 = 1.5, which rounds to 2, so the result is -180; 45 gives 90 and -45
		// gives -90.
		double result = Math.round(Math.abs(num) / 90) * 90.0d;
		return negative ? -result : result;
	}

	/**
	 * Gets the groups to normalize.  This is all spark Groups in the model, except:
	 * <ul><li>the root tag, unless normalizeRoot is set</li>
	 * <li>managed groups</li>
	 * <li>groups in masks</li>
	 * <li>groups with fc:normalize="false"</li>
	 * </ul>
	 * @return the groups to normalize.
	 */
	private static List<? extends IComponentInstance> getGroupsToNormalize(IMXMLModel model, final boolean normalizeRoot) {
		final List<IComponentInstance> result = new ArrayList<IComponentInstance>();
		
		model.visit(new IDesignModel.IDesignModelVisitor() {
			public void postVisit(IDesignItem item) {
				// The item with no parent is the root.
				if (!normalizeRoot && item.getParentItem() == null) {
					return;
				}
				if (!(item instanceof IComponentInstance)) {
					return;
				}
				IComponentInstance component = (IComponentInstance) item;
				if (!component.getAsClass().equals("spark.components.Group")) {
					return;
				}
				if (ItemUtils.isManagedGroup((IMXMLItem)item)) {
					return;
				}
				if (GeometryManager.isInMask(item)) {
					return;
				}
				if (IMXMLConstants.FALSE.equals(component.getPrivateAttribute("http://ns.adobe.com/flashcatalyst/2009", "normalize"))) {
					return;
				}
				result.add(component);
			}

			public void preVisit(IDesignItem item) {
			}
		});
		return result;
	}

	private static void normalizeContainingGroups(Collection<IComponentInstance> items) throws ModelEditException {
		List<IComponentInstance> groups = new ArrayList<IComponentInstance>();
		for (IComponentInstance component : items) {
			IComponentInstance containingGroup = GeometryManager.getContainingGroup(component);
			// Components sharing a group add that group only once.
			if (containingGroup != null && !groups.contains(containingGroup)) {
				groups.add(containingGroup);
			}
		}
		
		if (groups.size() > 0) {
			IGeometryHelper geometryHelper = GeometryManager.newOnscreenGeometryHelper(groups.get(0).getModel());
			try {
				// The helper is disposed in the finally, even if normalization throws.
				geometryHelper.normalizeGroups(groups, false); // note: not normalizing the root -- just components that are within groups
			} finally {
				geometryHelper.dispose();
			}
		}
	}
	
	private void validateSelfAndAncestors(IComponentInstance component) {
		// Walks from the component up through every ancestor, validating each component instance
		// on the way.
		for (IMXMLItem item = component; item != null; item = item.getParent()) {
			if (item instanceof IComponentInstance) {
				myGeometryCommander.validateNow((IComponentInstance) item);
			}
		}		
	}

	/**
	 * <p> This is used for dropping.  It modifies properties that would be changed by dragging the item
	 * to its current position (but not actually performing the drag).  This involves normalizing the group that
	 * an item is in when dropped and some bound fixup.
	 * @param items
	 * @throws ModelEditException
	 */
	public static void fixupMovedItems(Collection<IComponentInstance> items) throws ModelEditException {
		assert !GeometryManager.containsDescendentOfManagedGroup(items);
		// Bounds fixup runs after the groups have been normalized, so it sees any group movement.
		normalizeContainingGroups(items); // do this first, in case it moves the group
		fixupComponentBounds(items);
	}

	public static void fixupComponentBounds(Collection<? extends IInstance> instances) throws ModelEditException {
		fixupComponentBounds(instances, false);
	}
	/**
	 * Fix up component bounds of the document containing the given instances.
	 * @param instances A collection of IInstances, all in the same model.  Nothing is done if it is empty.
	 */
	public static void fixupComponentBounds(Collection<? extends IInstance> instances, boolean alsoInitBounds) throws ModelEditException {
		if (instances.size() == 0) {
			return;
		}
		assert allInstancesInSameModel(instances);
		IMXMLModel model = instances.iterator().next().getModel();

		if (model instanceof IStatefulMXMLModel) {
			doFixupComponentBounds((IStatefulMXMLModel)model, alsoInitBounds);
		}
	}

	private static boolean allInstancesInSameModel(Collection<? extends IInstance> instances) {
		IMXMLModel model = null;
		for (IInstance instance : instances) {
			if (model == null) {
				model = instance.getModel();
			} else if (model != instance.getModel()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Fix up component bounds of nodes in the document
	 * @param model
	 */
	public static void fixupComponentBounds(IStatefulMXMLModel model) throws ModelEditException {
		doFixupComponentBounds(model, true);
	}
	
	private static void doFixupComponentBounds(IStatefulMXMLModel model, boolean alsoInitBounds) throws ModelEditException {
		IMXMLItem root = model.getRoot();
		// Nothing is done unless the root has bounds that are both managed and manageable.
		if (root instanceof IComponentInstance && ItemUtils.hasManagedBounds((IComponentInstance)root) && ItemUtils.hasManagableBounds((IComponentInstance)root)) {
			DesignSurface designSurface = ArtBoardPart.getCurrentInstance().getSurfaceForBaseModel(((IStatefulMXMLModel)model).getBaseModel());
			if (designSurface != null) {
				DesignSurface.IRootBoundsManager boundsManager = designSurface.getRootBoundsManager();
				if (boundsManager != null) {
					designSurface.getRootBoundsManager().fixupComponentBounds(alsoInitBounds);
				}
			} else {
				// if the surface is null, no one is looking, we need to create a new one.
				DesignSurface.IRootBoundsManager boundsManager = new ComponentBoundsManager(model, null); // no events
				// The temporary manager always initializes auto bounds, whatever alsoInitBounds
				// says.
				boundsManager.initAutoBounds(true);
				boundsManager.fixupComponentBounds(false);
				boundsManager.fixupInstances(null);
				boundsManager.dispose();
			}
		}
	}

	/**
	 * Fix up component bounds of nodes in the current/active document
	 */
	public static void fixupComponentBounds(boolean alsoInitBounds) throws ModelEditException {
		DesignSurface surface = ArtBoardPart.getCurrentInstance().getActiveSurface();
		// With no active surface or model, nothing is fixed up.
		if (surface == null){
			return;
		}
		IMXMLModel model = surface.getMXMLModel();
		if (model == null) {
			return;
		}
		doFixupComponentBounds((IStatefulMXMLModel)model, alsoInitBounds);
	}

	/**
	 * Fixup the component bounds for the given IComponentInstance.
	 * 
	 * @param component
	 *            IComponentInstance object
	 */
	public static void fixupNewItem(IComponentInstance component) throws ModelEditException {
		Collection<IComponentInstance> components = new ArrayList<IComponentInstance>();
		components.add(component);
		fixupComponentBounds(components);
	}

	/**
	 * Given a collection of components which were changed, do what is necessary
	 * to clean up the system: snap rotations close to a multiple of 90 degrees, fix up
	 * the components and then the component bounds.
	 * 
	 */
	public static void fixupChangedItems(Collection<IComponentInstance> components) throws ModelEditException {
		assert !GeometryManager.containsDescendentOfManagedGroup(components);
		
		if (components.size() == 0) {
			return;
		}
		
		IMXMLModel model = components.iterator().next().getModel();
		try {
			model.beginEditBatch();
			for (IComponentInstance component : components) {
				double rotation = FCGeometryPropertyManager.getProperty(component, "rotation");
				double nearest = nearest90(rotation);
				// Snaps only when the rotation is within 1 degree of a multiple of 90. For
				// example, 89.4 becomes 90, but 88.5 (1.5 away) is left as it is. Snapping happens
				// before fixupComponents, so edge alignment sees the snapped rotation.
				if (nearest != rotation) {
					double diff = Math.abs(nearest - rotation);
					if (diff < 1.0) { // 1 degree seems close enough
						FCGeometryPropertyManager.setProperty(component, "rotation", nearest);
					}
				}
			}
		} finally {
			model.endEditBatch();
		}
		
		IGeometryHelper geometryHelper = GeometryManager.newOnscreenGeometryHelper(components.iterator().next().getModel());
		try {
			// Rounds edges and normalizes group contents, then the component bounds are fixed
			// last.
			geometryHelper.fixupComponents(components, true, true);
		} finally {
			geometryHelper.dispose();
		}
		
		fixupComponentBounds(components);
	}
}
