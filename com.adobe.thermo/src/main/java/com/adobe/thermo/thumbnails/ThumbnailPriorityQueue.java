package com.adobe.thermo.thumbnails;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Holds thumbnails that need to be generated. This structure is optimized for two operations:
 * 		a) query to see if a given thumbnail already exists in the queue.
 * 		b) get the best thumbnail to process next.  
 * 
 *  Requests are grouped by view state, so that consecutive requests for the same state
 *  can be served without switching the state again.
 */
public class ThumbnailPriorityQueue 
{
	/**
	 * Targets are bucketed by state. A null state shares the bucket of the empty string.
	 */
	public void add (IThumbnailTarget t)
	{
		String state = t.getState();
		if (state == null) state = "";
		
		LinkedList<IThumbnailTarget> list = data.get(state);
		if (list == null) 
		{
			list = new LinkedList<IThumbnailTarget>();
			data.put(state, list);
		}
		
		list.add(t);
	}

	/**
	 * Returns null when empty. It drains the bucket for lastState first, always taking its most
	 * recently added target. Once that bucket is gone it falls back to whichever bucket the map
	 * yields first.
	 */
	public IThumbnailTarget remove()
	{
		if (isEmpty()) return null;
		
		LinkedList<IThumbnailTarget> list = data.get(lastState);
		if (list == null) 
		{
			lastState = data.keySet().iterator().next(); // just get the first state
			list = data.get(lastState);			
		}
						
		IThumbnailTarget ret = list.removeLast();
		// Empty buckets are dropped, so isEmpty can rely on the map alone.
		if (list.isEmpty()) data.remove(lastState);
		return ret;
	}
		
	public boolean remove (IThumbnailTarget t)
	{
		return findAndRemove(t, true);
	}
	
	public boolean contains (IThumbnailTarget t)
	{
		return findAndRemove(t, false);
	}
	
	private boolean findAndRemove (IThumbnailTarget t, boolean delete)
	{
		if (isEmpty()) return false;
		
		String state = t.getState();
		if (state == null) state = "";
		
		LinkedList<IThumbnailTarget> list = data.get(state);
		if (list == null ) return false;
		
		boolean ret = false;
		if (delete) 
			ret = list.remove(t);
		else
			ret = list.contains(t);
		
		if (list.isEmpty()) data.remove(state);
		
		return ret;
	}
	
	public boolean isEmpty()
	{
		return data.isEmpty();
	}
	
	public void clear()
	{
		data.clear();
	}
	
	private Map<String, LinkedList<IThumbnailTarget> > data = new HashMap<String, LinkedList<IThumbnailTarget> >();
	private String lastState = ""; // state of the most recently served request
}
