/*
 * Imports artwork and media files into a Flex project, either as the main application file of a
 * new document or into the open MXML model at an insertion position. Entry points choose a route
 * from getFileType: FXG goes to FXGImporter, AI is first converted natively into a temporary FXG
 * file and then imported as FXG, PSD goes through the native importer into Flax XML read by
 * ImportFlax, and images, video and SWF are copied into the assets folder through ImportAsset.
 * Per-import state (font handler, m_Flax, warnings, missing images, time estimate) is filled while
 * importing and read later by PostImport, so PostImport must follow the import it reports on.
 * Static flags switch on a dialog-free test mode, drop the size limits or bypass the geometry
 * helper.
 */
package com.adobe.thermo.importnativeartwork.importer;

import com.adobe.flexbuilder.codemodel.common.IMXMLConstants;
import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.NamespaceUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.project.FlexProjectManager;
import com.adobe.flexbuilder.project.IFlexProject;
import com.adobe.flexbuilder.util.Pair;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexbuilder.utils.osnative.NativeControl;
import com.adobe.flexbuilder.utils.osnative.NativeFileUtils;
import com.adobe.flexide.designitems.surface.DesignSurface;
import com.adobe.flexide.designitems.utils.FloatRectangle;
import com.adobe.flexide.designitems.utils.ItemUtils;
import com.adobe.flexide.fcproject.FCFilenames;
import com.adobe.flexide.fonts.IFontResolveHandler;
import com.adobe.flexide.mxml.core.utils.FileUtils;
import com.adobe.flexide.nativelibs.NativeImportResult;
import com.adobe.flexide.nativelibs.NativeImporter;
import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.artboard.ArtBoardSettingsApplier;
import com.adobe.thermo.core.ModalDialogTracker;
import com.adobe.thermo.core.fonts.ThermoFontManager;
import com.adobe.thermo.core.fxp.FXPCommands;
import com.adobe.thermo.core.workspace.IDesignStackFrame;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.fxg.NormalizationUtils;
import com.adobe.thermo.geometry.GeometryManager;
import com.adobe.thermo.geometry.ITransformManager;
import com.adobe.thermo.importfxg.FXGImportFolders;
import com.adobe.thermo.importfxg.FXGImportStatsCounter;
import com.adobe.thermo.importfxg.FXGImporter;
import com.adobe.thermo.importfxg.IImportStats;
import com.adobe.thermo.importnativeartwork.ImportArtworkPlugin;
import com.adobe.thermo.importnativeartwork.ui.IImportProgressListener;
import com.adobe.thermo.importnativeartwork.ui.ImportArtworkMessages;
import com.adobe.thermo.importnativeartwork.ui.ImportDimensionsValidator;
import com.adobe.thermo.importnativeartwork.ui.ImportIssuesDialog;
import com.adobe.thermo.importnativeartwork.ui.ImportOptionsDialog;
import com.adobe.thermo.importnativeartwork.ui.ImportProgressDialog;
import com.adobe.thermo.importnativeartwork.ui.ImportWarningDialog;
import com.adobe.thermo.interfaces.FlexDialogManagerInterface;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.undo.ThermoUndoFileAndDocManager;
import com.adobe.thermo.undo.ThermoUndoSystem;
import com.adobe.thermo.utils.FolderCreationResults;
import com.adobe.thermo.utils.Logger;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.xml.sax.SAXException;

public class ImportManager
{
	/**
	 * Fallback width that getAppWidth returns when the first design stack frame can't give a
	 * numeric preview width; importers receive it as appWidth.
	 */
	private static final int	DEFAULT_APP_WIDTH_FOR_TABSTOPS	= 800;

	//  When this system property is set, file size, object count and dimension limits are not enforced.
	private static boolean		NO_IMPORT_LIMITS				= (System.getProperty("com.adobe.thermo.noImportLimits") != null);

	//  Allow the import manager to bypass asking questions from the user.
	private static boolean		s_skipDialogTestMode			= false;

	//  Disable the use of geometryHelper during import
	private static boolean		s_bypassGeometryHelper			= false;

	/**
	 * Set by initFlax only when the native conversion returns 0. It is read by importNativeArtwork
	 * to run the import and by NotifyImportIssues for empty layers, and it keeps the last
	 * successful conversion across later imports.
	 */
	private ImportFlax			m_Flax;
	/**
	 * Null until setupFontHandlers runs and replaced by a fresh handler at the start of each FXG
	 * or native import. PostImport reports issues only when it is non-null, and writeFontData
	 * needs it to write anything.
	 */
	private IFontResolveHandler	fontHandler						= null;

	/**
	 * Collects translated warnings from FXG, native and AI imports by appending. Within this class
	 * it is replaced with an empty list only when checkImportStats refuses an import, so warnings
	 * from earlier imports stay in it and are shown again.
	 */
	private List<String>		m_lastImportWarnings			= new ArrayList<String>();
	/**
	 * Replaced rather than appended by each FXG import; a null value counts as zero missing images
	 * in NotifyImportIssues.
	 */
	private List<String>		m_lastMissingImages				= null;

	//  A 1-5 "stars" estimate of how long the import will take.
	//  Used to choose how finely to break up progress dialog sections.
	private int					m_importTimeEstimate			= 0;

	//  Returns true if the file extension is valid for imports.
	//  Does not do a thorough check that the file itself is actually of the correct type.
	public static boolean isSupportedAssetFileType(File file)
	{
		// The extension match ignores case, so "Photo.JPG" passes. A null type (no extension and
		// no known Mac type code) gives false.
		boolean result = false;
		String ext = getFileType(file);
		if (ext != null
				&& (ext.equalsIgnoreCase("gif") || ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("swf") || ext
						.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("flv") || ext.equalsIgnoreCase("f4v")
						|| ext.equalsIgnoreCase("mp3") || ext.equalsIgnoreCase("jpe") || ext.equalsIgnoreCase("jpeg")))
		{
			result = true;
		}
		return result;
	}

	//  Returns true if the file extension is valid for imports.
	//  Does not do a thorough check that the file itself is actually of the correct type.
	//  See isSupportedAssetFileType for further discussion.
	public static boolean isSupportedFileType(File file)
	{
		// Adds fxg, psd and ai to the asset types. This is the check importArtworkIntoCurrentModel
		// applies before it picks an importer.
		boolean result = false;
		String ext = getFileType(file);
		if (ext != null
				&& (ext.equalsIgnoreCase("fxg") || ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("psd") || ext
						.equalsIgnoreCase("ai") || ImportManager.isSupportedAssetFileType(file)))
		{
			result = true;
		}
		return result;
	}

	public void PreImport()
	{

	}

	public void PostImport()
	{
		// Runs once components have been added. Group bounds are recomputed first because
		// components were added without sizing, and issues are reported only if an import set up a
		// font handler. Any exception is logged as fatal and swallowed, so callers never see a
		// failure from here.
		try
		{
			//  Fix up sizing of groups because we didn't do it as we added components.
			GeometryManager.fixupComponentBounds(false);

			if (fontHandler != null)
			{
				NotifyImportIssues();
			}
		}
		catch (Exception e)
		{
			GlobalLog.logFatal("Unknown error during PostImport", e);
		}
	}

	private void setupFontHandlers(IProject project) throws ModelEditException, CoreException, IOException
	{
		// A new handler per import drops missing and incompatible font records from any earlier
		// import.
		fontHandler = new ImportFontHandler(project);
	}

	/**
	 * Passes the handler's resolved fonts to a new ThermoFontManager, which writes the import font
	 * data for the project. Nothing is written when no handler exists or when canCreateFontManager
	 * refuses the project. IO, Core and model-edit exceptions are only logged, so a font-write
	 * failure never changes the import result.
	 */
	private void writeFontData(IProject project)
	{
		try
		{
			if (fontHandler != null && ThermoFontManager.canCreateFontManager(project))
			{
				ThermoFontManager fontManager = new ThermoFontManager(project);
				fontManager.setFontResolveHander(fontHandler);
				fontManager.writeImportFontData();
			}
		}
		catch (IOException e)
		{
			GlobalLog.log("IOException while writing font data", e);
		}
		catch (CoreException e)
		{
			GlobalLog.log("CoreException while writing font data", e);
		}
		catch (ModelEditException e)
		{
			GlobalLog.log("ModelEditException while writing font data", e);
		}
	}

