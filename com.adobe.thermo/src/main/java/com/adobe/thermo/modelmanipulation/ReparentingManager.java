/*
 * Moves, wraps, unwraps and copies MXML design items, either between positions in one model or
 * between models, while keeping their on-screen geometry, visibility and layout constraints. The
 * cross-model operations serialize the source items with copyToBytes and paste them at a
 * destination position. They then walk the relevant states, copying eyeballs and aligning bounds
 * through copyVisibilityAndBounds and applying constraint records computed by
 * ConstraintHeuristics. Each cross-model entry point brackets its edits with ProjectFixer before
 * and after calls, and most also bracket them with CrossStateGeometry begin and end calls on the
 * affected layout containers. Several entry points create a GeometryHelperCache of their own and
 * dispose of it in a finally block. Inside the state visitors, base items are mapped back to their
 * stateful instances for each state by getStatefulInstances.
 */
package com.adobe.thermo.modelmanipulation;

import com.adobe.flexbuilder.designmodel.DesignModelManager;
import com.adobe.flexbuilder.designmodel.DesignModelSelection;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IDesignLayer;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstanceHolder;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IStatefulMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.util.CollectionsUtil;
import com.adobe.flexide.designitems.modeltree.IItemFilter;
import com.adobe.flexide.designitems.surface.Commander;
import com.adobe.flexide.designitems.utils.ItemUtils;
import com.adobe.thermo.componentspanel.ComponentsCommands;
import com.adobe.thermo.core.workspace.DesignVisibility;
import com.adobe.thermo.core.workspace.IDesignStackFrame;
import com.adobe.thermo.geometry.ConstraintHeuristics;
import com.adobe.thermo.geometry.CrossStateGeometry;
import com.adobe.thermo.geometry.GeometryHelperCache;
import com.adobe.thermo.geometry.GeometryManager;
import com.adobe.thermo.geometry.GeometryUtil;
import com.adobe.thermo.geometry.IGeometryHelper;
import com.adobe.thermo.geometry.Transform;
import com.adobe.thermo.timeline.EffectModelFixer;
import com.adobe.thermo.undo.ThermoUndoSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;

/**
 * Has only static operations and nested types and no fields, so every call's data flows through
 * its parameters and through the GeometryHelperCache handed from step to step.
 */
public class ReparentingManager
{
    /**
     * Kind of move inside one model. reparentWithinModel picks a different ConstraintHeuristics
     * analysis for each kind, and only wrap also applies constraints to the destination layout
     * parent afterwards.
     */
    public enum ReparentOperation
    {
        wrap, unwrap, move
    }
    
    /**
     * Copies the given items from sourceModel into destModel.
     */
    public static class CopyItemsResult {
        /**
         * Instances returned by ProjectFixer after the paste into the destination model. It is a
         * new empty list when the source list was empty.
         */
        public List<? extends IMXMLItem> items;
        /**
         * Constraint analysis made in the destination's coordinate space before bounds were
         * copied. It stays null on the empty-input path. Its type is the one
         * replaceItemsWithInstance accepts for wrapper constraints.
         */
        public ConstraintHeuristics.ConstraintHeuristicsRecord constraintInfo; 
    }
    /**
     * Serializes the sources, pastes them into the destination root, and analyzes constraints for
     * a wrap that preserves absolute position. It then copies eyeballs and bounds through the
     * inverted bounding-box transform, refreshes the geometry and applies the constraint record to
     * the pasted visual items.
     */
    public static CopyItemsResult copyItemsIntoModel(final IStatefulMXMLModel sourceModel,
    										final List<? extends IInstance> sourceItems,
                                            final IStatefulMXMLModel destModel,
                            				GeometryHelperCache ghc,
                                            final boolean wrapperIsConstraintContainer
                            		) throws ModelEditException {
        assert sourceModel != null;
        assert sourceItems != null;
        assert destModel != null;
        CopyItemsResult result = new CopyItemsResult();
        // Empty input counts as a caller error when assertions are on. With assertions off, an
        // empty item list is returned and constraintInfo stays null.
        if( sourceItems.isEmpty() ) {
            assert false; // shouldn't get any empty ops
            result.items = new ArrayList<IMXMLItem>();
            return result;
        }
        
        // Records whether the cache was made here, so that only a locally created cache is
        // disposed in the finally block and a caller's cache stays usable after return.
        boolean ownGeometryHelper = false;
        if (ghc == null) { 
            ownGeometryHelper = true;
            ghc = new GeometryHelperCache(); 
        }
        
        try {
        	// Transform points are reset before serializing, so the bytes carry items whose
        	// transform points sit at the origin.
        	saveAndStripTransformPts(sourceItems);

        	// The token returned here must be handed back to afterReparentBetweenModels once the
        	// paste and geometry work are done.
        	Object projectFixerToken = ProjectFixer.getInstance().beforeReparentBetweenModels(sourceItems, /* willBeMoveWithinModel */ false);
        	
    		Object serializedItems = sourceModel.copyToBytes(sourceItems);
    		
		    // paste it into the destination model
            IInstanceHolder destRoot = (IInstanceHolder)destModel.getRoot();
            destRoot.makeInsertionPosition();
        	IDesignModel.IModelPosition pastePosition = destRoot.getInsertionPosition(2);
    		List<? extends IInstance> destItems = destModel.pasteFromBytes(pastePosition, serializedItems).getInstances();
            
    		// Only want to consider analyzing and prepping for constraints on visual items
    		//    (not on non-visuals such as <fx:Metadata>)
    		List<IComponentInstance> visualDestItems = ModelUtils.getVisualSelfOrChildren(destItems);
    		
    		// A single geometry helper in destModel's coordinates is used for the constraint
    		// analysis, the fixups and the constraint application, so all three measure in the
    		// same space.
    		IGeometryHelper destGh = ghc.getGeometryHelper(destModel);
    		
            // Preprocess items for constraints. Must do this after the copy to the destination model.
            // The analysis is done in the coordinate system of destModel (destGh).
    		result.constraintInfo = ConstraintHeuristics.analyzeAndPrepWrap(
                    visualDestItems, destGh, 
                    /* preserve absolute position */ true,
                    wrapperIsConstraintContainer);
    		
            // Computed once over the whole source list: true when at least one source item is
            // visible. For example, one visible and one hidden item gives true.
            boolean newEyeballValue = DesignVisibility.Utils.areAnyVisible(sourceItems);
            // The inverse of the sources' combined bounding-box transform relative to their root
            // serves as the source-to-destination mapping, so the copies are placed relative to
            // that box rather than to the source root.
            final Transform transform = Transform.getBoundingBoxTransformRelativeToRoot(sourceItems, ghc).invert();
            IVisibilityFilter visibilityFunction = new IVisibilityFilter() {
                // Trace: if some source is visible, a hidden item maps to false and a visible item
                // to true. If every source is hidden, the condition is never met, so every copy
                // maps to true.
                public boolean getNewEyeball(boolean oldEyeball) {
                    // If a specific child is hidden but any of the source items is visible, 
                    //   then hide the output.
                    if (!oldEyeball && newEyeballValue)
                        return false;
                    else
                        return true;
                }
            };
            // Runs before the geometry fixups below, whose waits pick up the eyeball and bound
            // changes made here.
            copyVisibilityAndBounds(
                    sourceItems, 
                    destItems, 
                    transform, 
                    visibilityFunction,
                    ghc);
            
            // Prep for constraints applied later
            {
                // The first wait lets pending updates from the copied bounds finish before the
                // forced full fixup. The second wait covers the fixup itself, so constraints are
                // applied to finished geometry.
                destGh.waitForUpdateComplete(); // because coming from stuff above
                // Only component instances are passed to the fixup, and other pasted item types
                // are filtered out.
                destGh.fixupComponents(CollectionsUtil.filter(destItems,IComponentInstance.class), /* force */ true, /* full */ true);
                destGh.waitForUpdateComplete();
            }

            // Sets constraints on the pasted items
            ConstraintHeuristics.applyToItems(
                    visualDestItems, 
                    result.constraintInfo, 
                    destGh);
            
			// notify ProjectFixer that item has been reparented to a different module
			//   and the module may now need a different <Declaration>.
			result.items = ProjectFixer.getInstance().afterReparentBetweenModels(destItems, projectFixerToken, /* wasMoveWithinModel */ false);
        } finally {
            // Runs on success and on exceptions alike, and disposes only a cache created by this
            // call.
            if (ownGeometryHelper) { ghc.dispose(); }
        }
        return result;
    }
    
