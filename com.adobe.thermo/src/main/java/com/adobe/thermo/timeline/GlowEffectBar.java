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

public class GlowEffectBar extends FilterEffectBar
{
	// ---------------------------- Member Properties (also animate properties) ----------------------------
	public static final String blurXFrom = "blurXFrom";
	/**
	 * These names are keys in both the mapped-property map and the animate-property set, and
	 * getTargetPropertyForEffectProperty drops their From/To suffix, so blurXFrom and blurXTo both
	 * resolve to blurX.
	 */
	public static final String blurXTo = "blurXTo";
	public static final String blurYFrom = "blurYFrom";
	public static final String blurYTo = "blurYTo";
	public static final String strengthFrom = "strengthFrom";
	public static final String strengthTo = "strengthTo";
	
	/**
	 * Starts with the plain glow label and switches to the inner-glow label only when a filter is
	 * present and it is inner in the from state; forPI is not consulted.
	 */
	public String getFriendlyName(boolean forPI)
	{
		String result = ThermoMessages.getString("TimelineEffectBars.glow");
		if (_filter != null && isInnerGlow(_filter, getFromState()))
			result = ThermoMessages.getString("TimelineEffectBars.innerGlow");
		return result;
	}

	public String getEditorID() { return "Glow"; }

	/**
	 * Every bar of this kind shares the one factory instance held in GlowFactory._instance.
	 */
	public TimelineModel.IEffectBarFactory getFactory() { return GlowFactory.getInstance(); }
	
	// One motion path per animated glow property
	@Override
	protected void makeRealAnimateMotionPaths(IEffect animateEffect)
		throws ModelEditException
	{
		IArray motionPathsArray =
			animateEffect.getArrayAccessor("motionPaths");
		IPropertyHolder newMotionPath = null;
		
		// Called once, before the four newInstance calls below add their paths to the motionPaths
		// array.
		motionPathsArray.makeInsertionPosition();
		newMotionPath = (IPropertyHolder)motionPathsArray.newInstance("spark.effects.animation.SimpleMotionPath", null, 1);
		// Color gets no motion path here, matching getAnimateProperties, which leaves out
		// colorFrom and colorTo.
		newMotionPath.setProperty("property", "alpha");
		newMotionPath = (IPropertyHolder)motionPathsArray.newInstance("spark.effects.animation.SimpleMotionPath", null, 1);
		newMotionPath.setProperty("property", "blurX");
		newMotionPath = (IPropertyHolder)motionPathsArray.newInstance("spark.effects.animation.SimpleMotionPath", null, 1);
		newMotionPath.setProperty("property", "blurY");
		newMotionPath = (IPropertyHolder)motionPathsArray.newInstance("spark.effects.animation.SimpleMotionPath", null, 1);
		newMotionPath.setProperty("property", "strength");
	}
	
	@Override
	protected boolean effectNeeded()
	{
		// Runs before the null-target check, so it happens even when the method goes on to return
		// false.
		sanitizeFilters(false);
		
		if (_target == null)
			return false;
		
		// A real effect is needed for a manual sibling or when the glow actually changes between the states
		if (isTransitionEffect() && 
			(hasManualSibling() || needsGlow(_target,  _filter, (_filterToConsolidate != null ? _filterToConsolidate : _filter), getFromState(), getToState())))
			return true;
		
		return false;
	}

	// GlowEffectBar knows whether to use the Glow or InnerGlow virtual effect type
	@Override
	protected VirtualEffectType getVirtualEffectType()
	{
		// Inner or outer is judged from the from state only, the same test getFriendlyName uses.
		return (isInnerGlow(_filter, getFromState())) ? VirtualEffectType.InnerGlow : VirtualEffectType.Glow;
	}
	
	// Utility list of glow properties
	@Override
	protected void addMappedChildProperties(Map<String, PropertyInfo> properties)
	{
    	// Each PropertyInfo is stored under both its From and To key, so the two entries of a pair
    	// share one object and its limits.
    	PropertyInfo color = new PropertyInfo();
    	PropertyInfo alpha = new PropertyInfo();
    	PropertyInfo bytes = new PropertyInfo();
    	
    	color.setPropertyType(FCPropertiesInfo.FCPropertyInfo.PropertyType.Property);
		color.setValueType(ITypeConstants.Number);
    	
    	alpha.setPropertyType(FCPropertiesInfo.FCPropertyInfo.PropertyType.Property);
		alpha.setValueType(ITypeConstants.Number);
		// Alpha is limited to 0..1, while the blur and strength entries share the 0..255 limits;
		// color has no limits.
		alpha.setMinValue(Integer.toString(0), true);
		alpha.setMaxValue(Integer.toString(1), true);
    	
    	bytes.setPropertyType(FCPropertiesInfo.FCPropertyInfo.PropertyType.Property);
		bytes.setValueType(ITypeConstants.Number);
		bytes.setMinValue(Integer.toString(0), true);
		bytes.setMaxValue(Integer.toString(255), true);
		
		properties.put("colorFrom",																color);
		properties.put("colorTo",																color);
		properties.put("alphaFrom",																alpha);
		properties.put("alphaTo",																alpha);
		properties.put(blurXFrom,																bytes);
		properties.put(blurXTo,																	bytes);
		properties.put(blurYFrom,																bytes);
		properties.put(blurYTo,																	bytes);
		properties.put(strengthFrom,															bytes);
		properties.put(strengthTo,																bytes);
	}
	
