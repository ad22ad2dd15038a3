package com.adobe.thermo.relayserver;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

/**
 * Relays bytes between pairs of sockets. A client's first byte picks its protocol channel, and two
 * clients sending the same byte are paired. From then on, bytes read from one are queued for
 * writing to the other.
 */
public class SocketServerRelayHandler implements
		NonBlockingSocketServerHandler {
	
	// size of buffers allocated by this relay server
	int _bufferSize = 4096;
	
	// create the relay server with the passed in
	// buffer size
	SocketServerRelayHandler(int inVerbosity, int inBufferSize) {
		_bufferSize = inBufferSize;
		verbosity = inVerbosity;
		freeBufferManager = new SocketBufferPool(_bufferSize, 2);
		// Indexed directly by channel number, so 129 entries cover channels 1 to 128; index 0 is
		// never set.
		activeChannelMap = new boolean[129];
		updateActiveChannels();
	}

	// the mate class calls this method when it is shutting down
	// this close all resources associated with this relay server
	public void shutdown() {
		for (ClientStatus s : clients) {
			try {
			s.getChannel().close();
			}
			catch (IOException e) {
				// harmless exception 
			}
		}
	}
	
	// return true if this relay server has an error
	public boolean isError() {
		return error;
	}
	
	public boolean isChannelInitiailize(byte channel) {
		boolean ret = false;
		// Channel 0 means unset, and a negative byte would index out of range, so only positive
		// values are looked up.
		if (channel > 0) {
			ret = activeChannelMap[channel];
		}
		return ret;
	}
	
	// this is called by the mate class once it has been notified that a thread
	// has data to be read and/or to be written 
	public void handleClient(SelectionKey key) throws IOException {
		if (verbosity > 1) {
			log("rch handle client");
		}
		SocketChannel channel = (SocketChannel) key.channel();
		ClientStatus stat = findClient(channel);
		if (stat == null) {
			System.err.println("got socket data with no client");
		}
		// Pending writes are flushed before the read. Afterwards updateSelectors keeps OP_WRITE
		// only for clients that still have output.
		if (key.isWritable()) {
			sendPendingBuffers();
		}
		if (key.isReadable()) {
			readSocket(channel, key, stat);
		}
		updateSelectors();
	}
	
	// This method is called by the new connection is created by a remote client
	public void registerClient(SocketChannel channel) throws IOException {
		ClientStatus st = new ClientStatus(channel, freeBufferManager);
		clients.add(st);
	}
	
	// This method is called by the readSocketSetupChannel method once it have the
	// first byte of the remote socket message
	private boolean tryPairing(ClientStatus st) {
		boolean ret = true;
		// Starts true, so the first client on a channel stays open without a mate. A third client
		// on a channel that is already paired gets false and is closed by the caller.
		for (ClientStatus client : clients) {
			if (client.getChannel() != st.getChannel()
			&&  client.protocolChannel == st.protocolChannel) {
				ret = client.pair(st);
			}
		}
		if (verbosity > 1) {
			log("tryPairing on channel " + st.protocolChannel + " ret " + ret);
		}
		updateActiveChannels();
		return ret;
	}
	
	// an error has occurred with the socket.  Clean up
	// the resources associated with this socket
	private void unregisterClient(SocketChannel channel) {
		ClientStatus unreg = findClient(channel);
		assert unreg != null;
		clients.remove(unreg);
		if (verbosity > 0) {
			log("unregisterClient");
		}
		// Clears the mate's link to the removed client, so the mate can pair again.
		for (ClientStatus client : clients) {
			if (client.getMate() == unreg) {
				client.unPair();
			}
		}
		updateActiveChannels();
	}
	
	// method called by the mate class to set
	// the selector to be used with all the clients
	// of this relay server
	public void setSelector(Selector inSelector) {
		selector = inSelector;
	}

	// update the list of active channels
	private void updateActiveChannels() {
		// Rebuilt from scratch each time: a channel counts as active while any of its clients has
		// a mate.
		for (int i = 0; i < activeChannelMap.length; ++i) {
			activeChannelMap[i] = false;
		}
		boolean foundOne = false;
		for (ClientStatus client : clients) {
			if (client.getMate() != null) {
				int ch = client.protocolChannel;
				assert(ch > 0);
				assert(ch == client.getMate().protocolChannel);
				assert(ch <= 128);
				if (ch  <= 128) {
					activeChannelMap[ch] = true;
					if (verbosity > 0) {
						System.out.println("socket server found active channel: " + ch);
						foundOne = true;
					}
				}
			}
		}
		if (verbosity > 0 && !foundOne) {
			System.out.println("RELAY SERVER: no channels active");
		}
	}
	
	// Find and return the client associated with the passed in socket channel
	private ClientStatus findClient(SocketChannel channel) {
		for (ClientStatus client : clients) {
			if (client.getChannel() == channel) {
				return client;
			}
		}
		return null;
	}

	// read the incoming data from the passed in channel
	private void readSocket(SocketChannel channel, SelectionKey key,
			ClientStatus stat) throws IOException {
		// protocolChannel 0 means the first byte has not been read yet.
		if (stat.protocolChannel == 0) {
			// This socket has only been initialized
			// Expect to read that channel number
			readSocketSetupChannel(channel, key, stat);
		}
		else {
			// This is a socket that is all set to go
			// just copy input byte stream to the
			// mate connection
			readSocketPaired(channel, key, stat);
		}
		
	}
	
	// read the channel number byte of the passed in socket and try to
	// pair it; the socket is closed if this fails
	private void readSocketSetupChannel(SocketChannel channel, SelectionKey key,
			ClientStatus stat) throws IOException {
		boolean isOk = true;
		try {
			// Reads exactly one byte, so later bytes stay in the socket for the paired relay.
			ByteBuffer temp = ByteBuffer.allocate(1);
			int x = channel.read(temp);
			// x is 0 when nothing arrived and -1 at end of stream; either case closes the client.
			if (x != 1) {
				isOk = false;
			}
			else {
				byte nextByte = temp.get(0);
				// Values below 50, including every negative byte, close the socket, so accepted
				// channels run from 50 to 127.
				if (nextByte < 50) {
					isOk = false;
				}
				else {
					stat.protocolChannel = nextByte;
					isOk = tryPairing(stat);
				}
			}
		}
		catch (Exception ex) {
			System.out.println("got " + ex);
			isOk = false;
		}
		finally {
			// The key is cancelled and the channel closed before the client is removed, so no
			// further events arrive for it.
			if (!isOk) {
				key.cancel();
				channel.close();
				unregisterClient(channel);
			}
		}
	}
	
	// got a readable interrupt from a paired socket
	// so copy the incoming data into the mate socket
	// 
	// Also try writing out other output data in other sockets
	//
	private void readSocketPaired(SocketChannel channel, SelectionKey key,
			ClientStatus stat) throws IOException {
		// With no mate, data is read into a pool buffer that goes straight back to the pool, i.e.
		// it is dropped.
		ClientStatus mate = stat.getMate();
		ByteBuffer buffer = null;
		if (mate != null) {
			buffer = mate.getPartiallyEmptyBufferForIncomingData();
		}
		else {
			buffer = freeBufferManager.get();
		}
		assert buffer != null;
		assert buffer.remaining() > 0;
		int x;
		try {
			x = channel.read(buffer);
		}
		catch (IOException ex) {
			// a reset connection is closed like one the peer ended
			System.out.println("got " + ex);
			x = -1;
		}
		// -1 means the peer closed; the client is removed and its mate unpaired.
		if (x < 0) {
			key.cancel();
			channel.close();
			unregisterClient(channel);
		}
		else if (mate == null) {
			System.out.println("got data but no listening channel reg to rx it!!");
		}
		else {
			assert x > 0;
			readBytes += x;
			if (verbosity > 1) {
				log("read a buffer. bytes read =" + x
					+ " after flip remain=" + buffer.remaining() 
					+ " pos=" + buffer.position() + " limit=" + buffer.limit()
					+ " buff=" + buffer);
			}
		}
		if (mate != null) {
			// The mate either returns the buffer to the pool if empty, keeps it as partial, or
			// flips and queues it when full.
			mate.putPartialBufferofIncomingData(buffer);
		}
		else {
			freeBufferManager.put(buffer);
		}
		// Tries to send right away instead of waiting for a write event.
		sendPendingBuffers();
	}
	
	
	// Loop until there is no more writing out until there is nothing more to write out
	private void sendPendingBuffers() {
		// Repeats while a pass wrote any bytes, and stops once every channel is drained or would
		// block.
		while (sendPendingBuffersSub()) {
			// keep writing
		}
	}

	// Write out the available output on any socket channel.
	// Return true if we wrote the data out
	private boolean sendPendingBuffersSub() {
		assert selector != null;
		boolean ret = false;
		for (ClientStatus client : clients) {
			ByteBuffer buffer = client.getNextOutgoingBuffer();
			if (buffer != null) {
				try {
					if (verbosity > 1) {
						log("++ buffer to send remain=" + buffer.remaining() + " buff="+buffer);
					}
					assert buffer.remaining() > 0;
					
					SocketChannel channel = client.getChannel();
					int bytesInBuffer = buffer.remaining();
					int bytesWritten = channel.write(buffer);
					sentBytes += bytesWritten;
					// Only a complete write returns the buffer to the pool. After a short write
					// the rest goes back to the front of that client's queue.
					if (bytesWritten == bytesInBuffer) {
						// send successful!
						buffer.clear();
						freeBufferManager.put(buffer);
						buffer = null;
						if (verbosity > 1) {
							log("+++ send worked " + bytesWritten);
						}
						ret = true;
					}
					else {
						if (verbosity > 1) {
							log("++++ tried to write " + bytesInBuffer 
									+ " wrote " + bytesWritten 
									+ "now rem = " + buffer.remaining());
						}
						client.returnPatialOutgoingBuffer(buffer);
						buffer = null;
						ret = bytesWritten > 0;
					}
				} catch (IOException ex) {
					log("io error in socket write " + ex);
				}
			}
		}
		return ret;
	}

	// Update the selectors associated with all the available clients
	private void updateSelectors() {
		// Calling register on a channel that is already registered updates the interest set of its
		// existing key.
		for (ClientStatus client : clients) {
			SocketChannel channel = client.getChannel();
			boolean anyData = client.isOutgoingDataAvailable();
			try {
				channel.register(selector,
						anyData 
						? SelectionKey.OP_READ | SelectionKey.OP_WRITE
						: SelectionKey.OP_READ);
				if (verbosity > 1) {
					log(anyData
						? "update key to select on write"
						: "update key to select read only");
				}
			} catch (ClosedChannelException e) {
				System.err.println("socke channel closed");
			}
		}
		
	}

	// logging
	private final boolean doLog = false;
	
	private void log(String s) {
		if (doLog) {
			System.out.println(s);
		}
	}
	
	private LinkedList<ClientStatus> clients = new LinkedList<ClientStatus>();
	private boolean[] activeChannelMap;
	private SocketBufferPool freeBufferManager;
	private Selector selector = null;
	private int verbosity;
	private long sentBytes = 0;
	private long readBytes = 0;
	private boolean error = false;

}
