package com.adobe.thermo.thumbnails;

import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.artboard.IArtBoardListener;
import com.adobe.thermo.interfaces.ThumbnailManagerInterface;
import com.adobe.thermo.relayserver.SocketRelayServer;

/**
 * This class provides a communication channel from Flex to the thumbnail generator
 * running on the artboard.
 * 
 * This class is a singleton.
 * 
 * Other Flex clients request thumbnails by calling requestThumbnail().
 * 
 */
public class ThumbnailCommunicationChannel implements IArtBoardListener {
	
	/**
	 * Initialize the singleton.
	 * 
	 * It can only be initialized once. Subsequent calls do nothing.
	 * 
	 * @param artboardPart The ArtboardPart from which to use the thumbnail generator.
	 */
	static void init(ArtBoardPart artboardPart) {
		// Only checked when assertions are enabled.
		assert(artboardPart != null);
		// Only the first call creates the channel; artboards passed to later calls are ignored.
		if (_instance == null) {
			_instance = new ThumbnailCommunicationChannel(artboardPart);
		}
	}
	
	/**
	 * False whenever the relay server is not running, without asking it about the channel.
	 */
	static boolean isChannelInitialized() {
		SocketRelayServer relay = SocketRelayServer.getInstance();
		return (relay == null) ? false :
			relay.isChannelInitiailized(channelNumber);
	}
	
	public static ThumbnailCommunicationChannel getInstance() {
		return _instance;
	}

	/**
	 * Request a thumbnail of the artboard's design surface.
	 * 
	 * @param designItemID Name of the design item that represents this thumbnail.
	 * 
	 * @param maxWidth Maximum width of the thumbnail, in pixels.
	 * @param maxHeight Maximum height of the thumbnail, in pixels.
	 * 
	 * @param mxmlModelSharingID Sharing ID of the model to generate the thumbnail for.
	 * @param nodeSharingID Sharing ID of the node in the model to generate the thumbnail for.
	 * @param state A state to generate the thumbnail for.
	 * @param compId An optional component ID; may be null.
	 * @param dontStretch Passed on to the thumbnail generator.
	 */
	public void requestThumbnail(String designItemID, int maxWidth, int maxHeight,
								 String mxmlModelSharingID, String nodeSharingID,
								 String state, String compId,
								 boolean dontStretch) {
		assert(designItemID != null && mxmlModelSharingID != null
				&& nodeSharingID != null && state != null);
		// Arguments are passed positionally to the player function, so their order must match its
		// parameters. compId may be null here; it is not checked.
		artboard.callPlayerFunction("requestThumbnailForPanel",
									new Object[] {
										channelNumber, designItemID,
										maxWidth, maxHeight,
										mxmlModelSharingID, nodeSharingID,
										state, compId,
										dontStretch
									});
	}
	
	/** Artboard callback */
	public void artBoardNotification(NotificationType inType) {
		// If no relay is available after the shutdown, sendOpenToArtboardAndPanels returns without
		// opening anything.
		if (inType == NotificationType.Ready) {
			// The artboard just reloaded. Tell it a new channel.
			SocketRelayServer.shutdown();
			sendOpenToArtboardAndPanels();
		}
	}
	
	// --------------- private methods --------------------------------------
	
	private static ThumbnailCommunicationChannel _instance = null;
	/**
	 * The same byte is sent to the artboard and the panels when the channel is opened and is used
	 * to ask the relay whether it is initialized, so all three must agree.
	 */
	private static final byte channelNumber = 50;	// magic byte identifying our channel
	
	private ArtBoardPart artboard;

	private ThumbnailCommunicationChannel(ArtBoardPart artboardPart) {
		artboard = artboardPart;
		// The listener is registered before the relay check, so a later Ready notification can
		// still open the channel even if the relay is missing now.
		artboard.addListener(this);
		
		SocketRelayServer relay = SocketRelayServer.getInstance();
		if (relay == null) {
			GlobalLog.logFatal("relay server unavailable");
			return;
		}
		else { // If the socket relay server is alive, immediately open channel to AB/panels.
			sendOpenToArtboardAndPanels();
		}
	}
	
	/**
	 * Opens the same port and channel number on both the artboard and the thumbnail manager; does
	 * nothing without a relay.
	 */
	private void sendOpenToArtboardAndPanels() {
		SocketRelayServer relay = SocketRelayServer.getInstance();
		if (relay == null) {
			return;
		}
		
		// Requires an artboard that is already ready; only checked with assertions enabled.
		assert(artboard != null && artboard.isReady());
		int port = relay.getPort();
		artboard.openCommunicationChannel(port, channelNumber);
		ThumbnailManagerInterface.getInstance().openCommunicationChannel(port, channelNumber);
	}
}
