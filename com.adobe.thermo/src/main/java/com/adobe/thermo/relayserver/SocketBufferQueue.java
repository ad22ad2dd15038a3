package com.adobe.thermo.relayserver;

import java.nio.ByteBuffer;
import java.util.LinkedList;

// queue of buffers
class SocketBufferQueue {
	
	// add a buffer to the end of the queue
	// 
	public void put(ByteBuffer inBuf) {
			elements.add(inBuf);
	}

	// Get the next buffer that is in the queue
	// Return null if empty
	public ByteBuffer get() { 
		// poll returns null when the queue is empty. The assert checks that one element was
		// removed or that the queue is now empty.
		int size1 = elements.size();
		ByteBuffer ret = elements.poll();
		int size2 = elements.size();
		assert size2 == 0 || size2 == size1 - 1;
		return ret;
	}
	
	// put a buffer back in front of the associated buffers
	void putBackInFront(ByteBuffer inBuf) {
		elements.addFirst(inBuf);
	}

	// is this queue empty?
	boolean isEmpty() {
		return elements.isEmpty();
	}
	
	/**
	 * No locking here, so callers must not use one queue from several threads at once.
	 */
	private LinkedList<ByteBuffer> elements = new LinkedList<ByteBuffer>();
}
