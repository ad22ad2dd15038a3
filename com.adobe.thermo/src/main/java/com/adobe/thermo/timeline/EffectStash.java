/*
 * Saves the property values of removed timeline effect bars and restores them later onto a bar
 * with the same target id and bar class. Stash objects are static, one per from/to state pair and
 * created on first request, plus a separate upgrade stash returned by the no-argument getInstance.
 * stashEffect snapshots a bar into a StashItem. unstashEffect takes the item out of the stash and
 * applies it, optionally later on the UI thread. clearStashes drops every per-state stash but
 * leaves the upgrade stash in place.
 */
package com.adobe.thermo.timeline;

import com.adobe.flexbuilder.codemodel.common.IASLanguageConstants;
import com.adobe.flexbuilder.util.Pair;
import com.adobe.thermo.propertiespanel.PropertyInfo;
import com.adobe.thermo.undo.ThermoUndoSystem;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.ui.PlatformUI;

/**
 * EffectStash
 * 
 * Class to stash and retrieve the properties of removed effect bars so they can be restored later.
 * One stash is kept per source/target state pair. Stashed items are keyed by the effect target's id
 * and the simple class name of the effect bar.
 */
public class EffectStash
{
	//////////////////////////////////////////////////////
	// PUBLIC STATIC API
	//////////////////////////////////////////////////////

	public static EffectStash getInstance(String fromState, String toState)
	{
		// The first request for a state pair creates and registers its stash; later requests
		// return the same object.
		StateKey stateKey = new StateKey(fromState, toState);
		if (!instances.containsKey(stateKey))
			instances.put(stateKey, new EffectStash());

		return instances.get(stateKey);
	}

	public static EffectStash getInstance()
	{
		// The upgrade stash must be empty whenever it is handed out, so earlier users must have
		// drained it.
		assert (upgradeStash.stash.isEmpty());
		return upgradeStash;
	}

	public static void clearStashes()
	{
		instances.clear();
	}

	//////////////////////////////////////////////////////
	// PUBLIC API
	//////////////////////////////////////////////////////

	public void stashEffect(TimelineModel.IEffectBar effectBar)
	{
		// Virtual bars are never stashed.
		if (effectBar.isVirtual())
			return;

		StashItem newStashItem = new StashItem(effectBar);
		// A later stash for the same target id and bar class replaces the earlier one.
		stash.put(newStashItem.getKey(), newStashItem);
	}

