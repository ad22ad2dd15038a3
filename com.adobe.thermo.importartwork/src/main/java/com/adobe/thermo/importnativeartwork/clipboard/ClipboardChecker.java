/*
 * Answers two clipboard questions for paste: whether any foreign format this package can import is
 * present, and whether copied model data comes from another context. Each method opens its own SWT
 * clipboard on the default display and disposes it before returning.
 */
package com.adobe.thermo.importnativeartwork.clipboard;

import com.adobe.flexbuilder.mxmlmodel.MXMLModelInfoTransfer;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.widgets.Display;

class ClipboardChecker
{
	static boolean canPaste()
	{
		Clipboard clipboard = null;
		boolean ret = false;
		
		try {
			clipboard = makeClipboard();

			// Checks stop at the first match, in the order Illustrator, Fireworks, DIB, TIFF, then
			// plain text, which is the same order tryPasteForeign uses.
			if (!ret) ret = canPaste2(clipboard, IllustratorTransfer.getInstance());
			if (!ret) ret = canPaste2(clipboard, FireworksTransfer.getInstance());
			if (!ret) ret = canPaste2(clipboard, DibTransfer.getInstance());
			if (!ret) ret = canPaste2(clipboard, TiffTransfer.getInstance());
			if (!ret) ret = TextComponentPasteHelper.getInstance().canPaste(clipboard);
		}
		finally {
			if (clipboard != null) clipboard.dispose();
		}
		
		return ret;
	}
	
	/**
	 * Returns true when the clipboard holds model info from a different context.
	 */
	public static boolean forbidModelPaste()
	{
		Clipboard clipboard = null;
		boolean ret = false;

		clipboard = makeClipboard();

		TransferData[] clipData = clipboard.getAvailableTypes();
		for (TransferData td : clipData) {
			if (MXMLModelInfoTransfer.getInstance().isSupportedType(td)) {
				byte[] clipboardBytes = (byte[])clipboard.getContents(MXMLModelInfoTransfer.getInstance());
				if (clipboardBytes != null) {
					// Both contexts are turned into strings with the default charset and compared;
					// any difference, including one in length, forbids the paste.
					String sClipContext = new String(clipboardBytes);
					String sCurrentContext = new String(MXMLModelInfoTransfer.getInstance().contextToBytes());
					if (!sClipContext.equals(sCurrentContext)) {
						ret = true;
					}
				}
			}
		}
	
		clipboard.dispose();
		
		return ret;
	}

	private static Clipboard makeClipboard()
	{
		return new Clipboard(Display.getDefault());
	}
	
	/**
	 * Returns true when any type on the clipboard is supported by the transfer; the loop keeps
	 * scanning after a match, but the result does not change.
	 */
	private static boolean canPaste2(Clipboard clipboard, Transfer transfer)
	{
		boolean ret = false;
		
		TransferData[] clipData = clipboard.getAvailableTypes();
		for (TransferData td : clipData) {
			if (transfer.isSupportedType(td)) {
				ret = true;
			}
		}
		
		return ret;
	}

}
