/*
 * Normalizes MXML content or a file's model through an offscreen geometry helper, optionally
 * positioning the result in an insert area. normalizeAndAlign builds a model from a string and
 * hands it to normalizeAndAlignModel, which wraps the positioning in an after-callback of
 * normalizeModel; it then returns the text between the root tags. normalizeModel is the core: it
 * runs a cleanup pass when only the current state is normalized, then the caller's before
 * callback, the geometry normalization, text labeling and the after callback. The helper is
 * disposed on every path, and the warning keys gathered along the way are returned.
 */
package com.adobe.thermo.fxg;

import com.adobe.flexbuilder.designmodel.DesignModelManager;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstanceHolder;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.ITag;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.designitems.surface.DesignCommander;
import com.adobe.thermo.geometry.CrossComponentNormalizer;
import com.adobe.thermo.geometry.GeometryManager;
import com.adobe.thermo.geometry.IGeometryHelper;
import com.adobe.thermo.geometry.ITransformManager;
import com.adobe.thermo.geometry.NormalizeModelPass0;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.resources.IFile;

/**
 * Utils for the normalize functionality
 *
 */
public class NormalizationUtils {

	/**
	 * Pairs the normalized MXML, taken from inside the root tag, with the warning keys gathered
	 * during normalization.
	 */
	public static class NormalizeResult {
		public String resultMXML;
		public Collection<String> warningKeys;
		public NormalizeResult(String resultMXML, Collection<String> warningKeys) {
			this.resultMXML = resultMXML;
			this.warningKeys = warningKeys;
		}
	}

	/**
	 * The overall indent is set on the new model before it is normalized, and the returned text is
	 * trimmed by getMXMLInsideRoot.
	 */
	public static NormalizeResult normalizeAndAlign(String content, IDesignModel.IModelPosition position,
			final ITransformManager.InsertArea insertArea, final boolean centerInInsertArea,
			final boolean normalizeRoot, final CrossComponentNormalizer.INormalizingRunnable before,
			final CrossComponentNormalizer.INormalizingRunnable after, String contentIndent) throws ModelEditException {
		IBaseMXMLModel model = DesignModelManager.createMXMLModelFromContent(content, position);
		final IStatefulMXMLModel statefulNewModel = StatefulMXMLModelFactory.getStatefulModel(model);
		ModelUtils.setOverallIndent(model, contentIndent);

		Collection<String> warningKeys = normalizeAndAlignModel(insertArea, centerInInsertArea, normalizeRoot, before, after, statefulNewModel);

		// retrieve the normalized content as MXML
		return new NormalizeResult(getMXMLInsideRoot(model), warningKeys);
	}
	
	public static Collection<String> normalizeAndAlignModel(final ITransformManager.InsertArea insertArea, final boolean centerInInsertArea,
			final boolean normalizeRoot, final CrossComponentNormalizer.INormalizingRunnable before,
			final CrossComponentNormalizer.INormalizingRunnable after, final IStatefulMXMLModel statefulNewModel) throws ModelEditException {
		// This one-element array lets the anonymous callback record a ModelEditException raised
		// inside it, so the exception can be rethrown from this method after normalizeModel
		// returns.
		final ModelEditException[] modelEditException = new ModelEditException[1]; 
		// normalizeAllStates is passed as false, so pass 0 runs and only the current state is
		// normalized.
		Collection<String> warningKeys = normalizeModel(statefulNewModel, normalizeRoot, before, new CrossComponentNormalizer.INormalizingRunnable() {
			@Override
			public void run(IGeometryHelper geometryHelper) {
				try {
					// Centering uses the whole insert area; otherwise the model is translated by
					// the viewport origin, so a viewport at (100, 40) moves the content by (100,
					// 40).
					if (centerInInsertArea) {
						geometryHelper.centerModel(insertArea);
					} else {
						geometryHelper.translateModel(insertArea.viewportBounds.x, insertArea.viewportBounds.y);
					}
					// The caller's after callback runs only after positioning, so it sees the
					// final placement.
					if (after != null) {
						after.run(geometryHelper);
					}
				} catch (ModelEditException e) {
					modelEditException[0] = e;
				}
			}
		}, false);
		if (modelEditException[0] != null) {
			throw modelEditException[0];
		}
		return warningKeys;
	}
	
	/**
	 * Works on a private model of the file and saves it to disk only if normalizeModel returns
	 * without throwing; before and after are passed through unchanged.
	 */
	public static Collection<String> normalizeFile(IFile file, boolean normalizeRoot, CrossComponentNormalizer.INormalizingRunnable before, CrossComponentNormalizer.INormalizingRunnable after) throws Exception {

		IBaseMXMLModel newModel = DesignModelManager.getPrivateMXMLModel(file);
		IStatefulMXMLModel statefulNewModel = StatefulMXMLModelFactory.getStatefulModel(newModel);
		
		Collection<String> warningKeys = normalizeModel(statefulNewModel, normalizeRoot, before, after, false);
		
		// save the normalized file
		DesignModelManager.saveDiskModel(newModel);
		
		return warningKeys;
	}
	
