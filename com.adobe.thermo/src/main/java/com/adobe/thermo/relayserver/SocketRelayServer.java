/*
 * On the first getInstance call, lazily creates a relay handler with 64 KiB buffers and the
 * loopback socket server that drives it, keeping both in static fields. If creation throws,
 * shutdown clears every field and getInstance returns null, so the next call tries again. getPort
 * and isChannelInitiailized delegate to these static instances.
 */
package com.adobe.thermo.relayserver;

import com.adobe.flexbuilder.util.logging.GlobalLog;

import java.io.IOException;

public class SocketRelayServer {
	
	public static SocketRelayServer getInstance() {
		if (_instance == null) {
			int verbsoity = 0;
			int bufferSize = 64*1024;
			try {
				_handlerInstance = new SocketServerRelayHandler(
					verbsoity, bufferSize
				);
				_svrInstance = new NonBlockingSocketServer(_handlerInstance);
				_instance = new SocketRelayServer();
			}
			catch (IOException ex) {
				GlobalLog.log("unable to create relay sever", ex);
				shutdown();
			}
		}
		return _instance;
	}
	
	public static void shutdown() {
		if (_svrInstance != null) {
			_svrInstance.shutdown();
		}
		_handlerInstance = null;
		_instance = null;
		_svrInstance = null;
	}
	
	public int getPort() {
		return _svrInstance.getPort();
	}
	
	public boolean isChannelInitiailized(byte channel) {
		boolean ret = _handlerInstance.isChannelInitiailize(channel);
		return ret;
	}
	
	private static NonBlockingSocketServer _svrInstance = null;
	private static SocketServerRelayHandler _handlerInstance = null;
	private static SocketRelayServer _instance = null;
}