	/**
	 * Gathers five kinds of issues and shows them in one ImportIssuesDialog. Each non-empty kind
	 * becomes a section: a localized heading, then each entry on its own line indented four
	 * spaces, then a blank line. For example, missing fonts A and B give the heading line, "
	 * A", "    B" and an empty line. Nothing is shown when all five counts are zero or in test
	 * mode.
	 */
	private void NotifyImportIssues()
	{
		int missingFontCount = 0;
		int incompatibleFontCount = 0;
		int emptyLayerCount = 0;

		Collection<String> missingFonts = null;
		Collection<String> incompatibleFonts = null;

		if (fontHandler != null)
		{
			missingFonts = fontHandler.getMissingFonts();
			incompatibleFonts = fontHandler.getIncompatibleFonts();

			missingFontCount = missingFonts.size();
			incompatibleFontCount = incompatibleFonts.size();
			if (m_Flax != null)
			{
				emptyLayerCount = m_Flax.getEmptyLayerCount();
			}
		}
		int importWarningCount = m_lastImportWarnings.size();

		int missingImageCount = m_lastMissingImages == null ? 0 : m_lastMissingImages.size();

		if (missingFontCount > 0 || missingImageCount > 0 || incompatibleFontCount > 0 || emptyLayerCount > 0
				|| importWarningCount > 0)
		{
			String fontList = new String();
			String missingImageList = new String();
			String invalidFonts = new String();
			String emptyLayerList = new String();
			String importWarningList = new String();

			// The guards on the collections let the string stay empty when there is nothing of
			// that kind.
			if (missingFonts != null && missingFontCount > 0)
			{
				fontList = ImportArtworkMessages.getString("ImportArtwork.missingFonts") + "\n";
				for (String fontName : missingFonts)
				{
					fontList += "    " + fontName;
					fontList += "\n";
				}
				fontList += "\n";
			}

			if (m_lastMissingImages != null && missingImageCount > 0)
			{
				missingImageList = ImportArtworkMessages.getString("ImportArtwork.missingImages") + "\n";
				for (String missingImage : m_lastMissingImages)
				{
					missingImageList += "    " + missingImage;
					missingImageList += "\n";
				}
				missingImageList += "\n";
			}

			if (incompatibleFonts != null && incompatibleFontCount > 0)
			{
				invalidFonts = ImportArtworkMessages.getString("ImportArtwork.incompatibleFonts") + "\n";
				for (String fontName : incompatibleFonts)
				{
					invalidFonts += "    " + fontName;
					invalidFonts += "\n";
				}
				invalidFonts += "\n";
			}

			if (emptyLayerCount > 0)
			{
				emptyLayerList = ImportArtworkMessages.getString("ImportArtwork.emptyLayers") + "\n";
				// m_Flax can't be null here, because emptyLayerCount stays 0 unless m_Flax was
				// non-null when the counts were read.
				for (Iterator<String> itr = m_Flax.getEmptyLayers(); itr.hasNext();)
				{
					emptyLayerList += "    " + itr.next();
					emptyLayerList += "\n";
				}
				emptyLayerList += "\n";
			}

			if (importWarningCount > 0)
			{
				importWarningList = ImportArtworkMessages.getString("ImportArtwork.importWarnings") + "\n";
				for (String warning : m_lastImportWarnings)
				{
					importWarningList += "    " + warning;
					importWarningList += "\n";
				}
				importWarningList += "\n";
			}

			if (!isSkipDialogTestMode())
			{
				// Sections are joined in a fixed order: missing fonts, incompatible fonts, missing
				// images, empty layers, import warnings. This differs from the order in which they
				// were built.
				ImportIssuesDialog dialog = new ImportIssuesDialog(fontList + invalidFonts + missingImageList
						+ emptyLayerList + importWarningList);

				dialog.run(null);
			}
		}
	}

	/**
	 * Imports a design artwork file into the main application file of the project, applies the
	 * artboard settings from the options and opens the resulting file.
	 * 
	 * @param artFile
	 *            - The artwork file
	 * @param project
	 *            - The flex project to import into
	 * @param options
	 *            - The import options
	 * @param progressListener
	 *            - This can be null, or an object that the importer will use to present a UI such
	 *            as a progress wheel during the import.
	 * @return IStatus
	 */
	public IStatus importArtworkWithProgress(File artFile, IFlexProject project, Map<String, Object> options,
			IImportProgressListener progressListener)
	{
		// If importArtworkIntoNewFile throws, this cancel status is what gets returned. If a later
		// step throws, the status already returned by the import is kept. The error dialog is
		// shown in both cases.
		IStatus importStatus = Status.CANCEL_STATUS;
		try
		{
			importStatus = importArtworkIntoNewFile(artFile, project, options, progressListener);

			if (importStatus.isOK())
			{
				if (progressListener != null)
				{
					progressListener.phaseStart(7);
				}

				// The main application model is fetched again after the import, because the import
				// has just written that file.
				IBaseMXMLModel model = WorkspaceManager.getInstance().getBaseModelForProjectFile(
						project.getMainApplication());
				IMXMLItem root = model.getRoot();

				// Artboard settings need both width and height options. They are applied inside
				// one edit batch, and only when the root is a component instance.
				if (options.containsKey("widthData") && options.containsKey("heightData"))
				{
					model.beginEditBatch();
					if (root instanceof IComponentInstance)
					{
						// Apply artboard settings
						ArtBoardSettingsApplier.applySettings(options, (IComponentInstance) root);
					}
					model.endEditBatch();
				}

				// Font data is written before the file is opened, and only when the import status
				// is OK.
				writeFontData(project.getProject());

				WorkspaceManager.getInstance().open(project.getMainApplication());

				if (progressListener != null)
				{
					progressListener.phaseEnd(7);
				}
			}
		}
		catch (Exception e)
		{
			GlobalLog.logFatal("Unknown error during Import", e);
			if (progressListener != null)
			{
				// Phase 8 is ended here as well, so the progress UI finishes even when the import
				// throws.
				progressListener.phaseEnd(8);
			}
			IStatus status = new Status(IStatus.ERROR, ImportArtworkPlugin.getDefault().getBundle().getSymbolicName(),
					0, ImportArtworkMessages.getString("ImportArtwork.generalImportError"), null);

			showErrorDialog(status);
		}

		return importStatus;
	}

	/**
	 * Imports a design artwork file into the main application file of the project.
	 * 
	 * @param artFile
	 *            - The artwork file
	 * @param project
	 *            - The flex project to import into
	 * @param options
	 *            - The import options
	 * @param progressListener
	 *            - This can be null, or an object that the importer will use to present a UI such
	 *            as a progress wheel during the import.
	 * @return IStatus
	 */
	public IStatus importArtworkIntoNewFile(File artFile, IFlexProject project, Map<String, Object> options,
			IImportProgressListener progressListener) throws InterruptedException
	{
		// Starts OK, so a file type that no branch matches (mp3, for example) returns OK without
		// importing anything.
		IStatus status = Status.OK_STATUS;
		String ext = getFileType(artFile);

		int appWidth = 0;
		if (options.containsKey("widthData"))
		{
			// The width option may be any object; its toString must parse as an integer, otherwise
			// NumberFormatException reaches the caller. Without the option, the importers receive
			// 0.
			appWidth = Integer.parseInt(options.get("widthData").toString());
		}

		if (ext.equalsIgnoreCase("fxg"))
		{
			status = importFXG(artFile, project, options, progressListener, appWidth);
		}
		else if (ext.equalsIgnoreCase("ai"))
		{
			status = importAI(artFile, project, options, progressListener, appWidth);
		}
		else if (ext.equalsIgnoreCase("psd"))
		{
			status = importMFI(artFile, project, options, progressListener, appWidth);
		}
		else if (ext.equalsIgnoreCase("png"))
		{
			// fileIsFireworksPNG returns false, so PNG files take the plain asset branch here.
			if (fileIsFireworksPNG(artFile))
			{
				status = importMFI(artFile, project, options, progressListener, appWidth);
			}
			else
			{
				status = importAsset(artFile, project);
			}
		}
		else if (ext.equalsIgnoreCase("gif") || ext.equalsIgnoreCase("swf") || ext.equalsIgnoreCase("flv")
				|| ext.equalsIgnoreCase("f4v") || ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpe")
				|| ext.equalsIgnoreCase("jpeg"))
		{
			status = importAsset(artFile, project);
		}

		// Any non-OK status other than cancel, including a warning, is shown as an ERROR dialog
		// carrying the original message and exception under this plugin's id. The original status
		// is still what gets returned.
		if (!status.isOK() && status.getSeverity() != IStatus.CANCEL)
		{
			if (progressListener != null)
			{
				progressListener.phaseEnd(8);
			}
			IStatus newStatus = new Status(IStatus.ERROR, ImportArtworkPlugin.getDefault().getBundle()
					.getSymbolicName(), 0, status.getMessage(), status.getException());
			showErrorDialog(newStatus);
		}

		return status;
	}

	/**
	 * Get current document width.
	 * 
	 * @return current document width
	 */
	public static int getAppWidth()
	{
		// Reads the first frame of the design stack, takes its root's preview width string and
		// parses it; for example, a preview width of "1024" gives 1024. An empty stack, a root
		// that isn't a component instance or a non-numeric width is logged and gives the 800
		// default.
		int appWidth = DEFAULT_APP_WIDTH_FOR_TABSTOPS;
		try
		{
			IStatefulMXMLModel appModel = ((IDesignStackFrame) WorkspaceManager.getInstance().getDesignStack()
					.getFrames().get(0)).getModel();
			ItemUtils.Size previewSize = ItemUtils
					.getPreviewSize((IComponentInstance) appModel.getBaseModel().getRoot());
			return Integer.parseInt(previewSize.width);
		}
		catch (Exception e)
		{
			GlobalLog.log("ImportManager.importArtworkIntoCurrentModel(): couldn't get app width", e);
		}
		return appWidth;
	}

	// Import the design artwork into the currently active mxml model
	public ImportResult importArtworkIntoCurrentModel(File artFile)
	{
		// Uses the model's current insertion position and treats the import as a normal import,
		// not a paste.
		IStatefulMXMLModel model = UIModel.getInstance().getCurrentMXMLModel();
		IProject project = model.getContext().getProject();
		IDesignModel.IModelPosition position = model.getInsertionPositionProvider().getInsertionPosition();
		return importArtworkIntoCurrentModel(artFile, position, false, project);
	}

