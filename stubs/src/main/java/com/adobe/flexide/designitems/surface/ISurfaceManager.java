// Stand-in for the host IDE's design surface manager: the view that owns the surfaces (the art board).
package com.adobe.flexide.designitems.surface;

public interface ISurfaceManager
{
	/** The surface now shown and edited. */
	DesignSurface getActiveSurface();
}
