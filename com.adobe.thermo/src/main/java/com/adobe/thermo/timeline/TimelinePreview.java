/*
 * Plays the selected timeline transition or effect on the current art board and keeps two flags,
 * enabled and previewing, that gate playback and are reported to panels. previewSelection chooses
 * what to play from the timeline selection. previewTransition and previewEffect map base-model
 * items to the art board's stateful items before playing, and each play ends in updateStatus.
 * updateStatus attaches the inner listener to the art board and reads whether it is playing. Art
 * board notifications feed back in: a start-preview notice runs previewSelection, and an
 * end-preview notice re-reads the status.
 */
package com.adobe.thermo.timeline;

import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.ITransition;
import com.adobe.flexbuilder.mxmlmodel.ITransitionInstance;
import com.adobe.flexbuilder.mxmlmodel.Transition;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.artboard.IArtBoardListener;
import com.adobe.thermo.interfaces.TimelineModelInterface;
import com.adobe.thermo.states.StatesCommands;

/**
 * Timeline preview handlers and state tracking.
 */
public class TimelinePreview
{
	private static TimelinePreview _instance;

	public static TimelinePreview getInstance()
	{
		if (_instance == null)
		{
			_instance = new TimelinePreview();
		}
		return _instance;
	}

	public void previewTransition(ITransition transition)
	{
		// A new preview is refused while one is playing or while previews are disabled. previewing
		// is refreshed only by updateStatus.
		if (previewing || !enabled)
		{
			return;
		}
		ArtBoardPart artBoard = ArtBoardPart.getCurrentInstance();
		if (artBoard == null || transition == null)
		{
			return;
		}

		IMXMLModel previewModel = artBoard.getActiveSurface().getMXMLModel();
		ITransitionInstance transitionInstance = transition.getComponentInstance();

		// A transition without a component instance is played by its from and to state pair
		// instead.
		if (transitionInstance != null)
		{
			IMXMLItem transitionItem = transitionInstance;
			// The art board plays items of the model it shows, so when that model is stateful a
			// base item is swapped for its stateful counterpart.
			if ((previewModel instanceof IStatefulMXMLModel) && (transitionInstance instanceof IBaseMXMLItem))
			{
				transitionItem = ((IStatefulMXMLModel)previewModel).getStatefulItem(transitionInstance);
			}
			artBoard.playTransition(transitionItem);
			updateStatus();
		}
		else
		{
			IBaseMXMLModel baseModel = null;
			if (previewModel instanceof IBaseMXMLModel)
			{
				baseModel = (IBaseMXMLModel)previewModel;
			}
			else if (previewModel instanceof IStatefulMXMLModel)
			{
				baseModel = ((IStatefulMXMLModel)previewModel).getBaseModel();
			}
			if (baseModel != null)
			{
				String fromState = transition.getFromState();
				String toState = transition.getToState();
				
				boolean didReverse = false;
				// Looks for a declared transition in the opposite direction. For example,
				// previewing A to B with a declared B to A that has autoReverse "True" (any case)
				// plays that B to A item with fromState A and toState B.
				ITransitionInstance reverseTransition = Transition.getTransition(toState, fromState, baseModel);
				if (reverseTransition != null)
				{
					IMXMLProperty autoReverse = reverseTransition.getProperty("autoReverse");
					if (autoReverse != null && "true".equalsIgnoreCase(autoReverse.getStringValue()))
					{
						IMXMLItem transitionItem = reverseTransition;
						if ((previewModel instanceof IStatefulMXMLModel) && (reverseTransition instanceof IBaseMXMLItem))
						{
							transitionItem = ((IStatefulMXMLModel)previewModel).getStatefulItem(reverseTransition);
						}
						artBoard.playTransition(transitionItem, fromState, toState);
						didReverse = true;
					}
				}
				
				// With no usable reverse transition, only the state pair is passed, with a null
				// item.
				if (!didReverse)
					artBoard.playTransition(null, fromState, toState);
				
				updateStatus();
			}
		}
	}

	public void previewEffect(IComponentInstance effect)
	{
		if (previewing || !enabled)
		{
			return;
		}
		ArtBoardPart artBoard = ArtBoardPart.getCurrentInstance();
		if (artBoard == null || effect == null)
		{
			return;
		}

		IMXMLModel previewModel = artBoard.getActiveSurface().getMXMLModel();
		IMXMLItem effectItem = effect;
		if ((previewModel instanceof IStatefulMXMLModel) && (effectItem instanceof IBaseMXMLItem))
		{
			effectItem = ((IStatefulMXMLModel)previewModel).getStatefulItem(effectItem);
		}
		artBoard.playEffect(effectItem);
		updateStatus();
	}