    /**
     * Given a model and a set of items, replaces the items in each state with the new instance,
     * positioned over their bounds, and restores the previously viewed state.
     */
    public static void replaceItemsWithInstance(
            final IStatefulMXMLModel model,
            final List<? extends IInstance> items,
            final IComponentInstance newInstance,
                    ConstraintHeuristics.ConstraintHeuristicsRecord constraintInfo,
                    GeometryHelperCache ghc,
            final boolean useChildrenForVisibility,
            final Commander.DoublePoint offset,
            final boolean useSingleItemFullBoundingBox,
            final CrossStateGeometry geomBatchToEnd
            ) throws ModelEditException {
        // Passes a null visitor, so no afterPositionInstance callback runs.
        replaceItemsWithInstance(model, items, newInstance, constraintInfo, ghc, useChildrenForVisibility, offset, useSingleItemFullBoundingBox, geomBatchToEnd, null);
    }
    /**
     * For each state the new instance exists in, or every state when it records none, this
     * positions newInstance over the sources' bounds, removes the sources, normalizes groups and
     * applies wrapper constraints. Afterwards it restores the viewed state and excludes any
     * remaining design layers from all states. Only endOperationPerState and ensureEndedAllStates
     * are called on geomBatchToEnd here.
     */
    public static void replaceItemsWithInstance(
            final IStatefulMXMLModel model,
            final List<? extends IInstance> items,
            final IComponentInstance newInstance,
                    ConstraintHeuristics.ConstraintHeuristicsRecord constraintInfo,
                    GeometryHelperCache ghc,
            final boolean useChildrenForVisibility,
            final Commander.DoublePoint offset,
            final boolean useSingleItemFullBoundingBox,
            final CrossStateGeometry geomBatchToEnd,
            final IReplaceItemsStateVisitor visitor
            ) throws ModelEditException {
        assert model != null;
        assert items != null;
        assert newInstance != null;
        assert geomBatchToEnd != null;
        IStatefulComponentInstance sourceRoot = (IStatefulComponentInstance)model.getRoot();
        // Saved before the state visit so it can be restored afterwards.
        String sourceState = sourceRoot.getViewedState();
        final List<IBaseMXMLItem> baseSourceItems = ModelUtils.getBaseItems(items);
        // With useChildrenForVisibility, each state's eyeball is judged from all base children of
        // the sources rather than from the sources themselves.
        final List<IBaseMXMLItem> baseSourceItemsForVisibility = useChildrenForVisibility?
                                                                     ModelUtils.getAllBaseChildren(baseSourceItems):
                                                                     baseSourceItems;
        // Base forms are used because the visitor must find each item's stateful counterpart again
        // in every state.
        final IBaseComponentInstance baseNewInstance = (IBaseComponentInstance)StatefulMXMLModelFactory.getBaseItem(newInstance);

    	boolean ownGeometryHelperCache = false;
    	if (ghc == null) {
    	    ownGeometryHelperCache = true;
    	    ghc = new GeometryHelperCache();
    	}
    	
    	try {
    	    EffectModelFixer emf = new EffectModelFixer();
    	    // Effect fixups run first, while both the sources and the new instance still exist in
    	    // the base model.
    	    emf.fixupBeforeReplaceItemsWithInstance(model.getBaseModel(), baseSourceItems, baseNewInstance);
    	    
    	    Set<String> newInstanceStates = baseNewInstance.getExtantStates();
    	    
    	    // An empty state set is turned into null before it is handed to visitStates.
    	    final Set<String> statesToVisit = newInstanceStates.isEmpty() ? null : newInstanceStates;
    	    
    	    // Copied into a final local because the anonymous visitor cannot capture ghc, which
    	    // may be reassigned above.
    	    final GeometryHelperCache ghcForVisitor = ghc;
            final IGeometryHelper gh = ghc.getGeometryHelper(model);

            // Affected containers are found once on base items, before any removal, and are mapped
            // to stateful instances inside each state.
            final List<IComponentInstance> baseAffectedContainers = CrossStateGeometry.findAffectedContainersForReplacePost(baseNewInstance, baseSourceItems);
            
            // Adjust the wrapper constraints depending on whether the new instance is constrainable.
            ConstraintHeuristics.adjustWrapperConstraints(constraintInfo, ItemUtils.isConstrainable(newInstance));
            
	        ModelUtils.visitStates(model, statesToVisit, new ModelUtils.ISimpleStateVisitor() {
                public void visit(String state) throws ModelEditException {
                    // Must do these in state because instance doesn't exist in other states
                    List<IInstance> sourceInstancesInThisState = getStatefulInstances(model, baseSourceItems);
                    
                    // The new instance is visible if any of the source items is visible in this state
                    DesignVisibility.setEyeball(newInstance, DesignVisibility.Utils.areAnyVisible(getStatefulInstances(model, baseSourceItemsForVisibility)));

                    // Trace: with useSingleItemFullBoundingBox and exactly one source in this
                    // state, that item's full bounding box is used. With zero sources in the
                    // state, or without the flag, the plain bounding box of the list is used.
                    Transform t;
                    if (useSingleItemFullBoundingBox) {
                        assert sourceInstancesInThisState.size() <= 1;
                        if (sourceInstancesInThisState.size() == 1)
                            t = Transform.getFullBoundingBoxTransformRelativeToRoot(sourceInstancesInThisState.get(0), ghcForVisitor);
                        else
                            t = Transform.getBoundingBoxTransformRelativeToRoot(sourceInstancesInThisState, ghcForVisitor);
                    }
                    else {
                        t = Transform.getBoundingBoxTransformRelativeToRoot(sourceInstancesInThisState, ghcForVisitor);
                    }
                    // Appends a translation built from offset.x and offset.y to the bounding-box
                    // transform. A null offset leaves the transform as it is.
                    if (offset != null)
                        t = t.concat(new Transform(offset.x, offset.y));
                    Transform.setTransformRelativeToRoot(newInstance, t, ghcForVisitor);
                    
        			// Geometry is brought up to date first, so the visitor sees newInstance at its
        			// new position while the sources are still present.
        			if (visitor != null) {
         				gh.waitForUpdateComplete();
        				visitor.afterPositionInstance(sourceInstancesInThisState, newInstance, gh);
        			}

        			// The sources are removed only after newInstance was positioned from their
        			// bounds, and all removals in this state share one edit batch.
        			model.beginEditBatch();
                    try {
    	                for (IInstance sourceInstance : sourceInstancesInThisState) {
    	                    sourceInstance.remove();
    	                }
                    }
                    finally
                    {
                    	model.endEditBatch();
                    }

    	            // Normalization follows removal so that groups are recomputed without the
    	            // sources. The wait lets the wrapper constraints see the settled layout.
    	            gh.normalizeGroupsInCurrentState();
    	            gh.waitForUpdateComplete();

                    ConstraintHeuristics.applyToWrapper(
                            newInstance, 
                            constraintInfo,
                            gh);

                    // Mapped again in each state because the stateful instances differ from state
                    // to state.
                    List<IStatefulComponentInstance> stAffectedContainers = CrossStateGeometry.getStatefulComponentInstances(model, baseAffectedContainers);
                    geomBatchToEnd.endOperationPerState(model, stAffectedContainers, gh);
                }
            });
	        
	        // Called once after all per-state ends, to finish geomBatchToEnd across every state.
	        geomBatchToEnd.ensureEndedAllStates();
	        
          // Change back to whatever state was being viewed... our operations may have changed it.
          sourceRoot.setViewedState(sourceState);

            // The source items should be gone now; design layers that are still in the model
            //   are excluded from every state instead.
            for (IBaseMXMLItem baseSourceItem : baseSourceItems) {
        	    // A design layer can still be in the model after remove(). Giving it an empty set
        	    // of included states leaves it in no state. Any other source must be gone, as the
        	    // assertion checks.
        	    if (baseSourceItem instanceof IDesignLayer) {
                    if (baseSourceItem.getModel().contains(baseSourceItem)) {
                        baseSourceItem.setIncludedStates(new HashSet<String>(), null, true);
                    }
        	    }
        	    else {
                    assert !baseSourceItem.getModel().contains(baseSourceItem);
        	    }
            }
            
            // Finally, reconcile redundant properties left behind by the operation.
            model.getBaseModel().getRoot().coalesceRedundantProperties(true);
            
    	}
    	finally {
    	    if (ownGeometryHelperCache)
    	        ghc.dispose();
    	}
    }
        
