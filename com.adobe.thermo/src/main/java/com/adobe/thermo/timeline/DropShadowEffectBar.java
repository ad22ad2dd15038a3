/*
 * Models a drop-shadow (or inner-shadow) filter animation as a bar on the timeline. The nested
 * factory builds bars in three ways: it creates a new Parallel effect with child animate effects,
 * it wraps existing Parallel effects that target a filter, or it makes virtual bars when matching
 * filters differ between two states. The bar decides whether it needs an effect by comparing the
 * shadow's color and six numeric properties across states, using the shared `needsDropShadow`
 * path. It also maps each From/To effect property to the filter property it drives and to the
 * animate effect's `valueFrom` or `valueTo`, and it describes the value range of each property for
 * the property editor.
 */
package com.adobe.thermo.timeline;

import com.adobe.flexbuilder.codemodel.common.ITypeConstants;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IArray;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IEffect;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IPropertyHolder;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.fcproject.FCPropertiesInfo;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.propertiespanel.PropertyInfo;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Timeline bar for a drop-shadow filter whose label and virtual effect type switch to inner shadow
 * when the filter is inner in the from state.
 */
public class DropShadowEffectBar extends FilterEffectBar
{
    // Constants for property names
    public static final String distanceFrom = "distanceFrom";
    /**
     * Each numeric filter property has a From/To pair of effect property names, used as keys in
     * the editor property map and the animate property set.
     */
    public static final String distanceTo = "distanceTo";
    public static final String blurXFrom = "blurXFrom";
    public static final String blurXTo = "blurXTo";
    public static final String blurYFrom = "blurYFrom";
    public static final String blurYTo = "blurYTo";
    public static final String strengthFrom = "strengthFrom";
    public static final String strengthTo = "strengthTo";
    
    /**
     * Starts from the drop shadow label and swaps to the inner shadow label only when a filter is
     * set and it is inner in the from state; `forPI` does not affect the result.
     */
    public String getFriendlyName(boolean forPI)
    {
        String result = ThermoMessages.getString("TimelineEffectBars.dropShadow");
        if (_filter != null && isInnerShadow(_filter, getFromState()))
        {
            result = ThermoMessages.getString("TimelineEffectBars.innerShadow");
        }
        return result;
    }
    
    public String getEditorID()
    {
        return "DropShadow";
    }

    public TimelineModel.IEffectBarFactory getFactory()
    {
        return DropShadowFactory.getInstance();
    }
    
    /**
     * Inserts one `SimpleMotionPath` into the animate effect's `motionPaths` array for each
     * numeric shadow property: alpha, angle, blurX, blurY, distance and strength. Color gets no
     * motion path here. The insertion position is prepared once, before the six inserts.
     */
    protected void makeRealAnimateMotionPaths(IEffect animateEffect) throws ModelEditException
    {
        IArray motionPathsArray = animateEffect.getArrayAccessor("motionPaths");
        IPropertyHolder newMotionPath = null;
        
        // We add a motion path per property we want animated
        motionPathsArray.makeInsertionPosition();

        newMotionPath = (IPropertyHolder)motionPathsArray.newInstance("spark.effects.animation.SimpleMotionPath", null /*no default*/, 1);
        newMotionPath.setProperty("property", "alpha");
        newMotionPath = (IPropertyHolder)motionPathsArray.newInstance("spark.effects.animation.SimpleMotionPath", null /*no default*/, 1);
        newMotionPath.setProperty("property", "angle");
        newMotionPath = (IPropertyHolder)motionPathsArray.newInstance("spark.effects.animation.SimpleMotionPath", null /*no default*/, 1);
        newMotionPath.setProperty("property", "blurX");
        newMotionPath = (IPropertyHolder)motionPathsArray.newInstance("spark.effects.animation.SimpleMotionPath", null /*no default*/, 1);
        newMotionPath.setProperty("property", "blurY");
        newMotionPath = (IPropertyHolder)motionPathsArray.newInstance("spark.effects.animation.SimpleMotionPath", null /*no default*/, 1);
        newMotionPath.setProperty("property", "distance");
        newMotionPath = (IPropertyHolder)motionPathsArray.newInstance("spark.effects.animation.SimpleMotionPath", null /*no default*/, 1);
        newMotionPath.setProperty("property", "strength");
    }
    
