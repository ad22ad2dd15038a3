package com.adobe.thermo.timeline;

import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IArray;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.IBasePropertyHolder;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IEffect;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.IPropertyHolder;
import com.adobe.flexbuilder.mxmlmodel.InlineStatesEncoder;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.util.logging.GlobalLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * IEffectBar implementation for graphical filter  effects
 */
public abstract class FilterEffectBar extends CompositeEffectBar
{
    @Override
    public boolean isEquivalent(TimelineModel.IEffectBar other)
    {
        boolean result = false;
        if (other instanceof FilterEffectBar)
        {
            FilterEffectBar otherBar = (FilterEffectBar)other;
            // Virtual bars are equivalent only when both are automatic and share the same target
            // and filter instances and the same virtual effect type. A virtual bar is never
            // equivalent to a real one.
            if (isVirtual())
            {
                if (otherBar.isVirtual() && this.isAutomatic() && otherBar.isAutomatic())
                {
                    result = _target == otherBar._target && _filter == otherBar._filter &&
                                getVirtualEffectType() == otherBar.getVirtualEffectType();
                }
            }
            else
            {
                // Real bars compare their effects by identity.
                result = _effect == otherBar._effect;
            }
        }

        return result;
    }

    public IBaseMXMLItem getFilter()
    {
        return _filter;
    }

    /**
     * Rebinds _filter and _filterToConsolidate when either is no longer in its model. The
     * surviving partner is preferred. Otherwise, and only when findNewFilters is set, findFilter
     * searches for a similar filter and may return null. _filter is repaired first, so if both
     * were gone, _filterToConsolidate can end up equal to the new _filter; makeReal compares the
     * two before merging.
     */
    protected void sanitizeFilters(boolean findNewFilters)
    {
        if (_filter != null && !_filter.getModel().contains(_filter))
        {
            if (_filterToConsolidate != null && _filterToConsolidate.getModel().contains(_filterToConsolidate))
            {
                _filter = _filterToConsolidate;
            }
            else if (findNewFilters)
            {
                _filter = findFilter(_filter);
            }
        }
       
        if (_filterToConsolidate != null && !_filterToConsolidate.getModel().contains(_filterToConsolidate))
        {
            if (_filter != null && _filter.getModel().contains(_filter))
            {
                _filterToConsolidate = _filter;
            }
            else if (findNewFilters)
            {
                _filterToConsolidate = findFilter(_filterToConsolidate);
            }
        }
    }

    @Override
    protected void makeReal()
    {
        if (isVirtual())
        {
            IMXMLModel model = TimelineModel.getInstance().getMXMLModel(false);
            // All edits below form one batch, which the finally block always closes, even when an
            // edit throws.
            model.beginEditBatch();
            try
            {
                // Consolidate the two filters arrays, if each state previously had one .. a filter in the array can still refer
                // to multiple states
                consolidateFiltersArrays();

                // Consolidation can remove the state-specific filters property that held _filter,
                // so the references are repaired only after it.
                sanitizeFilters(true);

               
                // If we have two unequal filters, merge one into the other
                if (_filterToConsolidate != null && _filterToConsolidate != _filter && (_filter instanceof IBasePropertyHolder))
                {
                    // If _filterToConsolidate lives in the base filters property, merge _filter into it and use it
                    // as the filter; otherwise merge _filterToConsolidate into _filter
                    IBaseMXMLProperty filtersProperty = getFiltersProperty(_target, null);
                    // The survivor is always the filter under the base filters property, so the
                    // merged result does not live in a state-specific array.
                    if (filtersProperty.isAncestorOf(_filterToConsolidate))
                    {
                        consolidateFilters(_target, _filterToConsolidate, _filter);
                        _filter = _filterToConsolidate;
                    }
                    else
                    {
                        consolidateFilters(_target, _filter, _filterToConsolidate);
                    }

                    _filterToConsolidate = null;
                }
                super.makeReal();
            }
            catch (ModelEditException ex)
            {
                // A model edit failure is logged and the bar stays virtual if it happens before
                // super.makeReal.
                GlobalLog.log("Error creating effect", ex);
            }
            finally
            {
                model.endEditBatch();
            }
        }
    }

    @Override
    protected String getCompositeEffectTargetID()
    {
        // Null when there is no filter or its ID cannot be obtained.
        String result = null;
        if (_filter != null)
        {
            try
            {
                result = TransitionUtils.getItemID(_filter);
            }
            catch (ModelEditException e)
            {
                result = null;
            }
        }

        return result;
    }

    @Override
    protected boolean needsColorEffect()
    {
        return true;
    }

    @Override
    protected boolean needsAnimateEffect()
    {
        return true;
    }

    /**
     * Factory for IEffectBars for filter effects
     */
    protected abstract static class FilterFactory extends CompositeEffectBar.CompositeFactory
    {
        public abstract TimelineModel.IEffectBar createEffectBar(TimelineModel.ITrackListEntry parentTrack, IBaseMXMLItem filter);

        public abstract String getFilterType();

