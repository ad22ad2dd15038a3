/*
 * A single shared menu command that smooths the timeline selection through TimelineModel. It is
 * enabled only while a caller has switched it on through updateEnabled and the timeline also
 * reports that the selection can be smoothed.
 */
package com.adobe.thermo.timeline;

import com.adobe.thermo.menus.UpdatableMenuItem;

public class SmoothTransitionMenuItem extends UpdatableMenuItem
{
	public static SmoothTransitionMenuItem getInstance()
	{ return instance; }


	private static SmoothTransitionMenuItem instance = new SmoothTransitionMenuItem();
	private SmoothTransitionMenuItem()
	{
	}

	@Override
	public String getCommandName() { return "com.adobe.thermo.timeline.SmoothTransition"; }
 
	private boolean shouldEnable = false;
	@Override
	public boolean computeEnabled()
	{
		if (shouldEnable && TimelineModel.getInstance().canSmoothSelection())
		{
			return true;
		}
	   return false;
	}

	public void updateEnabled(boolean enabled)
	{
		shouldEnable = enabled;
	   updateUI();
	}

	/**
	 * Returns false, so selection changes alone do not ask for a refresh; enablement is pushed in
	 * through updateEnabled instead.
	 */
	public boolean wantsUpdateOnSelectionChange() { return false; }

	public boolean wantsUpdateOnWindowChange() { return false; }

	@Override
	public void execute()
	{
       TimelineModel.getInstance().smoothSelection();
	}
}
