/*
 * Eagerly created singleton that owns one ExternalPlayer, made with a null argument; FlashPanel
 * and FlashWindow attach their stages to it by id.
 */
package com.adobe.thermo.core.flashviews;

import com.adobe.flexide.embeddedplayer.ExternalPlayer;

/** Hosts the movies of all panels in one player; each panel, the context bar and the HUD is a stage of it. */
public class FlashPanelsHostView
{
	private static final FlashPanelsHostView ourInstance = new FlashPanelsHostView();

	private final ExternalPlayer myPlayer = new ExternalPlayer(null);

	public static FlashPanelsHostView getInstance()
	{
		return ourInstance;
	}

	public ExternalPlayer getPlayer()
	{
		return myPlayer;
	}
}
