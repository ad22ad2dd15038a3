package com.adobe.flexide.playerview;

import com.adobe.flexbuilder.utils.osnative.PlayerControl;

/** SHIM (owned by helper remote): one stage of a shared player. */
public class PlayerStageViewer
{
	private PlayerControl control;

	public PlayerControl getStageControl()
	{
		return control;
	}
}
