/*
 * Imports an FXG document either into a new MXML file or into a chosen position of an open MXML
 * document. importFXG first runs a quick preparse pass (FXGPreparser) to learn whether the artwork
 * has several pages and which fonts it uses. It then runs the full parse with an
 * FXGContentHandler, which produces the main content and temporary MXML component files.
 * doPostProcessing normalizes those results, turns page layers into view states, simplifies text
 * items, writes the components out as FXG files and deletes the temporary MXML. One importer
 * instance keeps the handler, the warning keys, the undo option and the app width from the latest
 * importFXG call; getImagesCreated, getNewImagesFolderInfo and the post-processing helpers all
 * read that state.
 */
package com.adobe.thermo.importfxg;

import com.adobe.flexbuilder.codemodel.common.IMXMLConstants;
import com.adobe.flexbuilder.codemodel.common.ITypeConstants;
import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.designmodel.DesignModelManager;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.IProperty;
import com.adobe.flexbuilder.designmodel.ITextProvider;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.designmodel.Range;
import com.adobe.flexbuilder.mxmlmodel.IBaseComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IDesignLayer;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstanceHolder;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.IMixedContentHost;
import com.adobe.flexbuilder.mxmlmodel.IMixedContentItem;
import com.adobe.flexbuilder.mxmlmodel.IMixedContentString;
import com.adobe.flexbuilder.mxmlmodel.IMixedContentTag;
import com.adobe.flexbuilder.mxmlmodel.INamespaceHelper;
import com.adobe.flexbuilder.mxmlmodel.IState;
import com.adobe.flexbuilder.mxmlmodel.ITag;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.NamespaceUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.util.XMLUtil;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.designitems.utils.FloatRectangle;
import com.adobe.flexide.designitems.utils.ItemUtils;
import com.adobe.flexide.fcproject.FCStates;
import com.adobe.flexide.fonts.IFontResolveHandler;
import com.adobe.flexide.mxml.core.utils.FileUtils;
import com.adobe.thermo.exportfxg.FXGExporter;
import com.adobe.thermo.fxg.FXGMessages;
import com.adobe.thermo.fxg.FXGUtils;
import com.adobe.thermo.fxg.NormalizationUtils;
import com.adobe.thermo.geometry.CrossComponentNormalizer;
import com.adobe.thermo.geometry.GeometryManager;
import com.adobe.thermo.geometry.IGeometryHelper;
import com.adobe.thermo.geometry.ITransformManager;
import com.adobe.thermo.models.ThermoProjectPrivateDataManager;
import com.adobe.thermo.undo.ThermoUndoFileAndDocManager;
import com.adobe.thermo.utils.CodeModelUtils;
import com.adobe.thermo.utils.FolderCreationResults;
import com.adobe.thermo.utils.Logger;
import com.adobe.thermo.utils.TextUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Implements the namespace-definer callback so the content handler can declare namespace prefixes
 * in the target document; only the position constructor's mode passes this importer to the
 * handler.
 */
public class FXGImporter implements FXGContentHandler.INamespaceDefiner {

	/**
	 * Passed on to the content handler; in this class it is only tested against NoFileUndo, when
	 * deciding whether each written FXG component file is registered for undo.
	 */
	public enum FileUndoOption {
		NoFileUndo,
		NonImageFileUndo,
		AllFileUndo
	}
	
	/**
	 * NormalizeAll normalizes both the component files and the main content. NormalizeSymbolsOnly
	 * normalizes only the component files. NormalizeNone normalizes neither, although the
	 * normalizer's "before" pass still runs on every model.
	 */
	public enum NormalizeOption {
		NormalizeAll, 
		NormalizeSymbolsOnly, 
		NormalizeNone
	}
	
	/**
	 * status is always set. selection is set only for a successful import into a position.
	 * warningKeys is set on every return, and missingImages only once a content handler was
	 * created.
	 */
	public static class ImportResult {
		public IStatus status;
		public Iterable<IBaseMXMLItem> selection;
		public Set<String> warningKeys;
		public List<String> missingImages;
	}
	
	/**
	 * Message keys collected into warningKeys and returned through ImportResult, not message text.
	 */
	public static String IMPORT_WARNING_SKEW_DISCARDED = "ImportArtwork.FXGImporter.SkewDiscarded"; //$NON-NLS-1$
	public static String IMPORT_WARNING_VERTICAL_TEXT_UNSUPPORTED = "ImportArtwork.FXGContentHandler.VerticalTextUnsupported"; //$NON-NLS-1$
	private static String IMPORT_WARNING_CANT_ADD_STATES = "ImportArtwork.FXGImporter.CantAddStates"; //$NON-NLS-1$
	private static String IMPORT_WARNING_TOO_MANY_STATES = "ImportArtwork.FXGImporter.TooManyStates"; //$NON-NLS-1$

	private IFontResolveHandler fontHandler;
	private List<IFile> undoExclusions;
	/**
	 * Output folders handed unchanged to every content handler this importer creates.
	 */
	private final FXGImportFolders importFolders;