    /**
     * Sanitizes the filters first so that `_filter` and `_filterToConsolidate` are current before
     * they are compared. A manual sibling alone is enough in a transition; otherwise the shadow
     * must change between the states, compared against the consolidation filter if one exists,
     * else against `_filter` itself.
     */
    @Override
    protected boolean effectNeeded()
    {
        sanitizeFilters(false);
        // Needed for transitions with a manual sibling, or when the shadow changes between the states
        if (_target != null && isTransitionEffect() && (hasManualSibling()
                || needsDropShadow(_target, _filter, _filterToConsolidate != null ? _filterToConsolidate : _filter, getFromState(), getToState())))
        {
            return true;
        }
        return false;
    }
    
    /**
     * Builds drop-shadow bars for a track and matches from-state filters to to-state filters of
     * the same kind.
     */
    protected static class DropShadowFactory extends FilterFactory
    {
        public static Factory getInstance()
        {
            return _instance;
        }
        
        public String getFilterType()
        {
            return "spark.filters.DropShadowFilter";
        }
        
        /**
         * Returns null for a null filter. All model edits run inside one edit batch, and the
         * finally block always ends it, even when a `ModelEditException` is logged. A new bar gets
         * a 500 duration and child effects, and its color effect, if present, starts at black.
         */
        public TimelineModel.IEffectBar createEffectBar(TimelineModel.ITrackListEntry parentTrack, IBaseMXMLItem filter)
        {
            DropShadowEffectBar result = null;
            if (filter != null)
            {
                // Create the parallel effect that holds the animate/animate color effects
                IMXMLModel model = TimelineModel.getInstance().getMXMLModel(false);
                model.beginEditBatch();
                try
                {
                    // The Parallel effect is the container for the child animate and color
                    // effects; without it no bar is made and null is returned.
                    IEffect parallelEffect = createEffect(parentTrack, "mx.effects.Parallel");
                    if (parallelEffect != null)
                    {
                        result = new DropShadowEffectBar(parentTrack, filter, null/*no toFilter*/, parallelEffect);
                        if (result != null)
                        {
                            IEffect animateColorEffect = null;
                            result.makeRealChildEffects();
                            result.setDuration(500);
                            if ( (animateColorEffect = result.getChildEffectForProperty("colorTo")) != null)
                            {
                                // Default to black
                                animateColorEffect.setProperty("colorTo", "#000000");
                            }
                        }
                    }
                }
                catch(ModelEditException ex)
                {
                    GlobalLog.log("Error creating drop shadow effect", ex);
                }
                finally
                {
                    model.endEditBatch();
                }
            }
            return result;
        }

        /**
         * Only Parallel effects are treated as drop-shadow bars, and only when a target filter can
         * be resolved for them. An empty input gives an empty set, not null.
         */
        public Collection<TimelineModel.IEffectBar> createEffectBars(TimelineModel.ITrackListEntry parentTrack, Collection<IEffect> knownEffects)
        {
            Set<TimelineModel.IEffectBar> result = new HashSet<TimelineModel.IEffectBar>();
            
            // Resolves the track's target to its base item once, so every effect is checked
            // against the same item.
            IBaseMXMLItem target = StatefulMXMLModelFactory.getBaseItem(parentTrack.getTarget());
            for (IEffect effect : knownEffects)
            {
                // We currently create a parallel effect to hold the animate/animate color effects
                // This needs to be updated if we ever simplify that to a single effect
                if ("mx.effects.Parallel".equals(effect.getAsClass()))
                {
                    IBaseMXMLItem filter = getEffectTargetFilter(effect, target);
                    if (filter != null)
                    {
                        result.add(new DropShadowEffectBar(parentTrack, filter, null/*no toFilter*/, effect));
                    }
                }
            }
            
            return result;
        }
        
