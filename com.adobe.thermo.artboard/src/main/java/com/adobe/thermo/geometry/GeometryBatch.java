package com.adobe.thermo.geometry;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IStatefulMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexide.designitems.modeltree.IItemFilter;
import com.adobe.thermo.artboard.ArtBoardPart;

import java.util.List;

/**
 * State-aware constraints-aware geometry batch
 *
 * This API makes it convenient to write any code that does a state-aware
 * constraint aware item geometry operation.
 *
 */
//XXX  not enforcing that it's only used single-threaded
//XXX  not enforcing that you're not in preX/unX when you call constructures, etc.
public class GeometryBatch
{
    // ----------------------  Public Classes   ----------------------

    /**
     * All States: Operation affects all states or only current state.
     *
     *    all: modifies all states, running slowly
     *    allFast: modified all states, running fast but not constraints-aware
     *    currentOnly: modifies current state only
     *    currentFast: modifies one state only, running fast but not constraints-aware
     */
    public enum States {
        all, currentOnly, currentFast, allFast
    }

    /**
     * Fix Component Bounds: We will fix the component's bounds, so that its
     * height and width correctly wrap the current child components in the
     * artboard.
     */
    public enum FixComponentBounds {
        yes, no
    }

    /**
     * Normalize Groups: If some of the items being affected are part of a group,
     * we can normalize the groups after the operation.
     */
    public enum NormalizeGroups {
        yes, no
    }

    /**
     * Remove Item Constraints: whether the affected containers are looked up
     * with constraint removal for the passed-in items.
     */
    public enum RemoveItemConstraints {
    	yes, no;
    }

    // ----------------------  Private Classes   ----------------------

    // only one type of geometry can be active at a time.
    private enum Mode {
        none, basic, fancy
    }

    // ----------------------  Public factories   ----------------------

    /**
     * Begin a state-aware constraint-aware operation for the given model. Provide a list of the items
     * (in any state, can be merely one item in one state) that you will be modifying by the
     * geometry operation.
     *
     * @param items Optional;  If not possible to identify the affected items, pass null.
     * @param states Be specific.  What states will you modify?
     * @param cache Optional cache of geometry helpers; can be null.
     * @throws ModelEditException
     */
    public static GeometryBatch beginForStatefulItems(IStatefulMXMLModel model,
    												  List<? extends IMXMLItem> items,
                                                      States states,
                                                      GeometryHelperCache cache) throws ModelEditException
    {
        // Null items mean the affected items are unknown, so base items stay null too. The
        // constructor then takes the "unknown edits" path, and the helper gets no item filter.
        return new GeometryBatch(model, items, items==null ? null : ModelUtils.getBaseItems(items), states, cache, false);
    }

    public static GeometryBatch beginForStatefulItems(IStatefulMXMLModel model,
    												  List<? extends IMXMLItem> items,
                                                      States states,
                                                      GeometryHelperCache cache,
                                                      RemoveItemConstraints removeItemConstraints) throws ModelEditException
    {
        return new GeometryBatch(model, items, items==null ? null : ModelUtils.getBaseItems(items), states, cache,
                removeItemConstraints == RemoveItemConstraints.yes );
    }

    public static GeometryBatch beginForBaseItems(IStatefulMXMLModel model,
    		                                  	   List<? extends IBaseMXMLItem> items,
    		                                  	   States states,
    		                                  	   GeometryHelperCache cache) throws ModelEditException
	{
    	// With no stateful items, a single-state batch finds its containers from the base items
    	// via findAffectedBaseContainersForSingleStateEdit.
    	return new GeometryBatch( model, null, items, states, cache, false );
	}

    // ------------------------  Public Methods   ----------------------

    public IGeometryHelper geometryHelper() {

        // A cached helper is never stored in the geometryHelper field, so dispose() leaves it to
        // the cache's owner.
        if (geometryHelperCache != null)
            return geometryHelperCache.getGeometryHelper(statefulModel, allStates);

        if (geometryHelper == null) {
            IItemFilter filter = baseItems==null ? null : GeometryUtil.makeItemFilterForSource(baseItems);

            // An all-states batch uses an offscreen helper. Only a batch editing the currently
            // viewed state may use the onscreen surface.
            if (allStates)
                geometryHelper = GeometryManager.newOffscreenGeometryHelper( statefulModel, filter );
            else
                geometryHelper = GeometryManager.newOnscreenGeometryHelper( statefulModel, filter);
        }
        return geometryHelper;
    }