    /**
     * Reparents the given list of items into destModel. In each visual state 
     * 	where destInstanceToReplace is visible, replaces it with a copy of the
     *  items. The pasted items are shared into all states of destInstanceToReplace.
     */
    public static List<? extends IInstance> reparentItemsAndReplaceInstance(
    										final IStatefulMXMLModel sourceModel,
    										final List<? extends IInstance> sourceItems,
                                            final IStatefulMXMLModel destModel,
                                            final IComponentInstance destInstanceToReplace,
                            				GeometryHelperCache ghc,
                            				final boolean normalizeGroups
                            		) throws ModelEditException {
        // Empty input returns a new empty list before either model is touched.
        if (sourceItems.isEmpty()) {
            return new ArrayList<IInstance>();
        }
        
        // The base item is kept because the stateful instance is removed state by state and must
        // be looked up again in each one.
        final IBaseMXMLItem baseDestInstanceToReplace = StatefulMXMLModelFactory.getBaseItem(destInstanceToReplace);
        // The paste position comes from destInstanceToReplace with index 1, so the pasted items
        // land relative to that instance under its parent.
        IDesignModel.IModelPosition pastePosition = destInstanceToReplace.getPosition(1);
        Set<String> destItemStates = baseDestInstanceToReplace.getExtantStates();

        // Strips transform points before serialization, as the other cross-model paths do.
        saveAndStripTransformPts(sourceItems);

    	Object projectFixerToken = ProjectFixer.getInstance().beforeReparentBetweenModels(sourceItems, /* willBeMoveWithinModel */ false);
    	
		Object serializedItems = sourceModel.copyToBytes(sourceItems);

		// A replaced instance with no recorded states gives null, and it also skips the sharing
		// step below.
		final Set<String> statesToVisit = destItemStates.isEmpty() ? null : destItemStates;
		
		// The layout parent is taken from the paste position before the paste and the removal
		// change the hierarchy.
		final IBaseComponentInstance baseDestLayoutParent = (IBaseComponentInstance)StatefulMXMLModelFactory.getBaseItem(getLayoutParent(pastePosition));
        List<IComponentInstance> baseAffectedDestContainers = CrossStateGeometry.findAffectedContainersForReplacePre(baseDestLayoutParent, Collections.singletonList(baseDestInstanceToReplace));
        final CrossStateGeometry crossStateGeometry = new CrossStateGeometry();
    	// Begun before any edit to the destination, so the reset, paste, removal and normalization
    	// all fall between begin and the per-state ends. ghc must be non-null, because it is
    	// dereferenced here.
    	crossStateGeometry.beginOperation(destModel, baseAffectedDestContainers, statesToVisit, ghc.getGeometryHelper(destModel));
	    
    	// Reset before anything reads this instance's transform; the visitor resets it again in
    	// each state.
    	Transform.resetTransformPtToOrigin(destInstanceToReplace);
    	
	    // paste it into the destination model
		List<? extends IInstance> destItems = destModel.pasteFromBytes(pastePosition, serializedItems).getInstances();
		List<IBaseMXMLItem> baseDestItems = ModelUtils.getBaseItems(destItems);
		
		// Only want to consider analyzing and prepping for constraints on visual items
		//    (not on non-visuals such as <fx:Metadata>)
		List<IComponentInstance> visualDestItems = ModelUtils.getVisualSelfOrChildren(destItems);
		boolean destIsConstraintContainer = ItemUtils.isConstraintContainer(getLayoutParent(pastePosition));
		
        // Analyze items for constraints. Must do this after the copy to the destination model.
        // The analysis is in the coordinate system of the destination.
		ConstraintHeuristics.ConstraintHeuristicsRecord constraintInfo = ConstraintHeuristics.analyzeAndPrepUnwrap(
				visualDestItems, 
                /* preserve fixed size */ true,
                ghc.getGeometryHelper(destModel),
                destInstanceToReplace,
                destIsConstraintContainer);
    	
		// Share the pasted items into all the states of the replaced instance, in one batch.
        IBaseMXMLModel baseModel = destModel.getBaseModel();
        // Sharing starts from the destination's viewed state and reaches every state of the
        // replaced instance, so the visit below finds the pasted items in each visited state.
        baseModel.beginEditBatch();
	    try {
	        if (!destItemStates.isEmpty()) {
		        String destViewedState = ((IStatefulComponentInstance)destModel.getRoot()).getViewedState();
		        assert destViewedState != null;
		        for (IBaseMXMLItem item: baseDestItems) {
		            item.shareToStates(destViewedState, destItemStates, null);
		        }
	        }
	    }
	    finally {
	        baseModel.endEditBatch();
	    }
	    
	    // Waits for the paste and sharing to settle before any transform is read in the visitor.
	    IGeometryHelper gh = ghc.getGeometryHelper(destModel);
        gh.waitForUpdateComplete();
	    
	    ModelUtils.visitStates(destModel, statesToVisit, new ModelUtils.ISimpleStateVisitor() {
	        public void visit(String state) throws ModelEditException {
	            List<IInstance> destItemsInThisState = getStatefulInstances(destModel, baseDestItems);
	            // The pasted items are expected to be the same stateful objects in every visited
	            // state.
	            assert destItems.equals(destItemsInThisState);
	            
                Transform.resetTransformPtToOrigin(destInstanceToReplace);
                // Read in each state, since the replaced instance's eyeball can differ from state
                // to state.
                final boolean instanceEyeball = DesignVisibility.getEyeball(destInstanceToReplace);
                // The replaced instance's root-relative transform is the source-to-destination
                // mapping, so the copies keep their placement relative to it in this state.
                Transform transform = Transform.getTransformRelativeToRoot(destInstanceToReplace, ghc);
                IVisibilityFilter visibilityFunction = new IVisibilityFilter() {
                    // Trace: child visible and instance visible gives true. Either one hidden
                    // gives false.
                    public boolean getNewEyeball(boolean oldEyeball) {
                        // Visible only if both the child and the replaced instance were visible.
                        if (oldEyeball && instanceEyeball)
                            return true;
                        else
                            return false;
                    }
                };
                copyVisibilityAndBounds(
                        sourceItems, 
                        destItemsInThisState, 
                        transform, 
                        visibilityFunction,
                        ghc);
                
                IGeometryHelper destGh = ghc.getGeometryHelper(destModel);
                
                IStatefulMXMLItem destInstanceInThisState = destModel.getStatefulItem(baseDestInstanceToReplace);
                // Removal comes after the bounds copy, because the transform above was read from
                // this instance.
                destInstanceInThisState.remove();
                
                // Without normalizeGroups, group normalization and the final property cleanup are
                // both skipped.
                if (normalizeGroups) {
                    destGh.normalizeGroupsInCurrentState();
                    destGh.waitForUpdateComplete();
                }
                
                // Done after remove() because it changes the layout parent
                List<IStatefulComponentInstance> stAffectedDestContainers = CrossStateGeometry.getStatefulComponentInstances(destModel, baseAffectedDestContainers);
                crossStateGeometry.endOperationPerState(destModel, stAffectedDestContainers, destGh);
                
                // The one constraint record from the viewed-state analysis is applied in every
                // state.
                ConstraintHeuristics.applyToItems(
                        ModelUtils.getVisualSelfOrChildren(destItemsInThisState), 
                        constraintInfo, 
                        destGh);
            }
        });
	        
	    // Finishes the cross-state batch after every visited state has had its per-state end.
	    crossStateGeometry.ensureEndedAllStates();
	    
	    // After all states are visited, the replaced instance is expected to be gone from the base
	    // model.
	    assert !baseDestInstanceToReplace.getModel().contains(baseDestInstanceToReplace); 
	  
	    // Clean up redundant properties once, after the entire unwrap instead of
	    //  within the state iteration.
	    if (normalizeGroups) {
	        destModel.getBaseModel().getRoot().coalesceRedundantProperties(true);
	    }
		
	    // notify ProjectFixer that item has been reparented to a different module
		//   and the module may now need a different <Declaration>.
		return CollectionsUtil.filter(ProjectFixer.getInstance().afterReparentBetweenModels(destItems, projectFixerToken, /* wasMoveWithinModel */ false), IInstance.class);
    }
    
