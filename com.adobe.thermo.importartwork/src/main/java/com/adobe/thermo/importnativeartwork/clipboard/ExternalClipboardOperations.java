/*
 * Pastes content from outside the application into a design model. tryPasteForeign probes the
 * clipboard for Illustrator PDF, Fireworks PNG, DIB and TIFF data in that order, then falls back
 * to plain text. Binary data is written to a temporary file with a matching extension and handed
 * to a fresh ImportManager between PreImport and PostImport. The ImportResult is then turned into
 * a selection of stateful items. ClipboardChecker supplies the can-paste and context checks this
 * helper exposes to the MXML model.
 */
package com.adobe.thermo.importnativeartwork.clipboard;

import com.adobe.flexbuilder.designmodel.DesignModelSelection;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IExternalClipboardHelper;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.thermo.core.clipboard.ThermoClipboardContext;
import com.adobe.thermo.importnativeartwork.importer.ImportManager;
import com.adobe.thermo.importnativeartwork.importer.ImportResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.widgets.Display;

public class ExternalClipboardOperations implements IExternalClipboardHelper
{
	/**
	 * Each constant carries the file extension used as the suffix of the temporary file its data
	 * is saved to.
	 */
	enum ExternalContentType
	{
		ILLUSTRATOR(".ai"),
		FIREWORKS(".png"),
		DIB(".bmp"),
		TIFF(".tiff");

		private final String extension;

		ExternalContentType(String ext)
		{
			this.extension = ext;
		}
	}

	public boolean canPasteForeign()
	{
		return ClipboardChecker.canPaste();
	}

	
	public String getCurrentContext()
	{
		return ThermoClipboardContext.getContext();
	}
    
	public boolean forbidModelPaste() { return ClipboardChecker.forbidModelPaste(); }

    
	/**
	 * @return null if clipboard doesn't have a supported external mime type
	 * @pre canPasteForeign()
	 */
	public DesignModelSelection tryPasteForeign(IDesignModel.IModelPosition modelPos, IProject project)
	{
		DesignModelSelection ret = null;
		
		IllustratorTransfer transIllo = IllustratorTransfer.getInstance();
		FireworksTransfer transFx = FireworksTransfer.getInstance();
		DibTransfer transDib = DibTransfer.getInstance();
		TiffTransfer transTiff = TiffTransfer.getInstance();
		Object clipboardBytes;
		
		// A new clipboard is opened for this call and disposed once the matching branch has run.
		Clipboard clip = makeClipboard();
		ImportResult result = ImportResult.makeFailed();
		
		// Only the first format found is pasted, even if the clipboard holds several. The text
		// branch goes to TextComponentPasteHelper, which builds the component itself and needs no
		// temporary file.
		if ((clipboardBytes = clip.getContents(transIllo)) != null) {
			result = doPaste(clipboardBytes, modelPos, ExternalContentType.ILLUSTRATOR, project);
		}
		else if ((clipboardBytes = clip.getContents(transFx)) != null) {
			result = doPaste(clipboardBytes, modelPos, ExternalContentType.FIREWORKS, project);
		}
		else if ((clipboardBytes = clip.getContents(transDib)) != null) {
			result = doPaste(clipboardBytes, modelPos, ExternalContentType.DIB, project);
		}
		else if ((clipboardBytes = clip.getContents(transTiff)) != null) {
			result = doPaste(clipboardBytes, modelPos, ExternalContentType.TIFF, project);
		}
		else if (TextComponentPasteHelper.getInstance().canPaste(clip)) {
			result = TextComponentPasteHelper.getInstance().doPaste(clip, modelPos);
		}
		clip.dispose();
		assert result.isValid();
		// If nothing matched, the result is still the failed one and the selection is null.
		ret = convertResultToSelection(result, modelPos);
		return ret;
	}

	
	/**
	 * Returns null unless the result is OK and the position's model is stateful. Base items with
	 * no stateful counterpart are left out, so an OK result can still yield an empty selection.
	 */
	private DesignModelSelection convertResultToSelection(ImportResult result, IDesignModel.IModelPosition modelPos)
	{
		DesignModelSelection ret = null;

		if (result.isOK()) {
			IDesignModel model = modelPos.parent().getDesignModel();
			if (model instanceof IStatefulMXMLModel) {
				IStatefulMXMLModel statefulModel = (IStatefulMXMLModel) model;
				ret = new DesignModelSelection();
				for (IBaseMXMLItem baseItem : result.selection) {
					IMXMLItem statefulItem = statefulModel.getStatefulItem(baseItem);
					if (statefulItem != null) {
						// add returns the selection to keep using, so it is reassigned each time.
						ret = ret.add(statefulItem);
					}
				}
			}
			else {
				// not sure what to do about base mxml model case
				assert model instanceof IBaseMXMLModel;
			}
		}
		
		return ret;
	}
	
	
	private ImportResult doPaste(Object _data, IDesignModel.IModelPosition modelPos, ExternalContentType type, IProject project)
	{
		byte[] data = (byte[]) _data;
		ImportResult result = ImportResult.makeFailed();
		
		switch (type) {
		
		case ILLUSTRATOR:
			{
				File file = saveDataToTemp(data, type, null);
				if (file != null) {
					result = doPasteIllustrator(file, modelPos, project);
				}
			}
			break;
		
		case FIREWORKS:
			{
				File file = saveDataToTemp(data, type, null);
				if (file != null) {
					result = doPasteFireworks(file, modelPos, project);
				}
			}
			break;
			
		case DIB:
			{
				// The first byte of the header-size field must be 40, the size of the plain info
				// header. Any other header is logged, and the failed result is returned without
				// writing a file.
				if (data[0] != 40) {
					GlobalLog.log("expected V3 dib header, got " + data[0]);
					return result;
				}
				
				// Builds the 14-byte BMP file header that CF_DIB data lacks: the BM signature, the
				// total size, two reserved zero words and the pixel offset.
				ByteBuffer bb = ByteBuffer.allocate(14);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				bb.put((byte)'B').put((byte)'M');
				bb.putInt(data.length + 14); // total file size, including header
				bb.putShort((short)0);
				bb.putShort((short)0);
				// 54 is 14 file-header bytes plus the 40-byte info header; any bitfield masks and
				// color table follow the info header before the pixels.
				ByteBuffer info = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
				// Info header offsets 14, 32 and 16 hold bits per pixel, colors used and
				// compression. For an 8-bit image with colors 0 and compression 0, colors becomes
				// 256 and the offset is 54 + 0 + 1024 = 1078. A 24-bit image keeps 0 colors and
				// gets 54. Compression 3 adds 12 bytes of masks.
				int bitCount = info.getShort(14);
				int colors = info.getInt(32);
				if (colors == 0 && bitCount > 0 && bitCount <= 8) {
					colors = 1 << bitCount;
				}
				int masks = (info.getInt(16) == 3) ? 12 : 0;
				bb.putInt(54 + masks + colors * 4); // offset from start of file to actual image data
				
				// The file header goes in as prefix data, so it lands ahead of the unchanged DIB
				// bytes.
				File file = saveDataToTemp(data, type, bb.array());
				if (file != null) {
					result = doPasteDib(file, modelPos, project);
				}
			}
			break;

		case TIFF:
			{
				File file = saveDataToTemp(data, type, null);
				if (file != null) {
					result = doPasteTiff(file, modelPos, project);
				}
			}
			break;
			
		default:
			assert false;
			break;
		}
		
		return result;
	}
	
	
	private ImportResult doPasteIllustrator(File file, IDesignModel.IModelPosition modelPos, IProject project) {
		ImportManager mgr = new ImportManager();
		ImportResult result = ImportResult.makeFailed();
		// Each paste uses its own manager, with the import wrapped between PreImport and
		// PostImport.
		mgr.PreImport();
		result = mgr.importArtworkIntoCurrentModel(file, modelPos, true, project);
		result.status.isOK();
		mgr.PostImport(); 
		
		assert result.isValid();
		return result;
	}
	
	
	private ImportResult doPasteFireworks(File file, IDesignModel.IModelPosition modelPos, IProject project)
	{
		ImportManager mgr = new ImportManager();
		ImportResult result = ImportResult.makeFailed();

		mgr.PreImport();
		// A PNG that ImportManager recognizes as a Fireworks file is imported with importMFI; any
		// other PNG is imported as a plain asset.
		if (ImportManager.fileIsFireworksPNG(file)) {
			result = mgr.importMFI(file, modelPos, true);
		}
		else {
			result = mgr.importAsset(file, modelPos, true);
		}
		mgr.PostImport(); 
		
		assert result.isValid();
		return result;
	}
	
