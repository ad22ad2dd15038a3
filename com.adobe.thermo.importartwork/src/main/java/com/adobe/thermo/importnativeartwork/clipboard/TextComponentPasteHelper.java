/*
 * Turns plain clipboard text into a new RichText component. findTextData rejects the clipboard
 * when the application's own model format is present, so that data is pasted natively; otherwise
 * it looks for a text type. doPaste reads the text, flattens line breaks to spaces and inserts the
 * component inside one edit batch. compToResult then reports the component's base item as the
 * selection. The class is a lazily created singleton.
 */
package com.adobe.thermo.importnativeartwork.clipboard;

import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstanceHolder;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.MXMLModelTransfer;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.thermo.importnativeartwork.importer.ImportResult;

import java.util.ArrayList;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * Support creation of a text component from clipboard text
 */
public class TextComponentPasteHelper
{
	/**
	 * Synchronized so that concurrent first calls still create a single instance.
	 */
	static synchronized TextComponentPasteHelper getInstance()
	{
		if (_instance == null) {
			_instance = new TextComponentPasteHelper();
		}
		return _instance;
	}
	
	
	public boolean canPaste(Clipboard clip)
	{
		if (findTextData(clip) != null) {
			return true;
		}
		else {
			return false;
		}
	}
	
	
	public ImportResult doPaste(Clipboard clip, IDesignModel.IModelPosition modelPos)
	{
		ImportResult result = ImportResult.makeFailed();
		// canPaste is checked again because doPaste may be called directly; if the text read comes
		// back null, the failed result is returned.
		if (canPaste(clip)) {
			String sContents;
			TextTransfer textTransfer = TextTransfer.getInstance();
			Object contents = clip.getContents(textTransfer);
			if (contents != null) {
				sContents = (String)contents;
				// Each carriage return and each line feed becomes one space, so "a\r\nb" turns
				// into "a  b" with two spaces.
				sContents = sContents.replaceAll("[\r\n]", " ");
				result = finishPaste(sContents, modelPos);
			}
		}
		return result;
	}
	
	
	/**
	 * Once we create an instance, there are some properties we need to add. But
	 * first, tell the model we are about to edit.
	 */
	private ImportResult finishPaste(String content, IDesignModel.IModelPosition modelPos)
	{
		ImportResult result = ImportResult.makeFailed();
		IDesignItem insertionParent = modelPos.parent();
		IDesignModel model = insertionParent.getDesignModel();
		// endEditBatch sits in finally, so the batch is closed even when newInstance or
		// setProperty throws.
		model.beginEditBatch();
		try {
			// Parents that cannot hold instances get no component, and the failed result is
			// returned.
			if (insertionParent instanceof IInstanceHolder) {
				String classQName = "spark.components.RichText";
				IInstance instance = ((IInstanceHolder)insertionParent).newInstance(classQName, modelPos);
				IComponentInstance compInstance = (IComponentInstance)instance;
				compInstance.setProperty("text", content);
				result = compToResult(compInstance);
			}
		} catch (ModelEditException ex) {
			GlobalLog.log("model exception in text paste", ex);
		} finally {
			model.endEditBatch();
		}
		
		return result;
	}
	
	
	/**
	 * The base item is the instance itself when it is one; otherwise the stateful model maps the
	 * instance back to it. With neither, the result stays failed.
	 */
	private ImportResult compToResult(IComponentInstance compInstance)
	{
		ImportResult result = ImportResult.makeFailed();

		IBaseMXMLItem baseItem = null;
		if (compInstance instanceof IBaseMXMLItem) {
			baseItem = (IBaseMXMLItem)compInstance;
		}
		else {
			IMXMLModel model = compInstance.getModel();
			if (model instanceof IStatefulMXMLModel) {
				IStatefulMXMLModel sModel = (IStatefulMXMLModel)model;
				baseItem = sModel.getBaseItem(compInstance);
			}
		}
		if (baseItem != null) {
			result = ImportResult.makeOK();
			ArrayList<IBaseMXMLItem> newItems = new ArrayList<IBaseMXMLItem>();
			newItems.add(baseItem);
			result.selection = newItems;
		}
		else {
			assert false;
		}

		return result;
	}
	
	
	private TransferData findTextData(Clipboard clip)
	{
		TransferData[] availableTypes = clip.getAvailableTypes();
		// If one of them is ours, bail
		MXMLModelTransfer nativeTransfer = MXMLModelTransfer.getInstance();
		// Native model data takes priority: when it is present, text is never offered, even if a
		// text type is also on the clipboard.
		for (TransferData type : availableTypes) {
			if (nativeTransfer.isSupportedType(type)) {
				log("clip is native, so not text");
				return null;
			}
		}
		TextTransfer textTransfer = TextTransfer.getInstance();
		for (TransferData type : availableTypes) {
			if (textTransfer.isSupportedType(type)) {
				log("it is supported");
				return type;
			}
		}
		log("clip is not text");
		return null;
	}
	
	
	/**
	 * Tracing to standard output is off unless this flag is set.
	 */
	boolean doLog = false;
	private void log(String s)
	{
		if (doLog) {
			System.out.println("TextComponentPasteHelper: " + s);
		}
	}
	
	
	private TextComponentPasteHelper()
	{
		// noop
	}
	
	private static TextComponentPasteHelper _instance = null;
}
