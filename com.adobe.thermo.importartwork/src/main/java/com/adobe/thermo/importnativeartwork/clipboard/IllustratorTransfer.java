/*
 * Singleton SWT transfer for PDF data, which tryPasteForeign treats as Illustrator artwork; the
 * clipboard type name is "PDF " on Mac and "Portable Document Format" elsewhere.
 */
package com.adobe.thermo.importnativeartwork.clipboard;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.dnd.ByteArrayTransfer;

public class IllustratorTransfer extends ByteArrayTransfer
{
	private static final String MYTYPENAME_MAC = "PDF ";
	private static final String MYTYPENAME_WIN = "Portable Document Format";
	
	private static int MYTYPEID = 0;
	static {
		if (Platform.getOS().equals("macosx"))
			MYTYPEID = registerType(MYTYPENAME_MAC);
		else
			MYTYPEID = registerType(MYTYPENAME_WIN);
	}
	
	private static IllustratorTransfer _instance = new IllustratorTransfer();
	
	private IllustratorTransfer()
	{
		// noop
	}
	
	public static IllustratorTransfer getInstance()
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
		return new int[]{
			MYTYPEID 
			};
	}
}