	// Import the design artwork into the currently active mxml model, at a particular position.
	public ImportResult importArtworkIntoCurrentModel(File artFile, IDesignModel.IModelPosition position,
			boolean isPaste, IProject project)
	{
		IStatefulMXMLModel model = UIModel.getInstance().getCurrentMXMLModel();
		ImportResult result = ImportResult.makeOK();

		// The whole import is one undo transaction named "import", so a single undo removes
		// everything it added. The transaction is closed further down on the success, error and
		// unsupported-type paths alike.
		ThermoUndoSystem.getInstance().beginUndoTransaction("import");
		if (isSupportedFileType(artFile))
		{
			try
			{
				IPath artPath = new Path(artFile.getPath());

				String ext = getFileType(artFile);

				if (ext.equalsIgnoreCase("fxg"))
				{
					// FXG gets a progress dialog here. PSD and AI go through importMFI and
					// importAI, which first ask the user for options.
					result = importFXGWithProgress(artPath, position, isPaste, getInsertArea(position), project);
				}
				else if (ext.equalsIgnoreCase("psd"))
				{
					result = importMFI(artFile, position, isPaste);
				}
				else if (ext.equalsIgnoreCase("png"))
				{
					if (ImportManager.fileIsFireworksPNG(artFile))
					{
						result = importMFI(artFile, position, isPaste);
					}
					else
					{
						result = importAsset(artFile, position, isPaste);
					}
				}
				else if (ext.equalsIgnoreCase("ai"))
				{
					result = importAI(artFile, position, isPaste, project);
				}
				else if (ext.equalsIgnoreCase("gif") || ext.equalsIgnoreCase("flv") || ext.equalsIgnoreCase("f4v")
						|| ext.equalsIgnoreCase("mp3") || ext.equalsIgnoreCase("swf") || ext.equalsIgnoreCase("jpg")
						|| ext.equalsIgnoreCase("jpe") || ext.equalsIgnoreCase("jpeg"))
				{
					result = importAsset(artFile, position, isPaste);
				}
				// Font data is written after any branch that returns without throwing, whatever
				// its result status.
				writeFontData(project.getProject());
			}
			catch (Exception e)
			{
				GlobalLog.log("Unknown error during Import", e);
				String message = ImportArtworkMessages.getString("ImportArtwork.generalImportError");
				// Exceptions from the importers are replaced by a generic localized error, so the
				// dialog below shows that text rather than the exception message.
				result.status = new Status(IStatus.ERROR, getUniqueIdentifier(), 0, message, null);
			}
		}
		else
		{
			String message = ImportArtworkMessages.getString("ImportArtwork.unsupportedFileTypeError");
			result.status = new Status(IStatus.ERROR, ImportArtworkPlugin.getDefault().getBundle()
					.getSymbolicName(), 0, message, null);
		}

		if (result.isOK() && result.selection != null)
		{
			// Importers return base-model items. Each one is mapped to its stateful counterpart in
			// the current model, and only those that are IInstance objects are selected.
			ArrayList<IInstance> instances = new ArrayList<IInstance>();
			for (IBaseMXMLItem baseItem : result.selection)
			{
				IMXMLItem statefulItem = model.getStatefulItem(baseItem);
				if (statefulItem instanceof IInstance)
				{
					instances.add((IInstance) statefulItem);
				}
			}

			WorkspaceManager.getInstance().setSelection(model, instances);
		}

		ThermoUndoSystem.getInstance().endUndoTransaction();

		// The error dialog opens only after the undo transaction has closed. Canceled results stay
		// silent.
		if (!result.isOK() && result.status.getSeverity() != IStatus.CANCEL)
		{
			showErrorDialog(result.status);
		}

		return result;
	}

	private boolean checkImportStats(IImportStats stats, String fileName, IImportProgressListener listener)
			throws FileNotFoundException, IOException, SAXException
	{
		boolean continueImport = true;
		if (!s_skipDialogTestMode)
		{
			// With limits off, an oversized file falls into the warning band instead, so 7000
			// objects produces estimate 5 rather than a refusal.
			if (!NO_IMPORT_LIMITS
					&& (stats.getTotalObjectCount() > 6500 || stats.getTotalImagePixels() > 20000000))
			{
				continueImport = false;
				displayTooManyObjectsDialog(fileName);
			}
			else if (stats.getTotalObjectCount() > 500 || stats.getTotalImagePixels() > 5000000)
			{
				continueImport = warnOptimizeObjects(listener);

				if (stats.getTotalObjectCount() > 4000 || stats.getTotalImagePixels() > 15000000)
				{
					m_importTimeEstimate = 5;
				}
				else if (stats.getTotalObjectCount() > 2000 || stats.getTotalImagePixels() > 10000000)
				{
					m_importTimeEstimate = 3;
				}
				else
				{
					m_importTimeEstimate = 1;
				}
			}
		}

		if (!continueImport)
		{
			// A refused import starts a new warning list, so stale warnings aren't shown for an
			// import that never ran.
			m_lastImportWarnings = new ArrayList<String>();
		}

		return continueImport;
	}

	private int getEstimatedProgressPhase()
	{
		int estimatedPhase = 3;
		if (m_importTimeEstimate >= 5)
			estimatedPhase = 5;
		else if (m_importTimeEstimate >= 3)
			estimatedPhase = 4;
		return estimatedPhase;
	}

	private boolean warnOptimizeObjects(IImportProgressListener listener)
	{
		boolean result = true;
		if (!s_skipDialogTestMode)
		{
			if (listener != null)
			{
				String message = ImportArtworkMessages.getString("ImportArtwork.importOptimizeMessage");
				listener.warning(message);
			}
		}
		return result;
	}

	private void displayTooManyObjectsDialog(String fileName)
	{
		if (!s_skipDialogTestMode)
		{
			String title = ImportArtworkMessages.getString("ImportArtwork.dialogTitle");
			String message;
			String ext = getFileType(new File(fileName));
			if (ext.equalsIgnoreCase("psd"))
			{
				message = ImportArtworkMessages.getString("ImportArtwork.tooManyObjectsPsMessage");
			}
			else
			{
				message = ImportArtworkMessages.getString("ImportArtwork.tooManyObjectsAiMessage");
			}

			ImportWarningDialog dialog = new ImportWarningDialog(title, message);
			dialog.run(null);
		}
	}

	private IStatus importFXG(File artFile, IFlexProject project, Map<String, Object> options,
			IImportProgressListener progressListener, int appWidth)
	{
		long start = System.currentTimeMillis();
		IStatus status = Status.OK_STATUS;
		IFile destFile = project.getMainApplication();
		IContainer destParent = destFile.getParent();
		IPath sourceFile = new Path(artFile.getAbsolutePath());

		File destContainer = destFile.getParent().getLocation().toFile();

		// The destination folder is created on disk first, so the refreshLocal below makes it
		// visible to the workspace before files are written into it.
		destContainer.mkdirs();

		try
		{
			setupFontHandlers(project.getProject());

			FXGImportStatsCounter stats = new FXGImportStatsCounter();
			if (checkImportStats(stats.countStats(sourceFile), sourceFile.toString(), progressListener))
			{

				destParent.refreshLocal(IResource.DEPTH_INFINITE, null);

				if (progressListener != null)
					progressListener.phaseStart(getEstimatedProgressPhase());

				FolderCreationResults frRoot = ImportAsset.getAssetsFolder2(project.getProject(),
						ImportAsset.AssetType.ROOT);
				FolderCreationResults frImage = ImportAsset.getAssetsFolder2(project.getProject(),
						ImportAsset.AssetType.IMAGE);
				FolderCreationResults frGraphic = ImportAsset.getAssetsFolder2(project.getProject(),
						ImportAsset.AssetType.GRAPHIC);
				FXGImportFolders importFolders = new FXGImportFolders(frRoot, frImage, frGraphic);
				FXGImporter fxgImporter = new FXGImporter(sourceFile, destFile.getFullPath(), importFolders);

				fxgImporter.setFontHandler(fontHandler);

				// The monitor is null and the paste flag false here. The nonVisLayers option
				// becomes a boolean: absent or "1" means true, and any other value means false.
				FXGImporter.ImportResult tempResult = fxgImporter.importFXG(null, NamespaceUtils.createHelper(
						project.getProject()).getApplicationClassName(), FXGImporter.NormalizeOption.NormalizeAll,
						false, null, FXGImporter.FileUndoOption.NoFileUndo, getOptionValue(options, "nonVisLayers", "1")
								.equals("1"), true, true, false, appWidth);

				// Save away warnings and missing images
				m_lastImportWarnings.addAll(getWarningStrings(tempResult.warningKeys));
				// Missing images are replaced, not merged, so NotifyImportIssues reports only this
				// import's list.
				m_lastMissingImages = tempResult.missingImages;

				status = tempResult.status;
			}
			else
			{
				status = Status.CANCEL_STATUS;
			}
		}
		catch (CoreException e)
		{
			status = new Status(IStatus.ERROR, getUniqueIdentifier(), 0, ImportArtworkMessages
					.getString("ImportArtwork.generalImportError"), e);
			GlobalLog.log("Error importing FXG: ", e);
		}
		catch (ModelEditException e)
		{
			status = new Status(IStatus.ERROR, getUniqueIdentifier(), 0, ImportArtworkMessages
					.getString("ImportArtwork.generalImportError"), e);
			GlobalLog.log("Error importing FXG: ", e);
		}
		catch (FileNotFoundException e)
		{
			status = new Status(IStatus.ERROR, getUniqueIdentifier(), 0, ImportArtworkMessages
					.getString("ImportArtwork.missingFxgFile"), e);
			GlobalLog.log("Error importing FXG: ", e);
		}
		catch (IOException e)
		{
			status = new Status(IStatus.ERROR, getUniqueIdentifier(), 0, ImportArtworkMessages
					.getString("ImportArtwork.errorReadingFxg"), e);
			GlobalLog.log("Error importing FXG: ", e);
		}
		catch (SAXException e)
		{
			status = new Status(IStatus.ERROR, getUniqueIdentifier(), 0, ImportArtworkMessages
					.getString("ImportArtwork.errorParsingFxg"), e);
			GlobalLog.log("Error importing FXG: ", e);
		}

		// The progress phase is ended on success, refusal and error alike. The phase was started
		// only on the continue path.
		if (progressListener != null)
		{
			progressListener.phaseEnd(getEstimatedProgressPhase());
		}

		Logger.logExecutionTime("importFXG", start, System.currentTimeMillis(), artFile.getName());

		return status;
	}