	/**
	 * Unlike the reverse lookup above, this comparison is case-sensitive, so a value of "True"
	 * yields false here.
	 */
	private boolean isAutoReverse(ITransition transition)
	{
		boolean result = false;
		
		ITransitionInstance transitionComponent = transition.getComponentInstance();
		if (transitionComponent != null)
		{
			IMXMLProperty autoReverseProperty = transitionComponent.getProperty("autoReverse");
			if (autoReverseProperty != null)
			{
				result = "true".equals(autoReverseProperty.getStringValue());
			}
		}
		
		return result;
	}
	
	public void previewSelection()
	{
		TimelineSelectionManager selectionManager = TransitionManager.getInstance().getSelectionManager();
		if (selectionManager != null)
		{
			IComponentInstance selectedTimeline = selectionManager.getSelectedTimeline();
			ITransition selectedTransition = selectionManager.getSelectedTransition();
			if (selectedTransition != null)
			{
				if (isAutoReverse(selectedTransition))
				{
					String currentState = StatesCommands.getInstance().getCurrentState();
					// If the current state matches neither end of the transition, nothing is
					// played.
					if (currentState != null)
					{
						String fromState = selectedTransition.getFromState();
						String toState = selectedTransition.getToState();
						
						// play in the direction that starts from the current state
						if (currentState.equals(fromState))
						{
							previewTransition(selectedTransition);
						}
						else if (currentState.equals(toState))
						{
							previewTransition(new VirtualTransition(toState, fromState));
						}
					}
					else
					{
						// With no known current state, the transition plays in its declared
						// direction.
						previewTransition(selectedTransition);
					}
				}
				else
				{
					previewTransition(selectedTransition);
				}
			}
			else if (selectedTimeline != null)
			{
				previewEffect(selectedTimeline);
			}
		}
	}

	/**
	 * Only asks the art board to stop. The previewing flag changes on a later updateStatus, such
	 * as after an EndPreviewMode notification.
	 */
	public void stopPreview()
	{
		if (previewing)
		{
			ArtBoardPart artBoard = ArtBoardPart.getCurrentInstance();
			if (artBoard != null)
			{
				artBoard.stopCurrentEffect();
			}
		}
	}

	/**
	 * Panels are notified only when the flag actually flips. Passing false changes it without
	 * notifying them.
	 */
	public void enable(boolean notifyPanels)
	{
		if (!enabled)
		{
			enabled = true;
			if (notifyPanels)
			{
				TimelineModelInterface.getInstance().previewStatusChanged(enabled, previewing);
			}
		}
	}

	public void enable()
	{
		enable(true);
	}

	public void disable(boolean notifyPanels)
	{
		if (enabled)
		{
			enabled = false;
			if (notifyPanels)
			{
				TimelineModelInterface.getInstance().previewStatusChanged(enabled, previewing);
			}
		}
	}

	public void disable()
	{
		disable(true);
	}

	/**
	 * The listener is attached here, the first time an art board exists, so that the end of
	 * playback can trigger another status check.
	 */
	private void updateStatus()
	{
		ArtBoardPart artBoard = ArtBoardPart.getCurrentInstance();
		if (artBoard != null)
		{
			listener.listen();
			updatePreviewing(artBoard.isPlayingEffect());
		}
		else
		{
			updatePreviewing(false);
		}
		PlayOrStopTimelineMenuItem.getInstance().updateEnabled(enabled);
	}

	private void updatePreviewing(boolean isPreviewing)
	{
		// previewStatusChanged fires only on a real change of the flag, which avoids repeated
		// notifications for the same state.
		if (isPreviewing != previewing)
		{
			previewing = isPreviewing;
			TimelineModelInterface.getInstance().previewStatusChanged(enabled, previewing);
		}
	}

	private class ArtBoardListener implements IArtBoardListener
	{
		/**
		 * Binds to the first art board found and keeps it. Later calls do nothing, even if the
		 * current instance changes.
		 */
		public void listen()
		{
			if (currentArtBoard == null)
			{
				currentArtBoard = ArtBoardPart.getCurrentInstance();
				if (currentArtBoard != null)
				{
					currentArtBoard.addListener(this);
				}
			}
		}

		public void artBoardNotification(NotificationType inType)
		{
			if (inType == NotificationType.StartPreview)
			{
				previewSelection();
			}
			else if (inType == NotificationType.EndPreviewMode)
			{
				updateStatus();
			}
		}

		private ArtBoardPart currentArtBoard = null;
	}

	private boolean previewing = false;
	/**
	 * Previews start enabled and not playing.
	 */
	private boolean enabled = true;
	private ArtBoardListener listener = new ArtBoardListener();
}