    private IPath sourceFile;
	private IPath destFile;
	/**
	 * Selects between the two import paths in importFXG; fixed by the constructor that was used.
	 */
	private boolean importToPosition;
	
	/**
	 * File mode: position stays null, and the handler gets no namespace definer, so
	 * defineNamespace is not reached from this path.
	 */
	public FXGImporter(IPath sourceFile, IPath destFile, FXGImportFolders _importFolders) {
		this.sourceFile = sourceFile;
		this.destFile = destFile;
		importToPosition = false;			
		this.importFolders = _importFolders;
	}

	
	/**
	 * Position mode: the destination is the workspace file that backs the model owning the
	 * insertion parent, so images and components are placed relative to that document.
	 */
	public FXGImporter(IPath sourceFile, IDesignModel.IModelPosition position, FXGImportFolders _importFolders) {
		this.sourceFile = sourceFile;
		this.position = position;
		importToPosition = true;
		this.importFolders = _importFolders;
		IMXMLModel model = (IMXMLModel) position.parent().getDesignModel();
		destFile = model.getTextProvider().getFile().getFullPath();
	}
	
	/**
	 * Turns every parse Exception into an ERROR status instead of throwing. A SAXParseException
	 * gets a formatted message with the source file name, line and column. A SAXException that
	 * wraps another exception reports the inner one. Any other exception gets an empty message. On
	 * any failure the handler is asked to back out what it already created; a failure of that
	 * backout is only logged, so the parse status is still returned.
	 */
	private IStatus parseFXG(IPath filePath, FXGContentHandler fxgContentHandler, IProgressMonitor monitor) {
		IStatus status = Status.OK_STATUS;
		try {
			doXMLParse(filePath, fxgContentHandler);
		} catch (SAXParseException e) {
			String message = String.format(FXGMessages.getString("FXGImporter.0"), sourceFile.lastSegment(), e.getLineNumber(), e.getColumnNumber(), e.getMessage()); //$NON-NLS-1$
			status = new Status(IStatus.ERROR, "com.adobe.thermo.fxg", IStatus.ERROR, //$NON-NLS-1$
	                message, e);
		} catch (SAXException e) {
	    	status = new Status(IStatus.ERROR, "com.adobe.thermo.fxg", IStatus.ERROR,  //$NON-NLS-1$
	    			((e.getException() != null) ? e.getException().getMessage() : e.getMessage()),
	    			((e.getException() != null) ? e.getException() : e));
		}
		catch (Exception e) {
			status = new Status(IStatus.ERROR, "com.adobe.thermo.fxg", IStatus.ERROR, IMXMLConstants.emptyString, e); //$NON-NLS-1$
		} 
		finally {
			if (!status.isOK() && fxgContentHandler != null) {
		    	GlobalLog.log("FXGImporter: Failed to import " + sourceFile.toFile().getAbsolutePath(), status.getException()); //$NON-NLS-1$
	    		try {
					fxgContentHandler.backoutAllChanges(monitor);
				} catch (CoreException e) {
			    	GlobalLog.log("IFXGImporter backout failure: ", e); //$NON-NLS-1$
				}
	    	}
		}
		return status;
	}

	/**
	 * Namespace processing and prefix reporting are both switched on, so the handler sees URIs and
	 * the xmlns attributes. A handler that also implements LexicalHandler is registered for
	 * lexical events too. The stream is closed in the finally block even when parsing throws.
	 */
	private void doXMLParse(IPath filePath, ContentHandler contentHandler) throws SAXException, SAXNotRecognizedException,
			SAXNotSupportedException, FileNotFoundException, IOException {
		XMLReader xmlReader = XMLReaderFactory.createXMLReader();
		xmlReader.setFeature("http://xml.org/sax/features/namespaces", true); //$NON-NLS-1$
		xmlReader.setFeature("http://xml.org/sax/features/namespace-prefixes", true); //$NON-NLS-1$
		// Do not resolve external entities from imported documents
		xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
		xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
		xmlReader.setContentHandler(contentHandler);
		if (contentHandler instanceof LexicalHandler)
			xmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", contentHandler); //$NON-NLS-1$
		FileInputStream inputStream = new FileInputStream(filePath.toFile());
		InputSource inputSource = new InputSource(inputStream);
		try {
			xmlReader.parse(inputSource);
		} finally {
		    inputStream.close();
		}
	}
	
	public void setFontHandler(IFontResolveHandler handler) {
		fontHandler = handler;
	}
	
	public void setUndoExclusions(List<IFile> exclusions) {
		this.undoExclusions = exclusions;
	}
	
	/**
	 * Reads from the handler of the latest importFXG call; the field is null until importFXG has
	 * created one.
	 */
	public List<IFile> getImagesCreated() {
		return fxgContentHandler.getImagesCreated();
	}
	
	public FolderCreationResults getNewImagesFolderInfo() {
		return fxgContentHandler.getNewImagesFolderInfo();
	}
	