	private ImportResult importFXG(IPath artPath, IDesignModel.IModelPosition position,
			IImportProgressListener progressListener, boolean isPaste, ITransformManager.InsertArea insertArea,
			IProject project, Map<String, Object> options)
	{
		ImportResult result = ImportResult.makeOK();
		try
		{
			setupFontHandlers(project.getProject());

			FXGImportStatsCounter stats = new FXGImportStatsCounter();
			if (checkImportStats(stats.countStats(artPath), artPath.toString(), progressListener))
			{
				IProgressMonitor monitor = null;
				if (progressListener != null)
				{
					progressListener.phaseStart(getEstimatedProgressPhase());
					monitor = progressListener.getMonitor();
				}

				FolderCreationResults frRoot = ImportAsset.getAssetsFolder2(project.getProject(),
						ImportAsset.AssetType.ROOT);
				FolderCreationResults frImage = ImportAsset.getAssetsFolder2(project.getProject(),
						ImportAsset.AssetType.IMAGE);
				FolderCreationResults frGraphic = ImportAsset.getAssetsFolder2(project.getProject(),
						ImportAsset.AssetType.GRAPHIC);
				FXGImportFolders importFolders = new FXGImportFolders(frRoot, frImage, frGraphic);
				FXGImporter fxgImporter = new FXGImporter(artPath, position, importFolders);

				fxgImporter.setFontHandler(fontHandler);

				FXGImporter.ImportResult tempResult = fxgImporter
						.importFXG(monitor, "spark.components.Application",
								FXGImporter.NormalizeOption.NormalizeAll, isPaste, insertArea,
								FXGImporter.FileUndoOption.AllFileUndo, getOptionValue(options, "nonVisLayers", "1")
										.equals("1"), true, true, false, getAppWidth());

				// Save away warnings and missing images
				m_lastImportWarnings.addAll(getWarningStrings(tempResult.warningKeys));
				m_lastMissingImages = tempResult.missingImages;
				// Copies status, selection and the other fields from the importer's result into
				// this manager's ImportResult.
				result.set(tempResult);
				assert result.isValid();
			}
			else
			{
				result = ImportResult.makeCanceled();
			}
		}
		catch (CoreException e)
		{
			result = ImportResult.makeFailed(ImportArtworkMessages.getString("ImportArtwork.generalImportError"));
			e.printStackTrace();
		}
		catch (ModelEditException e)
		{
			result = ImportResult.makeFailed(ImportArtworkMessages.getString("ImportArtwork.generalImportError"));
			e.printStackTrace();
		}
		catch (FileNotFoundException e)
		{
			result = ImportResult.makeFailed(ImportArtworkMessages.getString("ImportArtwork.missingFxgFile"));
			e.printStackTrace();
		}
		catch (IOException e)
		{
			result = ImportResult.makeFailed(ImportArtworkMessages.getString("ImportArtwork.errorReadingFxg"));
			e.printStackTrace();
		}
		catch (SAXException e)
		{
			result = ImportResult.makeFailed(ImportArtworkMessages.getString("ImportArtwork.errorParsingFxg"));
			e.printStackTrace();
		}
		return result;
	}

	private List<String> getWarningStrings(Set<String> warningKeys)
	{
		List<String> result = new ArrayList<String>();
		for (String key : warningKeys)
		{
			result.add(ImportArtworkMessages.getString(key));
		}
		return result;
	}

	private ImportResult importFXGWithProgress(final IPath artPath, final IDesignModel.IModelPosition position,
			final boolean isPaste, final ITransformManager.InsertArea insertArea, final IProject project)
	{
		ImportResult result = ImportResult.makeOK();
		try
		{
			final ImportProgressDialog dialog = ImportProgressDialog.CreateProgressDialog(PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getShell());

			dialog.open();
			dialog.runImportNewProject(getFileType(artPath.toFile()), new Runnable()
			{
				@Override
				public void run()
				{
					IImportProgressListener importMonitor = dialog.createProgressListener();
					// Phase 0 is started and ended at once before the main phase starts.
					importMonitor.phaseStart(0);
					importMonitor.phaseEnd(0);
					importMonitor.phaseStart(getEstimatedProgressPhase());

					// An empty options map is passed, so nonVisLayers falls back to "1".
					ImportResult importResult = importFXG(artPath, position, importMonitor, isPaste, insertArea,
							project, new HashMap<String, Object>());
					importMonitor.phaseEnd(getEstimatedProgressPhase());

					dialog.setStatus(importResult);

					importMonitor.phaseEnd(8);
				}
			});

			result = dialog.getStatus();
		}
		catch (Throwable e)
		{
			result = ImportResult.makeFailed();
		}
		return result;
	}

	private IStatus importMFI(File artFile, IFlexProject project, Map<String, Object> options,
			IImportProgressListener progressListener, int appWidth)
	{
		long start = System.currentTimeMillis();
		IStatus status = Status.OK_STATUS;

		try
		{
			setupFontHandlers(project.getProject());
			IFile destFile = project.getMainApplication();
			IContainer destParent = destFile.getParent();

			File destContainer = destFile.getParent().getLocation().toFile();

			// The folder is created and refreshed before the native importer writes assets next to
			// the main file.
			destContainer.mkdirs();
			destParent.refreshLocal(IResource.DEPTH_INFINITE, null);

			ImportResult importResult = importNativeArtwork(artFile, destFile, project, true, null, options,
					progressListener, false, null, appWidth);
			status = importResult.status;
		}
		catch (Exception e)
		{
			status = new Status(IStatus.ERROR, getUniqueIdentifier(), 0, ImportArtworkMessages
					.getString("ImportArtwork.generalImportError"), null);
			e.printStackTrace();
		}

		Logger.logExecutionTime("importMFI", start, System.currentTimeMillis(), artFile.getName());

		return status;
	}

	public ImportResult importMFI(File artFile, IDesignModel.IModelPosition position, boolean isPaste)
	{
		ImportResult result = ImportResult.makeOK();
		try
		{
			Map<String, Object> options = new HashMap<String, Object>();

			boolean userAccepted = getImportOptionsFromUser(artFile, false, isPaste, options);

			if (userAccepted)
			{
				final IFile destFile = WorkspaceManager.getInstance().getCurrentFile();
				// The Flex project and font handler are taken from the current file's project, not
				// from a project argument.
				final IFlexProject flexProject = FlexProjectManager.getFlexProject(destFile.getProject());
				setupFontHandlers(destFile.getProject());

				final ImportProgressDialog dialog = ImportProgressDialog.CreateProgressDialog(PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow().getShell());

				dialog.open();

				String ext = getFileType(artFile);
				dialog.runImportNewProject(ext, new Runnable()
				{
					@Override
					public void run()
					{
						IImportProgressListener importMonitor = dialog.createProgressListener();
						importMonitor.phaseStart(0);
						importMonitor.phaseEnd(0);
						importMonitor.phaseStart(1);

						ImportResult importResult = importNativeArtwork(artFile, destFile, flexProject, false,
								position, options, importMonitor, isPaste, getInsertArea(position), getAppWidth());
						dialog.setStatus(importResult);
						importMonitor.phaseEnd(8);
					}
				});

				result = dialog.getStatus();
			}
		}
		catch (Throwable t)
		{
			// Throwables from the options dialog, the native library or the progress dialog become
			// a failed result carrying the throwable's message.
			result = ImportResult.makeFailed(t.getMessage());
		}

		if (!result.status.isOK())
		{
			Throwable ex = result.status.getException();
			String s = "ImportMFI failed: " + result.status.getMessage();
			if (ex != null)
				s += ex;
			GlobalLog.log(s, null);
		}
		return result;
	}

	private ITransformManager.InsertArea getInsertArea(IDesignModel.IModelPosition modelPos)
	{
		IDesignItem item = modelPos.item();
		IMXMLItem item2 = (IMXMLItem) item;
		IMXMLModel model = item2.getModel();
		ITransformManager.InsertArea result = new ITransformManager.InsertArea();
		DesignSurface designSurface = ArtBoardPart.getCurrentInstance().getOnscreenSurfaceForModel(model);
		assert designSurface != null;
		if (designSurface != null)
		{
			if (!GeometryManager.fixedArtboardSize)
			{
				result.viewportBounds = designSurface.getViewPortBounds();
				IMXMLModel topModel = ((IDesignStackFrame) WorkspaceManager.getInstance().getDesignStack().getFrames()
						.get(0)).getModel();
				DesignSurface topSurface = ArtBoardPart.getCurrentInstance().getOnscreenSurfaceForModel(topModel);
				result.artBoardBounds = topSurface.getCommander().getItemParentBounds(topModel.getRoot());
			}
			else
			{
				// In this case and when there is no surface, viewport and artboard share one
				// 0,0,500,600 rectangle, so changing one changes the other.
				result.viewportBounds = result.artBoardBounds = new FloatRectangle(0, 0, 500, 600);
			}

		}
		else
		{
			result.viewportBounds = result.artBoardBounds = new FloatRectangle(0, 0, 500, 600);
			GlobalLog.logFatal("Failed to get on screen design surface during import.");
		}
		return result;
	}

	private IStatus importAI(File artFile, IFlexProject project, Map<String, Object> options,
			IImportProgressListener progressListener, int appWidth)
	{
		long start = System.currentTimeMillis();
		IStatus status = Status.OK_STATUS;
		IPath tmpFolderPath = null;
		try
		{
			tmpFolderPath = FileUtils.createTempFolder("catalystImport");

			final File tempFile = generateTempFXGFile(tmpFolderPath, artFile.getName());

			if (progressListener != null)
			{
				progressListener.phaseStart(1);
			}

			status = importAIFile(artFile, tempFile, true, options, progressListener);

			if (progressListener != null)
			{
				progressListener.phaseEnd(1);
				progressListener.phaseEnd(2);
			}

			// The FXG step runs only when the native conversion reported OK; otherwise the
			// conversion's error status is returned.
			if (status.isOK())
				status = importFXG(tempFile, project, options, progressListener, appWidth);
		}
		catch (Exception e)
		{
			status = new Status(IStatus.ERROR, getUniqueIdentifier(), 0, ImportArtworkMessages
					.getString("ImportArtwork.generalImportError"), null);
			e.printStackTrace();
		}
		finally
		{
			if (tmpFolderPath != null)
			{
				FileUtils.cleanupTempFolder(tmpFolderPath);
			}
		}

		Logger.logExecutionTime("importAI", start, System.currentTimeMillis(), artFile.getName());

		return status;
	}