    /**
     * After adding and/or modifying a ton of items in the tree, call this to
     * to end the state-aware constraint-aware block.
     * @throws ModelEditException
     */
    public void end( NormalizeGroups makeGroupsNormalized, FixComponentBounds fixcomponentBounds ) throws ModelEditException
    {
        // dispose() runs even if normalizing or fixing bounds throws, so the helper and any
        // cross-state operation are always released.
        try {
            if ( makeGroupsNormalized == NormalizeGroups.yes ){
            	if(allStates){
            		// normalizeGroupsInAllStates may change the viewed state, so the state seen on
            		// entry is restored afterwards.
            		String beginState = ((IStatefulComponentInstance)statefulModel.getRoot()).getViewedState();
            		geometryHelper().normalizeGroupsInAllStates();
            		((IStatefulComponentInstance)statefulModel.getRoot()).setViewedState(beginState);
            	}
            	else{
            		IStatefulComponentInstance root = (IStatefulComponentInstance) statefulModel.getRoot();
            		String viewedState = root.getViewedState();
            		// A single-state batch must end in the state it began in, or in no viewed
            		// state.
            		assert( viewedState == null || viewedState.equals( originalViewedState ));
            		// Validate first, so normalization works on current layout.
            		geometryHelper().getGeometryCommander().validateNow( statefulModel.getRoot() );
            		geometryHelper().normalizeGroupsInCurrentState();
            	}
            }

            // basic pairs with beginGeometryOperation in the constructor. none (allFast) began
            // nothing. fancy began cross-state work only if some container was affected.
            if ( mode == Mode.basic )
                GeometryManager.endGeometryOperation( statefulModel );
            else if ( mode == Mode.fancy && someContainersAreAffected ){
            	geometryHelper().getGeometryCommander().validateNow( statefulModel.getRoot() );
            	if(allStates){
            		crossStateGeometry.endOperation( statefulModel, affectedContainers, null, geometryHelper() );
            		if(ManagedLayouts.containsManagedGroup(affectedContainers)){
            			// The visitor ignores its state argument. It re-resolves the stateful
            			// containers for whichever state visitStates has made current.
            			ModelUtils.visitStates( statefulModel, null, new ModelUtils.ISimpleStateVisitor(){
            				public void visit( String state ) throws ModelEditException
            				{
            					List<IStatefulComponentInstance> stAffectedContainers = CrossStateGeometry.getStatefulComponentInstances
            					                                                   (statefulModel, affectedContainers);
            					ManagedLayouts.fixupManagedGroupChildren( stAffectedContainers );
            				}
            			});
            		}
            	}
            	else{
            		crossStateGeometry.endOperationPerState( statefulModel, statefulAffectedContainers, geometryHelper() );
            		ManagedLayouts.fixupManagedGroupChildren( statefulAffectedContainers );
            	}
            }

            if ( fixcomponentBounds == FixComponentBounds.yes ){
                // When the batch's model is the one on the active artboard, validate through that
                // surface. Otherwise validate through this batch's own helper.
                IStatefulMXMLModel currentArtboardModel = (IStatefulMXMLModel)ArtBoardPart.getCurrentInstance().getActiveSurface().getMXMLModel();
                if ( statefulModel.getBaseModel() == currentArtboardModel.getBaseModel() ){
                	ArtBoardPart.getCurrentInstance().getSurfaceForModel( currentArtboardModel ).getGeometryCommander().validateNow( currentArtboardModel.getRoot() );
                    NormalizationManager.fixupComponentBounds( allStates );
                }
                else{
                	geometryHelper().getGeometryCommander().validateNow( statefulModel.getRoot() );
                    NormalizationManager.fixupComponentBounds( statefulModel );
                }
            }
        }
        finally
        {
            dispose();
        }
    }

    /**
     * The model affected by this GeometryBatch
     */
    public IStatefulMXMLModel getModel() {
        return statefulModel;
    }
    /**
     * The base model of the model affected by this GeometryBatch
     */
    public IBaseMXMLModel getBaseModel() {
        return statefulModel.getBaseModel();
    }

    // ------------------------  Private Methods   ----------------------

    private static boolean areAllBaseItems(final Iterable<?> list) {
        for(Object el : list) {
        	if( ! (el instanceof IBaseMXMLItem) )
        		return false;
        }
        return true;
    }
    
    private static boolean areAllStatefulItems(final Iterable<?> list) {
        for(Object el : list) {
        	if( ! (el instanceof IStatefulMXMLItem) )
        		return false;
        }
        return true;
    }
    
