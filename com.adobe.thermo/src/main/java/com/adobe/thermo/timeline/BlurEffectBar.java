/*
 * Animates the blurX and blurY of a spark.filters.BlurFilter across a state transition.
 * BlurFactory builds bars three ways: a new bar around a freshly created mx.effects.Parallel with
 * default values, bars for existing Parallel effects that target a filter of the track's target,
 * and virtual bars for filter pairs matched between two states whose blur values differ. The bar
 * properties blurXFrom, blurXTo, blurYFrom and blurYTo map to the filter property blurX or blurY
 * and to a motion path value, valueFrom or valueTo. needsBlur decides whether an effect is
 * warranted. It compares blur values within one filter across states, or between two distinct
 * filters, through the superclass delta helpers.
 */
package com.adobe.thermo.timeline;

import com.adobe.flexbuilder.codemodel.common.ITypeConstants;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IArray;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IEffect;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IPropertyHolder;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexide.fcproject.FCPropertiesInfo;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.propertiespanel.PropertyInfo;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BlurEffectBar extends FilterEffectBar {
    public String getFriendlyName(boolean forPI) {
        return ThermoMessages.getString("TimelineEffectBars.blur"); //$NON-NLS-1$
    }

    // BEGIN Factory methods
    public TimelineModel.IEffectBarFactory getFactory() {
        return BlurFactory.getInstance();
    }

    /**
     * Singleton. getInstance returns the one instance created when the class loads.
     */
    static protected class BlurFactory extends FilterFactory {
        static public Factory getInstance() {
            return _instance;
        }

        private static BlurFactory _instance = new BlurFactory();

        @Override
        public String getFilterType() {
            return "spark.filters.BlurFilter"; //$NON-NLS-1$
        }

        @Override
        public TimelineModel.IEffectBar createEffectBar(final TimelineModel.ITrackListEntry parentTrack,
                                                        final IBaseMXMLItem filter) {
            BlurEffectBar result = null;
            // Returns null for a null filter or when no Parallel effect could be created. All
            // edits happen inside one batch that is closed in finally.
            if (filter != null) {
                final IMXMLModel model = TimelineModel.getInstance().getMXMLModel(false);
                model.beginEditBatch();
                try {
                    final IEffect parallelEffect = createEffect(parentTrack, "mx.effects.Parallel"); //$NON-NLS-1$

                    if (parallelEffect != null) {
                        // given a Parallel effect, we can construct a BlurEffectBar
                        result = new BlurEffectBar(parentTrack,
                                                   filter,
                                                   null,
                                                   parallelEffect);
                        // The child effects are made real before any defaults are written. Then
                        // the duration is set to 500, and blurXTo and blurYTo are set to 4,
                        // written as the string "4.0" by Double.toString.
                        if (result != null) {
                            // when we have a Blur effectbar, make sure it's real
                            result.makeRealChildEffects();
                            // finally, set some defaults on it
                            result.setDuration(500);
                            // This local constant shadows the class field of the same name and
                            // value.
                            final double DEFAULT_BLUR_AMOUNT = 4;
                            result.setProperty("blurXTo", Double.toString(DEFAULT_BLUR_AMOUNT)); //$NON-NLS-1$
                            result.setProperty("blurYTo", Double.toString(DEFAULT_BLUR_AMOUNT)); //$NON-NLS-1$
                        }
                    }
                } finally {
                    model.endEditBatch();
                }
            }
            return result;
        }

        @Override
        public Collection<TimelineModel.IEffectBar> createEffectBars(final TimelineModel.ITrackListEntry parentTrack,
                                                                     final Collection<IEffect> knownEffects) {
            // Only Parallel effects are considered. A Parallel effect becomes a bar only when
            // getEffectTargetFilter finds a filter on the target. The result is a new set and is
            // empty when nothing matches.
            final Set<TimelineModel.IEffectBar> result = new HashSet<TimelineModel.IEffectBar>();

            final IBaseMXMLItem target = StatefulMXMLModelFactory.getBaseItem(parentTrack.getTarget());

            for (final IEffect effect : knownEffects) {
                if ("mx.effects.Parallel".equals(effect.getAsClass())) { //$NON-NLS-1$
                    final IBaseMXMLItem filter = getEffectTargetFilter(effect, target);
                    if (filter != null) {
                        result.add(new BlurEffectBar(parentTrack, filter, null, effect));
                    }
                }
            }
            return result;
        }

        @Override
        protected Collection<TimelineModel.IEffectBar> createVirtualEffectBars(final TimelineModel.ITrackListEntry parentTrack,
                                                                               final String fromState,
                                                                               final String toState) {
            // The result stays null, not an empty set, when either state has no filter list or no
            // pair needs blur. A matched to-filter is removed from toFilters only when a bar is
            // made for it, so it cannot pair twice. Example: from [A, B] and to [A2, B2], where A
            // and A2 differ in blurX, gives a bar for (A, A2), and B is then matched against [B2]
            // only.
            Set<TimelineModel.IEffectBar> result = null;
            final IBaseMXMLItem target = StatefulMXMLModelFactory.getBaseItem(parentTrack.getTarget());

            final Collection<IBaseMXMLItem> fromFilters = getFilters(parentTrack, fromState);
            final Collection<IBaseMXMLItem> toFilters = getFilters(parentTrack, toState);

            if (fromFilters != null && toFilters != null) {
                for (final IBaseMXMLItem fromFilter : fromFilters) {
                    final IBaseMXMLItem toFilter = findMatchingFilter(fromFilter, toFilters, fromState, toState);
                    if (toFilter != null && BlurEffectBar.needsBlur(target, fromFilter, toFilter, fromState, toState)) {
                        if (result == null) {
                            result = new HashSet<TimelineModel.IEffectBar>();
                        }
                        result.add(new BlurEffectBar(parentTrack,
                                                     fromFilter,
                                                     toFilter,
                                                     fromState,
                                                     toState));
                        toFilters.remove(toFilter);
                    }
                }
            }

            return result;
        }
    }

    // END
    public String getEditorID() {
        // Editor identifier for the blur properties editor.
        return "Blur";
    }
    // BEGIN property setters/getters
    public static final String blurXFrom = "blurXFrom";
    /**
     * These four names are the bar-level properties. Each one is routed to blurX or blurY on the
     * filter and to valueFrom or valueTo on a motion path by the two mapping methods below.
     */
    public static final String blurXTo = "blurXTo"; 
    public static final String blurYFrom = "blurYFrom";
    public static final String blurYTo = "blurYTo";

    
    @Override
    protected void addMappedChildProperties(final Map<String, PropertyInfo> properties) {
        // One PropertyInfo object is shared by all four keys, so any change to it applies to all
        // of them. Values are numbers between 0 and 255.
        final PropertyInfo blurProperty = new PropertyInfo();
        blurProperty.setPropertyType(FCPropertiesInfo.FCPropertyInfo.PropertyType.Property);
        blurProperty.setValueType(ITypeConstants.Number);
        blurProperty.setMinValue(Integer.toString(0), true);
        blurProperty.setMaxValue(Integer.toString(255), true);
        properties.put(blurXFrom, blurProperty);
        properties.put(blurXTo, blurProperty);
        properties.put(blurYFrom, blurProperty);
        properties.put(blurYTo, blurProperty);
    }

    @Override
    protected Collection<String> getAnimateProperties() {
        // A new set is built on each call, so callers may modify it.
        final HashSet<String> result = new HashSet<String>();
        result.add(blurXFrom);
        result.add(blurXTo);
        result.add(blurYFrom);
        result.add(blurYTo);
        return result;
    }

    @Override
    protected String getTargetPropertyForEffectProperty(final String effectProperty) {
        // Returns null for any name other than the four blur properties. Example: blurYTo maps to
        // blurY.
        String result = null;
        if (blurXFrom.equals(effectProperty) || blurXTo.equals(effectProperty)) {
            result = "blurX"; //$NON-NLS-1$
        } else if (blurYFrom.equals(effectProperty) || blurYTo.equals(effectProperty)) {
            result = "blurY"; //$NON-NLS-1$
        }
        return result;
    }

    @Override
    protected String getAnimatePropertyForEffectProperty(final String effectProperty) {
        // Combined with the method above, blurXTo is stored as valueTo on the blurX motion path.
        // Unknown names give null.
        String result = null;
        if (blurXFrom.equals(effectProperty) || blurYFrom.equals(effectProperty)) {
            result = "valueFrom"; //$NON-NLS-1$
        } else if (blurXTo.equals(effectProperty) || blurYTo.equals(effectProperty)) {
            result = "valueTo"; //$NON-NLS-1$
        }
        return result;
    }

    // END

    private static final double DEFAULT_BLUR = 0;
    /**
     * DEFAULT_BLUR and this amount are passed to every numeric delta check below.
     */
    private static final double DEFAULT_BLUR_AMOUNT = 4;

    @Override
    protected boolean needsColorEffect() { return false; }
    
    @Override
    protected void makeRealAnimateMotionPaths(final IEffect animateEffect) throws ModelEditException {
        // Adds exactly two SimpleMotionPath entries, one for blurX and then one for blurY. Each
        // has only its property name set and no values. makeInsertionPosition is called once
        // before both inserts.
        final IArray motionPathsArray = animateEffect.getArrayAccessor("motionPaths"); //$NON-NLS-1$

        IPropertyHolder newMotionPath = null;
        motionPathsArray.makeInsertionPosition();

        newMotionPath = (IPropertyHolder) motionPathsArray.newInstance("spark.effects.animation.SimpleMotionPath", //$NON-NLS-1$
                                                                      null,
                                                                      1);
        newMotionPath.setProperty("property", "blurX"); //$NON-NLS-1$ //$NON-NLS-2$

        newMotionPath = (IPropertyHolder) motionPathsArray.newInstance("spark.effects.animation.SimpleMotionPath", //$NON-NLS-1$
                                                                      null,
                                                                      1);
        newMotionPath.setProperty("property", "blurY"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private static boolean hasDeltas(final IBaseMXMLItem target,
                                     final IPropertyHolder itemToSearch,
                                     final String fromState,
                                     final String toState) {
        // Quick test. If properties in the item don't change, there is no
        // relevant delta.
        boolean result = hasDeltasInItem(target, itemToSearch, fromState, toState);
        // The per-property checks run only when the item changes at all between the states. The ||
        // stops at blurX if that value already differs.
        if (result) {
            // Check for any delta in any of the properties that affect blur.
            result = hasNumericDelta(target, itemToSearch, "blurX", DEFAULT_BLUR, fromState, toState, DEFAULT_BLUR_AMOUNT) //$NON-NLS-1$
                    || hasNumericDelta(target, itemToSearch, "blurY", DEFAULT_BLUR, fromState, toState, DEFAULT_BLUR_AMOUNT); //$NON-NLS-1$
        }
        return result;
    }

    /**
     * Used when the two states hold distinct filter objects. It returns true when either blurX or
     * blurY differs between them.
     */
    private static boolean hasDeltasBetweenItems(final IBaseMXMLItem target,
                                                 final IPropertyHolder fromFilter,
                                                 final IPropertyHolder toFilter,
                                                 final String fromState,
                                                 final String toState) {
        // Check for any delta in any of the properties that affect blur.
        return hasNumericDeltaBetweenItems(target, fromFilter, toFilter, "blurX", DEFAULT_BLUR, fromState, toState, DEFAULT_BLUR_AMOUNT) //$NON-NLS-1$
                || hasNumericDeltaBetweenItems(target, fromFilter, toFilter, "blurY", DEFAULT_BLUR, fromState, toState, DEFAULT_BLUR_AMOUNT); //$NON-NLS-1$
    }

    private static boolean needsBlur(final IBaseMXMLItem target,
                                     final IBaseMXMLItem fromFilter,
                                     final IBaseMXMLItem toFilter,
                                     final String fromState,
                                     final String toState) {
        // Anything null or not an IPropertyHolder gives false. For a single filter object, the
        // filter must exist in both states and be a BlurFilter before its per-state values are
        // compared. For two different objects, both must be BlurFilters.
        boolean result = false;
        if (fromFilter != null && (fromFilter instanceof IPropertyHolder) && toFilter != null
                && toFilter instanceof IPropertyHolder) {
            if (fromFilter == toFilter) {
                final Set<String> filterStates = fromFilter.getExtantStates();
                if (filterStates != null && filterStates.contains(fromState) && filterStates.contains(toState)) {
                    // filter exists in both the fromState and toState so see if we have to blur.
                    if (fromFilter.isInstanceOf("spark.filters.BlurFilter")) { //$NON-NLS-1$
                        result = hasDeltas(target, (IPropertyHolder) fromFilter, fromState, toState);
                    }
                }
            } else {
                if (fromFilter.isInstanceOf("spark.filters.BlurFilter") //$NON-NLS-1$
                        && toFilter.isInstanceOf("spark.filters.BlurFilter")) { //$NON-NLS-1$
                    result = hasDeltasBetweenItems(target,
                                                   (IPropertyHolder) fromFilter,
                                                   (IPropertyHolder) toFilter,
                                                   fromState,
                                                   toState);
                }
            }
        }
        return result;
    }

    @Override
    protected boolean effectNeeded() {
        // Sanitize the filters before checking whether blur is needed.
        sanitizeFilters(false);
        if (_target != null
                && isTransitionEffect()
                && (hasManualSibling() || needsBlur(_target, _filter, (_filterToConsolidate != null) ? _filterToConsolidate
                        : _filter, getFromState(), getToState()))) {
            return true;
        }
        return false;
    }

    /**
     * Takes a state pair and no effect element, matching the virtual bars built by
     * createVirtualEffectBars.
     */
    protected BlurEffectBar(final TimelineModel.ITrackListEntry parent,
                            final IBaseMXMLItem fromFilter,
                            final IBaseMXMLItem toFilter,
                            final String fromState,
                            final String toState) {
        super(parent, fromFilter, toFilter, fromState, toState);
    }

    @Override
    protected VirtualEffectType getVirtualEffectType() {
        // Blur is the virtual effect type for these bars.
        return VirtualEffectType.Blur;
    }

    /**
     * Wraps an existing effect. The factory calls it with a null toFilter.
     */
    protected BlurEffectBar(final TimelineModel.ITrackListEntry parent,
                            final IBaseMXMLItem fromFilter,
                            final IBaseMXMLItem toFilter,
                            final IEffect effect) {
        super(parent, fromFilter, toFilter, effect);
    }
}
