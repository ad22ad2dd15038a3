package com.adobe.thermo.workspace;

import com.adobe.thermo.chrome.ThermoPanelChrome;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Perspective factory for the Design workspace layout.
 */
public class DesignWorkspace implements IPerspectiveFactory
{

	/**
	 * Create the initial layout for a page.
	 */
	public void createInitialLayout(IPageLayout layout)
	{
		defineActions(layout);
		defineLayout(layout);
	}

	private void defineActions(IPageLayout layout)
	{
	}

	/**
	 * Defines the initial layout for the perspective: the tools view, the panel folders,
	 * the states panel, the bottom components folder and the artboard, with the editor
	 * area hidden.
	 */
	private void defineLayout(IPageLayout layout)
	{
		// The editor area is hidden but still serves as the anchor that the tools, States, bottom
		// folder and artboard are placed against.
		layout.setEditorAreaVisible(false);

		String editorArea = layout.getEditorArea();

		// Tools go on the right
		layout.addStandaloneView("com.adobe.thermo.tools.Tools", false, IPageLayout.RIGHT, .95f, editorArea); //$NON-NLS-1$
		
		// Each folder is placed relative to a view added just before it, so the order of these
		// calls matters. With a ratio of .25f, Tools keeps the top 25% of its space and the trees
		// folder takes the lower 75%.
		IFolderLayout trees = layout.createFolder("trees", IPageLayout.BOTTOM, .25f, "com.adobe.thermo.tools.Tools"); //$NON-NLS-1$
		trees.addView("com.adobe.thermo.layers.Layers"); //$NON-NLS-1$
		trees.addView("com.adobe.thermo.library.Library"); //$NON-NLS-1$

		IFolderLayout midRightShelf = layout.createFolder("midRightShelf", IPageLayout.BOTTOM, .3f, "com.adobe.thermo.library.Library"); //$NON-NLS-1$
		midRightShelf.addView("com.adobe.thermo.interactions.Interactions"); //$NON-NLS-1$
		midRightShelf.addView("com.adobe.thermo.align.Align"); //$NON-NLS-1$

		IFolderLayout propsComponents = layout.createFolder("propsComponents", IPageLayout.BOTTOM, .29f, "com.adobe.thermo.interactions.Interactions"); //$NON-NLS-1$
		propsComponents.addView("com.adobe.thermo.propertiespanel.Properties"); //$NON-NLS-1$

		// States panel goes above the editor area
		layout.addView("com.adobe.thermo.states.States", IPageLayout.TOP, .114f, editorArea);
		
		// bottom components folder
		IFolderLayout bottomComponents = layout.createFolder("bottomComponents", IPageLayout.BOTTOM, .65f, editorArea);
		// The bottom folder splits the editor area at .65f, so the part above keeps 65% and this
		// folder gets 35%.
		bottomComponents.addView("com.adobe.thermo.timeline.Timeline"); //$NON-NLS-1$
		bottomComponents.addView("com.adobe.thermo.datacollections.DataCollections"); //$NON-NLS-1$
		bottomComponents.addView("com.adobe.thermo.componentlibrary.ComponentLibrary"); //$NON-NLS-1$
		
		// Artboard fills the center
		layout.addStandaloneView("com.adobe.thermo.artboard.ArtBoardPart", false, IPageLayout.LEFT, 0.76f, editorArea); //$NON-NLS-1$
		
		// The Timeline starts collapsed once the layout has been built.
		ThermoPanelChrome.setCollapsed("com.adobe.thermo.timeline.Timeline", true); //$NON-NLS-1$
	}

}
