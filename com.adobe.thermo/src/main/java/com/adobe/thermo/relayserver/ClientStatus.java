package com.adobe.thermo.relayserver;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Per-socket relay state: the mate this socket is paired with, and the buffers waiting to be
 * written to this socket. Data read from the mate is stored here, so these buffers flow out on
 * this object's own channel.
 */
class ClientStatus {
	
	private SocketChannel channel;
	private ClientStatus other;
	
	ClientStatus(SocketChannel inChannel, SocketBufferPool inBufferSource) {
		channel = inChannel;
		freeBuffers = inBufferSource;
		outgoingData = new SocketBufferQueue();
		partialOutgoingData = null;
	}
	
	// get the channel of this socket
	public SocketChannel getChannel() {
		return channel;
	}
	
	// get the mate of this client status or null if there is not
	// one
	public ClientStatus getMate() {
		return other;
	}
	
	// try to pair this status with the passed in status.  This
	// will succeed if neither socket is already paired
	public boolean pair(ClientStatus otherClient) {
		boolean ret = false;
		// Succeeds only when both sides are unpaired; each then points at the other, so pairing is
		// symmetric.
		if (other == null && otherClient.other == null) {
			otherClient.other = this;
			other = otherClient;
			ret = true;
		}
		return ret;
	}
	
	// remove the pairing of this client and its mate
	public void unPair() {
		assert other != null;
		other = null;
	}
	
	// return a partially empty buffer for the
	// use to be filled with data read from
	// the socket channel
	public ByteBuffer getPartiallyEmptyBufferForIncomingData() {
		ByteBuffer ret = null;
		// A buffer left partly filled by an earlier read is filled further before a fresh pool
		// buffer is taken, which keeps byte order.
		if (partialOutgoingData != null) {
			ret = partialOutgoingData;
			partialOutgoingData = null;
		}
		else {
			ret = freeBuffers.get();
		}
		return ret;
	}
	
	// add a newly filled with data buffer to the queue
	// of buffers that need written out onto this socket
	public void putPartialBufferofIncomingData(ByteBuffer inBuffer) {
		// Position 0 means the read added nothing, so the buffer goes back to the pool.
		if (inBuffer.position() == 0) {
			freeBuffers.put(inBuffer);
		}
		else {
			assert partialOutgoingData == null;
			// A buffer with space left is kept for the next read; a full one is flipped for
			// writing and queued.
			if (inBuffer.remaining() > 0) {
				partialOutgoingData = inBuffer;
			}
			else {
				inBuffer.flip();
				outgoingData.put(inBuffer);
			}
		}
	}
	
	// return a full filled with outgoing data buffer
	// that is ready for transmission on the socket channel
	public ByteBuffer getNextOutgoingBuffer() {
		ByteBuffer ret = outgoingData.get();
		// Queued full buffers go first. The partial buffer is flipped and sent only once the queue
		// is empty, which keeps byte order.
		if (ret == null && partialOutgoingData != null) {
			ret = partialOutgoingData;
			ret.flip();
			partialOutgoingData = null;
		}
		return ret;
	}
	
	// return true if this socket need to be writtent out
	// to socket channel
	// 
	public boolean isOutgoingDataAvailable() {
		boolean ret = false;
		if (partialOutgoingData != null) {
			ret = true;
		}
		else {
			if (outgoingData.isEmpty() == false) {
				ret = true;
			}
		}
		return ret;
	}
	
	// return a partially send out buffer back to this client
	// so it can be written out on the next select call
	public void returnPatialOutgoingBuffer(ByteBuffer buffer) {
		// Goes to the front so the unsent remainder leaves before any later buffer.
		outgoingData.putBackInFront(buffer);
	}
	
	int protocolChannel = 0;
	private SocketBufferPool freeBuffers;
	private SocketBufferQueue outgoingData;
	private ByteBuffer partialOutgoingData;
	
}