    /**
     * Moves items from one stack frame's model to a position in another frame's model. It pastes
     * into the destination, strips constraints, and shares the items into the destination parent's
     * states or keeps them in the viewed state only. It then aligns visibility and bounds in each
     * state, removes the sources from all states and normalizes the source model's groups.
     */
    public static List<? extends IMXMLItem> reparentAcrossDesignStackFrames(
            final IDesignStackFrame sourceFrame,
            final List<? extends IInstance> sourceItems,
            final IDesignStackFrame destFrame,
            IDesignModel.IModelPosition destPosition,
            boolean shareToAllStates
    ) throws ModelEditException {
        // Empty input returns a new empty list and creates no cache.
        if (sourceItems.isEmpty()) {
            return new ArrayList<IMXMLItem>();
        }
        IStatefulMXMLModel sourceModel = sourceFrame.getModel();
        IStatefulMXMLModel destModel = destFrame.getModel();
        // Captured before any edit, and used both as a state to visit and as the starting state
        // for sharing.
        final String destViewedState = ((IStatefulComponentInstance)destModel.getRoot()).getViewedState();

        // Checked only when assertions are enabled; otherwise the move proceeds without this
        // check.
        assert !CircularReferenceFixer.getInstance().wouldReparentingIntroduceCycles(destModel, sourceItems) : 
            "This reparenting operation would create circular dependencies!";
        
        GeometryHelperCache ghc = new GeometryHelperCache();

        Set<String> statesToVisit;
        boolean shareReparentedItems;
        
        // Either share the reparented items into all states of the destination parent,
        //    or add them to the currently viewed state only.
    	Set<String> destParentStates = destModel.getBaseItem((IMXMLItem)destPosition.parent()).getExtantStates();
        // Trace: with shareToAllStates set and a parent in states A and B, A and B are visited and
        // the items are shared into them. With the flag clear, or a parent that records no states,
        // only the viewed state is visited and nothing is shared.
        if (shareToAllStates && !destParentStates.isEmpty()) {
	        statesToVisit = destParentStates;
	        shareReparentedItems = true;
		}
		else {
		    // visit and do operations in this state ONLY!
		    statesToVisit = Collections.singleton(destViewedState);
		    shareReparentedItems = false;
		}

        // Taken before the sources are copied and removed, and returned to
        // afterReparentBetweenModels at the end.
        Object projectFixerToken = ProjectFixer.getInstance().beforeReparentBetweenModels(sourceItems, /* willBeMoveWithinModel */ false);
        
        IBaseComponentInstance baseDestLayoutParent = (IBaseComponentInstance)StatefulMXMLModelFactory.getBaseItem(getLayoutParent(destPosition));
        List<IComponentInstance> baseAffectedDestContainers = CrossStateGeometry.findAffectedContainersForInsert(baseDestLayoutParent);
        CrossStateGeometry crossStateGeometry = new CrossStateGeometry();
        // Begun with the state set chosen above and before the paste, so the paste falls inside
        // the batch.
        crossStateGeometry.beginOperation(destModel, baseAffectedDestContainers, statesToVisit, ghc.getGeometryHelper(destModel));
        
        saveAndStripTransformPts(sourceItems);
        
        Object serializedItems = sourceModel.copyToBytes(sourceItems);
        
        // paste it into the destination model
        List<? extends IInstance> destItems = destModel.pasteFromBytes(destPosition, serializedItems).getInstances();
        List<IBaseMXMLItem> baseDestItems = ModelUtils.getBaseItems(destItems);

        // Only want to consider visual items here
        //    (not non-visuals such as <fx:Metadata>)
        List<IComponentInstance> visualDestItems = ModelUtils.getVisualSelfOrChildren(destItems);
        
        // Strip all constraints from the pasted visual items.
        ConstraintHeuristics.stripAllConstraints(visualDestItems, ghc.getGeometryHelper(destModel));
        
        if (shareReparentedItems) {
            for (IBaseMXMLItem item: baseDestItems) {
                // Shares each pasted base item from the viewed state into every state chosen
                // above.
                item.shareToStates(destViewedState, statesToVisit, null);
            }
        }
    
        IStatefulMXMLModel destModelToVisit;
        // The on-screen model is reused only when the viewed state is the sole state to visit;
        // otherwise the states are walked on a clone from cloneStatefulModel.
        if (canReuseModelToVisitStates(destModel, statesToVisit))
        {
            destModelToVisit = destModel; // visit the currently viewed state only
        }
        else
        {
            destModelToVisit = ModelUtils.cloneStatefulModel(destModel);
        }
        
        // The source filter and the source states are gathered now, while the sources still exist,
        // for the normalization that follows their removal.
        List<IBaseMXMLItem> sourceBaseItems = ModelUtils.getBaseItems(sourceItems);
        IItemFilter sourceItemFilter = GeometryUtil.makeItemFilterForSource(sourceBaseItems);

        Set<String> sourceExtantStates = ModelUtils.getStatesOfAnyVisualItem(sourceItems);
        
        try {
            // One mapping between the two models' coordinate spaces serves every visited state.
            final Transform transform = Transform.getTransformBetweenModels(
                    sourceModel,
                    destModel);
            IVisibilityFilter visibilityFunction = new IVisibilityFilter() {
                public boolean getNewEyeball(boolean oldEyeball) {
                    // Cross-frame moves keep each item's own eyeball.
                    return oldEyeball;  // leave alone
                }
            };
        
            final IStatefulMXMLModel destModelToVisitFinal = destModelToVisit;
            ModelUtils.visitStates(destModelToVisit, statesToVisit, new ModelUtils.ISimpleStateVisitor() {
                public void visit(String state) throws ModelEditException {
                    List<IInstance> destInstancesInThisState = getStatefulInstances(destModelToVisitFinal, baseDestItems);
        
                    // Source and pasted lists are paired by index, so the paste must keep the
                    // order of the serialized sources.
                    copyVisibilityAndBounds(
                            sourceItems, 
                            destInstancesInThisState, 
                            transform, 
                            visibilityFunction,
                            ghc);
                  
                    IGeometryHelper destGh = ghc.getGeometryHelper(destModelToVisitFinal);
                    // Forces a full fixup of the pasted components and waits for it before the
                    // per-state end reads container geometry.
                    destGh.fixupComponents(CollectionsUtil.filter(destInstancesInThisState,IComponentInstance.class), /* force */ true, /* full */ true);
                    destGh.waitForUpdateComplete();
                    
                    // Containers are resolved in the visited model, which may be the clone rather
                    // than destModel.
                    crossStateGeometry.endOperationPerState(destModelToVisitFinal, CrossStateGeometry.getStatefulComponentInstances(destModelToVisitFinal, baseAffectedDestContainers), destGh);
                }
            });
            
            crossStateGeometry.ensureEndedAllStates();

            // Remove the items from the source model
            List<IComponentInstance> baseAffectedSourceContainers = CrossStateGeometry.findAffectedContainersForRemove(sourceBaseItems);
            // The same CrossStateGeometry object is reused for the source model, this time with
            // the begin and end overloads that take the cache and no state set.
            crossStateGeometry.beginOperation(sourceModel, baseAffectedSourceContainers, ghc);
            
            // Removal from all states happens inside the source batch, between its begin and end.
            ModelUtils.removeFromAllStates(sourceItems);
            
            // Normalizes in the states the sources had before removal, on screen when possible and
            // otherwise on a filtered clone.
            normalizeInStatesOnOnscreenIfPossible(sourceModel, ghc, sourceExtantStates, sourceItemFilter);
            
            // Waits so the batch end measures the source containers after normalization.
            ghc.getGeometryHelper(sourceModel).waitForUpdateComplete();
            
            crossStateGeometry.endOperation(sourceModel, baseAffectedSourceContainers, ghc);
            
            // Bounds are fixed up on both the removed sources and the pasted items before the
            // destination's redundant properties are coalesced.
            GeometryManager.fixupComponentBounds(CollectionsUtil.filter(sourceItems,IComponentInstance.class));
            GeometryManager.fixupComponentBounds(CollectionsUtil.filter(destItems,IComponentInstance.class));
            
            destModel.getBaseModel().getRoot().coalesceRedundantProperties(true);
            
            // notify ProjectFixer that item has been reparented to a different module
    		//   and the module may now need a different <Declaration>.
            return ProjectFixer.getInstance().afterReparentBetweenModels(destItems, projectFixerToken, /* wasMoveWithinModel */ false);
        }
        finally {
        	// The cache here is always created by this method, so it is always disposed.
        	ghc.dispose();
        }
    }

