/*
 * Holds the position, size, hover and focus state of a close button that its owner sets and then
 * paints with draw; getBounds gives the area it covers.
 */
package com.adobe.thermo.chrome;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;

// A close button drawn by the tab strip (not a widget): the up image on the focused tab, the over
// image while the mouse is over it, nothing on other tabs.
public class ThermoCloseButton
{
	private final Image upImage;
	private final Image overImage;
	private final int width;
	private final int height;
	/**
	 * Zero until setLocation is called, so the button draws at the origin before that.
	 */
	private int x;
	private int y;
	private boolean hover;
	private boolean focus;

	public ThermoCloseButton(Image upImage, Image overImage, int width, int height)
	{
		this.upImage = upImage;
		this.overImage = overImage;
		this.width = width;
		this.height = height;
	}

	public Rectangle getBounds()
	{
		return new Rectangle(x, y, width, height);
	}

	public int getWidth()
	{
		return width;
	}

	public void setLocation(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public void setHover(boolean hover)
	{
		this.hover = hover;
	}

	public void setFocus(boolean focus)
	{
		this.focus = focus;
	}

	public void draw(GC gc)
	{
		// Hover shows the over image, falling back to the up image when there is none. Focus
		// without hover shows the up image, and neither shows nothing.
		Image image = hover && overImage != null ? overImage : focus || hover ? upImage : null;
		if (image != null)
			gc.drawImage(image, 0, 0, image.getBounds().width, image.getBounds().height, x, y, width, height);
	}
}
