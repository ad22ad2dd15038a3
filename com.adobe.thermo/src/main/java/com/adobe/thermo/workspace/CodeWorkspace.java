/*
 * createInitialLayout adds nothing, so the perspective has only what the workbench already puts in
 * the layout it passes in.
 */
package com.adobe.thermo.workspace;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Perspective factory for the Code workspace layout: the editor area alone, where the ActionScript
 * and MXML editors open (WorkspaceManager opens the current document there).
 */
public class CodeWorkspace implements IPerspectiveFactory
{
	public void createInitialLayout(IPageLayout layout)
	{
	}
}