	/**
	 * Resets the transform point of each IComponentInstance to the origin and records its previous
	 * point; other item types are skipped. A duplicate item is reset twice, and the map keeps the
	 * value from its last reset.
	 */
	private static Map<IComponentInstance, Commander.DoublePoint> saveAndStripTransformPts(final List<? extends IInstance> sourceItems) {
		// Reset the transform points to the origin so they aren't part of the move;
		//   the previous transform points are returned.
		Map<IComponentInstance, Commander.DoublePoint> savedTransformPts = new HashMap<IComponentInstance, Commander.DoublePoint>();
		for (IDesignItem  item: sourceItems) {
		    if (item instanceof IComponentInstance) {
		        Commander.DoublePoint tp = Transform.resetTransformPtToOrigin((IComponentInstance)item);
		        savedTransformPts.put((IComponentInstance)item, tp);
		    }
		}
		return savedTransformPts;
	}

	
	/**
	 * Moves items to the given destination within the model.
	 */
	public static boolean reparentWithinModel(
			final IMXMLModel model,
            final List<? extends IInstance> items,
            final IDesignModel.IModelPosition destination,
            final ReparentOperation operationType
        ) throws ModelEditException {
		// Passes a null visitor, so no beforeReparent callback runs.
		return reparentWithinModel(model, items, destination, operationType, null);
	}