	private File generateTempFXGFile(IPath tmpFolderPath, String name)
	{
		String tmpRootName = new Path(name).removeFileExtension().toString();

		tmpRootName = FCFilenames.generateCleanFilename(tmpRootName, "ImportedArtwork");
		String tmpFileName = new Path(tmpRootName).addFileExtension("fxg").toString();
		File tempFile = new File(tmpFolderPath.append(tmpFileName).toString());
		return tempFile;
	}

	private String getOptionValue(Map<String, Object> options, String optionName, String defaultValue)
	{
		Object result = options.get(optionName);
		if (result == null)
			return defaultValue;
		else
			return result.toString();
	}

	public ImportResult importAI(File artFile, IDesignModel.IModelPosition position, boolean isPaste, IProject project)
	{
		long start = System.currentTimeMillis();
		ImportResult result = ImportResult.makeOK();
		IPath tmpFolderPath = null;
		try
		{
			Map<String, Object> options = new HashMap<String, Object>();

			boolean userAccepted = getImportOptionsFromUser(artFile, false, isPaste, options);

			if (userAccepted)
			{
				tmpFolderPath = FileUtils.createTempFolder("catalystImport");

				final File tempFile = generateTempFXGFile(tmpFolderPath, artFile.getName());

				final ImportProgressDialog dialog = ImportProgressDialog.CreateProgressDialog(PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow().getShell());
				dialog.open();

				String ext = getFileType(artFile);
				dialog.runImportNewProject(ext, new Runnable()
				{
					@Override
					public void run()
					{
						IImportProgressListener importMonitor = dialog.createProgressListener();
						importMonitor.phaseStart(0);
						importMonitor.phaseEnd(0);
						importMonitor.phaseStart(2);

						IStatus status = importAIFile(artFile, tempFile, false, options, importMonitor);
						if (status.isOK())
						{
							importMonitor.phaseEnd(2);

							IPath artPath = new Path(tempFile.getPath());
							ImportResult fxgResult = importFXG(artPath, position, importMonitor, isPaste,
									getInsertArea(position), project, options);

							dialog.setStatus(fxgResult);
							importMonitor.phaseEnd(getEstimatedProgressPhase());

							importMonitor.phaseEnd(1);
							importMonitor.phaseEnd(7);
						}

						importMonitor.phaseEnd(8);
					}
				});

				result = dialog.getStatus();
			}
		}
		catch (Throwable t)
		{
			// A throwable without a message is reported with the generic import error text, and
			// the selection is dropped.
			String message = t.getMessage();
			if (message == null || message.length() == 0)
			{
				message = ImportArtworkMessages.getString("ImportArtwork.generalImportError");
			}
			result.status = new Status(IStatus.ERROR, getUniqueIdentifier(), 0, message, null);
			result.selection = null;
			t.printStackTrace();
		}
		finally
		{
			if (tmpFolderPath != null)
			{
				// Cleanup runs after runImportNewProject has returned, once the runnable that
				// reads the temporary FXG file has been run.
				FileUtils.cleanupTempFolder(tmpFolderPath);
			}
		}

		Logger.logExecutionTime("importAI", start, System.currentTimeMillis(), artFile.getName());

		if (!result.status.isOK() && result.status.getSeverity() != IStatus.CANCEL)
		{
			Throwable ex = result.status.getException();
			String s = "ImportAI failed: " + result.status.getMessage();
			if (ex != null)
				s += ex;
			GlobalLog.log(s, null);
		}

		return result;
	}

	private IStatus importAsset(File artFile, IFlexProject project)
	{
		long start = System.currentTimeMillis();
		IStatus status = Status.OK_STATUS;

		IFile destFile = project.getMainApplication();
		IContainer destParent = destFile.getParent();

		File destContainer = destFile.getParent().getLocation().toFile();

		destContainer.mkdirs();

		try
		{
			destParent.refreshLocal(IResource.DEPTH_INFINITE, null);
			String assetName = ImportAsset.copyFileToAssets(artFile, project.getProject());
			ImportAsset importer = new ImportAsset(assetName);
			status = importer.importNewDocuemt(destFile);
		}
		catch (CoreException e)
		{
			GlobalLog.log("Unknown error during Import", e);
			status = new Status(IStatus.ERROR, getUniqueIdentifier(), 0, ImportArtworkMessages
					.getString("ImportArtwork.generalImportError"), null);
		}
		Logger.logExecutionTime("importMFI", start, System.currentTimeMillis(), artFile.getName());
		return status;
	}

	public ImportResult importDibAsset(File artFile, IDesignModel.IModelPosition position, boolean isPaste)
	{
		ImportResult result = ImportResult.makeFailed();
		try
		{
			BufferedImage dibImage = ImageIO.read(artFile);
			RenderedImage ri = dibImage;
			File tempFile = File.createTempFile("catalystClipPaste", ".png");
			tempFile.deleteOnExit();
			boolean f = ImageIO.write(ri, "png", tempFile);
			if (f)
			{
				result = importAsset(tempFile, position, isPaste);
			}
		}
		catch (IOException e)
		{
		}
		return result;
	}

	public ImportResult importTiffAsset(File artFile, IDesignModel.IModelPosition position, boolean isPaste)
	{
		ImportResult result = ImportResult.makeFailed();
		try
		{
			ImageReader imageReader = getTiffReader();
			if (imageReader != null)
			{
				ImageInputStream iis = ImageIO.createImageInputStream(artFile);
				imageReader.setInput(iis);
				// Only single-page images are handled.
				assert imageReader.getNumImages(true) == 1;
				BufferedImage tiffImage = imageReader.read(imageReader.getMinIndex());
				// The reader is disposed right after reading, since the image is already decoded.
				imageReader.dispose();

				RenderedImage ri = tiffImage;
				File tempFile = File.createTempFile("catalystClipPaste", ".png");
				tempFile.deleteOnExit();

				boolean f = ImageIO.write(ri, "png", tempFile);
				if (f)
				{
					result = importAsset(tempFile, position, isPaste);
				}
			}
			else
			{
				GlobalLog.log("tiff reader not found");
			}
		}
		catch (IOException e)
		{
		}

		return result;
	}

	//  returns a tiff-capable reader, or null if none is available.
	private static ImageReader getTiffReader()
	{
		ImageReader ret = null;
		// The first reader registered for the "tiff" format name wins.
		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("tiff");
		if (readers.hasNext())
		{
			ret = readers.next();
		}
		return ret;
	}

	public ImportResult importAsset(File artFile, IDesignModel.IModelPosition position, boolean isPaste)
	{
		ImportResult result = ImportResult.makeOK();

		result = checkImageFileDimensions(artFile, false);
		if (result.status.matches(IStatus.ERROR))
		{
			return result;
		}

		IStatefulMXMLModel model = UIModel.getInstance().getCurrentMXMLModel();
		IProject project = model.getContext().getProject();
		String assetName = ImportAsset.copyFileToAssets(artFile, project);
		if (position != null && assetName != null)
		{
			// The type is taken from the last three characters of the copied name: "clip.swf"
			// gives "swf", while "photo.jpeg" gives "peg" and is imported as a regular asset.
			String suffix = assetName.substring(assetName.length() - 3, assetName.length());
			boolean isSWF = suffix.equalsIgnoreCase("swf");
			boolean isDIB = suffix.equalsIgnoreCase("bmp");

			assert (!isDIB); //  Anything DIB should have been converted to PNG before copyFileToAssets.
			// The insert area is captured before insertion so centering uses the viewport as it
			// was when the import started.
			ITransformManager.InsertArea insertArea = getInsertArea(position);
			if (isSWF)
			{
				result = insertSWF(position, assetName);
			}
			else
			{
				ImportAsset importer = new ImportAsset(assetName);
				result = importer.importAtInsertionPosition(position, isPaste);
			}

			// The call to importAtInsertionPosition or insertSWF will have inserted and
			// selected the new item. Get the stateful item from the model and center it.
			if (result.status.isOK() && result.selection != null && result.selection.iterator().hasNext())
			{
				IBaseMXMLItem item = result.selection.iterator().next();
				if (item != null)
				{
					IMXMLItem sItem = model.getStatefulItem(item);
					NormalizationUtils.centerItemInModel(model, sItem, insertArea);
				}
			}
		}
		else if (assetName == null)
		{
			// A failed copy is reported as an error only for paths with supplementary characters;
			// otherwise the result from the dimension check is returned unchanged.
			if (FCFilenames.containsSupplementaryChars(artFile.getAbsolutePath()))
			{
				String str = ImportArtworkMessages.getString("ImportArtwork.supplementaryChars");
				result = ImportResult.makeFailed(str);
			}
		}
		return result;
	}

	//  See checkImageFileDimensions
	private static ImportDimensionsValidator.ImportDimensionsStatus importImgDimensions = null;

	//  Checks video file size and image dimensions against the import limits, unless the limits
	//  are disabled. A warning dialog is shown asynchronously unless suppressed.
	private ImportResult checkImageFileDimensions(File imageFile, Boolean suppressWarningDlg)
	{
		if (NO_IMPORT_LIMITS)
		{
			return ImportResult.makeOK();
		}

		ImportResult result;
		//  This method is legal to call on non-image files.
		result = checkVideoFileSize(imageFile);
		if (result != null)
			return result;
		importImgDimensions = null;
		try
		{
			// ImageIO.read returns null for files it can't decode. When no dimensions come back,
			// the method falls through and returns OK.
			Pair<Integer, Integer> dimensions = ImageUtils.getDimensions(ImageIO.read(imageFile));
			if (dimensions != null)
			{
				importImgDimensions = ImportDimensionsValidator.checkDimensions(dimensions.getLeft(),
						dimensions.getRight());
				if (importImgDimensions == ImportDimensionsValidator.ImportDimensionsStatus.ERROR)
				{
					return ImportResult.makeFailed(importImgDimensions.getMessage());
				}
				else
				{
					if (importImgDimensions == ImportDimensionsValidator.ImportDimensionsStatus.WARN)
					{
						if (!suppressWarningDlg)
						{
							// The dialog is queued on the UI thread instead of shown here, so this
							// method returns the warning result at once without blocking.
							Display.getCurrent().asyncExec(new Runnable()
							{
								@Override
								public void run()
								{
									ImportDimensionsValidator.displayStatusDialog(importImgDimensions);
								}
							});
						}
						//  Allow the import, but unlike normal, tell the caller that there has been a warning
						return ImportResult.makeWarning();
					}
					else
					{
						return ImportResult.makeOK();
					}
				}
			}
		}
		catch (IOException ioEx)
		{
			//  Exception while attempting to get dimensions, ignore
		}
		catch (IllegalArgumentException argEx)
		{
			return ImportResult.makeFailed();
		}

		//  An ok file, clean return
		return ImportResult.makeOK();
	}

