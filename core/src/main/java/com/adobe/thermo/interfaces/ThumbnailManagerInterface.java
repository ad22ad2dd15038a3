/*
 * Holds one shared instance whose only method passes a port and a channel number to the movies, in
 * that order, as two ints.
 */
package com.adobe.thermo.interfaces;

/** Java's calls to the movies about thumbnails. */
public class ThumbnailManagerInterface extends FlexInterface
{
	private static final ThumbnailManagerInterface ourInstance = new ThumbnailManagerInterface();

	public static ThumbnailManagerInterface getInstance()
	{
		return ourInstance;
	}

	/** The movies take thumbnails from the socket relay on that port and channel. */
	public void openCommunicationChannel(int inPort, int inChannel)
	{
		call("openCommunicationChannel", inPort, inChannel);
	}
}