	/**
	 * Moves items to destination inside one base model and keeps each visual item's root-relative
	 * transform in every state it exists in. It also keeps each item's set of extant states and
	 * applies the constraints that fit operationType. All of this runs in one undo transaction.
	 * Returns moveSelection's result, or false for an empty list.
	 */
	public static boolean reparentWithinModel(
			final IMXMLModel model,
            final List<? extends IInstance> items,
            final IDesignModel.IModelPosition destination,
            final ReparentOperation operationType,
            final IReparentItemsStateVisitor visitor
        ) throws ModelEditException {
		assert model != null;
		assert items != null;
		assert destination != null;
		assert operationType != null;

		// Either a stateful model or a base model is accepted. With a base model,
		// givenStatefulModel is null, so a stateful model is always obtained from the factory
		// below.
		final IStatefulMXMLModel givenStatefulModel = (model instanceof IStatefulMXMLModel) ? (IStatefulMXMLModel)model : null;
        final IBaseMXMLModel baseModel = (givenStatefulModel != null) ? givenStatefulModel.getBaseModel() : (IBaseMXMLModel)model;
		assert destination.parent().getDesignModel() == baseModel;
		
        if( items.isEmpty() )
            return false;

        // The given items are used directly as base items for the move and the state bookkeeping.
        List<IBaseMXMLItem> baseItems = CollectionsUtil.cast(items, IBaseMXMLItem.class);
        
        List<IBaseMXMLItem> itemsOfInterest = new ArrayList<IBaseMXMLItem>(baseItems);
        // Walk up from the destination parent to the nearest ancestor that is an instance
        IDesignItem ancestor = destination.parent();
		// The loop climbs until it meets an IInstance ancestor. The first one it meets runs the
		// whole operation and returns or throws, so the loop never goes past it.
		while (true) {
		    if (ancestor instanceof IInstance) {
		    IBaseMXMLItem baseAncestor = (IBaseMXMLItem)ancestor;
		    // The filter covers the moved items together with the destination ancestor, and is
		    // attached to the visited model's geometry before the first visit.
		    final IItemFilter itemFilter = GeometryUtil.makeItemFilterForSourceAndDest(itemsOfInterest, baseAncestor);
		    
		    // Ended in the finally block after the cache is disposed, so every exit path closes
		    // the transaction.
		    ThermoUndoSystem.getInstance().beginUndoTransaction("reparentWithinModel");
	            
	        GeometryHelperCache ghc = new GeometryHelperCache();
	        try {
	        	// States of any visual item; an empty set becomes null.
	        	Set<String> statesToVisit = ModelUtils.getStatesOfAnyVisualItem(items);
		        IStatefulMXMLModel stModel;
		        if (statesToVisit.isEmpty())
		        	statesToVisit = null;

		        // Trace: a null set, or a set holding only the viewed state, reuses the given
		        // model. Any other set uses the factory's stateful model for baseModel.
		        if (canReuseModelToVisitStates(givenStatefulModel, statesToVisit))
		        {
		            stModel = givenStatefulModel; // visit the currently viewed state only
		        }
		        else
		        {
			        stModel = StatefulMXMLModelFactory.getStatefulModel(baseModel);
		        }
		        
		        // Constraint analysis results, per state
		        Map<String, ConstraintHeuristics.ConstraintHeuristicsRecord> constraintInfo = new HashMap<String, ConstraintHeuristics.ConstraintHeuristicsRecord>();
                final IBaseComponentInstance destLayoutParent = (IBaseComponentInstance)getLayoutParent(destination);
		        final boolean destIsConstraintContainer = ItemUtils.isConstraintContainer(destLayoutParent);
		        // True only for wrap with a constrainable destination layout parent. It is passed
		        // to analyzeAndPrepWrap in the argument that copyItemsIntoModel labels as
		        // preserving absolute position.
		        final boolean wrapperIsConstrainable = operationType == ReparentOperation.wrap && ItemUtils.isConstrainable(destLayoutParent);
	    
		        // Transforms of all items relative to the root, per state
		        final Map<String, List<Transform>> itemTransformsInEachState = new HashMap<String, List<Transform>>();
		        
		        // Found on base items before the move, while the items still sit under their old
		        // parents.
		        List<IComponentInstance> layoutParentsAffected = CrossStateGeometry.findAffectedContainersForMove(baseItems, destLayoutParent);
				final CrossStateGeometry crossStateGeometry = new CrossStateGeometry();
		        
		        ghc.addItemFilter(stModel, itemFilter);
		        ModelUtils.visitStates(stModel, statesToVisit, new ModelUtils.ISimpleStateVisitor() {
		            public void visit(String state) throws ModelEditException {
		                // The analysis, the geometry begin and the transform capture all use the
		                // positions before the move.
		                List<IComponentInstance> statefulVisualItems = ModelUtils.getVisualSelfOrChildren(getStatefulInstances(stModel, baseItems));
		            
		                List<Transform> transformsInThisState = new ArrayList<Transform>();
		                
		                IGeometryHelper gh = ghc.getGeometryHelper(stModel);
		                gh.waitForUpdateComplete();
		                
		                // Use currently viewed state for analyzeAndPrep...()
		                ConstraintHeuristics.ConstraintHeuristicsRecord cInfo;
		                if (operationType == ReparentOperation.wrap) {
			                cInfo = ConstraintHeuristics.analyzeAndPrepWrap(
			                        statefulVisualItems, 
			                        gh, 
			                        wrapperIsConstrainable,
			                        destIsConstraintContainer);
		                }
		                else if (operationType == ReparentOperation.unwrap) {
		                    // Unwrap takes the old wrapper as the layout parent of the first
		                    // visual item, so at least one visual item must exist in each visited
		                    // state.
		                    IComponentInstance stOldWrapper = ModelUtils.getLayoutParent(statefulVisualItems.get(0));
		                    cInfo = ConstraintHeuristics.analyzeAndPrepUnwrap(
		                            statefulVisualItems, 
		                            /* preserve fixed size */ false, 
		                            gh,
		                            stOldWrapper,
		                            destIsConstraintContainer);
		                }
		                else {
		                    IComponentInstance stDestLayoutParent = (IComponentInstance)stModel.getStatefulItem(destLayoutParent);
		                    cInfo = ConstraintHeuristics.analyzeAndPrepMove(
		                    		statefulVisualItems,
		                    		gh,
		                    		stDestLayoutParent,
		                    		destIsConstraintContainer);
		                }
		                constraintInfo.put(state, cInfo);
		
				    	List<IStatefulComponentInstance> statefulParentsAffected = CrossStateGeometry.getStatefulComponentInstances(stModel, layoutParentsAffected);
				    	// Begun per state before the move; the matching per-state end is in the
				    	// second visit.
				    	crossStateGeometry.beginOperationPerState(stModel, statefulParentsAffected, gh);

		                if (visitor != null) {
		                    // The visitor runs after constraint analysis and before the transforms
		                    // are recorded, so any change it makes is captured in them.
		                    visitor.beforeReparent(statefulVisualItems, ghc);
		                }
		                
		                for (IComponentInstance visualItem : statefulVisualItems) {
		                    Transform transform = Transform.getTransformRelativeToRoot(visualItem, ghc);
		                    transformsInThisState.add(transform);
		                }
		                // Transforms are stored in the order getVisualSelfOrChildren returns
		                // items. The restore pass relies on the same order in each state after the
		                // move.
		                itemTransformsInEachState.put(state, transformsInThisState);
		            }
		        });
		        
		        // Remember existance of all items in other states
		        final Map<IBaseMXMLItem, Set<String>> itemExistences = new HashMap<IBaseMXMLItem, Set<String>>();
		        for (IBaseMXMLItem baseItem : baseItems) {
		            // Captured before the move and written back after it, so the move cannot
		            // change which states an item exists in.
		            itemExistences.put(baseItem, baseItem.getExtantStates());
		        }
		        
		        baseModel.beginEditBatch();
		        boolean result;
		        try {
			        // The move and the restoration of existence share one edit batch on the base
			        // model.
			        result = baseModel.moveSelection(new DesignModelSelection(baseItems), null, destination);
			        
			        // Maintain original existances of all items in other states
			        for (IBaseMXMLItem baseItem : baseItems) {
		                Set<String> extantStates = itemExistences.get(baseItem);
		                baseItem.setIncludedStates(extantStates, null, false);  // must do this after the move
		            }
		        }
		        finally {
		            baseModel.endEditBatch();
		        }
		        
		        // Restore transform of all items relative to the root
		        ModelUtils.visitStates(stModel, statesToVisit, new ModelUtils.ISimpleStateVisitor() {
		            public void visit(String state) throws ModelEditException {
		                List<IComponentInstance> statefulVisualItems = ModelUtils.getVisualSelfOrChildren(getStatefulInstances(stModel, baseItems));
		                List<Transform> itemTransformsInThisState = itemTransformsInEachState.get(state);
		                
		                IGeometryHelper gh = ghc.getGeometryHelper(stModel);
		                gh.waitForUpdateComplete();
		
                        // Pairs items and saved transforms by index: the first visual item gets
                        // the first saved transform, and so on.
                        stModel.beginEditBatch();
                        try {
    		                int i = 0;
    		                for (IComponentInstance visualItem : statefulVisualItems) {
    		                    Transform transform = itemTransformsInThisState.get(i);
    		                    Transform.setTransformRelativeToRoot(visualItem, transform, ghc);
    		                    i++;
    		                }
                        }
                        finally {
                            stModel.endEditBatch();
                        }
                        
	                    // Components are fixed up and geometry waited on before the constraints,
	                    // so they are applied in the finished coordinate space.
	                    gh.fixupComponents(CollectionsUtil.filter(getStatefulInstances(stModel, baseItems),IComponentInstance.class), /* force */ true, /* full */ true);
	                    gh.waitForUpdateComplete(); // Must do the constraints below in the finished coordinate space
	                    
	                    List<IStatefulComponentInstance> statefulParentsAffected = CrossStateGeometry.getStatefulComponentInstances(stModel, layoutParentsAffected);
				    	crossStateGeometry.endOperationPerState(stModel, statefulParentsAffected, gh);
				    	
	                    // Add constraints on the wrapping container
		                if (operationType == ReparentOperation.wrap) {
		                    // Only a wrap applies constraints to the new wrapper, using the same
		                    // state's record that the items use.
		                    IComponentInstance stDestLayoutParent = (IComponentInstance)stModel.getStatefulItem(destLayoutParent);
		                    ConstraintHeuristics.applyToWrapper(stDestLayoutParent, constraintInfo.get(state), gh);
		                }
				        ConstraintHeuristics.applyToItems(statefulVisualItems, constraintInfo.get(state), gh);
		            }
		        });
		        // Finishes the cross-state batch once every visited state has been restored.
		        crossStateGeometry.ensureEndedAllStates();
		
		        // Uses the fixup overload without an item list, unlike the cross-model paths.
		        GeometryManager.fixupComponentBounds(/* force = */ false);
		        baseModel.getRoot().coalesceRedundantProperties(/* recursive = */ true);
		        return result;
	        }
	        finally {
	            // The cache is disposed before the undo transaction ends.
	            ghc.dispose();
	            ThermoUndoSystem.getInstance().endUndoTransaction();
	        }
		    }
		    // Moves one level up when the current ancestor is not an instance.
		    ancestor = ancestor.getParentItem();
		}
	}

