/*
 * Interaction that plays an action sequence, named by a component target ID, by generating a
 * play() call on it. When it is added to a model with no ID, added declares a new
 * mx.effects.Parallel with a generated unique ID and retargets itself at it. It then queues a
 * UI-thread task that selects and shows that sequence in the timeline. removed deletes the effect
 * only when exactly one interaction references it. Its properties expose just the target ID.
 */
package com.adobe.thermo.interactions;

import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.thermo.chrome.ThermoPanelChrome;
import com.adobe.thermo.interfaces.InteractionsFlexInterface;
import com.adobe.thermo.timeline.TimelineModel;
import com.adobe.thermo.timeline.TransitionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Display;

public class PlayActionSequenceInteraction extends Interaction {

	public PlayActionSequenceInteraction(String seqID) {
		super(new InteractionTarget(InteractionTarget.Type.COMPONENT, seqID));
	}
	
	/**
	 * The no-argument form leaves the target ID null, which added treats as a request to create a
	 * fresh sequence.
	 */
	public PlayActionSequenceInteraction() {
		this(null);
	}

	public String getSequenceID() {
		return _target.targetID;
	}
	
	public void added(InteractionsModel model) throws ModelEditException {
		if (_target.targetID == null) {
			IComponentInstance newEffect = null;
			newEffect = (IComponentInstance) model.getBaseModel().newDeclarationItem("mx.effects.Parallel");
			
			// Build a new unique effect ID for the new sequence
			final String id = TransitionUtils.generateUniqueEffectName();
			
			// The declaration gets its ID before the target switches to it, so the generated code
			// names an effect that exists in the base model.
			newEffect.setID(id);
			
			// Wrangle Thermo into editing the empty effect (showing the 
			// new sequence that we put together), except we have to do it
			// on the UI thread a bit later in the call chain up.  
			Display.getDefault().asyncExec(new Runnable() {
								
				// Runs later on the SWT UI thread; the captured final id lets the timeline select
				// and scroll to the new sequence after the current call chain returns.
				public void run() {
					TimelineModel.getCommands().setSelectedActionSequence(id);
					ThermoPanelChrome.showPanel("com.adobe.thermo.timeline.Timeline");	
					
					InteractionsFlexInterface.getInstance().scrollToSelectedActionSequence();
				}
			});
			
	
			
			// Retargeting here makes getSequenceID, getProperties and toActionscriptCode report
			// the generated ID from now on.
			_target = new InteractionTarget(InteractionTarget.Type.COMPONENT, id);
		}
	}
	
	public void removed(InteractionsModel model) throws ModelEditException {
		if (_target.targetID != null) {
			List<PlayActionSequenceInteraction> refs = model.getReferencingInteractions(_target.targetID);
			
			// The effect is deleted only when the reference count is exactly one; if two
			// play-sequence interactions share an ID the count is 2 and the effect is kept.
			if (refs.size() == 1) {
				IMXMLItem effect = model.getBaseModel().findItemByID(_target.targetID);
				if (effect != null) {
					effect.remove();
				}
			}
		} 
	}

	@Override
	public boolean isCustom() {
		return false;
	}

	@Override
	public String toActionscriptCode() {
		// For a target ID of seq1 this yields seq1.play().
		return this._target.targetID + ".play()";
	}

	@Override
	public String getName() {
		return "play-sequence";
	}
	
	public void setSequenceID(String id) {
		_target = new InteractionTarget(InteractionTarget.Type.COMPONENT, id);
	}
	
	@Override
	public Map<String, Object> getProperties(IDesignModel model) {
		Map<String, Object> toReturn = new HashMap<String, Object>();
		toReturn.put("target", _target.targetID);
		return toReturn;
	}
	
	@Override
	public void configureFromProperties(Map<String, Object> props, IInteractionEditingContext context) throws ModelEditException {
		super.configureFromProperties(props, context);
		// After the inherited configuration, a target whose type is not COMPONENT is logged as
		// fatal rather than rejected with an exception.
		checkTarget(_target);
	}

	public String toString() {
		return "play sequence: " + _target.targetID;
	}
	
	private static void checkTarget(InteractionTarget target) {
		if (target.type != InteractionTarget.Type.COMPONENT) {
			GlobalLog.logFatal("Invalid target type: " + target);
		}
	}
}
