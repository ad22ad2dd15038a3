/*
 * Drives one menu action that alternates between playing and stopping the timeline preview. It
 * relabels and enables itself from the art board's playback state and an externally supplied
 * preview flag, and passes its enablement on to the smooth-transition item. getInstance creates
 * the single instance lazily.
 */
package com.adobe.thermo.timeline;

import com.adobe.thermo.application.actions.Messages;
import com.adobe.thermo.application.actions.ThermoActionManager;
import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.menus.UpdatableMenuItem;

import org.eclipse.jface.action.IAction;

public class PlayOrStopTimelineMenuItem extends UpdatableMenuItem
{
	private static final String commandName = "com.adobe.thermo.timeline.PlayOrStopTimeline";  //$NON-NLS-1$
	
	public static PlayOrStopTimelineMenuItem getInstance()
	{
		if ( _instance == null )
		{
			_instance = new PlayOrStopTimelineMenuItem();
		}
		
		return _instance;
	}

	public void execute()
	{
		// The mode is flipped right after each command so the next call does the opposite;
		// updateCommand later resyncs it from the art board's actual playback state.
		if (isPlayCommand)
		{
			TimelineModel.getCommands().previewSelectedTimeline();
			isPlayCommand = false;
		}
		else
		{
			TimelineModel.getCommands().stopPreview();
			isPlayCommand = true;
		}	
		updateText();			
	}
	
	
	public boolean computeEnabled()
	{
		return previewEnabled;
	}
	
	public void updateEnabled(boolean inEnabled)
	{
		previewEnabled = inEnabled;
		updateCommand();
	}	
	
    public void updateCommand()
    {
		ArtBoardPart artBoard = ArtBoardPart.getCurrentInstance(); 
		// With no current art board, the mode, label and enablement are all left unchanged.
		if(artBoard == null)
			return;
		
    	isPlayCommand = !artBoard.isPlayingEffect();
 		
    	// set up the button      
        updateText();    
        
        boolean shouldEnable = previewEnabled;
        
        if ( isPlayCommand )
        {
        	// Play needs both previewEnabled and an exposed timeline to be enabled.
        	if ( previewEnabled )
        		shouldEnable = TransitionManager.getInstance().isTimelineExposed();  
        }
        else
        {
        	// always enabled if stop is showing
        	shouldEnable = true;
        }
  
        IAction itemAction = ThermoActionManager.getAction( getCommandName() );
        itemAction.setEnabled( shouldEnable );
        
        // Smooth transition follows play's state and is disabled while stop is showing
        if (isPlayCommand)
        	SmoothTransitionMenuItem.getInstance().updateEnabled(shouldEnable);
        else
        	SmoothTransitionMenuItem.getInstance().updateEnabled(false);
     }	
    
    private void updateText()
    {
        IAction itemAction = ThermoActionManager.getAction( getCommandName() );
        itemAction.setText( isPlayCommand ?
        		Messages.getString("Action.PlayTimeline")    //$NON-NLS-1$
                : Messages.getString("Action.StopTimeline")); //$NON-NLS-1$
    	
    }

	
	//PRIVATE VARIABLES
	private boolean isPlayCommand = true;
	
	// whether the underlying system permits enabling the play-stop
    // timeline functionality
    private boolean previewEnabled = false;
	
	private static PlayOrStopTimelineMenuItem _instance =  null;

	public String getCommandName()
	{
		return commandName;
	}

	public boolean wantsUpdateOnSelectionChange()
	{
		return false;
	}

	public boolean wantsUpdateOnWindowChange()
	{
		return false;
	}

    private PlayOrStopTimelineMenuItem()
    {
    	
    }
}
