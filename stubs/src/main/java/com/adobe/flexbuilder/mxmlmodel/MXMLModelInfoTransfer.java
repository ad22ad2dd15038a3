// Stand-in for the host IDE's MXML model: the clipboard type of copied items (their MXML text).
package com.adobe.flexbuilder.mxmlmodel;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

public class MXMLModelInfoTransfer extends ByteArrayTransfer
{
	private static final String NAME = "com.adobe.flexbuilder.mxmlmodel.info";
	private static final int ID = registerType(NAME);
	private static final MXMLModelInfoTransfer INSTANCE = new MXMLModelInfoTransfer();

	public static MXMLModelInfoTransfer getInstance() { return INSTANCE; }
	protected String[] getTypeNames() { return new String[] { NAME }; }
	protected int[] getTypeIds() { return new int[] { ID }; }

	protected void javaToNative(Object text, TransferData data) { super.javaToNative(((String)text).getBytes(java.nio.charset.StandardCharsets.UTF_8), data); }

	protected Object nativeToJava(TransferData data)
	{
		byte[] b = (byte[])super.nativeToJava(data);
		return b == null ? null : new String(b, java.nio.charset.StandardCharsets.UTF_8);
	}
}
