package com.adobe.thermo.timeline;

import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.ITransition;
import com.adobe.flexbuilder.mxmlmodel.ITransitionInstance;
import com.adobe.thermo.models.UIModel;

public class TimelineSelectionManager
{
	private IComponentInstance _selectedTimeline = null;
	private ITransition _selectedTransition = null;
	// the transition that was selected before the current one;
	// _selectedTransition gets set to null when a plain timeline is selected
	private ITransition _prevSelectedTransition = null;
	
    public TimelineSelectionManager()
    {   
    }
    
    public void setSelectedTimeline(IComponentInstance timeline)
    {
        // Returns early only when no transition is selected. Passing the timeline that a selected
        // transition points to still goes on and clears that transition.
        if (_selectedTransition == null && _selectedTimeline == timeline)
            return;
        
        if (timeline instanceof ITransition)
            setSelectedTransition((ITransition) timeline);
        else
        {
        	_selectedTimeline = timeline;
        	// The outgoing transition becomes the previous one before it is cleared, so a timeline
        	// click keeps the last transition available.
        	_prevSelectedTransition = _selectedTransition;
        	_selectedTransition = null;
        }
    }
    
    public void clearSelection()
    {
    	_selectedTimeline = null;
    	_selectedTransition = null;
    	_prevSelectedTransition = null;
    }
    
    public void setSelectedTransition(ITransition transition)
    {
        // Reselecting the same object returns here, before the previous transition could be
        // overwritten with itself.
        if (transition == _selectedTransition)
        	return;
        	
        // set Selected Timeline from transition Selected Timeline
        if (transition instanceof IComponentInstance)
            _selectedTimeline = transition.getComponentInstance();
        else
            _selectedTimeline = null;
        
        // if the selected transition is not equivalent to what is in play
        // then copy it. This is used in various forms to keep track of the
        // previous selected transition from the most recently selected.
        if (!transitionsAreEquivalent(transition, _selectedTransition))
        	_prevSelectedTransition = _selectedTransition;
        
        _selectedTransition = transition;
    }
    
    private boolean transitionsAreEquivalent(ITransition first, ITransition second)
    {
    	if (first == null && second == null)
    		return true;
    	if (first == null || second == null)
    		return false;
    	// Equivalence is by from-state and to-state names only. Two distinct objects for the same
    	// state pair count as the same transition.
    	if (first.getFromState().equals(second.getFromState()) &&
    		first.getToState().equals(second.getToState()))
    		return true;
    	return false;
    }
    
    public ITransition getPrevSelectedTransition()
    {
    	// This getter has a side effect: the stored previous transition may be replaced by its
    	// reconnected form.
    	_prevSelectedTransition = reconnectTransition(_prevSelectedTransition);	    
    	return _prevSelectedTransition;
    }
    
    public ITransition getSelectedTransition()
    {
        validateSelectedTimeline();
        return _selectedTransition;
    }

    public IComponentInstance getSelectedTimeline()
    {
        validateSelectedTimeline();
        return _selectedTimeline;
    }
    
    private void validateSelectedTimeline()
    {
        IBaseMXMLModel baseModel = UIModel.getInstance().getCurrentBaseModel();
        
        // check if transition should be null
        if (_selectedTransition != null)
        {
            // Reconnection can return a different object for the same state pair. Because the pair
            // is equivalent, the previous transition is left as it was, and the selected timeline
            // is refreshed.
            setSelectedTransition(reconnectTransition(_selectedTransition));
        }
        // otherwise check if timeline should be null
        else if (_selectedTimeline != null && !baseModel.contains(_selectedTimeline))
        {
            setSelectedTimeline(null);
        }
    }
    
    /**
     * Returns trans unchanged when there is no model, when trans is null, or when its instance is
     * still in the model. Otherwise it returns whatever the manager finds for the same from and to
     * states.
     */
    private ITransition reconnectTransition(ITransition trans)
    {
		IBaseMXMLModel baseModel = UIModel.getInstance().getCurrentBaseModel();
		TransitionManager transMgr = TransitionManager.getInstance();

		// if the transition's instance is no longer part of the current model,
		// reconnect using the TransitionManager
		if (baseModel != null && trans != null)
		{
			ITransitionInstance compTrans = trans.getComponentInstance();
			if (compTrans != null && !baseModel.contains(compTrans))
			{
				ITransition newTrans = transMgr.getRealOrVirtualTransition(compTrans.getFromState(), compTrans.getToState(), baseModel);
				return newTrans;
			}
		}
		return trans;
    }
}
