package com.adobe.thermo.timeline;

import com.adobe.flexbuilder.codemodel.common.ITypeConstants;
import com.adobe.flexbuilder.mxmlmodel.IEffect;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexide.fcproject.FCPropertiesInfo;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.propertiespanel.PropertyInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Representation of a CallAction effect.
 *
 */
@SuppressWarnings("restriction")
public class CallActionEffectBar extends EffectBar {

	public enum Type {
		playSWF ("playSWF"),
		stopSWF ("stopSWF"),
		gotoAndPlaySWF ("gotoAndPlaySWF"),
		gotoAndStopSWF ("gotoAndStopSWF"),
		playVideo ("playVideo"),
		stopVideo ("stopVideo"),
		pauseVideo ("pauseVideo");

		public final String friendlyName;
		public final String functionName;

		private Type(String action) {
			// The friendly name is looked up under "TimelineEffectBars." followed by the
			// constant's action string.
			friendlyName = ThermoMessages.getString("TimelineEffectBars." + action); //$NON-NLS-1$

			// These == tests hold because each constant passes a literal equal to the one tested,
			// and equal string literals are the same interned String.
			if (action == "playSWF") //$NON-NLS-1$
				functionName = "play"; //$NON-NLS-1$
			else if (action == "stopSWF") //$NON-NLS-1$
				functionName = "stop"; //$NON-NLS-1$
			else if (action == "gotoAndPlaySWF") //$NON-NLS-1$
				functionName = "gotoAndPlay"; //$NON-NLS-1$
			else if (action == "gotoAndStopSWF") //$NON-NLS-1$
				functionName = "gotoAndStop"; //$NON-NLS-1$
			else if (action == "playVideo") //$NON-NLS-1$
				functionName = "play"; //$NON-NLS-1$
			else if (action == "stopVideo") //$NON-NLS-1$
				functionName = "stop"; //$NON-NLS-1$
			else if (action == "pauseVideo") //$NON-NLS-1$
				functionName = "pause"; //$NON-NLS-1$
			else
				functionName = null;
		}

		public boolean matchesTarget (IInstance target) {
			boolean result = false;
			// Find what kind of target this is
			String asClass = (target != null) ? target.getAsClass() : null;
			// A null target, or any other class, matches no type.
			if (asClass != null) {
				if ("mx.controls.MovieClipSWFLoader" //$NON-NLS-1$
						.equals(asClass)) {
					result = (this.equals(playSWF)
							|| this.equals(stopSWF)
							|| this.equals(gotoAndPlaySWF)
							|| this.equals(gotoAndStopSWF));
				} else if ("spark.components.VideoDisplay" //$NON-NLS-1$
						.equals(asClass) ||
						"spark.components.VideoPlayer" //$NON-NLS-1$
						.equals(asClass)) {
					result = (this.equals(playVideo)
							|| this.equals(stopVideo)
							|| this.equals(pauseVideo));
				}
			}
			return result;
		}
	}


	/**
	 * Get a user friendly name for the effect bar.
	 *
	 * @param forPI true if friendly name is wanted for display in the
	 *              properties panel.  If the friendly name uses a separate
	 *              field in the property table, this parameter is ignored.
	 */
	public String getFriendlyName(boolean forPI) {
		// This is null when the type could not be derived. forPI has no effect here.
		String result = null;

		if (_callActionType != null)
			result = _callActionType.friendlyName;
		return result;
	}

	/**
	 * An ID identifying the editor used for this effect bar.
	 */
	public String getEditorID() {
		return "CallAction"; //$NON-NLS-1$
	}

	/**
	 * Indicate whether the effect bar represents an automatically added
	 * effect.
	 */
	public boolean isAutomatic() {
		return false;
	}

	/**
	 * Indicate whether the effect supports the "duration" attribute.
	 */
	public boolean supportsDuration() {
		return false;
	}

	/**
	 * Indicate whether the effect supports the "repeatCount" and
	 * "repeatDelay" attributes.
	 */
	public boolean supportsRepeat() {
		return false;
	}