        public TimelineModel.IEffectBar createEffectBar(TimelineModel.ITrackListEntry parentTrack)
        {
            // Since we're automatically creating an effect bar, supply the first relevant filter
            IBaseMXMLItem filter = findFirstFilter(parentTrack);
            // filter is null when the track has no filter of this type.
            return createEffectBar(parentTrack, filter);
        }

        @Override
        public Collection<TimelineModel.IEffectBar> createEffectBars(TimelineModel.ITrackListEntry parentTrack, Collection<IEffect> knownEffects, String fromState, String toState)
        {
            // The result holds the real bars first, then the virtual bars whose filter is not
            // already covered.
            Collection<TimelineModel.IEffectBar> result = createEffectBars(parentTrack, knownEffects);
            Collection<TimelineModel.IEffectBar> virtualBars = createVirtualEffectBars(parentTrack, fromState, toState);
            if (result.isEmpty())
            {
                // Dragging a filter in will add a "virtual" filter effect bar, which we need to insert here
                if (virtualBars != null && !virtualBars.isEmpty())
                {
                    // Add all the virtual effects and if we just added one, make sure to remove it from the stash
                    EffectStash stash = EffectStash.getInstance(fromState, toState);
                    // The stash is only touched when there is exactly one virtual bar; with
                    // several, nothing is unstashed.
                    if (stash != null && virtualBars.size() == 1)
                    {
                        TimelineModel.IEffectBar bar = virtualBars.iterator().next();
                        stash.unstashEffect(bar, true);
                    }

                    result.addAll(virtualBars);
                }
            }
            else
            {
                if (virtualBars != null && !virtualBars.isEmpty())
                {
                    // We already have existing effect bars merge them with any virtual ones; if the virtual one
                    // references a filter already in the list, simply drop it (we're in state where "real" bars exist and
                    // "virtual" bars might be there too)
                    for (TimelineModel.IEffectBar virtualBar : virtualBars)
                    {
                        if (virtualBar instanceof FilterEffectBar)
                        {
                            FilterEffectBar virtualFilterBar = (FilterEffectBar)virtualBar;
                            // Matching is by filter identity. A duplicate virtual bar is disposed
                            // rather than just dropped.
                            TimelineModel.IEffectBar equivalentBar = findBarForFilter(result, virtualFilterBar._filter);
                            if (equivalentBar == null)
                            {
                                result.add(virtualBar);
                            }
                            else
                            {
                                virtualBar.dispose();
                            }
                        }
                        else
                        {
                            // Virtual bars of other types are always disposed when real bars
                            // exist.
                            virtualBar.dispose();
                        }
                    }

                }
            }
            return result;
        }

        /**
         * Returns the first FilterEffectBar whose filter is the same instance, or null. Other bar
         * types are skipped.
         */
        protected TimelineModel.IEffectBar findBarForFilter(Collection<TimelineModel.IEffectBar> barsToSearch, IBaseMXMLItem filter)
        {
            TimelineModel.IEffectBar result = null;
            for (TimelineModel.IEffectBar bar : barsToSearch)
            {
                if (bar instanceof FilterEffectBar == false)
                {
                    continue;
                }

                FilterEffectBar filterBar = (FilterEffectBar)bar;
                if (filterBar._filter == filter)
                {
                    result = filterBar;
                    break;
                }
            }

            return result;
        }

        protected IBaseMXMLItem getEffectTargetFilter(IEffect effect, IBaseMXMLItem trackItem)
        {
            // Returns the base item of the first effect target that lies under trackItem and is an
            // instance of this factory's filter type, or null. The type is checked on the target
            // as found, the ancestry on its base item.
            IBaseMXMLItem result = null;

            IBaseMXMLModel model = trackItem.getModel();
            List<IMXMLItem> effectTargets = effect.getTargetList(model);
            for (IMXMLItem effectTarget : effectTargets)
            {
                IBaseMXMLItem baseEffectTarget = StatefulMXMLModelFactory.getBaseItem(effectTarget);
                if (baseEffectTarget != null && trackItem.isAncestorOf(baseEffectTarget))
                {
                    // Check to see if this effect targets a filter of the correct type
                    if ((effectTarget instanceof IInstance) && ((IInstance) effectTarget).isInstanceOf(getFilterType()))
                    {
                        result = baseEffectTarget;
                        break;
                    }
                }
            }
            return result;
        }

        /**
         * Does the specified effect target a filter of the type we are looking for?
         * @param effect    Effect to check target list for
         * @param trackItem The track (base) item
         * @return true, if the effect targets a filter of the right type
         */
        protected boolean effectTargetsFilter(IEffect effect, IBaseMXMLItem trackItem)
        {
            if (getEffectTargetFilter(effect, trackItem) != null)
                return true;
            return false;
        }

