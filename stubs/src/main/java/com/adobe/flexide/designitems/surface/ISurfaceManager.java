// Stand-in for the host IDE's design surface manager: the view that owns the surfaces (the art board).
package com.adobe.flexide.designitems.surface;

public interface ISurfaceManager
{
	/** The surface now shown and edited. */
	DesignSurface getActiveSurface();

	/** The control the board is drawn in (its size is the view's). */
	org.eclipse.swt.widgets.Control getPlayerControl();
}