        /**
         * Returns null, not an empty set, when no pair of filters needs a bar. Each from-state
         * filter is paired with at most one to-state filter that needs a shadow animation.
         */
        protected Collection<TimelineModel.IEffectBar> createVirtualEffectBars(TimelineModel.ITrackListEntry parentTrack, String fromState, String toState)
        {
            Set<TimelineModel.IEffectBar> result = null;
            // Do we need drop shadow effect bars for this filter?  This is true if the filter exists in
            // both states, and it has property changes between them.
            IBaseMXMLItem target = StatefulMXMLModelFactory.getBaseItem(parentTrack.getTarget());
            
            Collection<IBaseMXMLItem> fromFilters = getFilters(parentTrack, fromState);
            Collection<IBaseMXMLItem> toFilters = getFilters(parentTrack, toState);
            
            // Either state having no filter collection means no bars can be made.
            if (fromFilters != null && toFilters != null)
            {
                for (IBaseMXMLItem fromFilter : fromFilters)
                {
                    // Try to find a filter in the toFilters collection that matches the from filter
                    IBaseMXMLItem toFilter = findMatchingFilter(fromFilter, toFilters, fromState, toState);
                    if (toFilter != null && needsDropShadow(target, fromFilter, toFilter, fromState, toState))
                    {
                        // Yeah, create a virtual effect
                        if (result == null)
                        {
                            // lazy-create
                            result = new HashSet<TimelineModel.IEffectBar>();
                        }
                        result.add(new DropShadowEffectBar(parentTrack, fromFilter, toFilter, fromState, toState));
                        // Removes the matched to-filter so that a later from-filter cannot pair
                        // with it as well.
                        toFilters.remove(toFilter);
                    } // if (toFilter != null)
                } // for (IBaseMXMLItem fromFilter : fromFilters)
            } // if (fromFilters != null && toFilters != null)
            
            return result;
        }

        /**
         * Returns the same object when it is among the candidates. Otherwise it returns a
         * candidate with the same inner/outer setting that shares no state with the filter, chosen
         * by the filter's position among same-type siblings. Returns null when the filter reports
         * no states or nothing qualifies.
         */
        @Override
        protected IBaseMXMLItem findMatchingFilter(IBaseMXMLItem filter,
                Collection<IBaseMXMLItem> filtersToSearch, String fromState, String toState)
        {
            IBaseMXMLItem result = null;
            boolean isInner = isInnerShadow(filter, fromState);
            
            // First, just see if we pointed to this filter in the to state already
            for (IBaseMXMLItem potentialMatch : filtersToSearch)
            {
                if (filter == potentialMatch)
                {
                    result = potentialMatch;
                    break;
                }
            }

            // no exact match, check states and/or index
            if (result == null)
            {
                // Check inner shadow property, filter index, and any state it may exist in
                Set<String> filterStates = filter.getExtantStates();
                if (filterStates != null)
                {
                    int filterIndex = 0;
                    IBaseMXMLItem filterParent = filter.getParent();
                    // The index stays 0 when the parent is not an array, so the first eligible
                    // candidate wins.
                    if (filterParent instanceof IArray)
                    {
                        IArray parentArray = (IArray)filterParent;
                        Iterator<IMXMLItem> iterator = parentArray.iterator();
                        while (iterator.hasNext())
                        {
                            IBaseMXMLItem sibling = StatefulMXMLModelFactory.getBaseItem(iterator.next());
                            // Counting stops at the filter itself; siblings that are not of this
                            // factory's filter type are skipped and do not add to the index.
                            if (sibling.equals(filter))
                            {
                                break;
                            }
                            
                            if (sibling.isInstanceOf(getFilterType()))
                            {
                                filterIndex++;
                            }
                        }
                    }
                        
                    for (IBaseMXMLItem potentialMatch : filtersToSearch)
                    {
                        // Inner shadow property should be equal
                        if (isInnerShadow(potentialMatch, toState) == isInner)
                        {
                            // Don't match with anything in the same state
                            // This allows for compatible drop shadows in the distances from/to states
                            // to be created as strict virtual drop shadows
                            Set<String> potentialMatchStates = potentialMatch.getExtantStates();
                            boolean containsAnyMatches = false;
                            // A candidate with no reported states counts as sharing none, so it
                            // stays eligible.
                            if (potentialMatchStates != null)
                            {
                                for (String state : filterStates)
                                {
                                    if (potentialMatchStates.contains(state))
                                    {
                                        containsAnyMatches = true;
                                        break;
                                    }
                                }
                            }
                            // Candidates that share a state with the filter are skipped. This lets
                            // compatible shadows in distinct states become strict virtual shadows
                            // instead of matching each other.
                            if (containsAnyMatches == false)
                            {
                                result = potentialMatch;
                                
                                // If we've gotten to the filter we're looking for, or there aren't
                                // any more matches, we're good.  Otherwise, we have to loop around
                                // and try to find the matching index
                                if (filterIndex <= 0)
                                {
                                    break;
                                }
                            }
                        } // if (isInnerShadow(potentialMatch, toState) == isInner)
                        
                        // The index drops for every candidate, including skipped ones, so it
                        // tracks the position within `filtersToSearch` and not only the eligible
                        // matches.
                        filterIndex--;
                    } // for (IBaseMXMLItem potentialMatch : filtersToSearch)
                    
                } // if (filterStates != null)
            } // if (result == null)
            
            return result;
        }

        
        /**
         * Single factory instance, created when the class loads and returned by `getInstance`.
         */
        private static DropShadowFactory _instance = new DropShadowFactory();
    }
    