	//  Checks the file size for video imports (limit is 150 MB).
	//  Returns null if not a video file. Otherwise returns an OK result or a status error message.
	private ImportResult checkVideoFileSize(File importFile)
	{
		// The limit 157,286,400 bytes is 150 × 1024 × 1024. For example, a 160,000,000-byte FLV
		// fails, while a 150,000,000-byte F4V passes.
		ImportResult result = null; // if we are not importing a video file no need for processing
		String fileType = ImportManager.getFileType(importFile);
		if (!(fileType.equalsIgnoreCase("flv") || fileType.equalsIgnoreCase("f4v")))
			return result;

		long fileSize = importFile.length();
		if (fileSize > 157286400L)
		{
			return ImportResult.makeFailed(ImportArtworkMessages.getString("ImportArtwork.videoTooLarge"));
		}
		return ImportResult.makeOK();
	}

	public ImportResult insertSWF(IDesignModel.IModelPosition position, String assetName)
	{
		ImportResult result = ImportResult.makeOK();
		IStatefulMXMLModel model = UIModel.getInstance().getCurrentMXMLModel();
		try
		{
			model.beginEditBatch();

			XMLName xmlName = model.getNamespaceHelper().getTagForClass("mx.controls.MovieClipSWFLoader");
			IComponentInstance swfComp = model.newComponentInstance(xmlName, 1, position);
			String assetsFolderName = "assets";
			String path = assetsFolderName + "/" + "images" + "/" + assetName;

			// Set the source property in all states
			ItemUtils.setSourcePropertyAllStates(swfComp, path);
			swfComp.setProperty("loadForCompatibility", IMXMLConstants.TRUE);

			IBaseMXMLItem baseSwfComp = model.getBaseItem(swfComp);
			List<IBaseMXMLItem> items = new ArrayList<IBaseMXMLItem>();
			items.add(baseSwfComp);
			result.selection = items;
		}
		catch (Exception e)
		{
			GlobalLog.log("Error importing SWF", e);
			result = ImportResult.makeFailed();
		}
		finally
		{
			model.endEditBatch();
		}

		return result;
	}

	public ImportResult copyToAssetsFolder(File artFile, Boolean suppressWarningDlg)
	{
		ImportResult result;

		result = checkImageFileDimensions(artFile, suppressWarningDlg);
		if (result.status.matches(IStatus.ERROR))
		{
			return result;
		}

		IStatefulMXMLModel model = UIModel.getInstance().getCurrentMXMLModel();
		IProject project = model.getContext().getProject();
		String assetName = ImportAsset.copyFileToAssets(artFile, project);
		if (assetName == null)
			return ImportResult.makeFailed();
		return result;
	}

	private int initFlax(File fileRef, IFile destFile, IFlexProject project, int[] options,
			IImportProgressListener progressListener) throws ImportXMLBase.ImportException, FileNotFoundException,
			IOException, SAXException
	{
		int flaxResult = 0;
		File flaxFile = null;

		try
		{
			IContainer destParent = destFile.getParent();

			String subFolderName = FXPCommands.createCompliantFileName(fileRef);
			if (subFolderName == null || subFolderName.length() == 0)
			{
				subFolderName = "assets";
			}

			FolderResults assetsRef = createUniqueAssetsFolder(project, destParent, subFolderName);
			IPath tempPath = assetsRef.relativePath;
			// The device is stripped so the portable string is a plain relative path usable in
			// generated markup.
			tempPath = tempPath.setDevice(null);
			String assetsFolderName = tempPath.toPortableString();
			String flaxStr = "";

			String filePath = fileRef.getAbsolutePath();

			// A path containing ".xml" is taken as Flax XML already and read directly, which skips
			// the native step, the stats check and the temporary file.
			if (filePath.indexOf(".xml") >= 0)
			{
				flaxStr = readFile(filePath);
			}
			else
			{
				// create a temp flax file
				flaxFile = File.createTempFile("catalystImport", ".xml");
				String flaxFilePath = flaxFile.getAbsolutePath();

				if (progressListener != null)
				{
					progressListener.phaseEnd(1);
					progressListener.phaseStart(2);
				}

				// The native importer gets the open progress dialog's handle as its parent window,
				// or the workbench shell's handle when no progress dialog reports one (handle 0).
				long nativeWindowHandle = ImportProgressDialog.GetCurrentProgressDialogHandle();
				if (nativeWindowHandle == 0)
				{
					nativeWindowHandle = NativeControl.getOSShellHandle(PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow().getShell());
				}

				IFolder assetsFolder = project.getProject().getFolder("src/" + assetsRef.relativePath);
				FilenameUtilsObject nameUtil = new FilenameUtilsObject(assetsFolder);

				// Brackets the native call so the modal tracker is notified that it has finished
				// even if the call throws.
				ModalDialogTracker.dialogAboutToDisplay();
				try
				{
					flaxResult = NativeImporter.ImportArtworkFile(filePath, getFileType(fileRef), flaxFilePath,
							nameUtil, (int) nativeWindowHandle, options);
				}
				finally
				{
					ModalDialogTracker.dialogFinished();
				}

				if (progressListener != null)
				{
					progressListener.phaseEnd(2);
				}

				FlaxImportStatsCounter counter = new FlaxImportStatsCounter();
				// a failed native import wrote no Flax XML to count
				IImportStats stats = flaxResult == 0 ? counter.countStats(new Path(flaxFilePath)) : null;

				if (stats != null && checkImportStats(stats, fileRef.toString(), progressListener))
				{
					flaxStr = readFile(flaxFilePath);
				}
				else if (stats != null)
				{
					// user canceled
					flaxResult = 1;
				}
			}

			if (flaxResult == 0)
			{
				m_Flax = new ImportFlax(flaxStr, destFile, assetsFolderName, project, fontHandler, progressListener);
			}

			// Any nonzero result, including a user cancel, deletes the assets folder created for
			// this import.
			boolean deletAssets = (flaxResult != 0);

			registerOrDeleteNewFilesWithUndoSystem(assetsFolderName, project, assetsRef.folderCreationDepth,
					deletAssets);

		}
		finally
		{
			if (flaxFile != null)
			{
				flaxFile.delete();
			}
		}

		return flaxResult;
	}

	private void registerOrDeleteNewFilesWithUndoSystem(String assetsFolderName, IFlexProject project,
			int folderCreationDepth, boolean delete)
	{
		try
		{
			IProject proj = project.getProject();
			IFolder folder = proj.getFolder("src/" + assetsFolderName);
			folder.refreshLocal(IResource.DEPTH_INFINITE, null);

			if (delete)
			{
				folder.delete(true, null);
			}

			// After a delete the folder no longer exists, so no files are registered.
			if (folder.exists())
			{
				IResource[] members = folder.members();
				boolean firstFile = true;
				for (IResource member : members)
				{
					assert member instanceof IFile;
					// Only direct file members are registered; subfolders are skipped.
					if (member instanceof IFile)
					{
						int numFoldersToUndo = firstFile ? folderCreationDepth : 0;
						IFile file = (IFile) member;

						ThermoUndoFileAndDocManager.getInstance().makeFileAdditionUndoable(file, numFoldersToUndo);

						firstFile = false;
					}
				}
			}
		}
		catch (CoreException ex)
		{
			GlobalLog.log("", ex);
		}
	}

	static class FolderResults
	{
		public final File file;

		public final IPath relativePath;

		public final int folderCreationDepth;

		public FolderResults(File _file, IPath _relativePath, int _folderCreationDepth)
		{
			super();

			file = _file;
			relativePath = _relativePath;
			folderCreationDepth = _folderCreationDepth;

		}
	}

	private FolderResults createUniqueAssetsFolder(IFlexProject flexProject, IContainer destParent, String baseName)
	{
		IProject project = flexProject.getProject();
		int folderCreationDepth = 0;
		boolean projectRelative = false;
		String importAssetFolderName = IMXMLConstants.emptyString;

		//  When the destination lives directly in the project, the assets are kept at project level.
		String mainAssetsFolderName;
		if (destParent != project)
		{
			mainAssetsFolderName = "src/assets";
		}
		else
		{
			projectRelative = true;
			mainAssetsFolderName = "assets";
		}

		IFolder mainAssetsFolder = project.getFolder(mainAssetsFolderName);
		if (!mainAssetsFolder.exists())
		{
			folderCreationDepth++;
		}

		String imagesFolderName = mainAssetsFolderName + "/" + "images";
		IFolder imagesFolder = project.getFolder(imagesFolderName);
		if (!imagesFolder.exists())
		{
			folderCreationDepth++;
		}

		//  Append an increasing index to the base name until a folder name is found that does not exist yet.
		File assetsRef = null;
		// The first pass always runs because assetsRef starts null; count 1 adds no suffix.
		for (int count = 1; assetsRef == null || assetsRef.exists(); ++count)
		{
			importAssetFolderName = imagesFolderName + "/" + baseName;
			if (count > 1)
			{
				importAssetFolderName += count;
			}
			String assetsPath = project.getProject().getFolder(importAssetFolderName).getLocation().toOSString();
			assetsRef = new File(assetsPath);
		}

		assetsRef.mkdirs();
		folderCreationDepth++;

		IPath relativePath;
		if (projectRelative)
		{
			relativePath = new Path(importAssetFolderName);
		}
		else
		{
			// For source-level assets the path is made relative to the Flex source folder, so it
			// works as a reference from the application file.
			relativePath = flexProject.makeSourceRelativePath(project.getProject().getFolder(importAssetFolderName));
		}

		return new FolderResults(assetsRef, relativePath, folderCreationDepth);
	}