	/**
	 * Clear the current value of a property and replace it with the default
	 * value, if any.
	 */
	@Override
	public void clearProperty (String propertyName) {
		// For gotoAndPlay and gotoAndStop, clearing "args" writes "0" instead of deleting it,
		// which matches the default set at creation.
		if ("args".equals(propertyName) && //$NON-NLS-1$
				((_callActionType == Type.gotoAndPlaySWF)
						|| (_callActionType == Type.gotoAndStopSWF))) {
			/*
			 * override default which deletes the property because we want a
			 * default value of 0 to be set here instead
			 */
			setProperty(propertyName, Integer.toString(0));
		} else {
			super.clearProperty(propertyName);
		}
	}

	/**
	 * Get a factory that can create instances of this specific effect.
	 */
	public TimelineModel.IEffectBarFactory getFactory() {
		// No factory exists when the CallAction type is unknown.
		return (_callActionType != null) ?
				CallActionFactory.getInstance(_callActionType) : null;
	}


	/**
	 * Get the effect's virtual properties, adding "functionName" and "args".
	 */
	@Override
	protected Map<String, PropertyInfo> getVirtualProperties() {
		// If the superclass supplies no map, a new one is made so the two entries below are always
		// added.
		Map<String, PropertyInfo> properties = super.getVirtualProperties();
		if (properties == null)
			properties = new HashMap<String, PropertyInfo>();

		if (properties != null) {
			PropertyInfo functionName = new PropertyInfo();
			PropertyInfo args = new PropertyInfo();

			functionName.setPropertyType(FCPropertiesInfo.FCPropertyInfo.PropertyType.Property);
			functionName.setValueType(ITypeConstants.String);
			args.setPropertyType(FCPropertiesInfo.FCPropertyInfo.PropertyType.Property);
			args.setValueType(ITypeConstants.String);

			properties.put("functionName", functionName); //$NON-NLS-1$
			properties.put("args", args); //$NON-NLS-1$
		}

		return properties;
	}

	// Overrides for EffectBar
	/**
	 * Get the fully qualified name of the AS class.
	 */
	@Override
	protected String getEffectASClass() {
		return "spark.effects.CallAction"; //$NON-NLS-1$
	}

	/**
	 * For effects which represent a group (composite) of target effects,
	 * define the virtual effect names.
	 */
	@Override
	protected VirtualEffectType getVirtualEffectType() {
		return null;
	}

	/**
	 * Add any additional mapped properties.
	 */
	@Override
	protected void addMappedChildProperties (Map<String,PropertyInfo> properties) {
	}

	/**
	 * Determine if it makes sense to show icons for this effect.
	 */
	@Override
	protected boolean effectNeeded() {
		return false;
	}

	/*
	 * Private members
	 */
	/**
	 * Get the CallAction type for this effect instance.
	 */
	private static Type getCallActionType(IEffect effect) {
		Type result = null;
		if (effect != null) {
			String functionName =
					effect.getPropertyStringValue("functionName"); //$NON-NLS-1$
			if (functionName != null) {
				IMXMLModel model = effect.getModel();

				// Check to see whether the effect is in a state
				if (model instanceof IStatefulMXMLModel) {
					// For an effect inside a state, the target is looked up in the base model.
					model = ((IStatefulMXMLModel)model).getBaseModel();
				}

				// Use the closest target; if the effect has none, walk up
				// the chain of parent effects until one is found.
				IMXMLItem target = effect.getTargetItem(model);
				IEffect parent = effect.getParentEffect();
				// Use the target of the nearest enclosing effect that has one. If no effect up the
				// chain has a target, the type stays null.
				while (target == null && parent != null) {
					target = parent.getTargetItem(model);
					parent = parent.getParentEffect();
				}

				if (target instanceof IInstance) {
					// "play" and "stop" are each shared by a SWF and a video type, so the function
					// name alone cannot decide. The target's class settles it: "play" on a
					// spark.components.VideoPlayer gives playVideo, on
					// mx.controls.MovieClipSWFLoader it gives playSWF. The first match in
					// declaration order wins.
					for (Type potentialType : Type.values()) {
						if (functionName.equals(potentialType.functionName) &&
								(potentialType.matchesTarget((IInstance)target))) {
							result = potentialType;
							break;
						}
					}
				}
			}
		}

		return result;
	}