    /**
     * Runs the per-property checks only after `hasDeltasInItem` reports any change for the item;
     * otherwise the result is false. The checks short-circuit in order: color first, then alpha,
     * angle, blurX, blurY, distance and strength. Each numeric check passes 0.0 and a per-property
     * value: 1.0 for alpha and strength, 45.0 for angle, and 4.0 for both blurs and distance.
     */
    private static boolean hasDeltas(IBaseMXMLItem target, IPropertyHolder item, String fromState, String toState)
    {
        boolean result = false;
        if (hasDeltasInItem(target, item, fromState, toState) == true)
        {
            result = hasColorDelta(target, item, "color", fromState, toState)
                     || hasNumericDelta(target, item, "alpha", 0.0, fromState, toState, 1.0)
                     || hasNumericDelta(target, item, "angle", 0.0, fromState, toState, 45.0)
                     || hasNumericDelta(target, item, "blurX", 0.0, fromState, toState, 4.0)
                     || hasNumericDelta(target, item, "blurY", 0.0, fromState, toState, 4.0)
                     || hasNumericDelta(target, item, "distance", 0.0, fromState, toState, 4.0)
                     || hasNumericDelta(target, item, "strength", 0.0, fromState, toState, 1.0);
        }
        
        return result;
    }
    
    /**
     * Compares two distinct filters property by property with the same values as `hasDeltas`,
     * without the item-level gate, and stops at the first property that differs.
     */
    private static boolean hasDeltasBetweenItems(IBaseMXMLItem target, IPropertyHolder fromFilter, IPropertyHolder toFilter, String fromState, String toState)
    {
        boolean result = hasColorDeltaBetweenItems(target, fromFilter, toFilter, "color", fromState, toState)
                         || hasNumericDeltaBetweenItems(target, fromFilter, toFilter, "alpha", 0.0, fromState, toState, 1.0)
                         || hasNumericDeltaBetweenItems(target, fromFilter, toFilter, "angle", 0.0, fromState, toState, 45.0)
                         || hasNumericDeltaBetweenItems(target, fromFilter, toFilter, "blurX", 0.0, fromState, toState, 4.0)
                         || hasNumericDeltaBetweenItems(target, fromFilter, toFilter, "blurY", 0.0, fromState, toState, 4.0)
                         || hasNumericDeltaBetweenItems(target, fromFilter, toFilter, "distance", 0.0, fromState, toState, 4.0)
                         || hasNumericDeltaBetweenItems(target, fromFilter, toFilter, "strength", 0.0, fromState, toState, 1.0);
        return result;
    }
    
