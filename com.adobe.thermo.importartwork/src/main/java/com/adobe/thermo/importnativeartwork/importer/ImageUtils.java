package com.adobe.thermo.importnativeartwork.importer;

import com.adobe.flexbuilder.util.Pair;

import java.awt.Image;
import java.awt.image.ImageObserver;

public class ImageUtils
{
	/**
	 * Gets the dimensions of the image, waiting until they are known. Must not be called on the
	 * dispatch thread.
	 * 
	 * @param image
	 *            the image to measure
	 * @return the dimensions, (width, height), or null on error or if image is null.
	 */
	public static Pair<Integer, Integer> getDimensions(Image image)
	{
		if (image == null)
		{
			return null;
		}
		DimensionGetter getter = new DimensionGetter(image);
		// Each getter waits up to MAX_WAIT_TIME_MILLIS while a size is unknown, so a load that
		// never reports can block twice, about 20 s.
		int w = getter.getWidth();
		int h = getter.getHeight();
		// -1 means the size did not arrive before the timeout, which is reported as null.
		if ((w < 0) || (h < 0))
		{
			return null;
		}
		return new Pair(w, h);
	}

	private static class DimensionGetter implements ImageObserver
	{
		private final Image image;
		private static final long MAX_WAIT_TIME_MILLIS = 10000;
		private volatile int w = -1;
		private volatile int h = -1;

		public DimensionGetter(Image image)
		{
			assert (image != null);
			this.image = image;
		}

		public int getWidth()
		{
			if (!done())
			{
				load();
			}
			return w;
		}

		public int getHeight()
		{
			if (!done())
			{
				load();
			}
			return h;
		}

		public boolean imageUpdate(Image img, int flags, int x, int y, int width, int height)
		{
			assert (img == image);
			if ((flags & ImageObserver.WIDTH) != 0)
			{
				w = width;
			}
			if ((flags & ImageObserver.HEIGHT) != 0)
			{
				h = height;
			}
			// Returning true keeps AWT sending updates until both sizes are known.
			return !done();
		}

		private void load()
		{
			// AWT returns -1 while a size is unknown and then reports it later to this observer.
			int width = image.getWidth(this);
			if (width >= 0)
			{
				w = width;
			}
			int height = image.getHeight(this);
			if (height >= 0)
			{
				h = height;
			}
			long startTime = System.currentTimeMillis();
			while (!done() && (System.currentTimeMillis() - startTime < MAX_WAIT_TIME_MILLIS))
			{
				try
				{
					// Polls every 5 ms. The fields are volatile because imageUpdate may set them
					// from the image loading thread.
					Thread.sleep(5);
				} catch (InterruptedException e)
				{
					// An interrupt does not end the wait; polling continues until done or the
					// timeout.
					e.printStackTrace();
				}
			}
		}

		private boolean done()
		{
			return (w >= 0) && (h >= 0);
		}
	}

}
