// Stand-in for the host IDE's MXML model: the clipboard type of copied items, as MXML text.
package com.adobe.flexbuilder.mxmlmodel;

import java.nio.charset.StandardCharsets;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

public class MXMLModelTransfer extends ByteArrayTransfer
{
	private static final String NAME = "com.adobe.flexbuilder.mxmlmodel";
	private static final int ID = registerType(NAME);
	private static final MXMLModelTransfer INSTANCE = new MXMLModelTransfer();

	public static MXMLModelTransfer getInstance() { return INSTANCE; }
	protected String[] getTypeNames() { return new String[] { NAME }; }
	protected int[] getTypeIds() { return new int[] { ID }; }
	protected void javaToNative(Object text, TransferData data) { super.javaToNative(((String)text).getBytes(StandardCharsets.UTF_8), data); }

	protected Object nativeToJava(TransferData data)
	{
		byte[] b = (byte[])super.nativeToJava(data);
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}
}
