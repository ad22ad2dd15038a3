/*
 * Base view that shows one stage of the shared panels player; subclasses give its id. setFocus
 * relies on createPartControl having created the stage.
 */
package com.adobe.thermo.core.flashviews;

import com.adobe.flexide.playerview.PlayerStageViewer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/** A panel view: its movie's stage (id getViewID()) in the panels' player. */
public abstract class FlashPanel extends ViewPart
{
	private PlayerStageViewer myStage;

	protected abstract int getViewID();

	@Override
	public void createPartControl(Composite inParent)
	{
		myStage = new PlayerStageViewer(FlashPanelsHostView.getInstance().getPlayer(), String.valueOf(getViewID()), inParent, SWT.NONE);
	}

	@Override
	public void setFocus()
	{
		myStage.getStageControl().focusStage();
	}
}
