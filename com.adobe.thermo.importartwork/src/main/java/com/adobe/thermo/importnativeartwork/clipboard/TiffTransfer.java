/*
 * Exposes a singleton SWT clipboard transfer for the native "TIFF" type: the type name is always
 * "TIFF", while its id is registered with SWT once at class load on Mac OS X and set to -1
 * elsewhere.
 */
package com.adobe.thermo.importnativeartwork.clipboard;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.dnd.ByteArrayTransfer;

public class  TiffTransfer extends ByteArrayTransfer 
{
	private TiffTransfer() 
	{}
	
	public static TiffTransfer getInstance () 
	{
		return _instance;
	}

	private static TiffTransfer _instance = new TiffTransfer();
	
	
	protected String[] getTypeNames() {
		return new String[] {MYTYPENAME_MAC};
	}
	
	protected int[] getTypeIds() {
		return new int[] {MYTYPEID};
	}
	
	private static final String MYTYPENAME_MAC = "TIFF";
	private static int MYTYPEID;
	
	static {
		// The id is resolved in the static initializer, so getTypeIds returns the same cached
		// value on every call.
		if (Platform.getOS().equals(Platform.OS_MACOSX))
			MYTYPEID = TiffTransfer.registerType(MYTYPENAME_MAC);
		else
			MYTYPEID = -1;
	}
}