	/**
	 * The item is removed from the stash at once, even when async defers the restore to the
	 * workbench display thread. A bar with a null target id restores nothing.
	 */
	public void unstashEffect(final TimelineModel.IEffectBar effectBar, boolean async)
	{
		assert (effectBar.getTarget() != null);

		final String barType = effectBar.getClass().getSimpleName();
		final String targetID = effectBar.getTarget().getID();

		if (targetID != null)
		{
			final StashKey keyToFind = new StashKey(targetID, barType);
			final StashItem item = stash.get(keyToFind);

			if (item != null)
			{
				stash.remove(keyToFind);

				if (async)
				{
					PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
					{

						@Override
						public void run()
						{
							item.unstashToBar(effectBar);
						}

					});
				}

				else
				{
					item.unstashToBar(effectBar);
				}
			}
		}
	}

	/**
	 * Discards the stashed item without applying it.
	 */
	public void unstashEffect(String targetID, String effectBarType)
	{
		StashKey keyToFind = new StashKey(targetID, effectBarType);
		if (stash.containsKey(keyToFind))
			stash.remove(keyToFind);
	}

	public boolean hasStashedEffect(String targetID, String effectBarType)
	{
		StashKey keyToFind = new StashKey(targetID, effectBarType);
		return stash.containsKey(keyToFind);
	}

	/**
	 * Returns null when nothing is stashed or when the stored value is not a String.
	 */
	public String getStashedProperty(String targetID, String effectBarType, String propertyName)
	{
		String result = null;

		StashKey keyToFind = new StashKey(targetID, effectBarType);
		StashItem item = stash.get(keyToFind);

		if (item != null)
		{
			Object resultObj = item.get(propertyName);
			if (resultObj instanceof String)
				result = (String) resultObj;
		}

		return result;
	}

	//////////////////////////////////////////////////////
	// PRIVATE CLASSES
	//////////////////////////////////////////////////////

	private static class StateKey extends Pair<String, String>
	{
		public StateKey(String fromState, String toState)
		{
			super(fromState, toState);
		}
	}

	private static class StashKey extends Pair<String, String>
	{
		public StashKey(String targetID, String effectBarClass)
		{
			super(targetID, effectBarClass);
		}
	}

	/**
	 * Maps property names to saved values, plus three bookkeeping entries under reserved keys for
	 * the target id, bar class and easer class.
	 */
	private static class StashItem extends HashMap<String, Object>
	{

		private static final long serialVersionUID = 1L;

		private static final String kEffectType = "effectType";
		private static final String kTargetID = "targetID";
		private static final String kEaserClass = "easerClass";

		public StashItem(TimelineModel.IEffectBar effectBar)
		{
			assert (effectBar.getTarget() != null && effectBar.getTarget().getID() != null);

			this.put(kTargetID, effectBar.getTarget().getID());
			this.put(kEffectType, effectBar.getClass().getSimpleName());

			//Todo: What about multiple supported types that can store/retrieve us?
			Map<String, PropertyInfo> supportedProperties = effectBar.getSupportedProperties();
			if (supportedProperties != null)
			{
				for (String propertyName : supportedProperties.keySet())
				{
					PropertyInfo info = supportedProperties.get(propertyName);
					final String valueType = info.getValueType();

					// Only Number, String, Boolean and int properties are kept, and only those the
					// bar currently has a value for.
					if (valueType != null
							&& (IASLanguageConstants.Number.equals(valueType)
									|| IASLanguageConstants.String.equals(valueType)
									|| IASLanguageConstants.Boolean.equals(valueType) || IASLanguageConstants._int.equals(valueType)))
					{
						if (effectBar.hasPropertyValue(propertyName))
							this.put(propertyName, effectBar.getProperty(propertyName));
					}
				}
			}

			// The easer is saved only when the bar has one.
			if (effectBar.getEaserClassName() != null)
				this.put(kEaserClass, effectBar.getEaserClassName());
		}

		public void unstashToBar(TimelineModel.IEffectBar effectBar)
		{
			// Force this to be a separate transaction on the undo stack
			ThermoUndoSystem.getInstance().beginSupplementalUndoTransaction("Restore effect properties");
			try
			{
				// The easer is applied before the other properties.
				if (this.containsKey(kEaserClass))
					effectBar.setEaser((String) this.get(kEaserClass));

				for (String propertyName : this.keySet())
				{
					if (propertyName.equals(kEaserClass))
						continue;
					if (propertyName.equals(kEffectType))
						continue;
					if (propertyName.equals(kTargetID))
						continue;

					Object propertyValue = this.get(propertyName);
					// Only String values are applied, and only for properties the receiving bar
					// supports.
					if (propertyValue instanceof String && effectBar.isSupportedProperty(propertyName))
						effectBar.setProperty(propertyName, (String) propertyValue);
				}
			}
			finally
			{
				// End the supplemental undo transaction
				ThermoUndoSystem.getInstance().endSupplementalUndoTransaction();
			}
		}

		/**
		 * Rebuilt from the stored entries, so it matches the key unstashEffect builds from a bar's
		 * target id and simple class name.
		 */
		public StashKey getKey()
		{
			return new StashKey((String) this.get(kTargetID), (String) this.get(kEffectType));
		}
	}

	//////////////////////////////////////////////////////
	// VARIABLES
	//////////////////////////////////////////////////////

	private Map<StashKey, StashItem> stash = new HashMap<StashKey, EffectStash.StashItem>();
	/**
	 * Per state pair stashes; clearStashes empties this map only.
	 */
	private static Map<StateKey, EffectStash> instances = new HashMap<StateKey, EffectStash>();
	/**
	 * Kept apart from the per-state map, so clearStashes does not affect it.
	 */
	private static EffectStash upgradeStash = new EffectStash();
}