        /**
         * Get the list of base instances representing filters for a given state
         * @param parentTrack   Track to look in
         * @param state         State to look for
         * @return List of filters in the requested state, or null if there are none
         */
        protected Collection<IBaseMXMLItem> getFilters(TimelineModel.ITrackListEntry parentTrack, String state)
        {
            // Stays null when nothing matches, so callers get null, never an empty list.
            List<IBaseMXMLItem> result = null;
            IBaseMXMLItem trackTarget = StatefulMXMLModelFactory.getBaseItem(parentTrack.getTarget());
            // When the state has no filters of its own, the base filters are searched, still
            // restricted to filters present in that state.
            IMXMLItem filters = getFiltersItem(trackTarget, state);
            if (filters != null)
            {
                for (IMXMLItem filter : filters.getChildren())
                {
                    if (filter.isInstanceOf(getFilterType()))
                    {
                        IBaseMXMLItem baseFilter = StatefulMXMLModelFactory.getBaseItem(filter);
                        if (baseFilter != null)
                        {
                            Set<String> baseStates = baseFilter.getExtantStates();

                            // TODO: This isn't quite safe, the filter item could have instance-level "includeIn" or
                            // "excludeFrom" attributes, which we're ignoring.  We should really check the state
                            // on the instance, not the base

                            // Does the filter exist in the state we're looking for?
                            if (baseStates != null && baseStates.contains(state))
                            {
                                if (result == null)
                                {
                                    result = new ArrayList<IBaseMXMLItem>();
                                }
                                result.add(baseFilter);
                            }
                        }
                    }
                }
            }

            return result;
        }

        /**
         * For the given filter, find a matching filter of this factory's type among the given filters
         * @param filter            Filter to match from
         * @param filtersToSearch   Filters to search for a match
         * @param fromState         From state of the transition
         * @param toState           To state of the transition
         * @return Filter that matches
         */
        protected IBaseMXMLItem findMatchingFilter(IBaseMXMLItem filter, Collection<IBaseMXMLItem> filtersToSearch,
                String fromState, String toState)
        {
            IBaseMXMLItem result = FilterEffectBar.findMatchingFilter(filter, filtersToSearch, getFilterType());
            return result;
        }

        /**
         * Find the first filter instance on the specified track
         * @param parentTrack   Track containing filter
         * @return IBaseMXMLItem for the first filter on the track, or null if there is none
         */
        private IBaseMXMLItem findFirstFilter(TimelineModel.ITrackListEntry parentTrack)
        {
            // Looks only at the base-state filters and only at component instances.
            IBaseMXMLItem result = null;

            IBaseMXMLItem trackTarget = StatefulMXMLModelFactory.getBaseItem(parentTrack.getTarget());
            IMXMLItem filters = getFiltersItem(trackTarget, null);
            if (filters != null)
            {
                for (IMXMLItem filter : filters.getChildren())
                {
                    if (filter instanceof IComponentInstance)
                    {
                        IComponentInstance filterComponent = (IComponentInstance)filter;
                        if (filterComponent.isInstanceOf(getFilterType()))
                        {
                            result = StatefulMXMLModelFactory.getBaseItem(filter);
                            break;
                        }
                    }
                }
            }
            
            return result;
        }
        
        /**
         * Get the <mx:filters> item from the specified filter host, for the specified state,
         * defaulting to the base state when no filters for the specific state exist
         * @param targetItem Item containing the <filters> child tag
         * @param forState   State in which we desire the <filters> tag, if null the base state
         * @return <filters> item
         */
        private IMXMLItem getFiltersItem(IBaseMXMLItem targetItem, String forState)
        {
            // Null when targetItem is null, when there is no filters property, or when its value
            // is not an item.
            IMXMLItem result = null;

            if (targetItem != null)
            {
                IMXMLProperty filtersProperty = getFiltersProperty(targetItem, forState);
                if (filtersProperty != null)
                {
                    Object filtersValue = filtersProperty.getValue();
                    if (filtersValue instanceof IMXMLItem)
                    {
                        result = (IMXMLItem)filtersValue;
                    }
                }
            }

            return result;
        }
    }