	public ImportResult importNativeArtwork(File fileRef, IFile destFile, IFlexProject project,
			boolean importNewDocument, IDesignModel.IModelPosition position, Map<String, Object> options,
			IImportProgressListener progressListener, boolean isPaste, ITransformManager.InsertArea insertArea,
			int appWidth)
	{
		ImportResult result = ImportResult.makeOK();
		try
		{
			String ext = getFileType(fileRef);

			int[] importOptions = (int[]) null;

			if (ext.equalsIgnoreCase("psd"))
			{
				importOptions = serializePsImportOptions(options);
			}
			else if (ext.equalsIgnoreCase("png"))
			{
				importOptions = serializeFwImportOptions(options);
			}

			int flaxResult = initFlax(fileRef, destFile, project, importOptions, progressListener);

			if (progressListener != null)
				progressListener.phaseStart(getEstimatedProgressPhase());

			if (flaxResult == 0)
			{
				result = m_Flax.doImport(destFile, importNewDocument, position, isPaste, insertArea, appWidth);
			}
			else if (flaxResult == 1)
			{
				result = ImportResult.makeCanceled();
			}
			else
			{
				// The thrown exception is caught just below, so the native code shows up only in
				// the printed stack trace, not in the status.
				throw new Exception("Flax error: " + Integer.toString(flaxResult));
			}
			// The result's warning keys are translated and added to the warnings shown later.
			m_lastImportWarnings.addAll(getWarningStrings(result.warningKeys));
		}
		catch (Exception e)
		{
			result.status = new Status(IStatus.ERROR, getUniqueIdentifier(), 0, ImportArtworkMessages
					.getString("ImportArtwork.generalImportError"), null);
			e.printStackTrace();
		}

		if (progressListener != null)
			progressListener.phaseEnd(getEstimatedProgressPhase());

		assert result.isValid();
		return result;
	}

	public IStatus importAIFile(File fileRef, File tempFile, boolean isNewProject, Map<String, Object> options,
			IImportProgressListener progressListener)
	{
		IStatus status = Status.OK_STATUS;

		try
		{
			String filePath = fileRef.getAbsolutePath();
			String tempPath = tempFile.getAbsolutePath();

			int[] importOptions = serializeAiImportOptions(options);

			NativeImportResult importResult = null;

			ModalDialogTracker.dialogAboutToDisplay();
			try
			{
				importResult = NativeImporter.ImportAIFile(filePath, tempPath, importOptions);
			}
			finally
			{
				ModalDialogTracker.dialogFinished();
			}

			if (importResult == null)
			{
				throw new Exception();
			}
			m_lastImportWarnings.addAll(translateAIWarningZStrings(importResult.warnings));

			if (importResult.result != 0)
			{
				String errorStr = "NativeImporter.ImportAIFile returned error = " + importResult.result;
				System.out.println(errorStr);
				status = new Status(IStatus.ERROR, getUniqueIdentifier(), 0, ImportArtworkMessages
						.getString("ImportArtwork.libraryInitError"), null);
			}
		}
		catch (Exception e)
		{
			status = new Status(IStatus.ERROR, getUniqueIdentifier(), 0, ImportArtworkMessages
					.getString("ImportArtwork.generalImportError"), null);
			GlobalLog.log("Unknown error during AI import", e);
		}

		return status;
	}

	private List<String> translateAIWarningZStrings(String[] origWarnings)
	{
		List<String> result = new ArrayList<String>();
		if (origWarnings == null)
		{
			return result;
		}

		for (String origWarning : origWarnings)
		{
			String warning = origWarning;
			{
				int equalsIndex = origWarning.indexOf('=');
				if (equalsIndex != -1)
				{
					// Get original key
					String origKey = origWarning.substring(0, equalsIndex);

					// Get default English text
					String defaultTranslation = origWarning.substring(equalsIndex + 1);

					// The key must end in a numeric warning index.
					Pattern p = Pattern.compile(".*/([0-9]+)$");
					Matcher m = p.matcher(origKey);
					if (!m.matches() || m.group(1) == null)
					{
						assert false;
						warning = defaultTranslation;
					}
					else
					{
						String index = m.group(1);
						int indexNum = Integer.parseInt(index);

						//  Filter out warnings that are not meaningful to the user.
						if ((indexNum == 0) ||
								(indexNum == 15) ||
								((indexNum >= 37) && (indexNum <= 49)) ||
								(indexNum == 54))
							continue;

						String key = "ImportArtwork.AIImportWarnings." + index;

						warning = ImportArtworkMessages.getString(key);
						// The comparison treats a key wrapped in '!' as the message bundle's
						// result for a missing translation, and the native default text is used
						// instead.
						if (warning.equals('!' + key + '!'))
						{
							assert false;
							warning = defaultTranslation;
						}
					}
				}
			}
			result.add(warning);
		}
		return result;
	}

	private int[] serializePsImportOptions(Map<String, Object> options)
	{
		int[] importOptions = new int[7];

		importOptions[0] = 1;

		String imageLayerStr = options.get("imageLayerOptions").toString();
		if (imageLayerStr != null)
			importOptions[1] = Integer.parseInt(imageLayerStr);

		String shapeLayerStr = options.get("shapeLayerOptions").toString();
		if (shapeLayerStr != null)
			importOptions[2] = Integer.parseInt(shapeLayerStr);

		String textLayerStr = options.get("textOptions").toString();
		if (textLayerStr != null)
			importOptions[3] = Integer.parseInt(textLayerStr);

		String nonVisLayerStr = options.get("nonVisLayers").toString();
		if (nonVisLayerStr != null)
			importOptions[4] = Integer.parseInt(nonVisLayerStr);

		String layerCompsStr = options.get("layerComps").toString();
		if (layerCompsStr != null)
			importOptions[5] = Integer.parseInt(layerCompsStr);

		String advancedModeStr = options.get("advancedMode").toString();
		if (advancedModeStr != null)
		{
			int advancedMode = Integer.parseInt(advancedModeStr);
			importOptions[6] = advancedMode;

			if (advancedMode == 1)
			{
				importOptions[4] = 0;
			}
		}

		return importOptions;
	}

	private int[] serializeFwImportOptions(Map<String, Object> options)
	{
		int[] importOptions = new int[1];
		importOptions[0] = 2;
		return importOptions;
	}

	private int[] serializeAiImportOptions(Map<String, Object> options)
	{
		int[] importOptions = new int[7];

		importOptions[0] = 0;

		String filterStr = options.get("filterOptions").toString();
		if (filterStr != null)
			importOptions[1] = Integer.parseInt(filterStr);

		String gradientStr = options.get("gradientOptions").toString();
		if (gradientStr != null)
			importOptions[3] = Integer.parseInt(gradientStr);

		String blendStr = options.get("blendOptions").toString();
		if (blendStr != null)
			importOptions[4] = Integer.parseInt(blendStr);

		String textStr = options.get("textOptions").toString();
		if (textStr != null)
			importOptions[2] = Integer.parseInt(textStr);

		String clipStr = options.get("clipToArtboard").toString();
		if (clipStr != null)
			importOptions[5] = Integer.parseInt(clipStr);

		String symbolStr = options.get("unusedSymbols").toString();
		if (symbolStr != null)
			importOptions[6] = Integer.parseInt(symbolStr);

		return importOptions;
	}

	public boolean getImportOptionsFromUser(File fileRef, boolean isNewProject, boolean isPaste,
			Map<String, Object> results) throws Throwable
	{
		boolean canImport = true;

		String ext = getFileType(fileRef);

		final ImportOptionsDialog optionsDialog = ImportOptionsDialog.createOptionsDialog(ext, isNewProject, isPaste);

		if (optionsDialog != null)
		{
			IWorkbenchWindow activeWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

			int[] docInfo = getDocumentInfo(fileRef);

			// docInfo[1] and docInfo[2] are passed as the two dimensions; docInfo[3] is passed on
			// to the options dialog along with them.
			ImportDimensionsValidator.ImportDimensionsStatus dimStatus = ImportDimensionsValidator.checkDimensions(
					docInfo[1], docInfo[2]);
			if (dimStatus == ImportDimensionsValidator.ImportDimensionsStatus.ERROR)
			{
				ImportDimensionsValidator.displayStatusDialog(dimStatus);
				canImport = false;
			}
			else
			{
				optionsDialog.setProjectInfoOptions(docInfo[1], docInfo[2], docInfo[3]);

				optionsDialog.init(activeWindow);

				if (isSkipDialogTestMode())
				{
					results.putAll(optionsDialog.getInitialOptions());

					if (ImportOptionsDispenser.isLoaded())
					{
						results.putAll(ImportOptionsDispenser.dispenseOptions());
					}
				}
				else
				{
					optionsDialog.run(null);

					if (optionsDialog.getDismisser().equals("ID_OK")
							|| optionsDialog.getDismisser().equals("ID_ADVANCED"))
					{
						results.putAll(optionsDialog.getImportOptions());

						if (optionsDialog.getDismisser().equals("ID_ADVANCED"))
						{
							// The advanced dialog always receives PSD-layout options, whatever the
							// file type, and the import continues only when it returns 0.
							int[] importOptions = serializePsImportOptions(results);
							long nativeWindowHandle = NativeControl.getOSShellHandle(PlatformUI.getWorkbench()
									.getActiveWorkbenchWindow().getShell());

							int dialogResult;
							ModalDialogTracker.dialogAboutToDisplay();
							try
							{
								dialogResult = NativeImporter.DisplayAdvancedDialog(fileRef.getAbsolutePath(), ext,
										(int) nativeWindowHandle, importOptions);
							}
							finally
							{
								ModalDialogTracker.dialogFinished();
							}
							canImport = (dialogResult == 0);
						}
					}
					else
					{
						// user cancel
						canImport = false;
					}
				}
			}
		}

		return canImport;
	}

