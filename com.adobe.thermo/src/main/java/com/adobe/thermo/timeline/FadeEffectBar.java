/*
 * Models a Fade effect on a state-transition timeline track. A bar is either backed by a spark
 * Fade in the MXML model or virtual, meaning it is only predicted from the change between two
 * states. needsFade decides whether a virtual bar is worth offering. It compares the target's
 * inclusion and effective alpha in both states, multiplies in ancestor alphas and checks for
 * visible children. makeReal writes the Fade into the model inside one edit batch. When the target
 * fades to zero, makeReal may wrap the Fade in an mx Sequence with RemoveAction/SetAction
 * children, kept as fixupSequence, which remove and revirtualize then handle as one unit.
 */
package com.adobe.thermo.timeline;

import com.adobe.flexbuilder.codemodel.common.ITypeConstants;
import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.Effect;
import com.adobe.flexbuilder.mxmlmodel.IArray;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBasePropertyHolder;
import com.adobe.flexbuilder.mxmlmodel.IEffect;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstanceHolder;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.INamespaceHelper;
import com.adobe.flexbuilder.mxmlmodel.ITransitionInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.util.Pair;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.fcproject.FCPropertiesInfo;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.geometry.GeometryManager;
import com.adobe.thermo.interfaces.TimelineModelInterface;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.propertiespanel.PropertyInfo;
import com.adobe.thermo.timeline.TimelineModel.IEffectBar;
import com.adobe.thermo.timeline.TimelineModel.ITrackListEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * While fixupSequence is non-null, the inherited _effect is the Fade child inside that Sequence,
 * not the Sequence itself.
 */
public class FadeEffectBar extends EffectBar
{
	// Direction predicted for a virtual fade from the state change
	private enum FadeDirectionHint
	{
		/**
		 * No prediction was made, so getVirtualEffectType falls through to analysing the state
		 * change.
		 */
		unknown,
		fadeIn,
		fadeOut
	}

	public String getEditorID() { return "Fade"; }

	/**
	 * Returns true when there is no effect or the effect is not part of a transition. A transition
	 * Fade is automatic only while neither alphaFrom nor alphaTo is set on it; either one alone
	 * makes it manual.
	 */
	public boolean isAutomatic() 
	{
		boolean result = true;
		if (	_effect != null
			&&	isTransitionEffect())
		{
			IMXMLProperty	alphaFromProperty	= _effect.getProperty("alphaFrom");
			IMXMLProperty	alphaToProperty		= _effect.getProperty("alphaTo");
			result = alphaFromProperty == null && alphaToProperty == null;
		}
		return result;
	}
	
	/**
	 * forPI is not consulted. The message key follows the derived direction; for example alphaFrom
	 * 1 and alphaTo 0 give FadeOut and the fadeOut key.
	 */
	public String getFriendlyName(boolean forPI) {
		String key = "TimelineEffectBars.fade";
		
		VirtualEffectType virtualType = getVirtualEffectType();
		if(virtualType == VirtualEffectType.FadeIn) key = "TimelineEffectBars.fadeIn";
		else if(virtualType == VirtualEffectType.FadeOut) key = "TimelineEffectBars.fadeOut";
		
		return ThermoMessages.getString(key);
		}

	public boolean supportsDuration()
		{ return true; }
	public boolean supportsRepeat()
		{ return true; }
	
	/**
	 * Only alphaFrom and alphaTo feed getVirtualEffectType, so only those two trigger a
	 * friendlyName refresh. The same rule holds in the String overload and in clearProperty.
	 */
	@Override
	public void setProperty(String property, int value)
	{
		super.setProperty(property, value);
		if(_effectBarInfo != null && ("alphaFrom".equals(property) || "alphaTo".equals(property)))
			{
			// The friendly name of this effect may have changed. Inform interested parties.
			_effectBarInfo.put("friendlyName", getFriendlyName(false));
			}
	}

	@Override
	public void setProperty(String property, String value)
	{
		super.setProperty(property, value);
		if(_effectBarInfo != null && ("alphaFrom".equals(property) || "alphaTo".equals(property)))
			{
			// The friendly name of this effect may have changed. Inform interested parties.
			_effectBarInfo.put("friendlyName", getFriendlyName(false));
			}
	}

	@Override
	public void clearProperty(String property)
	{
		super.clearProperty(property);
		if(_effectBarInfo != null && ("alphaFrom".equals(property) || "alphaTo".equals(property)))
			{
			// The friendly name of this effect may have changed. Inform interested parties.
			_effectBarInfo.put("friendlyName", getFriendlyName(false));
			}
	}
	
	/**
	 * With a fixup Sequence, removeEffectNow receives the Sequence rather than the Fade, inside
	 * one edit batch, and the timeline interface is then told the bar is gone. Without a Sequence,
	 * removal happens only when a real effect exists, so a purely virtual bar is left untouched.
	 */
	@Override
	public void remove()
	{
		if (fixupSequence != null)
		{
			IMXMLModel model = TimelineModel.getInstance().getMXMLModel(false);
			if (model != null)
			{
				model.beginEditBatch();
				try
				{
					removeEffectNow(fixupSequence);
				}
				catch (ModelEditException mee)
				{
					GlobalLog.log("Error removing effect", mee);
				}
				finally
				{
					model.endEditBatch();
				}
			}
				
			TimelineModelInterface.getInstance().effectBarDeleted(getSharingAdapter().getId(this));
		}
		else if (_effect != null)
		{
			super.remove();
		}
	}
	
