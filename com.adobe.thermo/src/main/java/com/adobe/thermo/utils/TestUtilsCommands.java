package com.adobe.thermo.utils;

import com.adobe.thermo.core.RemoteFunction;
import com.adobe.thermo.core.remoteobject.IRemoteObjectImplementation;

/**
 * Back end of the TestUtils communications.  Receives the done
 * notification through a remote function call.
 *
 */
public class TestUtilsCommands implements IRemoteObjectImplementation
{
    /**
     * Volatile so a thread polling this flag sees the write made by the remote call. It is never
     * reset here.
     */
    public static volatile boolean gotDoneNotification = false;

    @RemoteFunction
    public void notifyDone()
    {
        gotDoneNotification = true;
    }

    public static TestUtilsCommands getInstance()
    {
        // Created on first use.
        if (_instance == null)
        {
            _instance = new TestUtilsCommands();
        }
        return _instance;
    }

    private TestUtilsCommands()
    {
        super();
    }

    private static TestUtilsCommands _instance = null;

}
