package com.adobe.thermo.core.remoteobject;

/**
 * An object the movies call by its remoting name: its @RemoteFunction methods, and those of its
 * public static nested classes, are reachable (see RemotingManager).
 */
public interface IRemoteObjectImplementation
{
}