	protected static class CallActionFactory extends Factory {
		/**
		 * There is one shared factory per Type, created on first request and kept in the static
		 * map.
		 */
		public static Factory getInstance(Type type) {
			Factory result = null;

			if (instances.containsKey(type)) {
				result = instances.get(type);
			}

			if (result == null) {
				result = new CallActionFactory(type);
				instances.put(type, result);
			}

			return result;
		}

		@Override
		public String getEffectASClass() {
			return "spark.effects.CallAction"; //$NON-NLS-1$
		}

		public TimelineModel.IEffectBar createEffectBar(TimelineModel.ITrackListEntry parentTrack) {
			CallActionEffectBar result = null;

			IMXMLModel mxmlModel = TimelineModel.getInstance().getMXMLModel(false);
			// The effect creation and its property writes form one edit batch. The finally block
			// closes the batch even if creation throws.
			mxmlModel.beginEditBatch();
			try {
				/*
				 * Add the element
				 */
				IEffect effect = this.createEffect(parentTrack,
						"spark.effects.CallAction"); //$NON-NLS-1$

				/*
				 * Create an effect bar for this effect
				 */
				if (effect != null) {
					result = new CallActionEffectBar(parentTrack,
							effect, _type);
					if (result != null) {
						// Storing functionName lets getCallActionType recover the same Type when
						// the document is read again.
						result.setProperty("functionName", _type.functionName); //$NON-NLS-1$

						// default gotoAndX to 0
						if ((_type == Type.gotoAndPlaySWF) ||
								(_type == Type.gotoAndStopSWF)) {
							result.setProperty("args", Integer.toString(0)); //$NON-NLS-1$
						}
					}
				}
			} finally {
				mxmlModel.endEditBatch();
			}

			return result;
		}

		@Override
		public Collection<TimelineModel.IEffectBar> createEffectBars(
				TimelineModel.ITrackListEntry parentTrack, Collection<IEffect> knownEffects) {
			Set<TimelineModel.IEffectBar> result = new HashSet<TimelineModel.IEffectBar>();

			for (IEffect effect : knownEffects) {
				// Only CallAction effects whose derived type equals this factory's type get a bar.
				// Effects with an unknown function name or no resolvable target derive null and
				// are skipped.
				if ("spark.effects.CallAction".equals(effect.getAsClass()) //$NON-NLS-1$
						&& (getCallActionType(effect) == _type)) {
					CallActionEffectBar effectBar = new CallActionEffectBar(
							parentTrack, effect, getCallActionType(effect));
					result.add(effectBar);
				}
			}

			return result;
		}

		@Override
		public Collection<TimelineModel.IEffectBar> createEffectBars(
				TimelineModel.ITrackListEntry parentTrack, Collection<IEffect> knownEffects,
				String fromState, String toState) {
			// The state pair plays no part in the result, so CallAction bars are the same for
			// every transition.
			return createEffectBars(parentTrack, knownEffects);
		}

		private CallActionFactory (Type type) {
			_type = type;
		}

		private Type _type;
		private static Map<Type, Factory> instances =
				new HashMap<Type, Factory>();
	}

	protected CallActionEffectBar(TimelineModel.ITrackListEntry parent, IEffect effect, Type type) {
		super(parent, effect);

		_callActionType = type;
		// This must follow the assignment above, because getFriendlyName reads _callActionType and
		// would give null before it.
		_effectBarInfo.put("friendlyName", getFriendlyName(true)); //$NON-NLS-1$

	}

	private Type _callActionType = null;

}
