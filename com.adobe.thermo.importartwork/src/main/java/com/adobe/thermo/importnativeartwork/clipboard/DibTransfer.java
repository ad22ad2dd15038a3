/*
 * Singleton SWT transfer that recognizes device-independent bitmap data on the clipboard under the
 * CF_DIB name and a fixed id; the paste code prepends a BMP file header to its bytes.
 */
package com.adobe.thermo.importnativeartwork.clipboard;

import org.eclipse.swt.dnd.ByteArrayTransfer;

public class DibTransfer extends ByteArrayTransfer
{
	private static final String MYTYPENAME_WIN = "CF_DIB";
	private static final int MYTYPEID = 8; // CF_DIB
	
	private static DibTransfer _instance = new DibTransfer();
	
	private DibTransfer()
	{
		// noop
	}
	
	public static DibTransfer getInstance()
	{
		return _instance;
	}

	protected String[] getTypeNames()
	{
		return new String[]{MYTYPENAME_WIN};
	}
	
	protected int[] getTypeIds()
	{
		return new int[]{MYTYPEID};
	}
}
