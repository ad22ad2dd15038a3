package com.adobe.thermo.relayserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

public class NonBlockingSocketServer extends Thread {
	
	public NonBlockingSocketServer(NonBlockingSocketServerHandler inHandler)
		throws IOException {
		
			handler = inHandler;
			channel  = ServerSocketChannel.open();
			channel.configureBlocking(false);
			ServerSocket server = channel.socket();
			byte[] ip_addr = new byte[] { 127,0,0,1};
			InetAddress localhost = InetAddress.getByAddress(ip_addr);
			InetSocketAddress localhostPlusEphemeralPort = 
					new InetSocketAddress(localhost, 0);
			server.bind(localhostPlusEphemeralPort);
			// Port 0 lets the OS pick a free port, so the real number is read back after bind;
			// getPort is valid once the constructor returns.
			portNumber = server.getLocalPort();
			selector = Selector.open();
			// The handler needs the selector because it re-registers client channels on it after
			// each event.
			handler.setSelector(selector);
			channel.register(selector, SelectionKey.OP_ACCEPT);
			start();
			waitStarted();
	}
	
	// get the port number that the server is listening on
	public int getPort() {
		return portNumber;
	}
	
	// has an error occurred?
	public boolean isError() {
		if (error 
		|| handler.isError()) {
			return true;
		}
		return false;
	}
	
	// shutdown. Waits for the server to terminate
	// or returns
	public void shutdown() {
		try {
			done = true;
			// select blocks with no timeout, so wakeup is needed for run to see done; join then
			// waits until cleanup has finished.
			selector.wakeup();
			join();
			assert (getState() == Thread.State.TERMINATED);
		}
		catch (InterruptedException e) {
			System.out.println("harmless exception in shutdown");
		}
	}
	
	// run the server until the server terminates
	public void run()  {
		try {
			while (!done) {
				try {
					selector.select();
				}
				catch (IOException ex) {
					System.err.println("Server error in selct: " + ex);
					error = true;
					break;
				}
				Iterator<SelectionKey> it = selector.selectedKeys().iterator();
				while (it.hasNext()) {
					SelectionKey key = it.next();
					// A handler IOException cancels only that key and the server keeps running,
					// while an accept failure sets the error flag instead.
					if (key.isReadable()
					||	key.isWritable()) {
						try {
							handleReadWrite(key);
						}
						catch (IOException ex) {
							log("exception caught from handleReadWrite " + ex);
							key.cancel();
						}
					}
					else if (key.isAcceptable()) {
						try {
							handleAccept(key);
						}
						catch (IOException e) {
							System.err.println("exception from handleAccept");
							error = true;
						}
					}
					// select never clears the selected-key set, so without this removal the same
					// key would be handled again on the next pass.
					it.remove();
				}
			}
		}
		catch (ClosedSelectorException e) {
			// bail now
		}
		finally {
			// Runs however the loop ended: done set, a select failure, or a closed selector.
			cleanup();
		}
	}
	
	// shutdown all resources
	private void cleanup() {
		try {
			handler.shutdown();
			selector.close();
			channel.close();
		}
		catch (IOException ex) {
			System.err.println("cleanup threw " + ex);
			error = true;
		}
	}
	
	// handle a read or write from one of the relay server clients
	private void handleReadWrite(SelectionKey key) throws IOException {
		assert handler != null;
		handler.handleClient(key);
	}

	// handle a remote connection with the local socket server
	private void handleAccept(SelectionKey key) throws IOException {
		assert handler != null;
		SocketChannel sc  = channel.accept();
		Socket underlyingSocket = sc.socket();
		SocketAddress addr = underlyingSocket.getRemoteSocketAddress();
		boolean willAccept = false;
		// A remote address that is not an InetSocketAddress leaves willAccept false, so the
		// channel is closed.
		if (addr instanceof InetSocketAddress) {
			InetSocketAddress iaddr = (InetSocketAddress) addr;
			InetAddress inaddr = iaddr.getAddress();
			log("accept from " + inaddr.getHostName());
			byte[] ip_addr = inaddr.getAddress();
			// only accept from connections from ourself (as a security feature)
			boolean isLocal = false;
			if (ip_addr.length == 4) {
				if ( ip_addr[0] == 127
				&&	 ip_addr[1] == 0
				&&	 ip_addr[2] == 0
				&&	 ip_addr[3] == 1) {
						isLocal = true;
				}
			}
			else if (ip_addr.length == 16) {
				// on ipv6 only the loopback address ::1 is local
				isLocal = true;
				// ::1 is fifteen zero bytes followed by 1; any other pattern clears isLocal.
				for (int i = 0; i < 15; ++i) {
					if (ip_addr[i] != 0) {
						isLocal = false;
					}
				}
				if (ip_addr[15] != 1) {
					isLocal = false;
				}
			}
			if (isLocal) {
				willAccept = true;
			}
		}
		if (!willAccept) {
			System.err.println("rejected remote connection");
			sc.close();
		}
		else {
			// A channel must be non-blocking before it can be registered with a selector;
			// TCP_NODELAY keeps small relayed writes from being delayed.
			sc.configureBlocking(false);
			sc.register(selector, SelectionKey.OP_READ);
			underlyingSocket.setTcpNoDelay(true);
			
			handler.registerClient(sc);
		}
	}
	
	// waits until the thread has started
	private void waitStarted() {
		try {
			boolean done = false;
			while (!done) {
				// Polls every 20 ms; an interrupt ends the wait early and quietly.
				if (this.getState() != Thread.State.NEW) {
					done = true;
				}
				else
				{
					sleep(20);
				}
			}
		}
		catch (InterruptedException e) {
			// bail
		}
	}

	private int portNumber = 0;
	private ServerSocketChannel channel = null;
	private Selector selector;
	private volatile boolean done = false;
	private NonBlockingSocketServerHandler handler = null;
	private volatile boolean error = false;
	
	// logging
	private boolean doLog = false;
	
	private void log(String s) {
		if (doLog) {
			System.out.println(s);
			
		}
	}
}