	/**
	 * Returns a result rather than throwing; every Throwable ends up in result.status. Steps run
	 * in this order: preparse, full parse into a handler, post-processing, insertion of text
	 * (position mode), merge of private data into the project, then cleanup and selection in the
	 * finally block. fileUndoOption and appWidth are stored in fields first because
	 * convertMXMLFileToFXG and optimizeTextContent read them later in the same call.
	 */
	public ImportResult importFXG(IProgressMonitor monitor,
	                String rootFullyQualifiedClassName, NormalizeOption normalizeOption,
	                boolean isPaste, ITransformManager.InsertArea insertArea, FileUndoOption fileUndoOption,
	                boolean includeInvisibleLayers, boolean centerInInsertArea, boolean copyBitmaps, boolean isReimport, int appWidth) {
		this.fileUndoOption = fileUndoOption;
		this.appWidth = appWidth;
		
		IMXMLItem dummyItem = null;
		IMXMLModel model = null;

		ImportResult result = new ImportResult();
		result.status = Status.OK_STATUS;

		ITextProvider textProvider = null;
		Range dummyItemRange = null;

		boolean contentHasStates = false;

		IProject currentProject = null;
		
		// Reset on each call; postProcessFile, postProcessContent and interpretPageMetadata add to
		// this set during post-processing.
		warningKeys = new HashSet<String>();
		try {
			// Parse errors in the preparse pass are swallowed, so its defaults are used; the full
			// parse below reports the same errors through its status.
			FXGPreparser preparser = new FXGPreparser();
			try {
				doXMLParse(sourceFile, preparser);
			} catch (Exception ignored) {
			}

			if (importToPosition) {
				model = (IMXMLModel) position.parent().getDesignModel();
				currentProject = model.getContext().getProject();
				INamespaceHelper namespaceHelper = position.parent().getDesignModel().getNamespaceHelper();

				IDesignModel.IModelPosition insertPosition = position;
				// Content with several pages becomes view states, so it cannot be nested inside
				// the chosen container and goes after the top-level item that holds the position.
				if (preparser.hasMultiplePages)
					// if the imported content has multiple pages, we have to insert it at root level
					insertPosition = getTopLevelInsertionPositionAfter(position, model.getRoot());

				// A placeholder Object tag is inserted to reserve a spot in the text; its open
				// range is later replaced by the imported markup. The indent is the text between
				// the previous line end and the tag start; with a newline at offset 111 and the
				// tag at 120, it is the characters 112 to 119.
				dummyItem = insertPosition.newInstance(ITypeConstants.Object);
				dummyItemRange = dummyItem.getTag().getOpenRange();
				textProvider = model.getTextProvider();
				String documentText = model.getTextProvider().getText();
				int lineEndPos = ModelUtils.findPreviousLineEnd(dummyItemRange.getFirst(),
						documentText);
				String indentString = documentText.substring(lineEndPos + 1,
						dummyItemRange.getFirst());
				fxgContentHandler = new FXGContentHandler(destFile, sourceFile, importFolders,
						rootFullyQualifiedClassName, false, indentString,
						null, namespaceHelper, this, fileUndoOption, includeInvisibleLayers,
						copyBitmaps, isReimport, !preparser.hasMultiplePages);
				fxgContentHandler.setFontHandler(fontHandler);
				fxgContentHandler.setUndoExclusions(undoExclusions);
				fxgContentHandler.setFontMap(preparser.fontMap);

				result.status = parseFXG(sourceFile, fxgContentHandler, monitor);
				// The range is read again because parsing may have edited the document and moved
				// the placeholder.
				if (result.status.isOK() && fxgContentHandler != null && dummyItem != null) {
					// The parsing of the fxg may have resulted in changes in the text provider
					dummyItemRange = dummyItem.getTag().getOpenRange();

					String importedContent = fxgContentHandler.getImportedContent();
					assert (textProvider.getText().length() == textProvider.getDocument()
							.getLength());

					// With several pages, centering is turned off and the viewport becomes an
					// empty rectangle at 0,0, so content lands at the top left of the container.
					if (preparser.hasMultiplePages) {
						centerInInsertArea = false;
						insertArea.viewportBounds = new FloatRectangle(0, 0, 0, 0); // If there were multiple pages, we want to place
						                                                            // new content at the top left of the container
					}

					PostProcessResult postProcessResult = doPostProcessing(fxgContentHandler,
							true, null, importedContent, insertPosition, insertArea,
							centerInInsertArea, normalizeOption, indentString.substring(1));
					importedContent = postProcessResult.content;
					contentHasStates = postProcessResult.contentHasMultiplePages;

					// The placeholder's open range is swapped for the post-processed markup
					// directly in the text document.
					textProvider.getDocument().replace(dummyItemRange.getFirst(),
							dummyItemRange.getLength(), importedContent);

					// Clearing the reference keeps the finally block from calling remove on a tag
					// whose text was already replaced.
					dummyItem = null; // so disappears into black hole when replaced
				}
			} else {
				long start = System.currentTimeMillis();

				// Namespaces are resolved against the project that contains the destination path.
				INamespaceHelper namespaceHelper = NamespaceUtils.createHelper(ResourcesPlugin
						.getWorkspace().getRoot().getFolder(destFile).getProject());
				fxgContentHandler = new FXGContentHandler(destFile, sourceFile, importFolders,
						rootFullyQualifiedClassName, true, null, null, namespaceHelper, null,
						fileUndoOption, includeInvisibleLayers, copyBitmaps, isReimport,
						!preparser.hasMultiplePages);
				fxgContentHandler.setFontHandler(fontHandler);
				fxgContentHandler.setUndoExclusions(undoExclusions);
				fxgContentHandler.setFontMap(preparser.fontMap);

				result.status = parseFXG(sourceFile, fxgContentHandler, monitor);
				Logger.logExecutionTime("importFXG - parseFXG", start,
						System.currentTimeMillis(), sourceFile.toString()); //$NON-NLS-1$

				if (result.status.isOK()) {
					start = System.currentTimeMillis();

					// In file mode the handler wrote the main content to destFile, so
					// post-processing works on that workspace file.
					IFile importedContentFile = ResourcesPlugin.getWorkspace().getRoot().getFile(destFile);
					currentProject = importedContentFile.getProject();

					PostProcessResult postProcessResult = doPostProcessing(fxgContentHandler,
							false, importedContentFile, null, null, null, false, normalizeOption,
							null);
					contentHasStates = postProcessResult.contentHasMultiplePages;
					
					Logger.logExecutionTime("importFXG - normalize", start,
							System.currentTimeMillis(), sourceFile.toString()); //$NON-NLS-1$
				}
			}

			// currentProject is set in position mode before parsing, but in file mode only after a
			// successful parse, so a failed file import skips this step.
			if (currentProject != null) {
				String privateDataContent = fxgContentHandler.getPrivateDataContent();
				// The handler's private data text is parsed into a throwaway model only to reach
				// its private tag; that tag's children are merged into the project's private data.
				IMXMLModel privateDataModel = DesignModelManager.createMXMLModelFromText(
						privateDataContent, currentProject);

				IMXMLItem privateTag = privateDataModel.getPrivateTag();
				if (privateTag != null) {
				    ThermoProjectPrivateDataManager.getInstance().addPrivateDataItems(
							currentProject, privateDataModel, privateTag.getChildren());
				}
			}
		} catch (Throwable t) {
			GlobalLog.log("FXGImporter.importFXG", t);  //$NON-NLS-1$

			// Walks to the innermost cause; for a CoreException wrapping an IOException, the
			// status carries the IOException and its message.
			Throwable cause = t;
			Throwable temp;
			while ((temp = cause.getCause()) != null) {
				cause = temp;
			}

			result.status = new Status(IStatus.ERROR, "com.adobe.thermo.fxg", //$NON-NLS-1$
				IStatus.ERROR, cause.getMessage(), cause);
		} finally {
			// The handler is null when the failure happened before it was created, for example
			// when the placeholder could not be inserted.
			if (fxgContentHandler != null) {
				warningKeys.addAll(fxgContentHandler.getWarningKeys());
				result.missingImages = fxgContentHandler.getMissingImages();
			}
			result.warningKeys = warningKeys;
			
			try {
				// dummyItem is still set only when the imported text was not inserted, so the
				// placeholder tag is taken out of the document again.
				if (dummyItem != null) {
					dummyItem.remove();
				}

				if (textProvider != null) {
					// The model is synchronized with the edited text before PostImportFixup
					// computes the selection from the placeholder's old range.
					textProvider.syncToSource();

					if (result.status.isOK() && model != null && dummyItemRange != null)
						result.selection = PostImportFixup.doIt(dummyItemRange, model, isPaste, !contentHasStates);
				}
			} catch (ModelEditException e) {
				GlobalLog.log("FXGImporter.importFXG model error", e);  //$NON-NLS-1$
			}
		}

		return result;
	}