	/**
	 * Trace: a position inside a component that is not a design layer returns that component.
	 * Inside a design layer, or inside any non-component parent, the result is
	 * ModelUtils.getLayoutParent of that parent.
	 */
	static IComponentInstance getLayoutParent(IDesignModel.IModelPosition insertionPoint) {
	    // A component holding the position lays out what goes there; a design layer's own layout parent does.
	    IMXMLItem parent = (IMXMLItem)insertionPoint.parent();
	    return parent instanceof IComponentInstance && !(parent instanceof IDesignLayer) ? (IComponentInstance)parent : ModelUtils.getLayoutParent(parent);
	}
	
	/**
	 * Trace: a null model gives false and a null state set gives true. A set holding only the
	 * viewed state gives true. A set like {viewed, other} or {other} gives false.
	 */
	private static boolean canReuseModelToVisitStates(IStatefulMXMLModel statefulModel, Set<String> statesToVisit)
	{
	    if (statefulModel == null)
	        return false;
	    if (statesToVisit == null)
	        return true;
	    String curState = ((IStatefulComponentInstance)statefulModel.getRoot()).getViewedState();
	    if (statesToVisit.size() == 1 && statesToVisit.contains(curState))
	        return true;
	    
	    return false;
	}
	/**
	 * Creates a new empty IStatefulMXMLModel with a Spark Group root.
	 */
    public static IStatefulMXMLModel createEmptyTempModel(IProject project) throws ModelEditException
    {
		// The model text is built from a prefix, a namespace and a root tag, and then parsed into
		// a model for the project.
		String tempContent = MXMLModelManipulations.createEmptyModelContent("s","library://ns.adobe.com/flex/spark","Group");
		IBaseMXMLModel tempModel = (IBaseMXMLModel)DesignModelManager.createMXMLModelFromText(tempContent, project);
		
		// Sets the new model's initial resizability to false before wrapping it in a stateful
		// model.
		ComponentsCommands.setInitialResizability(tempModel, /* no resize */ false, null);
		
		IStatefulMXMLModel statefulModel = StatefulMXMLModelFactory.getStatefulModel(tempModel);
    	return statefulModel;
	}
    
