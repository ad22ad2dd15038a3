/*
 * Adds a key listener to a player stage viewer's control that turns Escape into a move of the
 * focus to the art board.
 */
package com.adobe.thermo.core.keyboard;

import com.adobe.flexide.playerview.PlayerStageViewer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

/**
 * The keyboard behaviour of a panel's stage: Escape hands the focus back to the art board.
 */
public class PanelKeyboardBehavior
{
	public static void attach(PlayerStageViewer viewer, int viewId)
	{
		Control stage = viewer.getStageControl();
		stage.addListener(SWT.KeyDown, event -> {
			if (event.keyCode == SWT.ESC)
			{
				// Cancels the key's normal handling before the focus moves.
				event.doit = false;
				FocusCommands.getInstance().focusArtBoard();
			}
		});
	}
}