	private int[] getDocumentInfo(File fileRef) throws Throwable
	{
		final int[] docInfo = new int[4];
		final int[] result = new int[1];
		result[0] = 0;

		try
		{
			final ImportProgressDialog dialog = ImportProgressDialog.CreateProgressDialog(PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getShell());

			dialog.open();

			String ext = getFileType(fileRef);
			dialog.runLoadingLibraries(ext, new Runnable()
			{
				@Override
				public void run()
				{
					IProgressMonitor monitor = dialog.createProgressMonitor();
					monitor.beginTask("", 100);
					monitor.worked(50);
					result[0] = NativeImporter.GetDocumentInfo(fileRef.getAbsolutePath(), getFileType(fileRef),
							docInfo);
					monitor.worked(100);
					monitor.done();
				}
			});
		}
		catch (InvocationTargetException invocException)
		{
			throw invocException.getCause();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}

		if (result[0] != 0)
		{
			String message = ImportArtworkMessages.getString("ImportArtwork.libraryInitError");
			throw new InvocationTargetException(new Exception(message));
		}

		return docInfo;
	}

	public static String getUniqueIdentifier()
	{
		return ImportArtworkPlugin.getDefault().getBundle().getSymbolicName();
	}

	//  Convenience functions for the file dialog that validate the selected files.

	public static File[] browseForFileOfType(String startingDirectory, ArtImporterFileDialog.FileFilterType fileType,
			boolean multiSelection)
	{
		ArtImporterFileDialog dlg = new ArtImporterFileDialog();
		File[] ret = dlg.browseForFileOfType(startingDirectory, fileType, multiSelection);
		if (ret == null)
		{
			return ret;
		}
		for (File f : ret)
		{
			if (getFileType(f) == null)
			{
				IStatus error = new Status(IStatus.ERROR,
						ImportArtworkPlugin.getDefault().getBundle().getSymbolicName(),
						ImportArtworkMessages.getString("ImportArtwork.invalidFile"));

				showErrorDialog(error);
				return browseForFileOfType(startingDirectory, fileType, multiSelection);
			}

			if (!checkFileSizeLimit(f))
			{
				return null;
			}
		}

		return ret;
	}

	public static File[] browseForFileOfType(String startingDirectory, ArtImporterFileDialog.FileFilterType fileType)
	{
		// Allows multiple selection.
		return ImportManager.browseForFileOfType(startingDirectory, fileType, true);
	}

	//  Shows a warning dialog and returns false for files of 40 MB or more (video files are exempt).
	private static boolean checkFileSizeLimit(File artFile)
	{
		// The limit 41,943,040 bytes is 40 × 1024 × 1024. For example, a 45,000,000-byte PSD shows
		// the Photoshop message with 40 and returns false. In test mode an oversized file passes
		// without a dialog, and a null file gives false.
		if (NO_IMPORT_LIMITS)
		{
			return true;
		}

		boolean fileSizeOk = false;
		if (artFile != null)
		{
			long length = artFile.length();
			String ext = getFileType(artFile);
			//  No warning on video.
			boolean isVideo = (ext.equalsIgnoreCase("flv") || ext.equalsIgnoreCase("f4v"));
			if (length >= 41943040L && !s_skipDialogTestMode && !isVideo)
			{
				String message;
				String title = ImportArtworkMessages.getString("ImportArtwork.dialogTitle");

				if (ext.equalsIgnoreCase("psd"))
				{
					message = ImportArtworkMessages.format("ImportArtwork.fileTooLargePsMessage", 40L);
				}
				else if (ext.equalsIgnoreCase("ai") || ext.equalsIgnoreCase("fxg"))
				{
					message = ImportArtworkMessages.format("ImportArtwork.fileTooLargeAiMessage", 40L);
				}
				else
				{
					message = ImportArtworkMessages.format("ImportArtwork.fileTooLargeImageMessage", 40L);
				}

				ImportWarningDialog dialog = new ImportWarningDialog(title, message);
				dialog.run(null);
			}
			else
			{
				fileSizeOk = true;
			}
		}

		return fileSizeOk;
	}

	public static String readFile(String osPath)
	{
		FileReader f = null;
		StringBuffer result = new StringBuffer();
		try
		{
			f = new FileReader(osPath);
			char[] buffer = new char[16384];
			int numRead;
			while (-1 != (numRead = f.read(buffer)))
			{
				result.append(buffer, 0, numRead);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (f != null)
			{
				try
				{
					f.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		return result.toString();
	}

	public static void prepareFolder(IFolder folder) throws CoreException
	{
		if (folder != null)
		{
			IContainer parent = folder.getParent();

			if (parent != null && parent instanceof IFolder)
			{
				prepareFolder((IFolder) parent);
			}

			if (!folder.exists())
			{
				folder.create(false, true, null);
			}
		}
	}

	public static boolean fileIsFireworksPNG(File file)
	{
		//  Fireworks PNG detection is disabled; PNG files are always imported as plain assets.
		boolean isFwPNG = false;
		return isFwPNG;
	}

	public static void showErrorDialog(IStatus status)
	{
		GlobalLog.log("Error during import: " + status.getMessage());
		if (!isSkipDialogTestMode())
		{
			Map<String, Object> alertData = new HashMap<String, Object>();
			alertData.put("dismissers", "OK");
			alertData.put("title", ImportArtworkMessages.getString("ImportArtwork.importErrorTitle"));
			alertData.put("message",
					ImportArtworkMessages.format("ImportArtwork.importErrorPlusCause", status.getMessage()));
			FlexDialogManagerInterface.getInstance().doModal("Alert", alertData);
		}
	}

	//  Returns true if the import manager is operating in the mode for testing
	//  which skips all warning and user prompt dialogs.
	public static boolean isSkipDialogTestMode()
	{
		return s_skipDialogTestMode;
	}

	//  Set the import manager to operate in the mode for testing
	//  which skips all warning and user prompt dialogs.
	public static void setSkipDialogTestMode(boolean skipDialogTestMode)
	{
		s_skipDialogTestMode = skipDialogTestMode;
	}

	//  Returns true if geometryHelper is being bypassed
	public static boolean bypassGeometryHelper()
	{
		return s_bypassGeometryHelper;
	}

	//  Set the import manager to bypass use of geometryHelper
	public static void setBypassGeometryHelper(boolean bypass)
	{
		s_bypassGeometryHelper = bypass;
	}

	// used by Mac when reading file and creator type:
	private final static Map<Integer, String>	FILE_TYPE_TO_EXT		= new HashMap<Integer, String>();
	/**
	 * Keyed by four-character creator codes turned into ints with stringCodeToInt. Like the
	 * file-type map, it is filled only on Mac OS X and stays empty elsewhere.
	 */
	private final static Map<Integer, String>	CREATOR_TYPE_TO_EXT		= new HashMap<Integer, String>();

	static
	{
		// Both maps are filled only on Mac, the one platform where getFileType consults them.
		if (Platform.getOS().equals(Platform.OS_MACOSX))
		{
			CREATOR_TYPE_TO_EXT.put(NativeFileUtils.stringCodeToInt("ART5"), "ai");
			CREATOR_TYPE_TO_EXT.put(NativeFileUtils.stringCodeToInt("8BIM"), "psd");
			CREATOR_TYPE_TO_EXT.put(NativeFileUtils.stringCodeToInt("SWF2"), "swf");

			FILE_TYPE_TO_EXT.put(NativeFileUtils.stringCodeToInt("JPEG"), "jpeg");
			FILE_TYPE_TO_EXT.put(NativeFileUtils.stringCodeToInt("PNGf"), "png");
			FILE_TYPE_TO_EXT.put(NativeFileUtils.stringCodeToInt("PiNG"), "png");
			FILE_TYPE_TO_EXT.put(NativeFileUtils.stringCodeToInt("GIFf"), "gif");
			FILE_TYPE_TO_EXT.put(NativeFileUtils.stringCodeToInt("Mp3 "), "mp3");
			FILE_TYPE_TO_EXT.put(NativeFileUtils.stringCodeToInt("SWFL"), "swf");
			// Files whose type code is ".txt" are treated as FXG, so an extensionless text-typed
			// file is offered to the FXG importer.
			FILE_TYPE_TO_EXT.put(NativeFileUtils.stringCodeToInt(".txt"), "fxg");
			FILE_TYPE_TO_EXT.put(NativeFileUtils.stringCodeToInt("MFLV"), "flv");
		}
	}

	//  Returns the lower-case file extension, or on Mac the type derived from the file and creator
	//  type codes; null if the type can't be determined.
	public static String getFileType(File file)
	{
		// A real extension always wins and is lower-cased, so "Logo.PNG" gives "png" without
		// consulting the Mac codes.
		String ext = new Path(file.getPath()).getFileExtension();
		if (ext != null)
		{
			return ext.toLowerCase();
		}
		else if (Platform.getOS().equals(Platform.OS_MACOSX))
		{
			try
			{
				int fileType = NativeFileUtils.getFileType(file.getAbsolutePath());
				int creatorType = NativeFileUtils.getCreatorType(file.getAbsolutePath());

				// The file type code is checked before the creator code, so a known type decides
				// even when the creator code maps to something else. An unreadable metadata lookup
				// is logged and gives null.
				if (FILE_TYPE_TO_EXT.containsKey(fileType))
				{
					return FILE_TYPE_TO_EXT.get(fileType);
				}
				else if (CREATOR_TYPE_TO_EXT.containsKey(creatorType))
				{
					return CREATOR_TYPE_TO_EXT.get(creatorType);
				}
				else
				{
					return null;
				}
			}
			catch (IOException e)
			{
				GlobalLog.log("Error getting file metadata", e);
				return null;
			}
		}
		else
		{
			return null;
		}
	}
}