	/**
	 * The steps run in a fixed order: pass 0 edits are batched and the helper waits for the update
	 * before the before callback runs, so callbacks and normalization see the cleaned model. In
	 * all-states mode pass 0 is skipped, and the result of the state-wide normalization is not
	 * collected.
	 */
	public static Collection<String> normalizeModel(IStatefulMXMLModel model, boolean normalizeRoot, CrossComponentNormalizer.INormalizingRunnable before, CrossComponentNormalizer.INormalizingRunnable after, boolean normalizeAllStates) throws ModelEditException {

		IGeometryHelper geometryHelper = GeometryManager.newOffscreenGeometryHelper(model);
		Collection<String> warningKeys = noWarningKeys;

		try
		{
			// If we're only normalizing the current state, then perform a quick and dirty pass 0
			// of normalization to clean up the model's content.
			if (!normalizeAllStates)
			{
				try 
				{
					// Pass 0 edits are grouped in one batch, and endEditBatch sits in finally so
					// the batch closes even if the visit throws.
					model.beginEditBatch();
					
					NormalizeModelPass0 normalizer = new NormalizeModelPass0(geometryHelper);
					model.getRootItem().visit(normalizer);
			
					// The pass 0 normalizer's own collection becomes the result, so warnings from
					// the later normalizeModel call are appended to it.
					warningKeys = normalizer.getWarningKeys();
				}
				finally 
				{
					model.endEditBatch();
				}
				
				// Wait for our changes to take effect.
				geometryHelper.waitForUpdateComplete();
			}			
		
			if (before != null) {
				before.run(geometryHelper);
			}
			
			// normalize the model
			if (normalizeAllStates)
			{
				geometryHelper.normalizeModelInAllStates(normalizeRoot);					
			}
			else
			{
				warningKeys.addAll(geometryHelper.normalizeModel(normalizeRoot));
			}
			
			// add any labels
			addTextLabels(geometryHelper);

			if (after != null) {
				after.run(geometryHelper);
			}
		}
		finally
		{
			// The helper is disposed on every path, including when a callback or normalization
			// throws.
			geometryHelper.dispose();
		}
		
		return warningKeys;
		
	}

	/**
	 * Starting value of the returned warnings. It stays the result when normalizeAllStates is
	 * true, because pass 0 never replaces it in that case.
	 */
	private static Collection<String> noWarningKeys = new ArrayList<String>();
	
	/**
	 * Add a userLabel private attribute to all RichText items that don't have one,
	 * taken from the item's text.
	 */
	private static void addTextLabels(final IGeometryHelper geometryHelper) {
		assert geometryHelper != null;
		
		geometryHelper.getModel().visit(new IDesignModel.IDesignModelVisitor() {
			@Override
			public void preVisit(IDesignItem item) 
			{
				if (item instanceof IComponentInstance) 
				{
					IComponentInstance ci = (IComponentInstance) item;
					
					// Only items that are RichText or a subclass are labeled, and only when they
					// have no userLabel private attribute in the fxg/2008/dt namespace, so an
					// existing label is kept.
					if (ci.isInstanceOf("spark.components.RichText")) {
						try {
							String userLabel = ci.getPrivateAttribute("http://ns.adobe.com/fxg/2008/dt", "userLabel");
							if (userLabel == null) {
								DesignCommander dc = geometryHelper.getDesignCommander();
								String text = dc.getItemProperty((IMXMLItem) item, "text");
								// Newlines and U+2028 separators become spaces, and text longer
								// than 50 characters is cut to its first 50 followed by "...", so
								// a 60-character text keeps 50 of them. Blank text sets no label.
								text = text.replace("\n", " ");
								// replace line separators as well
								text = text.replace(Character.toString('\u2028'), " "); 
								if (text.length() > 50)
									text = text.substring(0, 50) + "...";
								if (text.trim().length() > 0) {
									ci.setPrivateAttribute("http://ns.adobe.com/fxg/2008/dt", "userLabel", text);
								}
	
							}
						} catch (RuntimeException e) {
							// Runtime errors are logged. With assertions disabled the visit
							// continues to other items; with assertions enabled the assert stops
							// it.
							GlobalLog.log("Error while adding userLabels to TextGraphics on import", e);
							assert false;
						}
					}
	
				}
			}

			@Override
			public void postVisit(IDesignItem item) {}
		});
	}
	

	public static String getMXMLInsideRoot(IMXMLModel model) {
		// Returns the source between the root's opening and closing tags, trimmed, treating
		// getLast as the inclusive index of the opening tag's '>'. For "<Group><Rect/></Group>",
		// getLast is 6 and the close tag starts at 14, giving "<Rect/>".
		ITag rootTag = (ITag)(IInstanceHolder)model.getRoot();
		String result = model.getTextProvider().getText().substring(rootTag.getOpenRange().getLast() + 1, rootTag.getCloseRange().getFirst());
		
		return result.trim();
	}

	/**
	 * Centers one item of the model in the insert area using a temporary offscreen helper. A
	 * ModelEditException is logged as fatal rather than thrown, the helper is always disposed, and
	 * the item must belong to the given model.
	 */
	public static void centerItemInModel(IMXMLModel model, IMXMLItem item, ITransformManager.InsertArea insertArea) {
		assert (item.getModel()).equals(model);
		
		IGeometryHelper geometryHelper = GeometryManager.newOffscreenGeometryHelper(model);

		try
		{
			geometryHelper.centerItem(insertArea, item);
		} catch (ModelEditException ex) {
			GlobalLog.logFatal("exception in centerItem", ex);
		} finally {
			geometryHelper.dispose();
		}
	}
	
}