    /**
     * Both filters must be non-null property holders, or the result is false. For a single filter,
     * it must exist in both states, be a DropShadowFilter and change between them. For two
     * filters, both must be DropShadowFilters and some property must differ between them.
     */
    private static boolean needsDropShadow(IBaseMXMLItem target, IBaseMXMLItem fromFilter, IBaseMXMLItem toFilter, String fromState, String toState)
    {
        boolean result = false;
        
        if (fromFilter != null && fromFilter instanceof IPropertyHolder
            && toFilter != null && toFilter instanceof IPropertyHolder)
        {
            if (fromFilter == toFilter)
            {
                // see if this filter exists in both the from and to states, and if it has changes
                // between those properties
                Set<String> filterStates = fromFilter.getExtantStates();
                // A filter missing from either state cannot be animated in place, so it needs no
                // bar here.
                if (filterStates!= null && filterStates.contains(fromState) && filterStates.contains(toState))
                {
                    result = fromFilter.isInstanceOf("spark.filters.DropShadowFilter") && hasDeltas(target, (IPropertyHolder)fromFilter, fromState, toState);
                }
            }
            else // from and to filters are different
            {
                // see if both filters are dropShadow filters, and if they have changes
                // between their properties
                if (fromFilter.isInstanceOf("spark.filters.DropShadowFilter")
                    && toFilter.isInstanceOf("spark.filters.DropShadowFilter"))
                {
                    result = hasDeltasBetweenItems(target, (IPropertyHolder)fromFilter, (IPropertyHolder)toFilter, fromState, toState);
                }
            }
        }
        
        return result;
    }
    
    /**
     * Inner versus outer is read for a specific state, because the setting can differ from state
     * to state.
     */
    private static boolean isInnerShadow(IBaseMXMLItem filter, String forState)
    {
        // Drop shadow can show an inner or outer shadow.
        return isInner(filter, forState);
    }
    
    /**
     * Chosen from the from state, matching the label that `getFriendlyName` picks.
     */
    @Override
    protected EffectBar.VirtualEffectType getVirtualEffectType()
    {
        return isInnerShadow(_filter, getFromState()) ? EffectBar.VirtualEffectType.InnerShadow : EffectBar.VirtualEffectType.DropShadow;
    }
    
    /**
     * The From and To keys of each property share one `PropertyInfo` object, so changing one
     * entry's limits changes both. Ranges set here: alpha 0 to 1, angle 0 to 360, distance 0 to
     * 1000000000 (its max flag is false, unlike the others), and blurX, blurY and strength 0 to
     * 255. Color carries only a Number value type with no limits.
     */
    @Override
    protected void addMappedChildProperties(Map<String, PropertyInfo> properties)
    {
        // Add the properties supported by us (the DropShadow virtual effect)
        // into the map.
        
        // First, construct various PropertyInfos of the right display type
        PropertyInfo color = new PropertyInfo();
        PropertyInfo alpha = new PropertyInfo();
        PropertyInfo angle = new PropertyInfo();
        PropertyInfo numberProperty = new PropertyInfo();
        PropertyInfo byteProperty = new PropertyInfo();
        
        color.setPropertyType(FCPropertiesInfo.FCPropertyInfo.PropertyType.Property);
        color.setValueType(ITypeConstants.Number); // Color type is a Number
        
        alpha.setPropertyType(FCPropertiesInfo.FCPropertyInfo.PropertyType.Property);
        alpha.setValueType(ITypeConstants.Number);      
        alpha.setMinValue(Integer.toString(0), true);
        alpha.setMaxValue(Integer.toString(1), true);   
        
        angle.setPropertyType(FCPropertiesInfo.FCPropertyInfo.PropertyType.Property);
        angle.setValueType(ITypeConstants.Number);      
        angle.setMinValue(Double.toString(0.), true);
        angle.setMaxValue(Double.toString(360.), true);

        numberProperty.setPropertyType(FCPropertiesInfo.FCPropertyInfo.PropertyType.Property);
        numberProperty.setValueType(ITypeConstants.Number);      
        numberProperty.setMinValue(Integer.toString(0), true);
        numberProperty.setMaxValue(Integer.toString(1000000000), false);
        
        byteProperty.setPropertyType(FCPropertiesInfo.FCPropertyInfo.PropertyType.Property);
        byteProperty.setValueType(ITypeConstants.Number);      
        byteProperty.setMinValue(Integer.toString(0), true);
        byteProperty.setMaxValue(Integer.toString(255), true);
        
        // Now, assign each property to the corresponding PropertyInfos
        properties.put("colorFrom", color);
        properties.put("colorTo", color);
        properties.put("alphaFrom", alpha);
        properties.put("alphaTo", alpha);
        properties.put("angleFrom", angle);
        properties.put("angleTo", angle);
        properties.put(distanceFrom, numberProperty);
        properties.put(distanceTo, numberProperty);
        properties.put(blurXFrom, byteProperty);
        properties.put(blurXTo, byteProperty);
        properties.put(blurYFrom, byteProperty);
        properties.put(blurYTo, byteProperty);
        properties.put(strengthFrom, byteProperty);
        properties.put(strengthTo, byteProperty);
    }
    