    /**
     * An empty list, or one holding only nulls, gives false.
     */
    private boolean hasNonNullEntries(final Iterable<?> list) {
        for(Object el : list)
            if (el!=null)
                return true;    // at least one entry that isn't null
        return false;
    }

    private GeometryBatch(IStatefulMXMLModel model,
    					  List<? extends IMXMLItem> statefulItems,
    					  List<? extends IBaseMXMLItem> baseItems,
                          States states,
                          GeometryHelperCache cache,
                          boolean removeItemConstraints) throws ModelEditException
    {
        assert statefulItems==null || areAllStatefulItems(statefulItems);
        assert baseItems==null || areAllBaseItems(baseItems);

        this.baseItems = baseItems;
        statefulModel = model;
        // allFast counts as all states too: it selects the offscreen helper and the all-states
        // branches in end().
        allStates = states==States.all || states==States.allFast;
        // Saved only for the single-state check in end().
        originalViewedState = ((IStatefulComponentInstance) statefulModel.getRoot()).getViewedState();
        geometryHelperCache = cache;

        // Registers the filter with the shared cache, so the cached helper covers these items too.
        if (this.baseItems!=null && geometryHelperCache!=null)
            geometryHelperCache.addItemFilter( this.statefulModel, GeometryUtil.makeItemFilterForSource(baseItems) );

        // allFast maps to none, currentFast to basic, and all or currentOnly to fancy.
        if ( states == States.allFast )
            mode = Mode.none;
        else if ( states == States.currentFast ){
            mode = Mode.basic;
            // A basic batch never builds a CrossStateGeometry, so end() skips the cross-state
            // steps.
            someContainersAreAffected = false;
            geometryHelper().getGeometryCommander().beginGeometryOperation( statefulModel, true );
        }
        else
        {
            mode = Mode.fancy;
            if (allStates) {
            	if(baseItems != null)
	                affectedContainers = CrossStateGeometry.findAffectedContainersForEdit(this.baseItems, removeItemConstraints);
            	else
            		affectedContainers = CrossStateGeometry.findAffectedContainersForUnknownEdits(statefulModel);
                // False when the list is empty or every entry is null. begin() then does nothing,
                // and end() skips the cross-state steps.
                someContainersAreAffected = hasNonNullEntries( affectedContainers );
            }
            else {
            	if(statefulItems != null)
	                statefulAffectedContainers = CrossStateGeometry.findAffectedContainersForSingleStateEdit(statefulItems, removeItemConstraints);
            	else
            		statefulAffectedContainers = CrossStateGeometry.getStatefulComponentInstances(
            				(IStatefulMXMLModel)statefulModel,
            				CrossStateGeometry.findAffectedBaseContainersForSingleStateEdit(baseItems, removeItemConstraints));
                someContainersAreAffected = hasNonNullEntries( statefulAffectedContainers );
            }

            begin();
        }
    }

    private void begin() throws ModelEditException
    {
        if ( someContainersAreAffected )
        {
            crossStateGeometry = new CrossStateGeometry();

            if (allStates)
                crossStateGeometry.beginOperation( statefulModel, affectedContainers, null, geometryHelper() );
            else
                crossStateGeometry.beginOperationPerState( statefulModel, statefulAffectedContainers, geometryHelper() );
        }
    }

    /**
     * Disposes only a helper this batch created. ensureEndedAllStates closes a cross-state
     * operation that end() did not reach.
     */
    private void dispose()
    {
        if (geometryHelper!=null)
            geometryHelper.dispose();
        if (crossStateGeometry!=null)
            crossStateGeometry.ensureEndedAllStates();
    }


    // ----------------------  Instance Vars   ----------------------

    private IStatefulMXMLModel statefulModel;

    private List<? extends IBaseMXMLItem> baseItems;

    private boolean allStates;

    private boolean someContainersAreAffected;

    private Mode mode;

    // created lazily by geometryHelper() when no cache is given
    private IGeometryHelper geometryHelper;

    // only created when some containers are affected
    private CrossStateGeometry crossStateGeometry;

    // a cache holding the geometryhelper common to this document. can be null
    private GeometryHelperCache geometryHelperCache;

    // in the all-states case
    private List<? extends IComponentInstance> affectedContainers;
    
   
    // in the single state case
    private List<? extends IStatefulComponentInstance> statefulAffectedContainers;
    
    private String originalViewedState;

}