	/**
	 * Climbs containers until the parent is the root, then returns position 1 of that top-level
	 * item. A position taken in the root itself (an empty document) is already at the top level.
	 */
	private IDesignModel.IModelPosition getTopLevelInsertionPositionAfter(
			IDesignModel.IModelPosition origPosition, IMXMLItem root) {
		IMXMLItem topLevelItem = (IMXMLItem) origPosition.item();
		if (topLevelItem == root)
			return origPosition;
		// The climb goes through getParentContainer, so tags that are neither components nor
		// layers, such as property tags, are skipped on the way up to the root.
		IMXMLItem topLevelItemParent = getParentContainer(topLevelItem);
		while (topLevelItemParent != root) {
			topLevelItem = topLevelItemParent;
			topLevelItemParent = getParentContainer(topLevelItem); 
		}
		return topLevelItem.getPosition(1);
	}

	/**
	 * Returns the nearest ancestor that is a component instance or a design layer, or null if the
	 * chain ends first.
	 */
	private IMXMLItem getParentContainer(IMXMLItem item) {
		IMXMLItem parent = item.getParent();
		while (parent != null && !(parent instanceof IComponentInstance) && !(parent instanceof IDesignLayer))
			parent = parent.getParent();
		return parent;
	}

	/**
	 * content holds the processed markup only in position mode; file mode leaves it null and saves
	 * to disk instead.
	 */
	private class PostProcessResult {
		String content = null;
		boolean contentHasMultiplePages = false;
		public PostProcessResult(String content, boolean contentHasStates) {
			this.content = content;
			this.contentHasMultiplePages = contentHasStates;
		}
	}

