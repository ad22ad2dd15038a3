// Stand-in for the host IDE's MXML model: the clipboard type that tells which running program copied items (its context bytes).
package com.adobe.flexbuilder.mxmlmodel;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

public class MXMLModelInfoTransfer extends ByteArrayTransfer
{
	private static final String NAME = "com.adobe.flexbuilder.mxmlmodel.info";
	private static final int ID = registerType(NAME);
	private static final MXMLModelInfoTransfer INSTANCE = new MXMLModelInfoTransfer();
	private static final byte[] CONTEXT = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);

	public static MXMLModelInfoTransfer getInstance() { return INSTANCE; }
	/** The bytes that mark data copied in this context (the clipboard helper's, when one is set). */
	public byte[] contextToBytes()
	{
		IExternalClipboardHelper h = MXMLModel.getExternalClipboardHelper();
		return h == null ? CONTEXT.clone() : h.getCurrentContext().getBytes(StandardCharsets.UTF_8);
	}
	protected String[] getTypeNames() { return new String[] { NAME }; }
	protected int[] getTypeIds() { return new int[] { ID }; }
}