    /**
     * Attempt to find a filter in every state similar to the given one
     * @param filter Filter to match
     * @return Matching filter, or null, if none exist
     */
    private IBaseMXMLItem findFilter(IBaseMXMLItem filter)
    {
        // Used for a filter that is no longer in the model. Searches the target's base filters
        // array for an item that exists in at least all of the filter's states and whose values
        // agree for every string-valued property of the filter. Non-string values are not
        // compared. The first such item is returned.
        IBaseMXMLItem result = null;

        // Search the base filters array of the target for a similar filter
        IArray filtersArray = getFiltersArray((IPropertyHolder)_target, null);
        if (filtersArray == null)
        {
            return result;
        }
        Set<String> filterStates = filter.getExtantStates();

        for (IMXMLItem item : filtersArray)
        {
            // For every item, does it have the same states and properties?  If so, use that item as the filter
            IBaseMXMLItem baseItem = StatefulMXMLModelFactory.getBaseItem(item);
            Set<String> itemStates = baseItem.getExtantStates();
            // A candidate may have extra states but must cover all of the filter's states.
            if (itemStates.containsAll(filterStates) && baseItem instanceof IPropertyHolder)
            {
                boolean matches = true;
                for (IMXMLItem child : filter.getChildren())
                {
                    if (child instanceof IMXMLProperty)
                    {
                        IMXMLProperty childProperty = (IMXMLProperty)child;
                        IBaseMXMLProperty baseChildProperty = (IBaseMXMLProperty) StatefulMXMLModelFactory.getBaseItem(childProperty);
                        Object propertyValue = childProperty.getValue();

                        // Only examine string-valued properties
                        if (propertyValue instanceof String)
                        {
                            String propertyName = childProperty.getPropertyName();
                            String stateName = baseChildProperty.getState();
                            IMXMLProperty itemProperty = null;
                            // A property set for one state is compared with the candidate's value
                            // for that state, falling back to the candidate's stateless value.
                            if (stateName != null)
                            {
                                String statePropName = InlineStatesEncoder.getStateSpecificPropertyName(propertyName, stateName);
                                itemProperty = ((IPropertyHolder) baseItem).getProperty(statePropName);
                                if (itemProperty == null)
                                {
                                    itemProperty = ((IPropertyHolder) baseItem).getProperty(propertyName);
                                }

                                if (itemProperty != null)
                                {
                                    // Matching, stateful property
                                    Object itemPropertyValue = itemProperty.getValue();
                                    if (!propertyValue.equals(itemPropertyValue))
                                    {
                                        // Property value differs, no match
                                        matches = false;
                                    }
                                }
                                else
                                {
                                    // A stateful property exists in one filter, but not in the other, that is a mismatch
                                    matches = false;
                                }
                            }
                            else
                            {
                                // A stateless property must match in every one of the filter's
                                // states, using the candidate's state-specific value where it has
                                // one.
                                IMXMLProperty statelessItemProperty = ((IPropertyHolder) baseItem).getProperty(propertyName);
                                
                                // Matching, stateless property
                                for (String state : filterStates)
                                {
                                    String statePropName = InlineStatesEncoder.getStateSpecificPropertyName(propertyName, state);
                                    itemProperty = ((IPropertyHolder) baseItem).getProperty(statePropName);
                                    if (itemProperty == null)
                                    {
                                        itemProperty = statelessItemProperty;
                                    }
                                    if (itemProperty == null)
                                    {
                                        // The property doesn't exist for this state, so no match
                                        matches = false;
                                        break;
                                    }

                                    // Compare the properties
                                    Object itemPropertyValue = itemProperty.getValue();
                                    if (!propertyValue.equals(itemPropertyValue))
                                    {
                                        // Property values differ, no match
                                        matches = false;
                                        break;
                                    }
                                }

                                // This break leaves the loop over the filter's children, ending
                                // the comparison for this candidate.
                                if (!matches)
                                {
                                    // No need to continue the current loop
                                    break;
                                }
                            }

                        }
                    }
                }

                if (matches)
                {
                    result = baseItem;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Update all targets for the given filter
     * @param oldID ID of the filter being updated
     * @param newID New ID for the filter
     */
    private void updateTargetProperties(final String oldID, final String newID)
    {
        // Walks the whole model and rewrites every effect that names oldID. Failures are logged
        // per effect, and the walk continues.
        IMXMLModel model = TimelineModel.getInstance().getMXMLModel(true);
        if (model != null)
        {
            model.visit(new IDesignModel.IDesignModelVisitor()
            {
                public void postVisit(IDesignItem item)
                {
                    // Nothing to do after visiting
                }

                public void preVisit(IDesignItem item)
                {
                    try
                    {
                        if (item instanceof IEffect)
                        {
                            IEffect effect = (IEffect)item;
                            if (effect.hasTarget(oldID))
                            {
                                String targets = effect.getTargets();
                                if (targets != null)
                                {
                                    StringBuilder targetsBuilder = new StringBuilder();
                                    List<String> targetList = effect.getEffectTargetList();
                                    // Only the first occurrence of oldID is removed, and newID
                                    // goes to the end. Example: targets a and oldID become "{[a,
                                    // newID]}".
                                    targetList.remove(oldID);
                                    targetList.add(newID);
                                    for (String id : targetList)
                                    {
                                        if (targetsBuilder.length() != 0)
                                        {
                                            targetsBuilder.append(", ");
                                        }

                                        targetsBuilder.append(id);
                                    }

                                    if (targetsBuilder.length() > 0)
                                    {
                                        targetsBuilder.insert(0, "{[");
                                        targetsBuilder.append("]}");
                                        effect.setTargets(targetsBuilder.toString());
                                    }
                                }
                                else
                                {
                                    // An effect with no targets list had a single target, which
                                    // becomes a binding to newID.
                                    effect.setTarget("{" + newID + "}");
                                }
                            }
                        }
                    }
                    catch (ModelEditException ex)
                    {
                        GlobalLog.log("Error updating effect target", ex);
                    }
                }

            });
        }
    }

    /**
     * Consolidate filterB into filterA across states, removing filterB
     * @param target  Item the filters belong to
     * @param filterA Filter in initial consolidated state
     * @param filterB Filter to consolidate in
     */
    private void consolidateFilters(IBaseMXMLItem target, IBaseMXMLItem filterA, IBaseMXMLItem filterB)
            throws ModelEditException
    {
        // Consolidate differing filter data from filterable item to the filter in the initial state
        // TODO: Need a "remove states" method in model.statemodel
        IBasePropertyHolder destination = (IBasePropertyHolder) filterA;
        // filterB is removed at the end, so callers must not use it after this returns.
        Set<String> aStates = filterA.getExtantStates();
        Set<String> bStates = filterB.getExtantStates();
        // filterA must exist in at least one state, or this throws NoSuchElementException. With
        // several states, the one used depends on the set's iteration order.
        String fromState = aStates.iterator().next();

        // If filterA has no id but filterB does, use filterB's, to inherit effect targets
        String aID = filterA.getID();
        String bID = filterB.getID();
        if (aID == null && bID != null)
        {
            filterA.setID(bID);
            aID = bID;
            bID = null;
        }

        // Makes filterA present in all of filterB's states, copying from fromState, before
        // filterB's values are written.
        destination.shareToStates(fromState, bStates, null);

        // Copy over the attributes of B to A
        for (IMXMLItem childItem : filterB.getChildren())
        {
            if (childItem instanceof IMXMLProperty)
            {
                IMXMLProperty childProperty = (IMXMLProperty) childItem;
                String childPropertyName = childProperty.getPropertyName();

                // The includeIn, excludeFrom and id attributes of filter B are not copied into filter A
                if ("includeIn".equals(childPropertyName) || "excludeFrom".equals(childPropertyName) || "id".equals(childPropertyName))
                {
                    continue;
                }

                IBaseMXMLProperty baseProperty = (IBaseMXMLProperty) StatefulMXMLModelFactory.getBaseItem(childProperty);
                String propertyState = baseProperty.getState();
                // TODO: Wrap these in BreadcrumbCommand, if needed; they might be redundant since the
                // shareToStates call above may have done some work undoably
                if (propertyState == null)
                {
                    // A stateless value from B becomes A's base value only if A has none.
                    // Otherwise it is written as a state-specific override for each of B's states,
                    // so A keeps its own value in its own states. Example: A has blurX 4, B has
                    // blurX 8 and lives in state s2. A keeps 4 and gets an s2-specific blurX of 8.
                    if (destination.getProperty(childPropertyName) == null)
                    {
                        destination.setProperty(childPropertyName, childProperty.getStringValue());
                    }
                    else
                    {
                        // The receiving item already has the property; set it statefully for each of B's states
                        for (String state : bStates)
                        {
                            String childPropertyNameForState = InlineStatesEncoder.getStateSpecificPropertyName(childPropertyName, state);
                            destination.setProperty(childPropertyNameForState, childProperty.getStringValue());
                        }
                    }
                }
                else
                {
                    // A state-specific property of B is copied under its full encoded name,
                    // unchanged.
                    String childPropertyNameForState = childProperty.getName().getName();
                    destination.setProperty(childPropertyNameForState, childProperty.getStringValue());
                }
            }
        }

        // If bID is still non-null here, aID is non-null as well, so effects that target B are
        // always retargeted to a real ID.
        if (bID != null)
        {
            updateTargetProperties(bID, aID);
        }

        // B is removed only after its properties and the effect targets naming it have moved to A.
        filterB.remove();
        filterA.coalesceRedundantProperties(true);
        
        if (target != null)
        {
            StateDeltaModel deltaModel = TimelineModel.getInstance().getDeltaModel(target.getModel());
            if (deltaModel != null)
            {
                deltaModel.updateTrackDelta(target);
            }
        }
    }


    /**
     * Does the specified filter have an inner variant?
     * @param filter Filter to check
     * @return true, if the filter is a drop shadow or glow filter
     */
    protected static boolean hasInner(IBaseMXMLItem filter)
    {
        // Only spark DropShadowFilter and GlowFilter have an inner variant; null yields false.
        if (filter != null && (filter.isInstanceOf("spark.filters.DropShadowFilter") || filter.isInstanceOf("spark.filters.GlowFilter")))
            return true;
        return false;
    }
    /**
     * Is the specified filter an inner filter?
     * @param filter Filter to check
     * @return true, if the filter explicitly claims to be an inner filter
     */
    protected static boolean isInner(IBaseMXMLItem filter, String forState)
    {
        // Is the given filter an inner filter?
        boolean result = false;
        // A filter that is not a property holder is never inner. Example: inner "true" with an
        // override "false" for state s2 gives false in s2 and true in every other state.
        if (filter instanceof IPropertyHolder)
        {
            String innerProperty = ((IPropertyHolder) filter).getPropertyStringValue("inner");
            result = "true".equals(innerProperty);
            
            // A state-specific inner value overrides the stateless one
            if (forState != null)
            {
                String statePropertyName = InlineStatesEncoder.getStateSpecificPropertyName("inner", forState);
                String stateProperty = ((IPropertyHolder) filter).getPropertyStringValue(statePropertyName);
                if (stateProperty != null)
                {
                    result = "true".equals(stateProperty);
                }
            }
            
        }

        return result;
    }

    /**
     * Check that the inner variants of one filter match the inner variants of another
     * @param filter                First filter
     * @param filterStates          States that the first filter is used in
     * @param potentialMatch        Second filter
     * @param potentialMatchStates  States that the second filter is used in
     * @return true, if the filters use the same inner variant across their respective states
     */
    private static boolean innerVariantsMatch(IBaseMXMLItem filter, Set<String> filterStates,
            IBaseMXMLItem potentialMatch, Set<String> potentialMatchStates)
    {
        // False when either state set is empty. The filter's first state sets the reference
        // variant, and every state of both filters must agree with it.
        boolean result = false;

        if (potentialMatchStates != null && !filterStates.isEmpty() && !potentialMatchStates.isEmpty())
        {
            boolean inner = isInner(filter, filterStates.iterator().next());
            result = true;
            
            // All states of the first filter must use the same inner variant
            for (String state : filterStates)
            {
                if (inner != isInner(filter, state))
                {
                    result = false;
                    break;
                }
            }

            if (result)
            {
                // Every state of the second filter must use that same inner variant, too
                for (String state : potentialMatchStates)
                {
                    if (inner != isInner(potentialMatch, state))
                    {
                        result = false;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Static version of filter matching (can be shared with the consolidation code)
     * @param filter            Filter to match
     * @param filtersToSearch   Filters to search for a match
     * @param filterType        Class name of the filter type to match
     * @return Matching filter, or null if none is found
     */
    protected static IBaseMXMLItem findMatchingFilter(IBaseMXMLItem filter, Collection<IBaseMXMLItem> filtersToSearch, String filterType)
    {
        // The identity pass runs over the whole collection before the fuzzy pass, so an exact hit
        // always wins over a positional match.
        IBaseMXMLItem result = null;

        // TODO: Would be nice to promote us matching based on effect target, too; for instance, if
        // we're transitioning an advanced dataGrid skin part, the effect will probably be targeting
        // it ... if we somehow tie the filter to the target, that may impact matching
        for (IBaseMXMLItem potentialMatch : filtersToSearch)
        {
            // Is it exactly the filter item we're looking for? Most common case
            if (filter == potentialMatch)
            {
                result = potentialMatch;
                break;
            }
        }

        if (result == null)
        {
            // No direct match; now the real work starts
            // Is there an existing filter instance in some "similar" state?  For example, moving to
            // another state that has a more specific dropShadow.verticalOffset
            Set<String> filterStates = filter.getExtantStates();
            // Only filters with an inner variant also require the inner flag to agree across
            // states.
            boolean hasInnerVariant = hasInner(filter);
            // Without extant states no fuzzy match is attempted and null is returned.
            if (filterStates != null)
            {
                // How many filters of this type did the original effect "skip"?  This let's
                // us match, say the third drop shadow in one state to the third one in another
                int filterIndex = 0;
                // Counts same-typed siblings that come before the filter in its parent array,
                // comparing base items. If the filter is not found among them, every same-typed
                // sibling is counted. A parent that is not an IArray leaves the index at 0.
                IBaseMXMLItem filterParent = filter.getParent();
                if (filterParent instanceof IArray)
                {
                    IArray parentArray = (IArray)filterParent;
                    Iterator<IMXMLItem> iterator = parentArray.iterator();
                    while (iterator.hasNext())
                    {
                        IBaseMXMLItem sibling = StatefulMXMLModelFactory.getBaseItem(iterator.next());
                        if (sibling.equals(filter))
                        {
                            // Done enumerating all previous siblings
                            break;
                        }
                        else if (sibling.isInstanceOf(filterType))
                        {
                            filterIndex++;
                        }
                    }
                }

                // Now find matching filters
                for (IBaseMXMLItem potentialMatch : filtersToSearch)
                {
                    if (potentialMatch.isInstanceOf(filterType))
                    {
                        // Only filters that don't share any states with us are acceptable
                        Set<String> potentialMatchStates = potentialMatch.getExtantStates();
                        boolean containsAnyMatches = false;
                        if (potentialMatchStates != null)
                        {
                            // Does the filter appear in any of the potential match's states?  If so,
                            // it can't be a match
                            for (String state : filterStates)
                            {
                                if (potentialMatchStates.contains(state))
                                {
                                    containsAnyMatches = true;
                                    break;
                                }
                            }
                        }

                        // OK, we have a potential match; is it the filterIndex'th of that type?
                        if (!containsAnyMatches && (!hasInnerVariant ||
                                innerVariantsMatch(filter, filterStates, potentialMatch, potentialMatchStates)))
                        {
                            result = potentialMatch;
                            // filterIndex counts down across every candidate of the filter type,
                            // accepted or not, so the pick is positional among same-typed
                            // candidates. Example: the filter is the third drop shadow in its
                            // array (filterIndex 2) and the candidates are D0 (shares a state), D1
                            // and D2. D0 brings the index to 1. D1 is kept but the index is still
                            // 1, so the loop goes on and the index becomes 0. D2 is then kept with
                            // index 0 and wins. If the candidates run out first, the last
                            // acceptable one is returned.
                            if (filterIndex <= 0)
                            {
                                // This is the one
                                break;
                            }
                        }

                        // Every filter of this type counts toward the index
                        filterIndex--;
                    }
                }

            }
        }
        
        return result;
    }

    /**
     * Static version of consolidate filter arrays, which can be shared by the timeline and model
     * @param targetArray       Target array that other filters should be consolidated into
     * @param state             State that the filters in targetArray are set to
     * @param extantStates      The states that the target is acting in
     * @param sourceArray       Source filter array
     * @throws ModelEditException 
     */
    protected static void consolidateFiltersArray(IArray targetArray, String state, Set<String> extantStates, IArray sourceArray) throws ModelEditException
    {
        Iterator<IMXMLItem> sourceIterator = sourceArray.iterator();
        Iterator<IMXMLItem> targetIterator = targetArray.iterator();

        // Targets are captured as base items before any insertion, so filters appended below are
        // never candidates for later sources.
        List<IBaseMXMLItem> baseTargets = new ArrayList<IBaseMXMLItem>(targetArray.size());
        List<IMXMLItem> orphanSources = new ArrayList<IMXMLItem>();
        while (targetIterator.hasNext())
        {
            baseTargets.add(StatefulMXMLModelFactory.getBaseItem(targetIterator.next()));
        }

        while (sourceIterator.hasNext())
        {
            IMXMLItem sourceItem = sourceIterator.next();
            // Source items that are not instances are skipped entirely.
            if (sourceItem instanceof IInstance)
            {
                String filterType = ((IInstance) sourceItem).getAsClass();
                IBaseMXMLItem sourceBaseItem = StatefulMXMLModelFactory.getBaseItem(sourceItem);
                // Matching uses the source's own class, so a source merges only into a filter of
                // that class.
                IBaseMXMLItem targetItem = findMatchingFilter(sourceBaseItem, baseTargets, filterType);
                if (targetItem != null && targetItem instanceof IBasePropertyHolder)
                {
                    // Copy the source data for the state over to the matching item
                    consolidateItems((IBasePropertyHolder)targetItem, state,
                            extantStates, sourceItem);

                    // Clean up any unnecessary declarations in the destination
                    targetItem.coalesceRedundantProperties(false);
                }
                else
                {
                    // Unmatched sources are only collected here; they are inserted after all
                    // matching is done.
                    orphanSources.add(sourceItem);
                }
            }
        }

        // Insert all filters we couldn't "unify" at the end of the filters array
        if (!orphanSources.isEmpty())
        {
            for (IMXMLItem sourceItem : orphanSources)
            {
                if (sourceItem instanceof IInstance)
                {
                    IDesignModel.IModelPosition insertAt = targetArray.getInsertionPosition(3);
                    IInstance sourceInstance = (IInstance)sourceItem;
                        IInstance newItem = targetArray.newInstance(sourceInstance.getAsClass(), insertAt);
                        IBaseMXMLItem baseNewItem = StatefulMXMLModelFactory.getBaseItem(newItem);
                    if (baseNewItem instanceof IBasePropertyHolder)
                    {
                        // Copy the data for from state over to the inserted item
                        IBaseMXMLItem sourceBaseItem = StatefulMXMLModelFactory.getBaseItem(sourceItem);
                        consolidateItems((IBasePropertyHolder)baseNewItem,
                                state, extantStates, sourceItem);
                        // The inserted filter takes the source filter's extant states, relative to
                        // extantStates.
                        baseNewItem.setIncludedStates(sourceBaseItem.getExtantStates(), extantStates, false);
                        baseNewItem.coalesceRedundantProperties(false);
                    }
                }
            }
        }
    }

    /**
     * Take two active filters arrays and consolidate one with the other so that only
     * one filters array will be used
     * @throws ModelEditException
     */
    private void consolidateFiltersArrays() throws ModelEditException
    {
        // Take two active filters arrays and consolidate one with the other so that only
        // one filters array will be used
        IBaseMXMLProperty filtersProperty = getFiltersProperty(_target, null);
        IArray filtersArray = getFiltersArray((IPropertyHolder)_target, null);
        boolean didConsolidate = false;

        // If there are stateful filters, combine the to and from states, pushing the new <filters>
        // up to the base state (removing the state-specific ones)
        if (filtersProperty == null)
        {
            // Find the parent property, in case of states/CS
            IBaseMXMLProperty fromEntriesProperty = null;
            // With no base filters property, the property enclosing _filter is found by walking up
            // its parents. Without _filter nothing is pushed and the step below is skipped.
            if (_filter != null)
            {
                IMXMLItem parent = _filter.getParent();
                while (parent != null && (parent instanceof IMXMLProperty == false))
                {
                    parent = parent.getParent();
                }

                if (parent != null)
                {
                    fromEntriesProperty = (IBaseMXMLProperty) StatefulMXMLModelFactory.getBaseItem(parent);
                }
            }

            if (fromEntriesProperty != null)
            {
                // Migrate the <filters> up to the default state
                // TODO: Eventually only do this if there's a "real" <filters> in the state pushed up to base
                // TODO: Eventually this should all be contained in the model somehow, to reduce redundant state declarations
                Set<String> fromExtantStates = fromEntriesProperty.getExtantStates();
                // The states are read before the push, because the push turns the property into
                // the base value; the property and array are fetched again afterwards.
                fromEntriesProperty.pushToDefaultValue();
                didConsolidate = true;

                // Include the pushed-up filters in the states the original property existed in
                filtersProperty = getFiltersProperty(_target, null);
                filtersArray = getFiltersArray((IPropertyHolder)_target, null);
                for (IMXMLItem item : filtersArray)
                {
                    IBaseMXMLItem baseItem = StatefulMXMLModelFactory.getBaseItem(item);
                    baseItem.setIncludedStates(fromExtantStates, _target.getExtantStates(), false);
                }
            }
        }


        if (filtersArray != null)
        {
            IBaseMXMLProperty fromFiltersProperty = getFiltersProperty(_target, getFromState());
            IBaseMXMLProperty toFiltersProperty = getFiltersProperty(_target, getToState());
            // getFiltersProperty falls back to the base property, so this identity check skips
            // states that have no filters of their own.
            if (fromFiltersProperty != null && fromFiltersProperty != filtersProperty)
            {
                // Merge everything in the from state into the base state
                IArray fromFiltersArray = getFiltersArray((IPropertyHolder)_target, getFromState());
                consolidateFiltersArray(filtersArray, getFromState(), _target.getExtantStates(), fromFiltersArray);

                // The state-specific filters property is no longer needed
                fromFiltersProperty.remove();
                didConsolidate = true;
            }

            if (toFiltersProperty != null && toFiltersProperty != filtersProperty)
            {
                // Merge everything in the to state into the base state
                IArray toFiltersArray = getFiltersArray((IPropertyHolder)_target, getToState());
                consolidateFiltersArray(filtersArray, getToState(), _target.getExtantStates(), toFiltersArray);

                // The state-specific filters property is no longer needed
                toFiltersProperty.remove();
                didConsolidate = true;
            }
        }

        if (didConsolidate)
        {
            // Refresh the track's state delta after consolidation
            StateDeltaModel deltaModel = TimelineModel.getInstance().getDeltaModel(_target.getModel());
            if (deltaModel != null)
            {
                deltaModel.updateTrackDelta(_target);
            }

            // The per-state filters were already merged here, so makeReal must not merge
            // _filterToConsolidate again. sanitizeFilters, which runs next in makeReal, rebinds
            // _filter if consolidation removed it.
            _filterToConsolidate = null;
        }
    }

    /**
     * Helper method to get the &lt;filters&gt; array accessor of a property holder for a given state
     * TODO: This can be promoted to the model's state support/dynamic delta API at some point
     *
     * @param item   Item to get the filters property from
     * @param forState State that we desire to target, defaulting to the base state if no specific one exists
     * @return IArray for the desired state, base state, or null if unavailable
     */
    private static IArray getFiltersArray(IPropertyHolder item, String forState)
    {
        // Prefers the filters property specific to forState, then the base one. Returns null if
        // neither exists.
        IArray result = null;
        if (forState != null)
        {
            String statefulPropertyName = InlineStatesEncoder.getStateSpecificPropertyName("filters", forState);
            if (item.getProperty(statefulPropertyName) != null)
            {
                result = item.getArrayAccessor(statefulPropertyName);
            }
        }
        if (result == null && item.getProperty("filters") != null)
        {
            result = item.getArrayAccessor("filters");
        }

        return result;
    }

    /**
     * Helper method to get the &lt;filters&gt; property of a property holder for a given state
     * TODO: This can be promoted to the model's state support/dynamic delta API at some point
     * @param item   Item to get the filters property from
     * @param forState State that we desire to target, defaulting to the base state if no specific one exists
     * @return IBaseMXMLProperty for the desired state, base state, or null if unavailable
     */
    private static IBaseMXMLProperty getFiltersProperty(IBaseMXMLItem item, String forState)
    {
        // Same fallback as getFiltersArray: the state-specific property first, then the base
        // property, else null.
        IBaseMXMLProperty result = getPropertyForState(item, "filters", forState);
        if (result == null)
        {
            result = getPropertyForState(item, "filters", null);
        }

        return result;
    }

    /**
     * Root instance of filter being animated; there can be multiple instances in a single state e.g.
     * two drop shadows where neither is named
     */
    protected IBaseMXMLItem _filter = null;

    /**
     * Lets another filter be consolidated into filter when we actually make this bar a real
     * one.  Used for cases where the from & to states each have their own filter properties which
     * should be consolidated, or when an automatic effect bar must reuse an existing filter (if one
     * exists)
     */
    protected IBaseMXMLItem _filterToConsolidate = null;

    protected FilterEffectBar(TimelineModel.ITrackListEntry parent, IBaseMXMLItem fromFilter, IBaseMXMLItem toFilter, IEffect effect)
    {
        // Both filter fields are set before initEffectBarInfo runs.
        super(parent, effect);
        _filter = fromFilter;
        _filterToConsolidate = toFilter;
        // This keeps makeReal from merging a filter into itself.
        if (_filterToConsolidate == _filter)
        {
            // If the two are the same, no need to consolidate
            _filterToConsolidate = null;
        }

        // Examine underlying effect
        initEffectBarInfo(false);
    }

    protected FilterEffectBar(TimelineModel.ITrackListEntry parent, IBaseMXMLItem fromFilter, IBaseMXMLItem toFilter, String fromState, String toState)
    {
        super(parent, fromState, toState);
        _filter = fromFilter;
        _filterToConsolidate = toFilter;
        if (_filterToConsolidate == _filter)
        {
            // If the two are the same, no need to consolidate
            _filterToConsolidate = null;
        }

        // Examine underlying effect
        initEffectBarInfo(true);
    }
}
