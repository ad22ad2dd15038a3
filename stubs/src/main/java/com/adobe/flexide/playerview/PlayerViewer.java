/*
 * Stand-in for the host IDE's player viewer: a blank SWT control where the movie would draw, and the
 * player it talks to. Loading a movie only checks that its folder exists.
 */
package com.adobe.flexide.playerview;

import com.adobe.flexbuilder.utils.osnative.PlayerControl;
import com.adobe.flexide.embeddedplayer.ExternalPlayer;

import java.io.File;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class PlayerViewer
{
	private static PlayerViewer ourLatest;

	private final PlayerControl myControl;
	private final ExternalPlayer myPlayer;

	public PlayerViewer(PlayerListenerHost inListenerHost, int inOptions, Composite inParent, int inStyle)
	{
		myControl = new PlayerControl(inParent, inStyle);
		myPlayer = new ExternalPlayer(inListenerHost);
		ourLatest = this;
	}

	/** The viewer made last and not yet disposed (the art board's), or null. */
	public static PlayerViewer getLatest()
	{
		return ourLatest;
	}

	public ExternalPlayer getExternalPlayer()
	{
		return myPlayer;
	}

	public Control getPlayerControl()
	{
		return myControl;
	}

	public boolean loadMovie(String inDirectory)
	{
		System.out.println("[player] loadMovie " + inDirectory);
		PlayerScript.movieLoaded();
		return new File(inDirectory).isDirectory();
	}

	public void focusStage()
	{
		myControl.focusStage();
	}

	public void dispose()
	{
		if (ourLatest == this)
			ourLatest = null;
		myControl.dispose();
	}
}