	/**
	 * Component files are post-processed first, then the main content, so the shared normalizer
	 * has seen every component before the main document. Conversion to FXG happens only after all
	 * normalization has finished, and the temporary MXML files are deleted last. For example,
	 * NormalizeSymbolsOnly normalizes each component, while the main content only gets the
	 * normalizer's "before" pass.
	 */
	private PostProcessResult doPostProcessing(
			FXGContentHandler fxgContentHandler, boolean importToPosition,
			IFile importedContentFile, String content, IDesignModel.IModelPosition position,
			ITransformManager.InsertArea insertArea, boolean centerInInsertArea,
			NormalizeOption normalizeOption, String contentIndent) throws Throwable {

		// The same normalizer instance is passed to every component file and to the main content.
		CrossComponentNormalizer normalizer = new CrossComponentNormalizer(
				fxgContentHandler.getLibraryNamespace());

		for (IFile componentFile : fxgContentHandler.getComponentsCreated()) {
			// Component roots are normalized too (normalizeRoot true), unlike the main content.
			postProcessFile(normalizeOption != NormalizeOption.NormalizeNone, 
					componentFile, normalizer, true, fxgContentHandler.getOverallWidth());
		}

		PostProcessResult result;
		if (importToPosition)
			result = postProcessContent(normalizeOption == NormalizeOption.NormalizeAll,
					content, position, insertArea, centerInInsertArea, false, 
					normalizer, contentIndent, fxgContentHandler.getOverallWidth());
		else {
			result = postProcessFile(normalizeOption == NormalizeOption.NormalizeAll,
					importedContentFile, normalizer, false, fxgContentHandler.getOverallWidth());
		}

		// finished all normalization, store the temporary fxgs into permanent fxg files
		for (IFile componentFile : fxgContentHandler.getComponentsCreated()) {
			// The FXG file sits beside the temporary file under the same base name; for example, a
			// file named Symbol1.mxml becomes Symbol1.fxg in the same folder.
			IPath fxgFilePath = componentFile.getRawLocation().removeFileExtension().addFileExtension(
					"fxg"); //$NON-NLS-1$
			convertMXMLFileToFXG(componentFile, fxgFilePath);
		}
		
		// remove the temporary mxml
		for (IFile componentFile : fxgContentHandler.getComponentsCreated()) {
			// Deleted with force true, then refreshed so the workspace drops the resource.
			componentFile.delete(true, null);
			componentFile.refreshLocal(IResource.DEPTH_ZERO, null);
		}

		return result;
	}

	/**
	 * Works on the private disk model of the file. It either normalizes the stateful view and
	 * collects warnings, or only runs the normalizer's "before" pass through an offscreen geometry
	 * helper that is disposed at once. Page layers then become states in the same model, text
	 * items are simplified, and the model is saved to disk. The returned result carries no
	 * content, only whether states were created.
	 */
	private PostProcessResult postProcessFile(boolean doNormalize, IFile file,
			CrossComponentNormalizer normalizer, boolean normalizeRoot, int importedDocWidth) 
		throws ModelEditException, CoreException {
		IBaseMXMLModel model = DesignModelManager.getPrivateMXMLModel(file);
		IStatefulMXMLModel statefulModel = StatefulMXMLModelFactory.getStatefulModel(model);

		if (doNormalize) {
			Collection<String> newWarningKeys = NormalizationUtils.normalizeModel(statefulModel,
				normalizeRoot, normalizer.before, normalizer.after, false);
			warningKeys.addAll(newWarningKeys);
		} else {
			IGeometryHelper helper = GeometryManager.newOffscreenGeometryHelper(statefulModel);
			normalizer.before.run(helper);
			helper.dispose();
		}

		boolean contentHasStates = interpretPageMetadata(model, model);

		optimizeTextContent(model, importedDocWidth);

		DesignModelManager.saveDiskModel(model);

		return new PostProcessResult(null, contentHasStates);
	}

