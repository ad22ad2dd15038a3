/*
 * Singleton SWT transfer for PNG image data on the clipboard, using the "PNGf" type name on Mac
 * and "PNG" elsewhere.
 */
package com.adobe.thermo.importnativeartwork.clipboard;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.dnd.ByteArrayTransfer;

public class FireworksTransfer extends ByteArrayTransfer
{
	private static final String MYTYPENAME_MAC = "PNGf";
	private static final String MYTYPENAME_WIN = "PNG";
	
	private static int MYTYPEID = 0;
	static {
		if (Platform.getOS().equals("macosx"))
			MYTYPEID = registerType(MYTYPENAME_MAC);
		else
			MYTYPEID = registerType(MYTYPENAME_WIN);
	}
	
	private static FireworksTransfer _instance = new FireworksTransfer();
	
	private FireworksTransfer()
	{
		// noop
	}
	
	public static FireworksTransfer getInstance()
	{
		return _instance;
	}

	protected String[] getTypeNames()
	{
		if(Platform.getOS().equals(Platform.OS_MACOSX))
			return new String[]{MYTYPENAME_MAC};
		else
			return new String[]{MYTYPENAME_WIN};
	}
	
	protected int[] getTypeIds()
	{
		return new int[]{MYTYPEID};
	}
}