	@Override
	protected Collection<String> getAnimateProperties()
	{
		// Color properties are mapped child properties but not animate properties, so they never
		// reach the motion-path mapping.
		HashSet<String> result = new HashSet<String>();
		result.add("alphaFrom");
		result.add("alphaTo");
		result.add(blurXFrom);
		result.add(blurXTo);
		result.add(blurYFrom);
		result.add(blurYTo);
		result.add(strengthFrom);
		result.add(strengthTo);
		return result;
	}
	
	// Maps the *From/*To effect properties to the filter property they animate
	@Override
	protected String getTargetPropertyForEffectProperty(String s)
	{
		// Unknown names fall through to null, e.g. "strengthTo" gives "strength" and "foo" gives
		// null.
		String result = null;
		
		if ("colorFrom".equals(s) || "colorTo".equals(s))
			result = "color";
		else if ("alphaFrom".equals(s) || "alphaTo".equals(s))
			result = "alpha";
		else if (blurXFrom.equals(s) || blurXTo.equals(s))
			result = "blurX";
		else if (blurYFrom.equals(s) || blurYTo.equals(s))
			result = "blurY";
		else if (strengthFrom.equals(s) || strengthTo.equals(s))
			result = "strength";

		return result;
	}
	
	// Again, we have to special case the *From and *To cases
	@Override
	protected String getAnimatePropertyForEffectProperty(String s)
	{
		// The color names return null here too, as they have no motion path of their own.
		String result = null;
		
		if ("alphaFrom".equals(s) || blurXFrom.equals(s) || blurYFrom.equals(s) || strengthFrom.equals(s))
			result = "valueFrom";
		else if ("alphaTo".equals(s) || blurXTo.equals(s) || blurYTo.equals(s) || strengthTo.equals(s))
			result = "valueTo";
		
		return result;
	}
	
	protected static class GlowFactory extends FilterFactory
	{
		public static Factory getInstance() { return _instance; }

		@Override
		public String getFilterType() { return "spark.filters.GlowFilter"; }
		
		@Override
		public TimelineModel.IEffectBar createEffectBar(TimelineModel.ITrackListEntry parentTrack, IBaseMXMLItem filter)
		{
			GlowEffectBar result = null;
			
			if (filter != null)
			{
				// All edits that create and set up the effect are grouped in one batch, and the
				// finally block closes it even when an edit throws.
				IMXMLModel model = TimelineModel.getInstance().getMXMLModel(false);
				model.beginEditBatch();
				try
				{
					IEffect parallelEffect = createEffect(parentTrack, "mx.effects.Parallel");
					if (parallelEffect != null)
					{
						result = new GlowEffectBar(parentTrack, filter, null, parallelEffect);
						if (result != null)
						{
							IEffect animateColorEffect = null;
							// Child effects must exist before the duration is applied and before
							// the color child can be looked up by "colorTo".
							result.makeRealChildEffects();
							result.setDuration(500);
							animateColorEffect = result.getChildEffectForProperty("colorTo");
							if (animateColorEffect != null)
								animateColorEffect.setProperty("colorTo", "#0000FF");
						}
					}
				}
				catch (ModelEditException e)
				{
					// The exception is only logged; a bar already built before the failure is
					// still returned, possibly without all its defaults.
					GlobalLog.log("Error creating glow effect", e);
				}
				finally
				{
					model.endEditBatch();
				}
			}
			
			return result;
		}
		