	private ImportResult doPasteDib(File file, IDesignModel.IModelPosition modelPos, IProject project)
	{
		ImportManager mgr = new ImportManager();
		ImportResult result = ImportResult.makeFailed();
		mgr.PreImport();
		result = mgr.importDibAsset(file, modelPos, true);
		result.status.isOK();
		mgr.PostImport(); 
		assert result.isValid();
		return result;
	}

	private ImportResult doPasteTiff(File file, IDesignModel.IModelPosition modelPos, IProject project)
	{
		ImportManager mgr = new ImportManager();
		ImportResult result = ImportResult.makeFailed();
		mgr.PreImport();
		result = mgr.importTiffAsset(file, modelPos, true);
		result.status.isOK();
		mgr.PostImport(); 
		assert result.isValid();
		return result;
	}
	
	/**
	 * Returns the written temp file, or null if creating or writing it fails, in which case any
	 * partial file is deleted. The file is marked for removal when the JVM exits, not after the
	 * import.
	 */
	public static File saveDataToTemp(byte[] data, ExternalContentType type, byte[] prefixData)
	{
		boolean ok = false;
		
		File tempFile = null;
		FileOutputStream outstream = null;
		try {
			tempFile = File.createTempFile("catalystClipPaste", type.extension);
			tempFile.deleteOnExit();
			outstream = new FileOutputStream(tempFile);
			if (prefixData != null) {
				outstream.write(prefixData);
			}
			outstream.write(data); 
			ok = true;
		} catch (IOException ex) {
			GlobalLog.log("Paste failed", ex);			
		}
		
		// The stream is closed whether or not writing succeeded; a close failure is only logged
		// and does not change the result.
		try {
			if (outstream != null) {
				outstream.close();
			}
		} catch (IOException ex) {
			GlobalLog.log("Paste cleanup error", ex);
		}
		
		if (!ok) {
			if (tempFile != null) {
				tempFile.delete();
			}
			tempFile = null;
		}
		
		return tempFile;
	}

	
	/**
	 * Returns a new clipboard on each call; the caller owns it and must dispose it.
	 */
	private static Clipboard makeClipboard()
	{
		return new Clipboard(Display.getDefault());
	}
	
}