	/**
	 * Builds a temporary model from the imported markup in the context of the insertion position.
	 * With normalization, the model gets the target indent and is normalized and aligned into
	 * insertArea. States are created in the containing document's base model rather than in the
	 * temporary one. The temporary root's states property is removed before the markup inside its
	 * root is returned, because only the inner markup is inserted.
	 */
	private PostProcessResult postProcessContent(boolean doNormalize, String content, IDesignModel.IModelPosition position,
			ITransformManager.InsertArea insertArea, boolean centerInInsertArea,
			boolean normalizeRoot, CrossComponentNormalizer normalizer,
			String contentIndent, int importedDocWidth) throws ModelEditException {
		IBaseMXMLModel model = DesignModelManager.createMXMLModelFromContent(content, position);
		if (doNormalize) {
			ModelUtils.setOverallIndent(model, contentIndent);

			IStatefulMXMLModel statefulModel = StatefulMXMLModelFactory
					.getStatefulModel(model);
			Collection<String> newWarningKeys = NormalizationUtils.normalizeAndAlignModel(insertArea,
					centerInInsertArea, normalizeRoot, normalizer.before, normalizer.after,
					statefulModel);
			warningKeys.addAll(newWarningKeys);
		} else {
			IGeometryHelper helper = GeometryManager.newOffscreenGeometryHelper(model);
			normalizer.before.run(helper);
			helper.dispose();
		}

		IMXMLModel containingModel = (IMXMLModel) position.item().getDesignModel();

		IBaseMXMLModel baseContainingModel;
		// States must be added to the base model, so a stateful wrapper is unwrapped first.
		if (containingModel instanceof IStatefulMXMLModel)
			baseContainingModel = ((IStatefulMXMLModel) containingModel).getBaseModel();
		else 
			baseContainingModel = (IBaseMXMLModel) containingModel;

		boolean contentHasStates = interpretPageMetadata(model, baseContainingModel);

		optimizeTextContent(model, importedDocWidth);
		
	    IProperty statesProp = model.getRoot().getChildProperty("states");
		if (statesProp != null)
			statesProp.remove();

		String newContent = NormalizationUtils.getMXMLInsideRoot(model);
		return new PostProcessResult(newContent, contentHasStates);
	}

	/**
	 * Each top-level design layer marked as a page becomes a view state named after its label,
	 * made into an identifier by mungeToASIdentifier, or Page_1, Page_2 and so on when unlabeled.
	 * Clashing names get a numeric suffix: two pages labeled Home become Home and Home_1, or
	 * Home_2 if Home_1 already exists. Each page layer is then shown only in its own state.
	 * Returns true only when states were actually created.
	 */
	private boolean interpretPageMetadata(IBaseMXMLModel model, IBaseMXMLModel modelToCreateStatesIn) throws ModelEditException {
		
		IBaseComponentInstance root = (IBaseComponentInstance) model.getRoot();
		List<? extends IInstance> topLevelItems = ((IInstanceHolder) root).getInstances();
		List<String> stateNames = new ArrayList<String>();
		Map<String, IDesignLayer> stateLayers = new HashMap<String, IDesignLayer>();
		String defaultState = null;
		int lastAutoPageNum = 1;
		
		IBaseComponentInstance rootToCreateStatesIn = (IBaseComponentInstance) modelToCreateStatesIn.getRoot();
		List<String> existingStateNames = new ArrayList<String>();
		for (IState existingState : rootToCreateStatesIn.getStates())
			existingStateNames.add(existingState.getStateName());

		for (IInstance topLevelItem : topLevelItems) {
			if (topLevelItem instanceof IDesignLayer) {
				String layerType = topLevelItem.getPrivateAttribute("http://ns.adobe.com/fxg/2008/dt", //$NON-NLS-1$
						"layerType"); //$NON-NLS-1$
				if ("page".equals(layerType)) { //$NON-NLS-1$
					String origName = topLevelItem.getPrivateAttribute("http://ns.adobe.com/fxg/2008/dt", //$NON-NLS-1$
							"userLabel"); //$NON-NLS-1$
					if (origName != null)
						origName = CodeModelUtils.mungeToASIdentifier(origName);
					String name;
					if (origName == null) {
						origName = "Page"; //$NON-NLS-1$
						name = origName + "_" + new Integer(lastAutoPageNum++).toString(); //$NON-NLS-1$
					} else
						name = origName;
					int lastNum = 1;
					while (stateNames.contains(name) || existingStateNames.contains(name)) // not guaranteed to be unique
						name = origName + "_" + new Integer(lastNum++).toString(); //$NON-NLS-1$
					if (IMXMLConstants.TRUE.equals(topLevelItem.getPrivateAttribute(
							"http://ns.adobe.com/fxg/2008/dt", "defaultPage"))) //$NON-NLS-1$ //$NON-NLS-2$
						defaultState = name;
					stateNames.add(name);
					stateLayers.put(name, (IDesignLayer) topLevelItem);
				}
			}
		}

		// With no page layers, or only one, nothing changes and the page markers stay on the
		// layers.
		if (stateNames.size() == 0)
			// no state layers found
			return false;
		
		if (stateNames.size() == 1)
			// only a single state layer found -- no need to turn that into
			// a state
			return false;

		// remove the layerType private data from the page layers. Note
		// that we can't do this when we're initially processing the layers
		// as we go, since we don't know the total number of page layers.
		for (IDesignLayer stateLayer : stateLayers.values())
			stateLayer.setPrivateAttribute("http://ns.adobe.com/fxg/2008/dt", "layerType", null); //$NON-NLS-1$ //$NON-NLS-2$

		// From here on the page markers have already been removed, so a refusal leaves plain
		// layers plus a warning.
		if (!FCStates.okToAddNewStates(rootToCreateStatesIn)) {
			warningKeys.add(IMPORT_WARNING_CANT_ADD_STATES);
			return false;
		}
		
		// The limit counts existing states as well; 18 existing states plus 3 pages gives 21,
		// which adds the warning and creates nothing.
		if (rootToCreateStatesIn.getStates().size() + stateNames.size() > 20) {
			warningKeys.add(IMPORT_WARNING_TOO_MANY_STATES);
			return false;
		}

		String firstStateName = null;
		// The first page gets a new state, and each later page duplicates it. When states belong
		// to another root, that root also gets a matching empty state.
		for (String stateName : stateNames) {
			if (firstStateName == null) {
				firstStateName = stateName;
				root.newState(stateName, null);
			} else {
				root.duplicateState(stateName, firstStateName);
			}

			if (root != rootToCreateStatesIn) {
				// the states are created in a different root, so it needs
				// a corresponding (empty) state too
				rootToCreateStatesIn.newEmptyState(stateName);
			}
		}
		
		if (defaultState != null) {
			// currentState is set only when the default page's state is found past index 0; index
			// 0 or a missing state (-1) leaves it untouched.
			int stateIdx = rootToCreateStatesIn.getStates().indexOf(root.getState(defaultState));
			if (stateIdx > 0) {
				rootToCreateStatesIn.setProperty("currentState", defaultState); //$NON-NLS-1$
			}
		}
		
		// The full set of names, new and existing, lets setIncludedStates limit each layer to just
		// its own state among all known states.
		Set<String> allStateNamesAsSet = new HashSet<String>(stateNames);
		allStateNamesAsSet.addAll(existingStateNames);
		
		for (String stateName : stateNames) {
			Set<String> thisStateAsSet = new HashSet<String>();
			thisStateAsSet.add(stateName);
			IDesignLayer stateLayer = stateLayers.get(stateName);
			((IBaseMXMLItem) stateLayer).setIncludedStates(thisStateAsSet, allStateNamesAsSet, false);
			// Each page layer is relabeled with a formatted label built from its state name.
			stateLayer.setPrivateAttribute("http://ns.adobe.com/fxg/2008/dt", "userLabel", //$NON-NLS-1$ //$NON-NLS-2$
					FXGMessages.format("FXGImporter.PageContent", stateName)); //$NON-NLS-1$
		}
		
		return true;
	}
	