		@Override
		public Collection<TimelineModel.IEffectBar> createEffectBars(TimelineModel.ITrackListEntry parentTrack, Collection<IEffect> knownEffects)
		{
			// Only Parallel effects whose target filter is found on this track's base target
			// become bars; other effects are skipped. The set may be empty but is never null.
			Set<TimelineModel.IEffectBar> result = new HashSet<TimelineModel.IEffectBar>();
			
            IBaseMXMLItem target = StatefulMXMLModelFactory.getBaseItem(parentTrack.getTarget());
			for (IEffect effect : knownEffects)
			{
				if ("mx.effects.Parallel".equals(effect.getAsClass()))
				{
					IBaseMXMLItem filter = getEffectTargetFilter(effect, target);
					if (filter != null)
						result.add(new GlowEffectBar(parentTrack, filter, null, effect));
				}
			}
			
			return result;
		}
		
		@Override
		protected Collection<TimelineModel.IEffectBar> createVirtualEffectBars(TimelineModel.ITrackListEntry parentTrack, String fromState, String toState)
		{
			// Stays null, not empty, when either filter list is null or no from-filter finds a
			// qualifying partner.
			Set<TimelineModel.IEffectBar> result = null;
			
            IBaseMXMLItem target = StatefulMXMLModelFactory.getBaseItem(parentTrack.getTarget());
            Collection<IBaseMXMLItem> fromFilters = getFilters(parentTrack, fromState);
            Collection<IBaseMXMLItem> toFilters = getFilters(parentTrack, toState);
            if (fromFilters != null && toFilters != null)
            {
				for (IBaseMXMLItem fromFilter : fromFilters)
				{
					IBaseMXMLItem toFilter = findMatchingFilter(fromFilter, toFilters, fromState, toState);
					if (toFilter != null && needsGlow(target, fromFilter, toFilter, fromState, toState))
					{
						if (result == null)
							result = new HashSet<TimelineModel.IEffectBar>();
						result.add(new GlowEffectBar(parentTrack, fromFilter, toFilter, fromState, toState));
						// The matched to-filter is removed from the search list, so later
						// from-filters cannot pair with it again.
						toFilters.remove(toFilter);
					}
				}
            }
            
            return result;
		}

		@Override
		protected IBaseMXMLItem findMatchingFilter(IBaseMXMLItem filter, Collection<IBaseMXMLItem> filtersToSearch, String fromState, String toState)
		{
			IBaseMXMLItem result = null;
			
			// The kind is fixed from the from state, and candidates are checked in the to state.
			boolean isInner = isInnerGlow(filter, fromState);
			
			for (IBaseMXMLItem potentialMatch : filtersToSearch)
			{
				if (filter == potentialMatch) // Actually look for the same filter instance
				{
					result = potentialMatch;
					break;
				}
			}
			
			if (result == null)
			{
				// If there's another filter of the same type in another state, it's considered a match
				// If there are multiple matches, the one closest in document order to the filter is returned
				Set<String> filterStates = filter.getExtantStates();
				if (filterStates != null)
				{
					// Counts the filters of this type that come before the filter in its parent
					// array, e.g. 1 when it is the second GlowFilter, and uses the count to pick
					// among several candidates.
					int filterIndex = 0;
					IBaseMXMLItem filterParent = filter.getParent();
					if (filterParent instanceof IArray)
					{
						IArray parentArray = (IArray)filterParent;
						for (Iterator<IMXMLItem> iterator = parentArray.iterator(); iterator.hasNext(); )
						{
				            IBaseMXMLItem sibling = StatefulMXMLModelFactory.getBaseItem(iterator.next());
				            // When the filter is never found among its siblings, every same-type
				            // sibling is counted.
				            if (sibling.equals(filter))
				            	break;
				            else if (sibling.isInstanceOf(getFilterType()))
				            	filterIndex++;
						}
					}
					
					for (IBaseMXMLItem potentialMatch : filtersToSearch)
					{
						// Only consider glows of the same kind (inner or outer)
						if (isInnerGlow(potentialMatch, toState) == isInner)
						{
							Set<String> potentialMatchStates = potentialMatch.getExtantStates();
							boolean containsAnyMatches = false;
							
							if (potentialMatchStates != null)
							{
								// Check to see if the potential match is in any common states
								for (String state : filterStates)
								{
									// A candidate that shares a state with the filter is a
									// different filter in that state, so only candidates whose
									// states are disjoint from the filter's count as the same
									// filter carried across states; a candidate with no state set
									// also counts.
									if (potentialMatchStates.contains(state))
									{
										containsAnyMatches = true;
										break;
									}
								}
							}
							
							if (!containsAnyMatches)
							{
								result = potentialMatch;
								// The latest qualifying candidate replaces the earlier one until
								// the index runs out. With filterIndex 1, a first qualifying
								// candidate is kept, the index drops to 0, and a second qualifying
								// candidate replaces it and ends the loop. With fewer qualifying
								// candidates, the last one found is kept.
								if (filterIndex <= 0)
									break;
							}
						}
						// Decremented for every candidate, including ones of the other kind or
						// ones that share a state.
						filterIndex--;
					}
				}		
			}
			
			return result;
		}
		