    /**
     * Collects only the numeric From/To names; the color pair is left out. A new set is built on
     * each call, so callers may change it.
     */
    protected Collection<String> getAnimateProperties()
    {
        HashSet<String> result = new HashSet<String>();
        
        // Add all of our numeric properties
        result.add("alphaFrom");
        result.add("alphaTo");
        result.add("angleFrom");
        result.add("angleTo");
        result.add(distanceFrom);
        result.add(distanceTo);
        result.add(blurXFrom);
        result.add(blurXTo);
        result.add(blurYFrom);
        result.add(blurYTo);
        result.add(strengthFrom);
        result.add(strengthTo);
        
        return result;
    }
    
    /**
     * Strips the From/To suffix to name the filter property the effect property drives. For
     * example, `blurYTo` maps to `blurY` and `colorFrom` maps to `color`. Any other name gives
     * null.
     */
    protected String getTargetPropertyForEffectProperty(String effectProperty)
    {
        String result = null;
        
        if ("colorFrom".equals(effectProperty) || "colorTo".equals(effectProperty))
        {
            result = "color";
        }
        else if ("alphaFrom".equals(effectProperty) || "alphaTo".equals(effectProperty))
        {
            result = "alpha";
        }
        else if ("angleFrom".equals(effectProperty) || "angleTo".equals(effectProperty))
        {
            result = "angle";
        }
        else if (distanceFrom.equals(effectProperty) || distanceTo.equals(effectProperty))
        {
            result = "distance";
        }
        else if (blurXFrom.equals(effectProperty) || blurXTo.equals(effectProperty))
        {
            result = "blurX";
        }
        else if (blurYFrom.equals(effectProperty) || blurYTo.equals(effectProperty))
        {
            result = "blurY";
        }
        else if (strengthFrom.equals(effectProperty) || strengthTo.equals(effectProperty))
        {
            result = "strength";
        }
        
        return result;

    }
    
    /**
     * Maps any numeric From name to `valueFrom` and any numeric To name to `valueTo`; for example,
     * `distanceTo` gives `valueTo`. Color names and unknown names give null.
     */
    protected String getAnimatePropertyForEffectProperty(String property)
    {
        String result = null;
        if ("alphaFrom".equals(property) || "angleFrom".equals(property) || distanceFrom.equals(property)
                || blurXFrom.equals(property) || blurYFrom.equals(property) || strengthFrom.equals(property))
        {
            result = "valueFrom";
        }
        else if ("alphaTo".equals(property) || "angleTo".equals(property) || distanceTo.equals(property)
                || blurXTo.equals(property) || blurYTo.equals(property) || strengthTo.equals(property))
        {
            result = "valueTo";
        }
        return result;
    }

    /**
     * Builds a bar backed by an existing effect; the factory passes a null `toFilter` here.
     */
    protected DropShadowEffectBar(TimelineModel.ITrackListEntry parent, IBaseMXMLItem fromFilter, IBaseMXMLItem toFilter, IEffect effect)
    {
        super(parent, fromFilter, toFilter, effect);
    }
    
    /**
     * Builds a virtual bar for a filter pair between two named states, with no effect behind it.
     */
    protected DropShadowEffectBar(TimelineModel.ITrackListEntry parent, IBaseMXMLItem fromFilter, IBaseMXMLItem toFilter, String fromState, String toState)
    {
        super(parent, fromFilter, toFilter, fromState, toState);
    }
}