	/**
	 * For each FXG-compatible text item, the leading and trailing whitespace of its rich content
	 * is trimmed first. Content that is only plain text, optionally inside one bare p and span, is
	 * replaced by a text property. Any content holding a tab then gets default tab stops, unless
	 * tabStops is already set.
	 */
	private void optimizeTextContent(IMXMLModel model, int importedDocWidth) throws ModelEditException {
		TextItemCollector visitor = new TextItemCollector();
		model.visit(visitor);
		for (IComponentInstance item : visitor.textItems) {
			String content = null;
			IMXMLProperty contentProperty = item.getProperty("content"); //$NON-NLS-1$
			if (contentProperty != null && contentProperty.getValue() instanceof IMixedContentHost) {
				removeIgnorableWhitespace((IMixedContentHost) contentProperty.getValue());
				
				content = getEscapedStringContent((IMXMLItem)contentProperty.getValue());
				String text = getEscapedTextContentIfSimple(content);
				if (text != null) {
					text = XMLUtil.unescape(text);
					contentProperty.remove();
					item.setProperty("text", text); //$NON-NLS-1$
					((ITag) item).maybeOptimizeCloseTag();
					content = text;
				} else {
					// for use in next pass...
					content = XMLUtil.unescape(content);
				}
			}

			if (content != null && content.contains("\t")) { //$NON-NLS-1$
				// Add tabstops property if one isn't already defined.
				if (item.getProperty("tabStops") == null) { //$NON-NLS-1$
					// Create a default list of tabstops based on the app width, or the imported
					// document width if none; the item's own width property takes precedence.
					int width = (appWidth <= 0) ? importedDocWidth : appWidth;
					String explicitWidth = item.getPropertyStringValue("width"); //$NON-NLS-1$
					if (explicitWidth != null) {
						try {
							width = Integer.parseInt(explicitWidth);
						} catch (NumberFormatException ignored) {
						}
					}
					
					item.setProperty("tabStops", TextUtils.createTabStopsForWidth(width)); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Collects text items in visit order during a pre-order walk; postVisit does nothing.
	 */
	private class TextItemCollector implements IDesignModel.IDesignModelVisitor {
		public List<IComponentInstance> textItems = new ArrayList<IComponentInstance>();

		public void preVisit(IDesignItem designItem) {
			if (designItem instanceof IComponentInstance) {
				IComponentInstance item = (IComponentInstance) designItem;
				if (FXGUtils.isFXGCompatibleTextItem(item))
					textItems.add(item);
			}
		}
	
		public void postVisit(IDesignItem item) {

		}
	}

	/**
	 * Serializes the content tag and strips namespace prefixes, so getEscapedTextContentIfSimple
	 * can match bare p and span tags.
	 */
	private static String getEscapedStringContent(IMXMLItem contentValue) {
		return ItemUtils.stripNamespacePrefixes(ModelUtils.getTagContentAsString(contentValue));
	}
	
	/**
	 * Each wrapper tag is optional on its own, and the text may contain no '<'. For example, "
	 * <p><span>Hi &amp; bye</span></p>" yields "Hi &amp; bye". A span with attributes fails the
	 * match, and null is returned.
	 */
	private static String getEscapedTextContentIfSimple(String escapedStringContent) {
		// Matches plain text optionally wrapped in a single <p> and <span>
		Pattern simpleContentPattern = Pattern
				.compile("\\s*(?:<p>)?(?:<span>)?([^<]*)(?:</span>)?(?:</p>)?\\s*"); //$NON-NLS-1$
		Matcher matcher = simpleContentPattern.matcher(escapedStringContent);
		if (matcher.matches()) {
			return matcher.group(1);
		}
		return null;
	}
	
	/**
	 * A span host is left as is. Otherwise only the first and last children are checked, and each
	 * is removed when it is a string that is null or only whitespace. The identity check keeps a
	 * single child from being removed twice. Edit failures are logged, not thrown.
	 */
	private static void removeIgnorableWhitespace(IMixedContentHost mixedContent) {
		try {
			if (mixedContent instanceof IMixedContentTag
					&& ((IMixedContentTag) mixedContent).getName().getName().equals("span")) //$NON-NLS-1$
				return;
			
			List<? extends IMixedContentItem> children = mixedContent.getMixedContentChildren();
			if (children != null && children.size() > 0) {
				IMixedContentItem firstChild = children.get(0);
				IMixedContentItem lastChild = children.get(children.size() - 1);
				if (firstChild instanceof IMixedContentString) {
					IMixedContentString stringItem = (IMixedContentString) firstChild;
					String stringData = stringItem.getStringData();
					if (stringData == null || stringData.trim().length() == 0)
						stringItem.remove();
				}
				if (lastChild instanceof IMixedContentString && lastChild != firstChild) {
					IMixedContentString stringItem = (IMixedContentString) lastChild;
					String stringData = stringItem.getStringData();
					if (stringData == null || stringData.trim().length() == 0)
						stringItem.remove();
				}
			}
		} catch (ModelEditException e) {
			GlobalLog.log("FXGImporter whitespace removal failure: ", e); //$NON-NLS-1$
		}
	}

	/**
	 * The MXML file is refreshed before export so the exporter reads what was just saved. The FXG
	 * text is then written to disk and the new file is looked up and refreshed in the workspace.
	 * Its creation is registered for undo unless the option is NoFileUndo.
	 */
	private void convertMXMLFileToFXG(IFile mxmlFile, IPath fxgFilePath) throws IOException,
				CoreException {
		mxmlFile.refreshLocal(IResource.DEPTH_ZERO, null);
		String fxgXML = FXGExporter.convertMXMLFileToFXG(mxmlFile);

		// Write the fxg file from the import
		FileUtils.writeStringToFile(fxgXML, fxgFilePath);

		// Refresh the new fxg file in the workspace
		IFile fxgFile = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocation(fxgFilePath)[0];
		fxgFile.refreshLocal(IResource.DEPTH_ZERO, null);

		if (fileUndoOption != FileUndoOption.NoFileUndo)
			ThermoUndoFileAndDocManager.getInstance().makeFileAdditionUndoable(fxgFile);
	}

	/**
	 * Works through the base item and base model when the document is stateful. Returns the prefix
	 * that ensureNamespaceHasPrefix settles on for the namespace, which may differ from the one
	 * requested. Depends on position, so it works only for an importer built with the position
	 * constructor.
	 */
	public String defineNamespace(String prefix, String namespace) {
	    IMXMLItem parent = (IMXMLItem) position.parent();
	    IMXMLModel model = parent.getModel();
	    if (model instanceof IStatefulMXMLModel) {
	    	parent = ((IStatefulMXMLModel) model).getBaseItem(parent);
	    	model = ((IStatefulMXMLModel) model).getBaseModel();
	    }
	    return parent.getTag().ensureNamespaceHasPrefix(new XMLName(namespace, IMXMLConstants.emptyString), model, prefix, false);
	}

	/**
	 * Defaults apply until importFXG overwrites them; an appWidth of 0 or less makes tab stops use
	 * the imported document's width.
	 */
	private FileUndoOption fileUndoOption = FileUndoOption.AllFileUndo;	
	private int appWidth = 0;
	/**
	 * Replaced by each importFXG call and read afterwards by getImagesCreated and
	 * getNewImagesFolderInfo.
	 */
	private FXGContentHandler fxgContentHandler;
	private Set<String> warningKeys;
	private IDesignModel.IModelPosition position;
}