        private static GlowFactory _instance = new GlowFactory();
	}
	
	private static boolean hasDeltas(IBaseMXMLItem target, IPropertyHolder itemToSearch, String fromState, String toState)
	{
		boolean result = false;
		
		// A first check over the whole item, then the per-property checks, which stop at the first
		// property that changes. Alpha and strength pass a trailing 1.0, while blurX and blurY
		// pass 4.0.
		if (hasDeltasInItem(target, itemToSearch, fromState, toState))
		{
			result = hasColorDelta(target, itemToSearch, "color", fromState, toState)
			|| hasNumericDelta(target, itemToSearch, "alpha", 0, fromState, toState, 1.0)
			|| hasNumericDelta(target, itemToSearch, "blurX", 0, fromState, toState, 4.0)
			|| hasNumericDelta(target, itemToSearch, "blurY", 0, fromState, toState, 4.0)
			|| hasNumericDelta(target, itemToSearch, "strength", 0, fromState, toState, 1.0);
		}
		
		return result;
	}
	
	private static boolean hasDeltasBetweenItems(IBaseMXMLItem target, IPropertyHolder fromFilter, IPropertyHolder toFilter, String fromState, String toState)
	{
		// Uses the same property list and trailing values as hasDeltas, but compares two separate
		// filter items instead of one item across two states.
		if (hasColorDeltaBetweenItems(target, fromFilter, toFilter, "color", fromState, toState)
		|| hasNumericDeltaBetweenItems(target, fromFilter, toFilter, "alpha", 0, fromState, toState, 1.0)
		|| hasNumericDeltaBetweenItems(target, fromFilter, toFilter, "blurX", 0, fromState, toState, 4.0)
		|| hasNumericDeltaBetweenItems(target, fromFilter, toFilter, "blurY", 0, fromState, toState, 4.0)
		|| hasNumericDeltaBetweenItems(target, fromFilter, toFilter, "strength", 0, fromState, toState, 1.0))
			return true;
		
		return false;
	}
	
	private static boolean needsGlow(IBaseMXMLItem target, IBaseMXMLItem fromFilter, IBaseMXMLItem toFilter, String fromState, String toState)
	{
		boolean result = false;
		
		// Null filters and filters that are not property holders never need a glow.
		if (fromFilter != null && fromFilter instanceof IPropertyHolder && toFilter != null && toFilter instanceof IPropertyHolder)
		{
			// If the filters are the same, we need both filters to be in the right states and to be different, or that doesn't make sense
			// If the filters are different, we need both to follow the rules of a GlowEffectBar, but no conditions about states
			if (fromFilter == toFilter)
			{
				Set<String> filterStates = fromFilter.getExtantStates();
				// For one filter instance, both states must be among the states it exists in; e.g.
				// a filter that exists only in state A, compared from A to B, gives false.
				if (filterStates != null && filterStates.contains(fromState) && filterStates.contains(toState))
					result = fromFilter.isInstanceOf("spark.filters.GlowFilter")
						&& hasDeltas(target, (IPropertyHolder)fromFilter, fromState, toState);
			}
			else
			{
				result = fromFilter.isInstanceOf("spark.filters.GlowFilter")
					&& toFilter.isInstanceOf("spark.filters.GlowFilter")
					&& hasDeltasBetweenItems(target, (IPropertyHolder)fromFilter, (IPropertyHolder)toFilter, fromState, toState);
			}
		}
		
		return result;
	}
	
	/**
	 * Uses the inherited isInner test unchanged.
	 */
	private static boolean isInnerGlow(IBaseMXMLItem filter, String forState) { return isInner(filter, forState); }
	
	/**
	 * Used for bars backed by an existing or newly created Parallel effect.
	 */
	protected GlowEffectBar(TimelineModel.ITrackListEntry parent, IBaseMXMLItem fromFilter, IBaseMXMLItem toFilter, IEffect effect)
	{
		super(parent, fromFilter, toFilter, effect);
	}
	
	/**
	 * Used for virtual bars that pair a from-filter with a to-filter between two named states.
	 */
	protected GlowEffectBar(TimelineModel.ITrackListEntry parent, IBaseMXMLItem fromFilter, IBaseMXMLItem toFilter, String fromState, String toState)
	{
		super(parent, fromFilter, toFilter, fromState, toState);
	}
}