   /**
    * Maps each base item to its stateful counterpart in the given model and casts the results to
    * IInstance. The state visitors call it after each state is set.
    */
   static List<IInstance> getStatefulInstances(final IStatefulMXMLModel model, final List<IBaseMXMLItem> baseItems) {
       List<IMXMLItem> itemsInThisState = ModelUtils.getStatefulItems(model, baseItems, IMXMLItem.class);
       return CollectionsUtil.cast(itemsInThisState, IInstance.class); 
   }
    
   /**
    * Pairs source and destination items by index, so both lists must have the same size and order.
    * Sizes are aligned first over the visual self-or-children lists, and then eyeballs and
    * positions are set in one edit batch.
    */
   static void copyVisibilityAndBounds(
                       final List<? extends IInstance> sourceItems, 
                       final List<? extends IInstance> destItems, 
                       final Transform transformFromSourceToDest, 
                       final IVisibilityFilter visibilityFunction,
                       final GeometryHelperCache ghc) throws ModelEditException
   {
       assert sourceItems != null;
       assert destItems != null;
       assert transformFromSourceToDest != null;
       assert visibilityFunction != null;
       assert ghc != null;
       assert sourceItems.size() == destItems.size();
       if (destItems.isEmpty()) {
           // With assertions off, an empty destination list returns here without touching any
           // model.
           assert !destItems.isEmpty(); // shouldn't get empty items!
           return;
       }
       
       // Align sizes of the corresponding visual items
       List<IComponentInstance> sourceVisualItems = ModelUtils.getVisualSelfOrChildren(sourceItems);
       List<IComponentInstance> destVisualItems = ModelUtils.getVisualSelfOrChildren(destItems);
       // The loop runs over the destination list's length and indexes the source list with the
       // same i, so the two visual expansions must match one to one.
       for (int i=0; i<destVisualItems.size(); i++) {
           IComponentInstance sourceItem = sourceVisualItems.get(i);
           IComponentInstance destItem = destVisualItems.get(i);
           ConstraintHeuristics.alignSizeAcrossConstraintContainers(sourceItem, destItem, ghc);
       }
  
       // Copy eyeballs and align positions
       IMXMLModel model = destItems.get(0).getModel();
       model.beginEditBatch();
       try
       {
           for (int i=0; i<destItems.size(); i++) {
               IInstance sourceItem = sourceItems.get(i);
               IInstance destItem = destItems.get(i);
               // Each destination eyeball comes from the caller's filter applied to the paired
               // source's eyeball.
               DesignVisibility.setEyeball(
                       destItem, 
                       visibilityFunction.getNewEyeball(DesignVisibility.getEyeball(sourceItem)));
               Transform.alignAcrossCoordinateSpaces(
                       transformFromSourceToDest, 
                       sourceItem, 
                       destItem, 
                       ghc);
           }
       }
       finally
       {
           model.endEditBatch();
       }       
   }
   
   /**
    * Maps a source item's eyeball to the destination's; each caller supplies its own rule.
    */
   interface IVisibilityFilter {
       boolean getNewEyeball(boolean oldEyeball);
   }
   
   private static void normalizeInStates(final IStatefulMXMLModel model, GeometryHelperCache ghc, final Set<String> states) 
           throws ModelEditException
   {
       ghc.getGeometryHelper(model).normalizeGroupsInStates(states);
   }

   /**
    * Trace: with an empty state set, or one holding only the viewed state, groups are normalized
    * in the on-screen model's current state. Otherwise a clone is made, the source filter is
    * attached to it, and groups are normalized in the given states there.
    */
   private static void normalizeInStatesOnOnscreenIfPossible(
           IStatefulMXMLModel onscreenModel, 
           GeometryHelperCache ghc, 
           Set<String> states, 
           IItemFilter sourceItemFilter) throws ModelEditException
   {
       boolean useOnscreenModel = false;
       if (states.isEmpty()) {
           useOnscreenModel = true;
       }
       else if (states.size() == 1) {
           String curState = ((IStatefulComponentInstance)onscreenModel.getRoot()).getViewedState();
           if (states.contains(curState)) {
               useOnscreenModel = true;
           }
       }
       
       if (useOnscreenModel) {
           ghc.getGeometryHelper(onscreenModel).normalizeGroupsInCurrentState();
           return;
       }
       
       // We'll have to do everything off-screen.
       IStatefulMXMLModel sourceModelClone = ModelUtils.cloneStatefulModel(onscreenModel);
       ghc.addItemFilter(sourceModelClone, sourceItemFilter);
       normalizeInStates(sourceModelClone, ghc, states);
   }

   /**
    * Called once per visited state by reparentWithinModel, after constraint analysis and the
    * geometry begin, and before the transforms are recorded.
    */
   public interface IReparentItemsStateVisitor {
       void beforeReparent(List<IComponentInstance> visualItems, GeometryHelperCache ghc) throws ModelEditException;
   }

   /**
    * Called per state by replaceItemsWithInstance after newInstance is positioned and the geometry
    * has settled, and before the sources are removed.
    */
   public interface IReplaceItemsStateVisitor {
       void afterPositionInstance(List<IInstance> sourceInstances, IComponentInstance newInstance, IGeometryHelper gh);
   }

}
