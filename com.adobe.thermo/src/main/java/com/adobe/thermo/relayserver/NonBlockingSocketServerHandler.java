package com.adobe.thermo.relayserver;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

// interface between the server thread and the server
// handler thread
public interface NonBlockingSocketServerHandler {

	// called when a new client connectes to the
	// server
	public abstract void registerClient(SocketChannel sc) throws IOException;

	// called by the server when a client has data ready
	// to read and/or write
	public abstract void handleClient(SelectionKey key) throws IOException;

	// returns true if an error has occurred
	public abstract boolean isError();
	
	// sets this class's selector
	public abstract void setSelector(Selector inSelector);
	
	// Needs to clean up all its resources
	public abstract void shutdown();

}