	/**
	 * Every bar of this kind shares the FadeFactory singleton.
	 */
	public TimelineModel.IEffectBarFactory getFactory()
	{
		return FadeFactory.getInstance();
	}
	
	@Override
	protected String getEffectASClass()
	{
		return "spark.effects.Fade";
	}
	
	/**
	 * Direction is resolved in three tiers. First come explicit numeric alphaFrom/alphaTo values:
	 * "0" and "1" give FadeIn. Next is the hint stored at virtual creation. Last is the target's
	 * inclusion and effective alpha in the two states.
	 */
	@Override
	protected VirtualEffectType getVirtualEffectType()
	{
		VirtualEffectType result = VirtualEffectType.Fade;
		
		// First see if we have spelled out the fade in or out in our properties
		
		if (_effect != null)
		{
			IMXMLProperty fromValue = _effect.getProperty("alphaFrom");
			IMXMLProperty toValue   = _effect.getProperty("alphaTo");
			
			// Both properties must be present; a single explicit value does not decide the
			// direction.
			if (	fromValue != null &&
				toValue   != null )
			{
				String fromAlphaStr = fromValue.getStringValue();
				String toAlphaStr   = toValue  .getStringValue();
				
				if (	fromAlphaStr != null && fromAlphaStr.length() > 0
					&&	toAlphaStr   != null && toAlphaStr  .length() > 0)
				{
					try
					{
						float fromAlpha = Float.parseFloat(fromAlphaStr);
						float toAlpha   = Float.parseFloat(toAlphaStr);
						
						if (fromAlpha < toAlpha)	  result = VirtualEffectType.FadeIn;
						else if (toAlpha < fromAlpha) result = VirtualEffectType.FadeOut;
					}
					catch (NumberFormatException nfe)
					{
						// Non-numeric values (e.g. bindings) leave the direction undecided
					}
				}
			}
		}
		
		// Also reached when the explicit values are equal, such as "0.5" and "0.5", or cannot be
		// parsed.
		if (result == VirtualEffectType.Fade)
		{
			// Otherwise, use the direction predicted when this virtual bar was created.
			
			if (directionHint == FadeDirectionHint.fadeIn)
				result = VirtualEffectType.FadeIn;
			else if (directionHint == FadeDirectionHint.fadeOut)
				result = VirtualEffectType.FadeOut;
			
			else if (	_target != null &&
					 	isTransitionEffect())
			{
				// Otherwise, look at the state change that this item is part of
				// and see what sort of alpha change is predicted for this state.
				StateDeltaModel deltaModel = TimelineModel.getInstance().getDeltaModel(_target.getModel());
				// Without a delta model for the target's model, the result stays a plain Fade.
				if (deltaModel != null)
				{
					boolean includedInFrom = deltaModel.itemIncludedInState(_target, getFromState());
					boolean includedInTo   = deltaModel.itemIncludedInState(_target, getToState());
					
					// Present in the from state but dropped in the to state means the item
					// disappears, so it fades out.
					if (includedInFrom && !includedInTo)
					{
						result = VirtualEffectType.FadeOut;
					}
					else if (includedInTo && !includedInFrom)
					{
						result = VirtualEffectType.FadeIn;
					}
					else // We now know that either the object wasn't included in either state
						// or it was in both, meaning that only properties were updated, which
						// may include the alpha, so check whether this is a directed fade.
					{
						// Example: effective alpha 0.3 in the from state and 1.0 in the to state
						// gives FadeIn; equal values leave a plain Fade.
						float	effectiveAlphaInFrom = TimelineModel.getEffectiveAlpha(_target, getFromState()),
								effectiveAlphaInTo   = TimelineModel.getEffectiveAlpha(_target, getToState());
						
						if (effectiveAlphaInFrom < effectiveAlphaInTo)
						{
							result = VirtualEffectType.FadeIn;
						}
						else if (effectiveAlphaInTo < effectiveAlphaInFrom)
						{
							result = VirtualEffectType.FadeOut;
						}
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Acts only on a virtual bar. All edits happen in one batch, so the optional Sequence, its
	 * actions and the Fade land together in the model.
	 */
	@Override
	protected void makeReal()
	{
		if (isVirtual())
		{
			IMXMLModel model = TimelineModel.getInstance().getMXMLModel(false);
			if (model != null)
			{
				model.beginEditBatch();
				try
				{
					IEffect parentEffect = getOrCreateParentEffect(_effect);
					
					// A virtual bar must not still own a Sequence from an earlier makeReal.
					assert(fixupSequence == null);
					
					if (parentEffect != null)
					{
						String	targetID	  = getOrCreateTargetID();
						IDesignModel.IModelPosition insertionPosition = null;
						
						// When the parent already targets this item, insertionPosition stays null
						// and no target is set on the new effect.
						if (!parentEffect.hasTarget(targetID))
						{
							insertionPosition = _parentTrack.getTrackEffectInsertionPosition();
						}
						
						IEffect fixupEffect = createFixupEffects(parentEffect, insertionPosition);
						
						// createFixupEffects returns non-null only when the target fades to zero
						// and at least one descendant produced a targets binding.
						if (		fixupEffect != null
							&&	fixupEffect.isComposite())
						{
							IArray siblings = fixupEffect.getChildEffectsArray();

							siblings.makeInsertionPosition();
							// Places the fade before the Sequence's first child (place 2; 3 is after the last).
							insertionPosition = siblings.getInsertionPosition(2);
							
							if (!parentEffect.hasTarget(targetID))
							{
								// Here the Sequence carries the target binding; the fixup actions
								// inside it already have their own explicit targets.
								fixupEffect.setTarget("{" + targetID + "}");
							}
							
							_effect = fixupEffect.newChildEffect(getEffectXMLName(), insertionPosition);
							
							// Recording the Sequence lets remove and revirtualize later tear down
							// the Sequence, its actions and the Fade as one unit.
							fixupSequence = fixupEffect;
						}
						else
						{
							_effect = parentEffect.newChildEffect(getEffectXMLName(), insertionPosition);
							
							if (!parentEffect.hasTarget(targetID))
							{
								_effect.setTarget("{" + targetID + "}");
							}
						}
						
						// Defaults are filled on the Fade itself in both branches, never on the
						// Sequence.
						fillDefaultValues(_effect);
					}
				}
				catch (ModelEditException mee)
				{
					GlobalLog.log("Error creating fade effect", mee);
				}
				finally
				{
					model.endEditBatch();
				}
			}
		}
	}

	/**
	 * Bars without a fixup Sequence use the base behaviour. Otherwise, when shouldRevirtualize
	 * agrees, the Sequence is removed and the effect containing it may be pruned, all in one edit
	 * batch.
	 */
	@Override
	protected void revirtualize()
	{
		if (fixupSequence == null)
			super.revirtualize();
		
		else if (shouldRevirtualize())
		{
			// Captured up front so the pruning check below can still inspect the Sequence's
			// container after the Sequence is removed.
			IEffect parentEffect = fixupSequence.getParentEffect();
			
			IMXMLModel model = TimelineModel.getInstance().getMXMLModel(false);
			if (model != null)
			{
				model.beginEditBatch();
				try
				{
					// Walk up to the root effect
					
					IEffect rootEffect = fixupSequence.getParentEffect();
					if (rootEffect != null)
					{
						while (rootEffect.getParentEffect() != null)
							rootEffect = rootEffect.getParentEffect();
					}
					
					unregisterOldEffect();
					
					fixupSequence.remove();
					
					if (parentEffect != null)
					{
						ITransitionInstance transition = parentEffect.getParentTransition();
						IEffect             grandparent = parentEffect.getParentEffect();
						// The container is pruned only if it is a nested effect: it is not
						// attached directly to a transition, it has a parent effect of its own,
						// and it has no children left. A top-level container is kept even when
						// empty.
						if (	transition  == null &&
								grandparent != null &&
								(	parentEffect.getChildEffects() == null ||
									parentEffect.getChildEffects().isEmpty()))
						{
							parentEffect.remove();
						}
					}
					revirtualizeTransition();
					
					// Clearing both references returns the bar to the virtual state. It also makes
					// a later remove do nothing, and satisfies the assertion in makeReal.
					_effect		  = null;
					fixupSequence = null;
				}
				catch (ModelEditException mee)
				{
					GlobalLog.log("Error creating effect", mee);
				}
				finally
				{
					model.endEditBatch();
				}
			}
		}
	}
	
	/**
	 * Outside a transition, or without a target, the bar is always needed. Otherwise the bar stays
	 * when needsFade predicts a fade or a manually authored sibling exists; the direction hint is
	 * ignored here.
	 */
	@Override
	protected boolean effectNeeded()
	{
		Pair<Boolean, FadeDirectionHint> needsFadeResult = null;
		
		if (	_target != null &&
				isTransitionEffect())
		{
			needsFadeResult = needsFade(_target, getFromState(), getToState());
		}
		return needsFadeResult != null ? needsFadeResult.getLeft() || hasManualSibling() : true;
	}
	
	@Override
	protected void addMappedChildProperties(Map<String, PropertyInfo> properties)
	{
		// FadeEffectBar does not map to individual children, so this is a no-op
	}

	/**
	 * Extends the base map with alphaFrom and alphaTo entries, each a Number limited to 0 and 1.
	 * These puts replace any base entries of the same name.
	 */
	@Override
	protected Map<String, PropertyInfo> getVirtualProperties()
	{
		Map<String, PropertyInfo> result = super.getVirtualProperties();
		
		PropertyInfo alphaFrom = new PropertyInfo();
		PropertyInfo alphaTo   = new PropertyInfo();
		
		alphaFrom.setPropertyType(FCPropertiesInfo.FCPropertyInfo.PropertyType.Property);
		alphaFrom.setValueType(ITypeConstants.Number);
		alphaFrom.setMinValue("0",  true);
		alphaFrom.setMaxValue("1",  true);
		
		alphaTo.setPropertyType(FCPropertiesInfo.FCPropertyInfo.PropertyType.Property);
		alphaTo.setValueType(ITypeConstants.Number);
		alphaTo.setMinValue("0",  true);
		alphaTo.setMaxValue("1",  true);
		
		result.put("alphaFrom", alphaFrom);
		result.put("alphaTo",   alphaTo);
		
		return result;
	}
	
	/**
	 * Returns null unless the target is fading to zero. The Sequence is created lazily, on the
	 * first non-empty binding, so no empty Sequence is added. Descendants fall into three
	 * exclusive groups with precedence removal > hide > alpha. For example, a child that is both
	 * removed and alpha-reduced appears only in the RemoveAction targets.
	 */
	private IEffect createFixupEffects(IEffect parentEffect, IDesignModel.IModelPosition insertionPosition)
	throws ModelEditException
	{
		IEffect result = null;
		
		if (isFadingToZero())
		{
			IEffect	sequenceEffect = null;
			Set<IBaseMXMLItem> removals = getChildRemovals();
			Set<IBaseMXMLItem> hides    = getChildHides();
			Set<IBaseMXMLItem>  alphas  = getChildAlphaReductions();
			
			if (!removals.isEmpty())
			{
				String removalsBinding = createTargetsBinding(removals);
				if (removalsBinding != null)
				{
					if (sequenceEffect == null)
						sequenceEffect = createSequenceEffect(parentEffect, insertionPosition);
					
					// If creating the Sequence yields null, no action is added, but the sets below
					// are still pruned.
					if (sequenceEffect != null)
					{
						IEffect removalEffect = createFixupEffect(sequenceEffect, true);
						removalEffect.setTargets(removalsBinding);
					}
					
					// Enforces the precedence, so an item already handled by the RemoveAction gets
					// no SetAction.
					hides .removeAll(removals);
					alphas.removeAll(removals);
				}
			}
			
			if (!hides.isEmpty())
			{
				String hidesBinding = createTargetsBinding(hides);
				if (hidesBinding != null)
				{
					if (sequenceEffect == null)
						sequenceEffect = createSequenceEffect(parentEffect, insertionPosition);
					
					if (sequenceEffect != null)
					{
						IEffect hidesEffect = createFixupEffect(sequenceEffect, false);
						hidesEffect.setTargets(hidesBinding);
						// This SetAction is pointed at the visible property; the alpha group below
						// gets its own SetAction on alpha.
						hidesEffect.setProperty("property", "visible");
					}
					
					alphas.removeAll(hides);
				}
			}

			if (!alphas.isEmpty())
			{
				String alphasBinding = createTargetsBinding(alphas);
				if (alphasBinding != null)
				{
					if (sequenceEffect == null)
						sequenceEffect = createSequenceEffect(parentEffect, insertionPosition);
					
					if (sequenceEffect != null)
					{
						IEffect alphasEffect = createFixupEffect(sequenceEffect, false);
						alphasEffect.setTargets(alphasBinding);
						alphasEffect.setProperty("property", "alpha");
					}
				}
			}
			
			if (sequenceEffect != null)
				result = sequenceEffect;
		}
		
		return result;
	}
	
	/**
	 * The tag for mx.effects.Sequence is resolved through the current model's namespace helper, so
	 * the prefix matches the document's declarations.
	 */
	private IEffect createSequenceEffect(IEffect parent, IDesignModel.IModelPosition insertionPosition)
	throws ModelEditException
	{
		INamespaceHelper namespaceHelper = UIModel.getInstance().getCurrentMXMLModel().getNamespaceHelper();
		XMLName			 sequenceName    = namespaceHelper.getTagForClass("mx.effects.Sequence");
		
		return parent.newChildEffect(sequenceName, insertionPosition);
	}
	
	/**
	 * Produces RemoveAction for removals and SetAction otherwise, appended to the Sequence with a
	 * null position.
	 */
	private IEffect createFixupEffect(IEffect sequence, boolean isRemoval)
	throws ModelEditException
	{
		INamespaceHelper namespaceHelper = UIModel.getInstance().getCurrentMXMLModel().getNamespaceHelper();
		XMLName			 effectName		 = namespaceHelper.getTagForClass(isRemoval ? "spark.effects.RemoveAction" : "spark.effects.SetAction");
		
		return sequence.newChildEffect(effectName, null);
	}

	/**
	 * Joins the item IDs and skips items whose ID is null or empty. For example, IDs a and b give
	 * "{[a, b]}". Returns null when no ID was found, so callers add no action. Order follows the
	 * HashSet iteration and is not fixed.
	 */
	private String createTargetsBinding(Collection<IBaseMXMLItem> targets)
	throws ModelEditException
	{
		String result = null;
		
		StringBuilder builder = new StringBuilder();
		
		for (IBaseMXMLItem item : targets)
		{
			String itemID = TransitionUtils.getItemID(item);
			if (itemID != null && itemID.length() > 0)
			{
				if (builder.length() != 0)
					builder.append(", ");
				builder.append(itemID);
			}
		}
		if (builder.length() > 0)
		{
			builder.insert(0, "{[");
			builder.append("]}");
			result = builder.toString();
		}
		
		return result;
	}
	
	/**
	 * Collects changed items that _target.isAncestorOf accepts and that exist in the from state
	 * but not the to state.
	 */
	private Set<IBaseMXMLItem> getChildRemovals()
	{
		Set<IBaseMXMLItem> result = new HashSet<IBaseMXMLItem>();
		
		String					fromState		 = getFromState();
		String					toState			 = getToState();
		// Not null-checked here. This is only reached from createFixupEffects after isFadingToZero
		// returned true, which requires a non-null delta model. The same holds in the two methods
		// below.
		StateDeltaModel			deltaModel		 = getStateDeltaModel();
		Collection<IBaseMXMLItem> changingItems = deltaModel.getChangedItems(fromState, toState);
		
		for (IBaseMXMLItem item : changingItems)
		{
			if (_target.isAncestorOf(item))
			{
				boolean includedInFrom = deltaModel.itemIncludedInState(item, fromState);
				boolean includedInTo   = deltaModel.itemIncludedInState(item, toState);
				
				if (includedInFrom && !includedInTo)
					result.add(item);
			}
		}
		
		return result;
	}
	
	/**
	 * Collects changed descendants whose visible property changed from visible in the from state
	 * to hidden in the to state. The casts assume items with property deltas are
	 * IBasePropertyHolders.
	 */
	private Set<IBaseMXMLItem> getChildHides()
	{
		Set<IBaseMXMLItem> result = new HashSet<IBaseMXMLItem>();
		
		String					fromState		 = getFromState();
		String					toState			 = getToState();
		StateDeltaModel			deltaModel		 = getStateDeltaModel();
		Collection<IBaseMXMLItem> changingItems = deltaModel.getChangedItems(fromState, toState);
		
		for (IBaseMXMLItem item : changingItems)
		{
			if (_target.isAncestorOf(item))
			{
				Map<IBaseMXMLItem,Collection<String>> propertyDeltas = deltaModel.getChangedProperties(item, fromState, toState);
				if (	propertyDeltas != null &&
					propertyDeltas.containsKey(item))
				{
					Collection<String> changedProperties = propertyDeltas.get(item);
					if (	changedProperties != null              &&
						changedProperties.contains("visible"))
					{
						boolean visibleInFrom = getVisibilityInState((IBasePropertyHolder) item, fromState);
						boolean visibleInTo   = getVisibilityInState((IBasePropertyHolder) item, toState);
						
						if (visibleInFrom && !visibleInTo)
							result.add(item);
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Any decrease counts, for example 1.0 to 0.5, not only a drop to zero.
	 */
	private Set<IBaseMXMLItem> getChildAlphaReductions()
	{
		Set<IBaseMXMLItem> result = new HashSet<IBaseMXMLItem>();
		
		String					fromState	 = getFromState();
		String					toState		 = getToState();
		StateDeltaModel			deltaModel			 = getStateDeltaModel();
		Collection<IBaseMXMLItem> changingItems = deltaModel.getChangedItems(fromState, toState);
		
		for (IBaseMXMLItem item : changingItems)
		{
			if (_target.isAncestorOf(item))
			{
				Map<IBaseMXMLItem,Collection<String>> propertyDeltas = deltaModel.getChangedProperties(item, fromState, toState);
				if (	propertyDeltas != null &&
					propertyDeltas.containsKey(item))
				{
					Collection<String> changedProperties = propertyDeltas.get(item);
					if (	changedProperties != null           &&
						changedProperties.contains("alpha"))
					{
						float alphaInFrom = getAlphaInState((IBasePropertyHolder) item, fromState);
						float alphaInTo   = getAlphaInState((IBasePropertyHolder) item, toState);
						
						if (alphaInFrom > alphaInTo)
							result.add(item);
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * True when the target is absent from the to state, or its effective alpha there is exactly 0.
	 * False when there is no delta model.
	 */
	private boolean isFadingToZero()
	{
		boolean			result		 = false;
		StateDeltaModel	deltaModel = getStateDeltaModel();
		
		if (deltaModel != null)
		{
			String	toState			 = getToState();
			boolean includedInTo	 = deltaModel.itemIncludedInState(_target, toState);
			
			if (!includedInTo)
				result = true;
			else
				result = TimelineModel.getEffectiveAlpha(_target, toState) == 0;
		}
		
		return result;
	}
	
	/**
	 * Returns whether a fade is needed, paired with its predicted direction. The item alphas start
	 * at 1 and are replaced by effective alphas, with 0 standing for an absent state. Ancestor and
	 * child visibility can then veto the result.
	 */
	private static Pair<Boolean, FadeDirectionHint> needsFade(IBaseMXMLItem target, String fromState, String toState)
	{
		boolean				result				= false;
		FadeDirectionHint	hint				= FadeDirectionHint.unknown;
		float				itemFromAlpha		= 1.0f,
							itemToAlpha			= 1.0f;
		
		StateDeltaModel deltaModel = TimelineModel.getInstance().getDeltaModel(target.getModel());
		if (deltaModel != null)
		{
			boolean includedInFrom = deltaModel.itemIncludedInState(target, fromState);
			boolean includedInTo   = deltaModel.itemIncludedInState(target, toState);
			Map<IBaseMXMLItem, Collection<String>>  propertyDeltas		= deltaModel.getChangedProperties(target, fromState, toState);
			Collection<String>					rootItemProperties  = null;
			
			// When the target is absent from both states, rootItemProperties stays null, so the
			// else branch below computes false.
			if (!includedInFrom && !includedInTo) {
				result = false;
			} else if (propertyDeltas != null && propertyDeltas.containsKey(target)) {
				rootItemProperties = propertyDeltas.get(target);
			}
			// Alphas are compared when inclusion flips or the target's own alpha or visible
			// changed. Example: included at alpha 1 in the from state and absent in the to state
			// gives 1 vs 0, a fade out.
			if ((includedInFrom != includedInTo) || (rootItemProperties != null && (rootItemProperties.contains("alpha") || rootItemProperties.contains("visible")) ) ) {
				itemFromAlpha = includedInFrom ? TimelineModel.getEffectiveAlpha(target, fromState) : 0.0f;
				itemToAlpha   = includedInTo   ? TimelineModel.getEffectiveAlpha(target, toState)   : 0.0f;
				// Compares the floats exactly, so any difference at all asks for a fade.
				result = itemFromAlpha != itemToAlpha;
				if (result) {
					if (itemFromAlpha < itemToAlpha) {
						hint = FadeDirectionHint.fadeIn;
					} else {
						hint = FadeDirectionHint.fadeOut;
					}
				}
			}
			else
			{
				// Reached only when inclusion is the same in both states, so the XOR below yields
				// false.
				if (!includedInFrom && includedInTo) {
					itemFromAlpha = 0.0f;
					hint = FadeDirectionHint.fadeIn;
				} else if (includedInFrom && !includedInTo) {
					itemToAlpha = 0.0f;
					hint = FadeDirectionHint.fadeOut;
				}
				
				result = includedInFrom ^ includedInTo;
			}
			
			if (result) {
				// Ancestors are ordered root first, so each compounded list runs from the
				// outermost to the innermost ancestor.
				List<IBasePropertyHolder>	ancestors	= getItemAncestors(target);
				List<Float>					fromAlphas = accumulateAncestorAlphas(ancestors, fromState);
				List<Float>					toAlphas   = accumulateAncestorAlphas(ancestors, toState);
				
				// Compounding makes zeros sticky. For example, ancestor alphas 1.0 and 0.0
				// compound to [1.0, 0.0], and the hidden ancestor in the from state cancels the
				// fade.
				for (Float f : fromAlphas) {
					float alpha = f;
					if (alpha <= 0.0f) {
						result = false;
						break;
					}
				}
				
				if (result) {
					Iterator<Float> 	fromIterator = fromAlphas.iterator();
					Iterator<Float> 	toIterator   = toAlphas  .iterator();
					
					while (fromIterator.hasNext())
					{
						assert(toIterator.hasNext());
						
						float ancestorFromAlpha = fromIterator.next(),
								ancestorToAlpha   = toIterator.  next();
						
						// Cancels the fade when some ancestor level hides the item in both states,
						// so nothing would change on screen.
						if (	ancestorFromAlpha * itemFromAlpha == 0.0f &&
								ancestorToAlpha   * itemToAlpha   == 0.0f)
						{
							result = false;
							break;
						}
					}
				}
				
				// A fade out is also cancelled when any ancestor is invisible in the to state, for
				// example when a parent is removed together with the target.
				if (result && hint == FadeDirectionHint.fadeOut) {
					for (Float f : toAlphas) {
						float alpha = f;
						if (alpha <= 0.0f) {
							result = false;
							break;
						}
					}
				}
			}
			
			// A container with instances needs at least one visible descendant in either state,
			// scaled by its own alpha in that state. A group whose children are all at alpha 0
			// therefore gets no fade.
			if (result && (target instanceof IInstanceHolder) &&
				(((IInstanceHolder)target).getInstances() != null) &&
				(((IInstanceHolder)target).getInstances().size() > 0)) {
				result = hasVisibleChild((IInstanceHolder)target, fromState, itemFromAlpha) ||
							hasVisibleChild((IInstanceHolder)target, toState,   itemToAlpha);
			}
		}

		return new Pair<Boolean, FadeEffectBar.FadeDirectionHint>(result, hint);
	}
	
	/**
	 * A null state set counts as present in every state. Items that are not property holders
	 * report 1. Otherwise the result is 0 when the item is hidden, or its own alpha when visible.
	 */
	private static float getEffectiveAlphaInState(IMXMLItem item, Set<String> includedStates, String state)
	{
		float result = 1.0f;
		
		if (	includedStates != null &&
				!includedStates.contains(state))
		{
			result = 0; // not instantiated in this state
		}
		else if (item instanceof IBasePropertyHolder)
		{
			if(!getVisibilityInState((IBasePropertyHolder)item, state))
			{
				result = 0; // invisible in this state
			}
			else
			{
				result = getAlphaInState((IBasePropertyHolder)item, state);
			}
		}
		
		return result;
	}
	
	/**
	 * A missing, empty or unparseable alpha, such as a binding expression, yields 1.0.
	 */
	private static float getAlphaInState(IBasePropertyHolder item, String state)
	{
		float result = 1.0f;
		
		IStatefulMXMLModel statefulModel = UIModel.getInstance().getCurrentMXMLModel();
		
		String alphaStr = GeometryManager.getEffectivePropertyValueInState("alpha", item, state, statefulModel);
		if (alphaStr != null && alphaStr.length() != 0)
		{
			try
			{
				result = Float.parseFloat(alphaStr);
			}
			catch (NumberFormatException nfe)
			{
				result = 1.0f;
			}
		}
		
		// Only the item's own alpha; ancestor alphas are compounded separately.
		
		return result;
	}
	
	/**
	 * Only the exact string "false" hides the item; a missing value, "False" or a binding all
	 * count as visible.
	 */
	private static boolean getVisibilityInState(IBasePropertyHolder item, String state)
	{
		boolean result = true;
		
		IStatefulMXMLModel statefulModel = UIModel.getInstance().getCurrentMXMLModel();
		
		String visibleStr = GeometryManager.getEffectivePropertyValueInState("visible", item, state, statefulModel);
		if (visibleStr != null && visibleStr.length() != 0)
		{
			result = !visibleStr.equals("false");
		}
		
		return result;
	}
	
	/**
	 * Depth-first search over the children. A child counts when its effective alpha times the
	 * accumulated parent alpha is above 0; for example, 0.5 × 0.4 = 0.2 counts. A container child
	 * counts only if it has a visible descendant in turn. Children that are not property holders
	 * are skipped.
	 */
	private static boolean hasVisibleChild(IInstanceHolder item, String state, float itemAlpha)
	{
		boolean result = false;
		
		// Callers, including the recursive call, check that instances are non-null and non-empty
		// first.
		List<? extends IInstance> children = item.getInstances();
		for (IMXMLItem child : children)
		{
			if (child instanceof IBasePropertyHolder)
			{
				Set<String> childStates = ((IBasePropertyHolder)child).getExtantStates();
				float childAlpha = getEffectiveAlphaInState(child, childStates, state);
				childAlpha *= itemAlpha;
				if (childAlpha > 0.0f)
				{
					if (	(child instanceof IInstanceHolder) &&
						(((IInstanceHolder)child).getInstances() != null) &&
						(((IInstanceHolder)child).getInstances().size() > 0))
						result = hasVisibleChild((IInstanceHolder)child, state, childAlpha);
					else
						result = true;
				}
			}
			
			if (result)
				break;
		}
		
		return result;
	}

	/**
	 * Running product with one entry per ancestor. For example, alphas 0.5 and 0.8 give [0.5,
	 * 0.4]. The from and to lists therefore always match in length, which the iterator assertion
	 * in needsFade relies on.
	 */
	private static List<Float> accumulateAncestorAlphas(List<IBasePropertyHolder> ancestors, String state)
	{
		List<Float> 
					result			 = new ArrayList<Float>();
		float		compoundedAlpha  = 1.0f;
		
		for (IBasePropertyHolder item : ancestors)
		{
			Set<String> extantStates = item.getExtantStates();
			float effectiveAlpha = getEffectiveAlphaInState(item, extantStates, state);
			compoundedAlpha *= effectiveAlpha;
			result.add(compoundedAlpha);
		}
				
		return result;
	}
	
	/**
	 * Walks the parent chain and keeps only property holders. addFirst puts the root first, and
	 * the item itself is excluded.
	 */
	private static List<IBasePropertyHolder> getItemAncestors(IBaseMXMLItem item)
	{
		LinkedList<IBasePropertyHolder>	result = new LinkedList<IBasePropertyHolder>();
		
		IBaseMXMLItem parent = item.getParent();
		while (parent != null)
		{
			if (parent instanceof IBasePropertyHolder)
				result.addFirst((IBasePropertyHolder)parent);
			
			parent = parent.getParent();
		}
		
		return result;
	}
	
	/**
	 * The second form wraps a Fade found inside a fixup Sequence; the third builds a virtual bar
	 * for a state pair with no effect yet.
	 */
	protected FadeEffectBar(ITrackListEntry parent, IEffect effect)
		{ super(parent, effect); }
	protected FadeEffectBar(ITrackListEntry parent, IEffect effect, IEffect fixupEffect)
		{ super(parent, effect); fixupSequence = fixupEffect; }
	protected FadeEffectBar(ITrackListEntry parent, String fromState, String toState)
		{ super(parent, fromState, toState); }
	
	/**
	 * Set only by createVirtualFade and read by getVirtualEffectType as the second tier.
	 */
	private FadeDirectionHint	directionHint	= FadeDirectionHint.unknown;
	/**
	 * Non-null exactly while the Fade lives inside a Sequence generated or recognised for this
	 * bar.
	 */
	private IEffect			fixupSequence	= null;
		
	/**
	 * Stateless factory shared through the eager singleton below.
	 */
	protected static class FadeFactory extends Factory
	{
		public static Factory getInstance()
			{ return _instance; }
		
		@Override
		public String getEffectASClass()
			{ return "spark.effects.Fade"; }
		
		@Override
		public boolean isLegalEffectTarget(IMXMLItem item)
		{
			return Effect.isLegalEffectTarget(item);
		}
		
		/**
		 * Creates a real default fade-out: 500 duration, alphaFrom 1 and alphaTo 0, in one edit
		 * batch. Returns null if createEffect yields null or an edit fails.
		 */
		public IEffectBar createEffectBar(ITrackListEntry parentTrack)
		{
			IEffectBar result	= null;
			IMXMLModel model = TimelineModel.getInstance().getMXMLModel(false);
			model.beginEditBatch();
			try
			{
				IEffect fadeOutEffect = createEffect(parentTrack, "spark.effects.Fade");
				
				if (fadeOutEffect != null)
				{
					fadeOutEffect.setDuration(500);
					fadeOutEffect.setProperty("alphaFrom", 1);
					fadeOutEffect.setProperty("alphaTo",   0);
					
					result = new FadeEffectBar(parentTrack, fadeOutEffect);
				}
			}
			catch (ModelEditException mee)
			{
				GlobalLog.log("Error creating fade effect", mee);
			}
			finally
			{
				model.endEditBatch();
			}
			return result;
		}
		
		/**
		 * Each direct Fade becomes a bar. For a Sequence, only its first Fade child becomes a bar,
		 * with the Sequence as its fixup. Sequences without a Fade, and all other effect classes,
		 * are ignored.
		 */
		@Override
		public Collection<IEffectBar> createEffectBars(ITrackListEntry parentTrack, Collection<IEffect> knownEffects)
		{
			Set<IEffectBar> result = new HashSet<IEffectBar>();
			for (IEffect effect : knownEffects)
			{
				if (("spark.effects.Fade").equals(effect.getAsClass()))
				{
					result.add(new FadeEffectBar(parentTrack, effect));
				}
				else if ("mx.effects.Sequence".equals(effect.getAsClass()))
				{
					IEffect fixupEffect = effect;
					IEffect fadeEffect  = null;
					
					for (IEffect childEffect : fixupEffect.getChildEffects())
					{
						if (("spark.effects.Fade").equals(childEffect.getAsClass()))
						{
							fadeEffect = childEffect;
							break;
						}
					}
					
					if (fadeEffect != null)
					{
						result.add(new FadeEffectBar(parentTrack, fadeEffect, fixupEffect));
					}
				}
			}
			
			return result;
		}
		
		/**
		 * The cast relies on the overload above always returning a HashSet. With no existing bars,
		 * a virtual fade is offered if needsFade predicts one, and its stashed state is applied.
		 * Otherwise, for a target with an ID, unstashEffect is called once per bar with the target
		 * ID and the bar's simple class name.
		 */
		@Override
		public Collection<IEffectBar> createEffectBars(ITrackListEntry parentTrack, Collection<IEffect> knownEffects, String fromState, String toState)
		{
			Set<IEffectBar> result = (Set<IEffectBar>)createEffectBars(parentTrack, knownEffects);
		EffectStash stash = EffectStash.getInstance(fromState, toState);
			
			if (result.isEmpty())
			{
				IEffectBar newBar = createVirtualFade(parentTrack, fromState, toState);
				if (newBar != null)
				{
			stash.unstashEffect(newBar, true);
					result.add(newBar);
				}
			}
		else
		{
			// Resolves the base item behind the track's target so that its ID can key the stash.
			IBaseMXMLItem target   = StatefulMXMLModelFactory.getBaseItem(parentTrack.getTarget());
			String		  targetID = target.getID();
			
			if (targetID != null)
			{
				for(IEffectBar bar : result)
				stash.unstashEffect(target.getID(), bar.getClass().getSimpleName());
			}
		}
			
			return result;
		}
		
		/**
		 * Returns null when no fade is predicted. Otherwise it stores the predicted direction as
		 * the hint that getVirtualEffectType falls back on.
		 */
		private IEffectBar createVirtualFade(ITrackListEntry parentTrack, String fromState, String toState)
		{
			FadeEffectBar result = null;
			
			IBaseMXMLItem target = StatefulMXMLModelFactory.getBaseItem(parentTrack.getTarget());
			
			Pair<Boolean, FadeDirectionHint> needsFadeResult = needsFade(target, fromState, toState);
			
			if (needsFadeResult.getLeft())
			{
				result = new FadeEffectBar(parentTrack, fromState, toState);
				result.directionHint = needsFadeResult.getRight();
			}
			
			return result;
		}
		
		/**
		 * Created eagerly when the class loads, so getInstance never returns null.
		 */
		private static Factory _instance = new FadeFactory();
	}
}
