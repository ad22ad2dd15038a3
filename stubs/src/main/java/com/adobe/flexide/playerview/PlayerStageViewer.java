/*
 * Stand-in for the host IDE's stage viewer: one stage of a shared player (a panel, the context bar,
 * the HUD) shown as a blank SWT control, found again by its stage id.
 */
package com.adobe.flexide.playerview;

import com.adobe.flexbuilder.utils.osnative.PlayerControl;
import com.adobe.flexide.embeddedplayer.ExternalPlayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.swt.widgets.Composite;

public class PlayerStageViewer
{
	private static final Map<String, PlayerControl> ourStages = new ConcurrentHashMap<String, PlayerControl>();

	private final PlayerControl myControl;

	public PlayerStageViewer(ExternalPlayer inPlayer, String inStageId, Composite inParent, int inStyle)
	{
		final PlayerControl control = new PlayerControl(inParent, inStyle);
		myControl = control;
		ourStages.put(inStageId, control);
		control.addDisposeListener(e -> ourStages.remove(inStageId, control));
	}

	public PlayerControl getStageControl()
	{
		return myControl;
	}

	public static PlayerControl getStageControlForView(String inStageId)
	{
		return ourStages.get(inStageId);
	}
}
