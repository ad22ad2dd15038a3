package com.adobe.thermo.relayserver;

import java.nio.ByteBuffer;

// a pool of fixed sized byte buffer for use with socket io
class SocketBufferPool {
	
	/**
	 * Pre-allocates inInitialCount buffers of inBufferSize bytes each.
	 */
	SocketBufferPool(int inBufferSize, int inInitialCount) {
		bufferSize = inBufferSize;
		queue = new SocketBufferQueue();
		for (int i = 0; i < inInitialCount; ++i) {
			makeBuffer();
		}
	}
	
	// put a buffer back into the pool. This buffer
	// will either be return to a get call or stored in
	// a buffer to be reuse at a later time
	public void put(ByteBuffer inBuf) {
		// Clearing means every pooled buffer starts at position 0 with its full capacity free.
		inBuf.clear();
		queue.put(inBuf);
	}
	
	// get a buffer from the pool or make the buffer from
	// the JVM heap if not buffer is currently available
	public ByteBuffer get() {
		ByteBuffer ret = queue.get();
		// An empty pool grows by one buffer, so get never returns null; count tracks how many
		// buffers were ever allocated.
		if (ret == null) {
			makeBuffer();
			ret = queue.get();
		}
		return ret;
	}
	
	// make a byte buffer and put the buffer into this pool's
	// queue
	private void makeBuffer() {
		put(ByteBuffer.allocate(bufferSize));
		++count;
	}

	private int count = 0;
	private int bufferSize;
	private SocketBufferQueue queue;
}
