/*
 * Sends the selected design content out as an FXG file for editing in an external program, then
 * merges the edited FXG back into the project's MXML models. checkExportList vets the selection
 * for a target; doExport calls setupExporter, which opens an undo transaction, creates a temporary
 * folder and picks artwork or skin mode, then writes the FXG file and its bitmaps. reimport
 * imports the edited file into a temporary MXML file and matches imported items to the originals
 * by round trip id, updating, inserting or deleting them; geometry changes and proxies are
 * resolved afterwards. cancelReimport instead closes the transaction and undoes edits made during
 * export. The export list, exporter, temporary paths and per-run maps live in fields, so doExport
 * must run before reimport or cancelReimport.
 */
package com.adobe.thermo.externaledit;

import com.adobe.flexbuilder.codemodel.common.IMXMLConstants;
import com.adobe.flexbuilder.designmodel.DesignModelManager;
import com.adobe.flexbuilder.designmodel.DesignModelSelection;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.IProperty;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.DataBindingUtils;
import com.adobe.flexbuilder.mxmlmodel.IArray;
import com.adobe.flexbuilder.mxmlmodel.IBaseComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IContentHolder;
import com.adobe.flexbuilder.mxmlmodel.IDesignLayer;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstanceHolder;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.IMixedContentHost;
import com.adobe.flexbuilder.mxmlmodel.IPrivateAttribute;
import com.adobe.flexbuilder.mxmlmodel.IPropertyHolderPrivate;
import com.adobe.flexbuilder.mxmlmodel.IState;
import com.adobe.flexbuilder.mxmlmodel.ITag;
import com.adobe.flexbuilder.mxmlmodel.ModelCompare;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.project.FlexProjectManager;
import com.adobe.flexbuilder.util.Pair;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.designitems.surface.Commander;
import com.adobe.flexide.designitems.utils.FloatPoint;
import com.adobe.flexide.editorcore.dvswfbuilder.EmbedDirective;
import com.adobe.flexide.fcproject.FCConstraintChecker;
import com.adobe.flexide.fcproject.FCFilenames;
import com.adobe.flexide.fcproject.FCGeometryPropertyManager;
import com.adobe.flexide.fonts.IFontResolveHandler;
import com.adobe.flexide.mxml.core.utils.FileUtils;
import com.adobe.thermo.UI;
import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.artboard.ArtBoardRichTextEditor;
import com.adobe.thermo.batching.EditBatchingManager;
import com.adobe.thermo.core.desdev.PartialCompatibilityManager;
import com.adobe.thermo.core.fonts.ThermoFontManager;
import com.adobe.thermo.core.fxp.FXPSaveManager;
import com.adobe.thermo.core.importrepair.ImportRepairToken;
import com.adobe.thermo.core.workspace.DesignVisibility;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.datacollections.DataCollectionsManager;
import com.adobe.thermo.exportfxg.FXGExporter;
import com.adobe.thermo.fxg.FXGUtils;
import com.adobe.thermo.fxg.NormalizationUtils;
import com.adobe.thermo.geometry.DynamicDataManager;
import com.adobe.thermo.geometry.GeometryBatch;
import com.adobe.thermo.geometry.GeometryHelperCache;
import com.adobe.thermo.geometry.GeometryManager;
import com.adobe.thermo.geometry.IGeometryHelper;
import com.adobe.thermo.geometry.Transform;
import com.adobe.thermo.importfxg.FXGImportFolders;
import com.adobe.thermo.importfxg.FXGImporter;
import com.adobe.thermo.importfxg.FXGTags;
import com.adobe.thermo.importnativeartwork.importer.ImageUtils;
import com.adobe.thermo.importnativeartwork.importer.ImportAsset;
import com.adobe.thermo.importnativeartwork.importer.ImportFontHandler;
import com.adobe.thermo.importnativeartwork.importer.ImportManager;
import com.adobe.thermo.importnativeartwork.ui.ImportArtworkMessages;
import com.adobe.thermo.importnativeartwork.ui.ImportIssuesDialog;
import com.adobe.thermo.modelmanipulation.ProjectFixer;
import com.adobe.thermo.modelmanipulation.SkinHelper;
import com.adobe.thermo.modelmanipulation.editconflictmanager.EditConflictManager;
import com.adobe.thermo.modelmanipulation.editconflictmanager.StructuralEditApprover;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.thumbnails.ThumbnailModel;
import com.adobe.thermo.undo.ThermoUndoFileAndDocManager;
import com.adobe.thermo.undo.ThermoUndoSystem;
import com.adobe.thermo.utils.FolderCreationResults;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;

/**
 * The static members (checkExportList, the isItem... predicates, getPrivateAttribute) work from
 * the current model alone and need no instance; the instance methods share the fields declared
 * further down.
 */
public class Reimporter
{
	public static String Adobe_patent_B915 = "AdobePatentID=\"B915\"";

    /**
     * Chooses the FXGExporter export mode through getExportModeForTarget, and in updateItem and
     * cleanupImageProperties decides whether the PHOTOSHOP_CS5 property rules apply.
     */
    private Target target;
	private String fxgFilename;
	/**
	 * Set by setupExporter from the current model; the first item's model is the one merged into,
	 * and the first and last items anchor insertExtraContent.
	 */
	private List<? extends IMXMLItem> exportList;
    /**
     * Created in doReimport for each reimport; the final cleanup there reads its list of created
     * image files even after a failed import.
     */
    private FXGImporter importer;
	/**
	 * Created in setupExporter; besides writing the FXG it is queried during reimport
	 * (findRoundTripId, findItem, getModelForClass) to map round trip ids and class names back to
	 * original items and models.
	 */
	private FXGExporter exporter;

	public static enum Target
	{
		ILLUSTRATOR_CS4,
		ILLUSTRATOR_CS5_BT,
		PHOTOSHOP_CS5
	}

	/**
	 * Returns the MXML model currently shown in the UI; checkExportList reports an empty selection
	 * when this is null, while the instance methods dereference it directly.
	 */
	private static IMXMLModel getModel()
	{
		return UIModel.getInstance().getCurrentMXMLModel();
	}

	public Reimporter(Target target)
	{
		this.target = target;
	}

	/**
	 * Lists the items the exporter would send for this instance's target, without touching any
	 * exporter state.
	 */
	public List<IInstance> determineExportList(IStatefulMXMLModel model)
	{
		return FXGExporter.determineExportList(getExportModeForTarget(target), model);
	}

	/**
	 * Prepares the exporter and export list, then writes the FXG file and its bitmaps into the
	 * temporary folder. Returns false when setupExporter rejects the selection or writing fails,
	 * true once the FXG file has been written.
	 */
	public boolean doExport()
	{
		// saveForBuild runs first, even when setupExporter then refuses the selection.
		WorkspaceManager.getInstance().saveForBuild();

		boolean canExport = setupExporter();

		if (!canExport)
		{
			return false;
		}

		// export it
		IMXMLModel model = getModel();
		IProject project = model.getContext().getProject();
		// Example: a project displayed as MyProj gives MyProj.fxg inside the temporary folder; the
		// full path stays in fxgFilename for doReimport to read back.
		IPath currentProjectDisplayPath = new Path(FXPSaveManager.getInstance().getCurrentProjectDisplayName());
		fxgFilename = currentProjectDisplayPath.addFileExtension("fxg").toString();
		fxgFilename = tmpFolderPath.append(fxgFilename).toString();

		// Bitmaps go to an assets subfolder of the same temporary folder; mkdirs creates any
		// missing parents and its result is not checked.
		IPath bitmapOutputFolder = tmpFolderPath.append(assetsDirName);
		File assetsDir = new File(bitmapOutputFolder.toString());
		assetsDir.mkdirs();

        // The export runs inside an edit batch that the finally block closes, and the exporter is
        // disposed there on every exit, including the early returns from both catch blocks.
        EditBatchingManager.getInstance().editBatchBegin();
        try {
            FXGExporter.ExportMode mode = getExportModeForTarget(target);
            // The temporary bitmap folder and the project's assets folder are both passed to the
            // exporter; the returned FXG text is then written out as the file.
            String fxgContent = exporter.exportList(model, exportList, mode, true, null, bitmapOutputFolder, ImportAsset.getAssetsFolder(project));
            FileUtils.writeStringToFile(fxgContent, new Path(fxgFilename));
        } catch(IOException ex) {
            GlobalLog.log("Reimporter.doExport(): Couldn't export FXG file for roundtrip", ex);
            return false;
        } catch (Exception ex) {
            GlobalLog.log("Reimporter.doExport(): Export failed", ex);
            return false;
        } finally {
            exporter.dispose();
            EditBatchingManager.getInstance().editBatchEnd();
        }

        return true;
	}

	/**
	 * Maps each target one to one onto its roundtrip export mode; any other value trips the
	 * assertion and yields null.
	 */
	private static FXGExporter.ExportMode getExportModeForTarget(Target target)
	{
		switch (target) {
			case ILLUSTRATOR_CS4:
				return FXGExporter.ExportMode.ROUNDTRIP_TO_ILLUSTRATOR_CS4;
			case ILLUSTRATOR_CS5_BT:
				return FXGExporter.ExportMode.ROUNDTRIP_TO_ILLUSTRATOR_CS5;
			case PHOTOSHOP_CS5:
				return FXGExporter.ExportMode.ROUNDTRIP_TO_PHOTOSHOP_CS5;
            default:
                assert false;
				return null;
		}
	}

	/**
	 * Returns null when the current selection can round trip to the target, otherwise a reason
	 * with an optional detail; a missing model and an empty export list both count as an empty
	 * selection.
	 */
	public static IllegalSelectionInfo checkExportList(Target target)
	{
		IMXMLModel model = getModel();
		if (model == null) {
			return new IllegalSelectionInfo(IllegalSelectionInfo.Reason.REASON_EMPTY_SELECTION);
		}

		List<? extends IMXMLItem> list = FXGExporter.determineExportList(getExportModeForTarget(target), model);
		if ((list == null) || list.isEmpty()) {
			return new IllegalSelectionInfo(IllegalSelectionInfo.Reason.REASON_EMPTY_SELECTION);
		}

		// Each target family has its own check: checkSelectionForIllustrator looks only at
		// single-item lists, checkSelectionForPhotoshop at every instance below each item.
		if (isIllustratorRoundtrip(target)) {
			return checkSelectionForIllustrator(list);
		} else if (isPhotoshopRoundtrip(target)) {
			return checkSelectionForPhotoshop(list);
		} else {
            assert false;
			return new IllegalSelectionInfo(IllegalSelectionInfo.Reason.REASON_INTERNAL_ERROR);
		}
	}

	/**
	 * Only a single-item list can fail here: that item must be a roundtrippable component or
	 * graphic, and the failure reports its tag name. Lists of two or more items pass unchecked.
	 */
	private static IllegalSelectionInfo checkSelectionForIllustrator(List<? extends IMXMLItem> list)
	{
		if (list.size() == 1) {
			IMXMLItem item = list.get(0);
			if (!isItemRoundtrippableComponent(item) && !isItemRoundtrippableGraphic(item)) {
				return new IllegalSelectionInfo(IllegalSelectionInfo.Reason.REASON_DISALLOWED_TYPE, item.getName().getName());
			}
		}
		return null;
	}

    // Dynamic data collection items are not allowed to round trip
    private static boolean isSpecialItem(IMXMLItem item)
    {
        return DataCollectionsManager.getInstance().isDynamic(item);
    }

    /**
     * One visitor is shared across all items; visiting an item returns false at the first instance
     * the visitor rejects, and the reason it recorded is returned at once, so later items are not
     * checked.
     */
    private static IllegalSelectionInfo checkSelectionForPhotoshop(List<? extends IMXMLItem> list)
	{
        PhotoshopSelectionCheckVisitor visitor = new PhotoshopSelectionCheckVisitor();
        for (IMXMLItem item : list) {
            if (!ModelUtils.visitInstances((IInstance)item, visitor)) {
                return visitor.illegalSelectionInfo;
            }
        }
        return null;
    }

	/**
	 * Describes why a selection can't round trip; info carries the offending tag or property name
	 * where one applies and is null otherwise.
	 */
	public static class IllegalSelectionInfo
	{
		public static enum Reason
		{
			REASON_INTERNAL_ERROR,
			REASON_EMPTY_SELECTION,
			REASON_MULTIPLE_SELECTION,
			REASON_DISALLOWED_TYPE,
            REASON_DISALLOWED_PROPERTY,
            REASON_IS_SPECIAL
		}
		public Reason reason;
		public String info;

		public IllegalSelectionInfo(Reason reason, String info)
		{
			this.reason = reason;
			this.info = info;
		}

		public IllegalSelectionInfo(Reason reason)
		{
			this(reason, null);
		}
	}

	public static boolean isPhotoshopRoundtrip(Target target)
	{
		return target == Target.PHOTOSHOP_CS5;
	}

	public static boolean isIllustratorRoundtrip(Target target)
	{
		return target == Target.ILLUSTRATOR_CS4 || target == Target.ILLUSTRATOR_CS5_BT;
	}

	/**
	 * Accepts an item that is an instance of one of ROUNDTRIPPABLE_COMPONENTS, whose skin source
	 * is available, and whose definition the partial compatibility manager does not report as
	 * incompatible; all three must hold for the same entry.
	 */
	public static boolean isItemRoundtrippableComponent(IMXMLItem item)
	{
		SkinHelper skinHelper = new SkinHelper();
        for (String componentType : ROUNDTRIPPABLE_COMPONENTS) {
            if ((item.isInstanceOf(componentType)) &&
                skinHelper.skinSourceIsAvailable((IComponentInstance)item) &&
                (WorkspaceManager.getInstance().getCurrentPartialCompatibilityManager().isDefinitionCompatible((IComponentInstance)item) !=
                    PartialCompatibilityManager.IsCompatibleResult.INCOMPATIBLE)) {
                    return true;
            }
        }
		return false;
	}

	/**
	 * Strokes, FXG-compatible images and text, and plain Groups without a managed layout count as
	 * graphics that can round trip.
	 */
	public static boolean isItemRoundtrippableGraphic(IMXMLItem item)
	{
		return (item.isInstanceOf("spark.primitives.supportClasses.StrokedElement") ||
			   FXGUtils.isFXGCompatibleImageItem(item) ||
               FXGUtils.isFXGCompatibleTextItem(item) ||
               isItemRoundtrippableGroup(item));
	}

	/**
	 * getAsClass is compared for string equality with spark.components.Group, so only that exact
	 * class name passes, and a managed layout then rules it out.
	 */
	private static boolean isItemRoundtrippableGroup(IMXMLItem item)
	{
		if ((item instanceof IComponentInstance) == false) {
			return false;
		}

		IComponentInstance iciItem = (IComponentInstance)item;

		// Only plain Groups can round trip
		if (!iciItem.getAsClass().equals("spark.components.Group")) {
			return false;
		}

		// Groups with a managed layout can't round trip
		if (FCConstraintChecker.hasManagedLayout(iciItem)) {
			return false;
		}

		return true;
	}

	/**
	 * Per round trip id: a byte snapshot of the original base item, taken when the id is first
	 * seen in the imported content, and the proxy items later found in the merged model.
	 */
	private static class ProxyInfo
	{
		public Object originalBaseItemBytes;
		public List<IBaseMXMLItem> unmergedProxies;

        public ProxyInfo()
        {
            originalBaseItemBytes = null;
            unmergedProxies = null;
        }
	}

	/**
	 * Name of the bitmap subfolder created under the temporary folder in doExport.
	 */
	private static final String assetsDirName = "assets";

	/**
	 * Returns true with roundTripMode and exportedFile set when the selection can round trip,
	 * false otherwise. The undo transaction opened here is closed by doReimport or cancelReimport,
	 * not by this method.
	 */
	public boolean setupExporter()
	{
        // Everything done for this round trip, including edits made while exporting, goes into one undo transaction
        ThermoUndoSystem.getInstance().beginUndoTransactionWithoutEditBatching("Launch and Edit");

		// Step 1: Create a tmp folder for the work we're about to do
		tmpFolderPath = FileUtils.createTempFolder("catalystRoundtrip");

        // Make sure we get cleaned up
        IProject project = getModel().getContext().getProject();
        // The temporary folder is handed to TempFileCleaner for removal when the project closes.
        TempFileCleaner.getInstance().cleanupOnProjectClose(project, tmpFolderPath);

		// A single skinnable component going to Illustrator round trips its skin; otherwise the
		// exported graphics, groups, text and images round trip as artwork.
		exporter = new FXGExporter();

		// The list is computed from the current model for this target, and item 0 is read
		// unconditionally, so this path expects a non-empty list such as one checkExportList
		// accepted.
		exportList = FXGExporter.determineExportList(getExportModeForTarget(target), getModel());
		IMXMLItem item = exportList.get(0);

        // Skin mode applies only to an ILLUSTRATOR_* target with exactly one item that is a
        // SkinnableComponent; anything else goes straight to the artwork check below.
        if (isIllustratorRoundtrip(target) && (exportList.size()==1) && item.isInstanceOf("spark.components.supportClasses.SkinnableComponent")) {
            // If there is no skinClass property set, make sure a skin exists in the project
            if (item.getChildProperty("skinClass") == null) {
                // The skin creation and the width/height clearing run in their own edit batch
                // inside the open undo transaction, which is what lets cancelReimport undo them
                // through didEditOnExport.
                EditBatchingManager.getInstance().editBatchBegin();
                try {
                    SkinHelper skinHelper = new SkinHelper();
                    IComponentInstance instance = (IComponentInstance)item;
                    skinHelper.ensureSkinSourceExistsInProject(instance);
                    // Wireframe controls often have a width/height set; clear those out.
                    IComponentInstance componentInstance = (IComponentInstance)item;
                    // Setting null in all states clears the explicit size; a ModelEditException is
                    // logged and the round trip continues.
                    try /* Failure here shouldn't really kill the round trip, so catch exceptions */ {
                        componentInstance.setPropertyInAllStates("width", (String)null);
                        componentInstance.setPropertyInAllStates("height", (String)null);
                    } catch (ModelEditException e) {
                        GlobalLog.log("Reimporter.setupExporter(): couldn't clear width/height from wireframe component instance", e);
                    }
                    // Remember the edit so cancelReimport() can undo it
                    didEditOnExport = true;
                } finally {
                    EditBatchingManager.getInstance().editBatchEnd();
                }
            }
            // skinClass is read again after the skin step; a non-empty string value selects skin
            // mode with the skin class's definition file as exportedFile, and setupExporter fails
            // if the exporter can't load a model for that class.
            Object skinClassObj = ((IComponentInstance)item).getPropertyValue("skinClass");
            if ((skinClassObj != null) && (skinClassObj instanceof String) && (((String)skinClassObj).length() > 0)) {
                String className = (String)skinClassObj;
                exportedFile = ModelUtils.getDefinitionFile(getModel().getContext(), className);
			    IMXMLModel model = exporter.getModelForClass(className, item.getModel().getContext());
			    if (model == null) {
				    return false;
			    }
			    roundTripMode = RoundTripMode.skin;
                return true;
            }
	    }

		// Artwork mode: two or more items always qualify, while a single item must be a graphic
		// element, Group, FXG text or FXG image. A skinnable component whose skinClass stayed
		// empty also ends up here.
		if (exportList.size() <= 1 &&
			!item.isInstanceOf("spark.primitives.supportClasses.GraphicElement") &&
			!item.isInstanceOf("spark.components.Group") &&
			!FXGUtils.isFXGCompatibleTextItem(item) &&
			!FXGUtils.isFXGCompatibleImageItem(item)) {
			return false;
		}

		// In artwork mode the temporary MXML file is created beside the current document's own
		// file.
		exportedFile = getModel().getTextProvider().getFile();
		roundTripMode = RoundTripMode.artwork;
		return true;
	}

	/**
	 * Wraps doReimport with the static geometry flag set and the dynamic data active-instance list
	 * cleared; the finally block restores both even if doReimport throws.
	 */
	public void reimport()
	{
		// Nested reimports are not expected
        assert !GeometryManager.alwaysAddWidthHeightWhenStrippingConstraints;

        // The flag is static, so it is true only for the duration of doReimport, and the assertion
        // above rejects a reimport started while another is running.
        GeometryManager.alwaysAddWidthHeightWhenStrippingConstraints = true;

		DynamicDataManager.clearActiveInstances();
		try {
			doReimport();
		} finally {
			GeometryManager.alwaysAddWidthHeightWhenStrippingConstraints = false;
			DynamicDataManager.clearActiveInstances();
		}
	}

	/**
	 * Closes the undo transaction opened by setupExporter without importing. If the export edited
	 * the model, that edit is undone, and dispose with only the redo flag set clears the redo
	 * history so the cancelled edit can't be redone.
	 */
	public void cancelReimport()
	{
		ThermoUndoSystem.getInstance().endUndoTransaction();
        if (didEditOnExport) {
            IUndoContext context = ThermoUndoSystem.getContext();
            assert ThermoUndoSystem.getInstance().getHistory().canUndo(context);

            try {
                ThermoUndoSystem.getInstance().getHistory().undo(context, null, null);
                ThermoUndoSystem.getInstance().getHistory().dispose(context, false, true, false);
            } catch (ExecutionException ex) {
                GlobalLog.log("Reimporter.cancelReimport(): couldn't undo pre-import edits", ex);
            }
        }
	}


	// ------- PRIVATE -------
	private static String[] ROUNDTRIPPABLE_COMPONENTS =
	{
        "spark.components.Button",
        "spark.components.CheckBox",
        "spark.components.supportClasses.ScrollBarBase",
        "spark.components.supportClasses.SliderBase",
        "spark.components.RadioButton",
        "spark.components.ToggleButton",
        "spark.components.TextInput",
	};

	/**
	 * Order matters: propertyAppliesBefore treats an earlier entry as applying before a later one,
	 * so mask comes before filters and filters before blendMode.
	 */
	private static String[] ORDER_SENSITIVE_PROPERTIES =
	{
		"mask",
		"filters",
		"blendMode",
	};

	/**
	 * isProbablySpuriousGroup tolerates these on a Group, and mergeSpuriousGroupProperties moves
	 * them from a stripped wrapper onto the item it wrapped.
	 */
	private static final String[] PROPERTIES_CAUSING_EXTRA_GROUP =
	{
		"mask",
		"filters",
	};

	/**
	 * Copied from a wrapper only when its mask was merged, and copied even when the wrapper's
	 * value is null.
	 */
	private static final String[] SPURIOUS_GROUP_MASK_ATTRIBUTES_TO_MERGE =
	{
		"maskType",
		"luminosityClip",
		"luminosityInvert"
	};

	/**
	 * Copied from a wrapper onto the wrapped item whenever the wrapper sets them.
	 */
	private static final String[] SPURIOUS_GROUP_OTHER_ATTRIBUTES_TO_MERGE =
	{
		"blendMode",
		"alpha",
		"visible",
	};

	/**
	 * The only properties taken from a proxy: processProxyMap copies them onto the original item,
	 * and updateItem ignores any other property on a proxy.
	 */
	private static final String[] PROXY_PROPERTIES =
	{
		"x",
		"y",
		"scaleX",
		"scaleY",
		"rotation",
		"matrix",
	};

	/**
	 * Temporary folder created by setupExporter; holds the FXG file and its assets subfolder.
	 */
	private IPath tmpFolderPath;
    /**
     * Stays none until setupExporter picks artwork or skin; doReimport dispatches on it.
     */
    private RoundTripMode roundTripMode = RoundTripMode.none;
    /**
     * Nesting depth of reimportSkin calls, raised on entry and lowered once that skin is merged.
     */
    private int skinDepth;
    /**
     * Geometry batches begun by doReimport(list, list) and reimportSkin are left open and
     * collected here; doReimport ends them after all items, images and deferred transforms are
     * handled. The second element is the skinned original, or null for the outer model.
     */
    private List<Pair<GeometryBatch, IComponentInstance>> geometryBatchesInProgress;
    /**
     * Temporary MXML file beside exportedFile that the FXG is imported into; image paths are
     * resolved against it, and it is deleted before and after each reimport.
     */
    private IFile importedMXMLFile;
	/**
	 * Maps an imported image source path to the source string now set on an original item, so a
	 * second item using the same new image points at the already moved file instead of moving it
	 * again.
	 */
	private Map<String, String> imagesAlreadyCopied;
    /**
     * Set in setupExporter when the export edited the model; cancelReimport reads it to decide
     * whether to undo.
     */
    private boolean didEditOnExport = false;
	/**
	 * Base items of newly inserted image items, collected by NewItemPostProcessor;
	 * updateImageSources rewrites their source after all updates.
	 */
	private List<IBaseMXMLItem> imagesToUpdate;
	/**
	 * Message keys gathered from the import and normalization steps, shown by showWarnings.
	 */
	private Set<String> warningKeys;
    /**
     * The inverse of the current root's transform relative to main; concatenated with an item's
     * main-relative transform it yields a root-relative one. reimportSkin swaps in a value for the
     * skin model and restores this one afterwards.
     */
    private Transform transformFromCurrentRootToMain = null;
	/**
	 * Geometry helper cache for one reimport, disposed in doReimport's finally block.
	 */
	private GeometryHelperCache geometryHelperCache;
    /**
     * Transforms computed for top-level items, applied by processDeferredGeometryUpdates once
     * property edits settle; reimportSkin gives each skin pass its own list and restores the outer
     * one afterwards.
     */
    private List<GeometryUpdate> deferredGeometryUpdates;
	/**
	 * Constrained items whose x, y or rotation changed; each deferred update removes its item, and
	 * doReimport asserts the set is empty afterwards.
	 */
	private Set<IComponentInstance> needsNewTransform;
	/**
	 * Items whose geometry was set through the geometry helper or by a deferred transform.
	 */
	private Set<IComponentInstance> needsFixup;
	/**
	 * Models edited by property updates; their geometry helpers are waited on before deferred
	 * transforms are applied.
	 */
	private Set<IMXMLModel> modelsNeedingRefresh;

    /**
     * File beside which the temporary MXML is created: the current document in artwork mode, the
     * skin class's definition file in skin mode.
     */
    private IFile exportedFile;

    /**
     * component has no handler in doReimport and trips its assertion.
     */
    private enum RoundTripMode
    {
        none,
        artwork,
        skin,
        component,
    }

	/**
	 * Imports the edited FXG, merges it into the originals and cleans up; failures inside are
	 * logged rather than thrown. The outer finally closes the edit batch and the undo transaction
	 * opened by setupExporter on every path, including the early return when the font handler
	 * can't be created.
	 */
	private void doReimport()
	{
        ImportFontHandler fontHandler = null;
		IProject project = getModel().getContext().getProject();
		List<String> missingImages = null;
		warningKeys = new HashSet<String>();
		ImportRepairToken importRepairToken = new ImportRepairToken();
        EditBatchingManager.getInstance().editBatchBegin();
        try {
            // import the resulting file back next to the edited file
            importedMXMLFile = exportedFile.getParent().getFile(new Path("reimportTemp.mxml"));

            // A leftover file from an earlier run is removed first; a failure is logged and the
            // import goes ahead.
            try {
                importedMXMLFile.delete(true, null);
            } catch (CoreException e) {
                GlobalLog.log("Reimporter.reimport(): couldn't delete previous temporary import file", e);
                e.printStackTrace();
            }

            // UI updates are held for the whole import and merge and released in the matching
            // finally block.
            UI.holdUpdates();
            try {
                // The temporary MXML file is handed to the importer as an undo exclusion.
                ArrayList<IFile> excludeFromUndo = new ArrayList<IFile>();

                excludeFromUndo.add(importedMXMLFile);

				 // New assets folders
				FolderCreationResults frRoot =
					ImportAsset.getAssetsFolder2(project, ImportAsset.AssetType.ROOT);
				FolderCreationResults frImage =
					ImportAsset.getAssetsFolder2(project, ImportAsset.AssetType.IMAGE);
				FolderCreationResults frGraphic =
					ImportAsset.getAssetsFolder2(project, ImportAsset.AssetType.GRAPHIC);
				// Asset folders for root, images and graphics are obtained, created as needed, and
				// passed together to the importer.
				FXGImportFolders importFolders = new FXGImportFolders(frRoot, frImage, frGraphic);

               try {
                    fontHandler = new ImportFontHandler(project);
                } catch(Exception ex) {
                    GlobalLog.log("Reimporter.reimport(): couldn't create font handler", ex);
                    return;
                }

                importer = new FXGImporter(new Path(fxgFilename), importedMXMLFile.getFullPath(), importFolders);
                importer.setUndoExclusions(excludeFromUndo);
                importer.setFontHandler(fontHandler);

                // Imports the whole FXG file into the temporary MXML file as a Group, normalizing
                // symbols only and using the application width from ImportManager.
                FXGImporter.ImportResult result = importer.importFXG(null, "spark.components.Group", FXGImporter.NormalizeOption.NormalizeSymbolsOnly, false, null, FXGImporter.FileUndoOption.NonImageFileUndo, true, true, true, true, ImportManager.getAppWidth());
                IStatus status = result.status;
                // Only a successful import starts the merge; every per-run collection is created
                // fresh here, so state from an earlier reimport on this instance does not carry
                // over.
                if (status.isOK()) {
                    warningKeys.addAll(result.warningKeys);
                    missingImages = result.missingImages;
                    geometryBatchesInProgress = new ArrayList<Pair<GeometryBatch, IComponentInstance>>();
                    imagesAlreadyCopied = new HashMap<String, String>();
					imagesToUpdate = new ArrayList<IBaseMXMLItem>();
					geometryHelperCache = new GeometryHelperCache();
					deferredGeometryUpdates = new ArrayList<GeometryUpdate>();
                    needsNewTransform = new HashSet<IComponentInstance>();
					needsFixup = new HashSet<IComponentInstance>();
					modelsNeedingRefresh = new HashSet<IMXMLModel>();
                    // Taken from the outer model's root so imported transforms can later be
                    // expressed relative to that root.
                    transformFromCurrentRootToMain = Transform
                        .getTransformRelativeToMain(
                            (IComponentInstance)exportList.get(0).getModel().getRoot(),
                            geometryHelperCache)
                        .invert();
                    IInstanceHolder importedContent = null;
                    try {
                        // The temporary file is opened as a private design model and wrapped as a
                        // stateful model for the merge.
                        IDesignModel dModel = DesignModelManager.getPrivateMXMLModel(importedMXMLFile);
                        IStatefulMXMLModel importedMXMLModel = StatefulMXMLModelFactory.getStatefulModel(dModel);
                        // In artwork mode the export root's group element properties are moved
                        // down before normalization runs.
                        if (roundTripMode == RoundTripMode.artwork) {
                            importedContent = findImportedContent(importedMXMLModel);
                            if (importedContent != null) {
                                fixupRootProperties(importedContent);
                            }
                        }
                        Collection<String> warnings = NormalizationUtils.normalizeModel(
                            importedMXMLModel,
                            false,
                            null,
                            null,
                            false);
                        warningKeys.addAll(warnings);
                        // The export root is looked up again after normalization instead of
                        // reusing the earlier reference.
                        importedContent = findImportedContent(importedMXMLModel);
						// Imported top-level items other than the export root are placed around
						// the original items before the per-item merge.
						insertExtraContent(importedMXMLModel,
										   (IMXMLItem)importedContent,
										   exportList.get(0),
										   exportList.get(exportList.size() - 1));
                        switch (roundTripMode) {
                        case artwork:
                            // Artwork merges the export root's children against the whole export
                            // list; with no export root the new list is empty, so every original
                            // with a round trip id is deleted except assigned text parts.
                            doReimport(importedContent == null ? new ArrayList<IMXMLItem>() : getInstanceHolderContents(importedContent), exportList);
                            break;
                        case skin:
                            {
                                // Skin mode passes the export root itself as the single new item,
                                // so reimportCollection reaches updateSkin for the skinnable
                                // original.
                                List<IMXMLItem> items = new ArrayList<IMXMLItem>();
                                if (importedContent != null) {
                                    items.add((IMXMLItem)importedContent);
                                }
                                doReimport(items, exportList);
                                break;
                            }
                        case component:
                            assert false;
                            break;
                        default:
                            break;
                        }
                        // Runs after all merges so items inserted at any point get the sources
                        // recorded when image files were moved.
                        updateImageSources();

						// Applies the outer list of deferred transforms; each skin applied its own
						// inside reimportSkin.
						processDeferredGeometryUpdates();
						assert needsNewTransform.size() == 0;
			            // Finish up all the geometry batches
                        IMXMLModel outerModel = exportList.get(0).getModel();
						// Finishes each batch left open by doReimport(list, list) or reimportSkin,
						// in the order they were started.
						for (Pair<GeometryBatch, IComponentInstance> batchPair : geometryBatchesInProgress) {
                            IComponentInstance originalInstance = batchPair.getRight();
							GeometryBatch geometryBatch = batchPair.getLeft();
							IStatefulMXMLModel model = geometryBatch.getModel();
							IGeometryHelper gh = null;
							// States are read from the base root; a skin model with states is
							// normalized state by state, any other model in its current state
							// only.
							IBaseComponentInstance baseRoot = (IBaseComponentInstance)StatefulMXMLModelFactory.getBaseItem(model.getRoot());
							List<IState> states = baseRoot.getStates();

                            // Normalize the groups in every state of a stateful skin model
                            if (model != outerModel &&
                                states != null && states.size() != 0) {
                                // After each viewed-state change the helper is waited on, so
                                // normalization sees that state's geometry.
                                gh = geometryHelperCache.getGeometryHelper(model, true);

								for (IState state : states) {
									((IStatefulComponentInstance)model.getRoot()).setViewedState(state.getStateName());
									gh.waitForUpdateComplete();
                                    gh.normalizeGroupsInCurrentState();
								}
							} else {
								gh = geometryHelperCache.getGeometryHelper(model);
                                gh.normalizeGroupsInCurrentState();
							}

							try {
								baseRoot.getModel().beginEditBatch();
								// Redundant per-state property values are coalesced inside an edit
								// batch on the base model.
								baseRoot.coalesceRedundantProperties(true);
							} finally {
								baseRoot.getModel().endEditBatch();
							}

                            if (model != outerModel) {
                                // Align the content to the origin and offset the instances to compensate
                                FloatPoint alignmentOffset = GeometryManager.alignContentToOrigin(model.getBaseModel(), null);
                                // Example: if aligning the skin content to the origin reports an
                                // offset of (4, -2), offsetInstances is called with (4, -2) and
                                // the model's host component class; an offset of (0, 0) skips that
                                // call.
                                if ((alignmentOffset.x != 0) ||
                                    (alignmentOffset.y != 0)) {
                                    GeometryManager.offsetInstances(model, ModelUtils.getHostComponentClass(model), alignmentOffset.x, alignmentOffset.y, geometryHelperCache);
                                }
                            }
							// Groups were normalized above, so the batch ends without normalizing
							// again but with component bounds fixed.
							geometryBatch.end(GeometryBatch.NormalizeGroups.no, GeometryBatch.FixComponentBounds.yes);

							// Each model is saved to disk, then the skinned original leaves the
							// dynamic data active list that reimportSkin added it to.
							DesignModelManager.saveDiskModel(model, true);
                            if (originalInstance != null) {
                                DynamicDataManager.removeActiveInstance(originalInstance);
                            }
                        }
                    } catch(Exception e) {
                        GlobalLog.log("Reimporter.reimport(): can't reimport file", e);
                        e.printStackTrace();
                    } finally {
						// The helper cache is disposed even when the merge throws, and font data
						// is written whenever a font handler exists.
						if (geometryHelperCache != null) {
							geometryHelperCache.dispose();
						}
                        if (fontHandler != null) {
                            try {
                                 writeFontData(project, fontHandler);
                            } catch(Exception ex) {
                                GlobalLog.log("Reimporter.reimport(): couldn't write out font map", ex);
                                return;
                            }
                        }
                    }
                } else {
                    GlobalLog.log("Reimporter.reimport(): failed to import FXG. Status: " + status);
                }
            } finally {
                UI.releaseUpdates();
            }
        } catch(CoreException e) {
            GlobalLog.log("Reimporter.reimport(): can't reimport file", e);
            e.printStackTrace();
        } finally {
			// Make the created image files undoable; delete a newly created images folder that stayed empty
			if (importer != null) {
				// Only image files that still exist are made undoable; the first one also makes a
				// newly created images folder undoable before its files are registered.
				FolderCreationResults results = importer.getNewImagesFolderInfo();
				boolean foundOneImageFile = false;
				Iterator list = importer.getImagesCreated().iterator();
				while (list.hasNext()) {
					IFile asNewFile = (IFile)list.next();
					if (!asNewFile.exists()) {
						continue;
					}
					if (!foundOneImageFile) {
						foundOneImageFile = true;
						if (results != null && results.wasCreated) {
							ThermoUndoFileAndDocManager.getInstance().makeFolderAdditionUndoable(results.folder);
						}
					}
					ThermoUndoFileAndDocManager.getInstance().makeFileAdditionUndoable(asNewFile);
				}

				// A newly created images folder that received no existing image is deleted, but
				// only when it has no members.
				if (!foundOneImageFile && (results != null) && results.wasCreated) {
					try {
						// The folder is expected to be empty; never delete it otherwise
						if (results.folder.members().length > 0) {
							assert false;
						} else {
							results.folder.delete(true, null);
						}
					} catch (CoreException e) {
						GlobalLog.log("Reimporter.reimport(): couldn't delete images folder that should have been empty", e);
					}
				}
			}

            // reimport undo transaction
            EditBatchingManager.getInstance().editBatchEnd();
			// Closes the undo transaction begun in setupExporter, so the export-time edits and the
			// whole merge undo as one step.
			ThermoUndoSystem.getInstance().endUndoTransaction();

			// Repairs run after the undo transaction has been closed.
			if (importRepairToken != null) {
				importRepairToken.repair();
			}

            // The temporary MXML file is removed whether or not the import succeeded.
            try {
                if (importedMXMLFile != null) {
                    importedMXMLFile.delete(true, null);
                }
            } catch (CoreException e1) {
                GlobalLog.log("Reimporter.reimport(): can't delete temp reimport file", e1);
                e1.printStackTrace();
            }

            // Let the thumbnail model catch up with the file changes made during the import
            ThumbnailModel.getInstance().onReimportFinished();

            // Warnings are shown only when the font handler exists, since the dialog lists its
            // missing and incompatible fonts.
            if (fontHandler != null) {
                showWarnings(warningKeys, fontHandler, missingImages);
            }
		}
	}

    /**
     * Flushes pending art board asset work, waits for each edited model's geometry helper, then
     * sets each deferred transform relative to its item's parent; each applied item leaves
     * needsNewTransform and joins needsFixup.
     */
    private void processDeferredGeometryUpdates() throws ModelEditException
    {
        ArtBoardPart currentPart = ArtBoardPart.getCurrentInstance();
        currentPart.flushAssetBatch();

		for (IMXMLModel model : modelsNeedingRefresh) {
			IGeometryHelper geometryHelper = geometryHelperCache.getGeometryHelper(model);
			geometryHelper.waitForUpdateComplete();
		}

        for (GeometryUpdate item : deferredGeometryUpdates) {
            Transform.setTransformRelativeToParent(item.item, item.transform, geometryHelperCache);
			needsFixup.add(item.item);
			needsNewTransform.remove(item.item);
        }
    }

	/**
	 * Writes the fonts gathered by the import handler when the project can host a font manager;
	 * IO, core and model errors are logged, not thrown.
	 */
	private void writeFontData(IProject project, IFontResolveHandler fontHandler)
	{
		try
		{
			if ((fontHandler != null) && (ThermoFontManager.canCreateFontManager(project)))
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
	 * Builds one message of up to four sections, in the order missing fonts, incompatible fonts,
	 * missing images, import warnings, and shows it in an issues dialog unless the skip-dialog
	 * test mode is on. Nothing is shown when all four are empty.
	 */
	private void showWarnings(Set<String> warningKeys, ImportFontHandler fontHandler, List<String> missingImages)
	{
		Collection<String> missingFonts = fontHandler.getMissingFonts();
		Collection<String> incompatibleFonts = fontHandler.getIncompatibleFonts();
		int missingFontCount = missingFonts.size();
		int incompatibleFontCount = incompatibleFonts.size();
		int missingImageCount = (missingImages == null) ? 0 : missingImages.size();

		if ((missingFontCount > 0) ||
		  (incompatibleFontCount > 0) ||
		  (missingImageCount > 0) ||
		  (warningKeys.size() > 0))
		{
			// Show an issues dialog
			String message, fontList, invalidFonts, importWarningList,  missingImageList;
			// Example: two missing fonts A and B give the header line, then "    A" and "    B" on
			// their own lines, then a blank line; a section with nothing to list stays an empty
			// string.
			message = fontList = new String();

			invalidFonts = new String();
			importWarningList = new String();
			missingImageList = new String();
			if ((missingFonts != null) && (missingFontCount > 0))
			{
				fontList = ImportArtworkMessages.getString("ImportArtwork.missingFonts") + "\n";
				for (String font : missingFonts)
				{
					fontList += "    " + font;
					fontList += "\n";
				}
				fontList += "\n";
			}

			if ((incompatibleFonts != null) && (incompatibleFontCount > 0))
			{
				invalidFonts = ImportArtworkMessages.getString("ImportArtwork.incompatibleFonts") + "\n";
				for (String font : incompatibleFonts)
				{
					invalidFonts += "    " + font;
					invalidFonts += "\n";
				}
				invalidFonts += "\n";
			}

			if ((missingImages != null) && (missingImageCount > 0))
			{
				missingImageList = ImportArtworkMessages.getString("ImportArtwork.missingImages") + "\n";
				for (String missingImage : missingImages)
				{
					missingImageList += "    " + missingImage;
					missingImageList += "\n";
				}
				missingImageList += "\n";
			}

			if ((warningKeys != null) && (warningKeys.size() > 0))
			{
				importWarningList = ImportArtworkMessages.getString("ImportArtwork.importWarnings") + "\n";
				for (String key : warningKeys)
				{
					// Warning keys are message keys, looked up to their text here.
					importWarningList += "    " + ImportArtworkMessages.getString(key);
					importWarningList += "\n";
				}
				importWarningList += "\n";
			}

			message = fontList + invalidFonts + missingImageList + importWarningList;

			// If the skipDialog test mode is enabled then don't show any dialogs.
			if (!ImportManager.isSkipDialogTestMode())
			{
				ImportIssuesDialog dialog = new ImportIssuesDialog(message);
				dialog.run(null);
			}
		}
	}

	/**
	 * Returns the instance holder marked with the exportRoot private attribute; if several are
	 * marked, the one visited last wins, and null means none.
	 */
	private IInstanceHolder findImportedContent(IMXMLModel model)
	{
		ImportedContentFinder finder = new ImportedContentFinder();
		model.visit(finder);
		if (finder.result != null) {
			return finder.result;
		}
		return null;
	}

	// Inserts the imported items that are not part of the round tripped content: items before the
	// imported content go before the first original item, items after it go after the last original item.
	private void insertExtraContent(IMXMLModel importedMXMLModel, IMXMLItem importedContent, IMXMLItem firstOrigItem, IMXMLItem lastOrigItem) throws ModelEditException, CoreException
    {
        // A nested export root is replaced by its top-level container, so it can be recognised
        // among the root's direct instances below.
        if ((importedContent != null) &&
            (importedContent.getParent() != importedMXMLModel.getRoot())) {
             importedContent = ModelUtils.getTopLevelContainer(importedContent);
        }
        // Insertion starts before the first original item. Example: root instances [A, export
        // root, B] put A before the first original and B after the last original; several items
        // before the export root keep their order because each one moves the position past itself.
        IDesignModel.IModelPosition ip = firstOrigItem.getPosition(0);
        IInstanceHolder containerHolder = (IInstanceHolder)importedMXMLModel.getRoot();
        List<? extends IInstance> instances = containerHolder.getInstances();
        for (IInstance instance : instances) {
            if ((instance instanceof IDesignLayer) || (instance instanceof IComponentInstance)) {
                if ("comment".equals(instance.getPrivateAttribute("http://ns.adobe.com/flashcatalyst/2009", "type"))) {
                    continue;
				}

                // Passing the export root switches the insertion point to just after the last
                // original item.
                if (instance == importedContent) {
                    ip = lastOrigItem.getPosition(1);
                } else {
                    // Inserted as top level, so each extra item also gets a deferred transform.
                    IMXMLItem insertedItem = insertImportedItem(instance, firstOrigItem.getModel(), ip, true);
                    ip = insertedItem.getPosition(1);
                }
            }
        }
    }

	/**
	 * Marks the imported export root with normalize=false, then moves its group element properties
	 * down: a single component child receives them directly, otherwise all children are wrapped in
	 * a new Group that receives them. With no content nothing moves; any exception is logged.
	 */
	private void fixupRootProperties(IInstanceHolder importedContentContainer)
    {
        try {
            if (importedContentContainer instanceof IContentHolder) {
                ((IContentHolder)importedContentContainer).setPrivateAttribute("http://ns.adobe.com/flashcatalyst/2009", "normalize", IMXMLConstants.FALSE);
                if (hasFXGGroupElementProperties((IContentHolder)importedContentContainer)) {
                    // Move the group element properties onto a single content item, or else onto a new Group
                    // wrapping the content.
                    IContentHolder containerInstance = (IContentHolder)importedContentContainer;
					List<? extends IMXMLItem> content = getInstanceHolderContents(containerInstance);

                    IContentHolder newContainerInstance;

                    if ((content.size() == 1) && (content.get(0) instanceof IComponentInstance)) {
                        IComponentInstance instance = (IComponentInstance)content.get(0);
                        moveFXGGroupElementProperties(instance, containerInstance);
                    } else if (content.size() > 0) {
                        // The new Group is created inside the container, so it is left out of the
                        // selection that is moved into it.
                        newContainerInstance = (IContentHolder)containerInstance.newInstance("spark.components.Group", null);
                        DesignModelSelection sel = new DesignModelSelection();
                        for (IInstance instance : containerInstance.getInstances()) {
                            if (instance != newContainerInstance) {
                                sel = sel.add(instance);
                            }
                        }
                        // The new Group's insertion position is prepared before the other children
                        // are moved into it.
                        newContainerInstance.makeInsertionPosition();
                        containerInstance.getModel().moveSelection(sel, null, newContainerInstance.getInsertionPosition(3));
                        moveFXGGroupElementProperties(newContainerInstance, containerInstance);
                    }
                }
            }
        } catch(Exception e) {
            GlobalLog.log("Reimporter.fixupRootProperties(): couldn't fixup imported content root properties", e);
        }
    }

    /**
     * True when any property of the item is an FXG group element property.
     */
    private boolean hasFXGGroupElementProperties(IComponentInstance item)
    {
        for (IProperty property : item.getProperties()) {
			String propertyName = property.getName().getName();
			if (FXGUtils.isGroupElementProperty(propertyName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves each FXG group element property except transform from fromInstance to toInstance,
     * replacing any value toInstance had, then removes it from fromInstance.
     */
    private void moveFXGGroupElementProperties(IComponentInstance toInstance, IComponentInstance fromInstance) throws Exception
    {
        for (String propertyName : FXGUtils.GROUP_ELEMENT_PROPERTIES) {
			if(propertyName == "transform"){
				// transform is not moved
				continue;
			}
            IMXMLProperty fromProperty = fromInstance.getChildProperty(propertyName);
            if (fromProperty != null) {
                // copyElementPropertyValue removes toInstance's original property and copies fromProperty over
                copyElementPropertyValue(toInstance, fromProperty, toInstance.getProperty(propertyName));
                // A moved mask is offset by the position difference between the two instances
                if (propertyName.equals("mask")) {
                    // Example: toInstance at x 10 and fromInstance at x 4 give a delta of (6, 0),
                    // which is passed to offsetPosition for the moved mask.
                    IComponentInstance maskRoot = (IComponentInstance)toInstance.getProperty(propertyName).getValue();
                    if (maskRoot != null) {
                        Double deltax = FCGeometryPropertyManager.getProperty(toInstance, "x") -
                                        FCGeometryPropertyManager.getProperty(fromInstance, "x");
                        Double deltay = FCGeometryPropertyManager.getProperty(toInstance, "y") -
                                        FCGeometryPropertyManager.getProperty(fromInstance, "y");
						GeometryManager.offsetPosition(maskRoot, new Commander.DoublePoint(deltax, deltay));
                    }
                }
                // Now remove the old property
                fromProperty.remove();
            }
        }
    }

	/**
	 * Content holders yield their content list, design layers their non-attribute children; any
	 * other holder trips the assertion and yields null.
	 */
	private List<? extends IMXMLItem> getInstanceHolderContents(IInstanceHolder instanceHolder)
	{
		if (instanceHolder instanceof IContentHolder) {
			return ((IContentHolder)instanceHolder).getContent();
		} else if (instanceHolder instanceof IDesignLayer) {
			return ((IMXMLItem)instanceHolder).getNonAttributeChildren();
		}
        assert false;
        return null;
	}

    /**
     * Merges a skin's imported content into its skin model with the skinned original as the
     * reference. The skin batch stays open for doReimport to finish, and the base model is
     * monitored by ProjectFixer only while this method runs.
     */
    private void reimportSkin(IInstanceHolder importedContentContainer, IStatefulMXMLModel skinModel, IComponentInstance originalItem, String currentState, DevConflicts devConflicts) throws Exception
    {
        IBaseMXMLModel baseModel = skinModel.getBaseModel();

        // The original stays active for dynamic data until doReimport finishes this batch and
        // removes it.
        DynamicDataManager.addActiveInstance(originalItem);
        GeometryBatch geometryBatch = GeometryBatch.beginForStatefulItems(skinModel, null, GeometryBatch.States.all, geometryHelperCache);
        ProjectFixer.getInstance().addModelToMonitor(baseModel);
        try {
            // skinDepth and the outer transform are restored near the end, once the skin is
            // merged.
            skinDepth++;

            Transform prevTransform = transformFromCurrentRootToMain;
            // The inverse of the original's transform relative to its root is concatenated with
            // the outer transform; deferred transforms computed inside the skin use this combined
            // value.
            transformFromCurrentRootToMain = Transform
                .getTransformRelativeToRoot(originalItem, geometryHelperCache)
                .invert()
                .concat(transformFromCurrentRootToMain);

            // Properties set on the imported skin container, and its visibility eye, are taken
            // over by the skinned original.
            if (importedContentContainer instanceof IComponentInstance) {
                moveFXGGroupElementProperties(originalItem, (IComponentInstance)importedContentContainer);
            }
            if (importedContentContainer instanceof IInstance) {
                DesignVisibility.setEyeball(originalItem, DesignVisibility.getEyeball((IInstance)importedContentContainer));
            }

            IStatefulComponentInstance root = (IStatefulComponentInstance)skinModel.getRoot();
            IBaseComponentInstance baseRoot = (IBaseComponentInstance)StatefulMXMLModelFactory.getBaseItem(root);
            List<IState> states = baseRoot.getStates();
            // An extra Group between the skin container and its state containers is skipped.
            importedContentContainer = findStateContainer(importedContentContainer);
            List<? extends IMXMLItem> importedContent = getInstanceHolderContents(importedContentContainer);
            // Proxies are scanned before any edits, so their byte snapshots show the skin's
            // original items.
            Map<String, ProxyInfo> proxyMap = scanForProxies(importedContent);

			// A stateless skin merges in one pass against the root's content, with a deferred
			// update list of its own that is applied before the outer one is restored.
			if (states == null || states.size() == 0) {
                List<GeometryUpdate> prevDeferredUpdates = deferredGeometryUpdates;
                deferredGeometryUpdates = new ArrayList<GeometryUpdate>();
				reimportCollection(importedContent, getInstanceHolderContents((IInstanceHolder)skinModel.getRoot()), true, proxyMap, devConflicts);
                processDeferredGeometryUpdates();
                deferredGeometryUpdates = prevDeferredUpdates;
            } else {
				// Shared across states so a graphic whose type changed in one state can be reused
				// in later states instead of inserted again.
				Map<String, IBaseMXMLItem> replacedItems = new HashMap<String, IBaseMXMLItem>();
                for (IMXMLItem stateContents : importedContent) {
                    // Only children marked as state containers with a non-empty state name are
                    // merged; each is merged against the root's content while that state is
                    // viewed.
                    String newItemThermoType = getPrivateAttribute(stateContents, "http://ns.adobe.com/flashcatalyst/2009", "type");
                    // Only state containers hold per-state content
                    if (newItemThermoType == null || newItemThermoType.equals("state") == false) {
                        continue;
                    }
                    String stateName = getPrivateAttribute(stateContents, "http://ns.adobe.com/flashcatalyst/2009", "state");
                    if (stateName == null || stateName.length() == 0) {
                        continue;
                    }
                    root.setViewedState(stateName);
                    skinModel.beginEditBatch();
					try {
						List<GeometryUpdate> prevDeferredUpdates = deferredGeometryUpdates;
						deferredGeometryUpdates = new ArrayList<GeometryUpdate>();
						reimportCollection(getInstanceHolderContents((IInstanceHolder)stateContents), getInstanceHolderContents((IInstanceHolder)root), true, proxyMap, stateName, replacedItems, devConflicts);
						processDeferredGeometryUpdates();
						deferredGeometryUpdates = prevDeferredUpdates;
					} finally {
						skinModel.endEditBatch();
					}
				}
            }
            // Proxies are resolved across all states, so isSingleStateEdit is false here.
            processProxyMap(proxyMap, skinModel, skinModel.getRoot().getChildren(), false);

            // The geometry batch is ended later, once all the reimport work is done
            geometryBatchesInProgress.add(new Pair<GeometryBatch, IComponentInstance>(geometryBatch, originalItem));

            // The skin's base model is saved and fixed before the outer transform and depth are
            // restored.
            WorkspaceManager.getInstance().saveAndFixModel(skinModel.getBaseModel());
            transformFromCurrentRootToMain = prevTransform;
            skinDepth--;
        } finally {
            ProjectFixer.getInstance().removeModelToMonitor(baseModel);
        }
    }

	/**
	 * Expects a container marked type=skin. Returns its only child instead when that child is an
	 * unmarked Group holding at least one instance holder marked type=state; otherwise returns the
	 * container unchanged.
	 */
	private IInstanceHolder findStateContainer(IInstanceHolder container)
	{
		String containerThermoType =
			getPrivateAttribute((IMXMLItem)container,
									   "http://ns.adobe.com/flashcatalyst/2009", "type");
		if (containerThermoType == null || !containerThermoType.equals("skin"))
		{
			assert false;
			return container;
		}

		List<? extends IInstance> containerChildren = container.getInstances();
		if (containerChildren.size() != 1)
		{
			return container;
		}

		IInstance containerChild = containerChildren.get(0);
		if (!containerChild.isInstanceOf("spark.components.Group"))
		{
			return container;
		}
		if (getPrivateAttribute(containerChild, "http://ns.adobe.com/flashcatalyst/2009", "type") != null)
		{
			return container;
		}
		if (!(containerChild instanceof IInstanceHolder))
		{
			assert false; // we expect that a group will be an IInstanceHolder
			return container;
		}
		IInstanceHolder containerChildIH = (IInstanceHolder)containerChild;
		List<? extends IInstance> containerGrandChildren = containerChildIH.getInstances();
		for (IInstance containerGrandChild : containerGrandChildren)
		{
			if (containerGrandChild instanceof IInstanceHolder)
			{
				String grandChildThermoType =
					getPrivateAttribute(containerGrandChild,
											   "http://ns.adobe.com/flashcatalyst/2009", "type");
				if (grandChildThermoType != null &&
					grandChildThermoType.equals("state"))
				{
					return containerChildIH;
				}
			}
		}
		return container;
	}

	/**
	 * Points newly inserted image items at files that updateItem moved: a source path found in
	 * imagesAlreadyCopied is replaced in all states by the recorded value.
	 */
	private void updateImageSources() throws ModelEditException
	{
		for (IBaseMXMLItem item : imagesToUpdate)
		{
			String itemSourcePath = getImageSourcePath((IComponentInstance)item);
			if (itemSourcePath != null)
			{
				if (imagesAlreadyCopied.containsKey(itemSourcePath))
				{
					String newFilename = imagesAlreadyCopied.get(itemSourcePath);
					((IComponentInstance)item).setPropertyInAllStates("source", newFilename);
				}
			}
		}
	}

    /**
     * Merges new top-level content into the original items' model as one edit batch, shows an
     * alert when a deletion was blocked, resolves proxies for the current state only and leaves
     * the geometry batch open for doReimport.
     */
    private void doReimport(List<? extends IMXMLItem> newContent, List<? extends IMXMLItem> originalContent) throws Exception
    {
		// All original items are taken to share the first item's stateful model.
		IStatefulMXMLModel model = (IStatefulMXMLModel)originalContent.get(0).getModel();
        GeometryBatch geometryBatch = GeometryBatch.beginForStatefulItems(model, null, GeometryBatch.States.all, geometryHelperCache);

        // Scan the new content to find proxies for later use in reconstituting them
		Map<String, ProxyInfo> proxyMap = scanForProxies(newContent);

        model.beginEditBatch();
        try {
            DevConflicts devConflicts = new DevConflicts();
            reimportCollection(newContent, originalContent, true, proxyMap, devConflicts);
            if (devConflicts.deletionBlocked) {
                StructuralEditApprover.showAlertReimportBlocked();
            }
        } finally {
            model.endEditBatch();
        }

        processProxyMap(proxyMap, model, model.getRoot().getChildren(), true);

        // The geometry batch is ended later, once all the reimport work is done
        geometryBatchesInProgress.add(new Pair<GeometryBatch, IComponentInstance>(geometryBatch, null));
    }

	/**
	 * Form for stateless merges: no current state and a fresh replaced-items map.
	 */
	private void reimportCollection(List<? extends IMXMLItem> newContent, List<? extends IMXMLItem> originalContent, boolean isTopLevel, Map<String, ProxyInfo> proxyMap,
                                    DevConflicts devConflicts) throws Exception
    {
		reimportCollection(newContent, originalContent, isTopLevel, proxyMap, null, new HashMap<String, IBaseMXMLItem>(), devConflicts);
	}

    /**
     * Walks originals in order while consuming new content through one shared iterator. New items
     * met before an original's match are inserted ahead of it, the match updates or replaces the
     * original, leftover new items are appended at the last position, and originals marked for
     * deletion are removed at the end where the conflict manager allows.
     */
    private void reimportCollection(List<? extends IMXMLItem> newContent, List<? extends IMXMLItem> originalContent, boolean isTopLevel, Map<String, ProxyInfo> proxyMap,
									String currentState, Map<String, IBaseMXMLItem> replacedItems, DevConflicts devConflicts) throws Exception
    {
        IDesignModel.IModelPosition ip = null;
		// The first original must exist; insertion starts just before it.
		ip = originalContent.get(0).getPosition(0);

        // Match each original item with the new item carrying the same round trip id, updating it in place where possible.
        Iterator<? extends IMXMLItem> newContentIterator = newContent.iterator();

		// Original items to delete once the whole collection has been processed
        Set<IMXMLItem> toDelete = new HashSet<IMXMLItem>();
        // Round trip ids already matched or inserted; a later original carrying one of these ids
        // is deleted as a duplicate.
        Set<String> alreadyInserted = new HashSet<String>();

        IMXMLModel originalModel = originalContent.get(0).getModel();

        // Example: originals [A id1, B id2] and new [X no id, B' id2, A' id1]. For A the loop
        // inserts X, inserts B' and records id2, then matches A' and updates A. B's id2 is already
        // recorded, so B is deleted, leaving X, B', A in the new order.
        for (IMXMLItem originalItem : originalContent) {
            // Ids come from the exporter's record of the original; items that weren't exported
            // have none.
            String originalItemRoundTripId = exporter.findRoundTripId(originalItem);
            // Items that weren't round tripped are left alone
            if (originalItemRoundTripId == null) {
				ip = originalItem.getPosition(1);
                continue;
            }
            if (alreadyInserted.contains(originalItemRoundTripId)) {
                toDelete.add(originalItem);
                continue;
            }
            // The item is gone from the new content, so delete it, except for assigned text parts
            if (contentContainsId(newContent, originalItemRoundTripId) == false) {
                // Assigned text parts missing from the new content are kept; every other missing
                // original is deleted.
                if (!(ModelUtils.isAssignedPart(originalItem) && FXGUtils.isFXGCompatibleTextItem(originalItem)))
                {
                    toDelete.add(originalItem);
                }
                continue;
            }
            // New items are consumed until one matches this original; non-matching ones fall
            // through to insertion at ip.
            while (newContentIterator.hasNext()) {
				boolean rememberReplacement = false;
                boolean forceNewItem = false;
                IMXMLItem newItem = newContentIterator.next();
                // Dont bother inserting comments
                String newItemThermoType = getPrivateAttribute(newItem, "http://ns.adobe.com/flashcatalyst/2009", "type");
                if (newItemThermoType != null && newItemThermoType.equals("comment")) {
                    continue;
                }
                // Proxies stand in for an original placed elsewhere; only their proxy properties
                // are used.
                boolean isProxy = "proxy".equals(newItemThermoType);

				String newItemRoundTripId = getPrivateAttribute(newItem, "http://ns.adobe.com/flashcatalyst/2009", "id");

                IComponentInstance referenceItem = null;

                // An id-less Group wrapping a single item with the original's id stands for that item
                if (newItemRoundTripId == null && newItem instanceof IContentHolder) {
                    // Example: an id-less Group whose only child has the original's id is replaced
                    // by that child, with the Group kept as referenceItem, unless their
                    // order-sensitive properties can't be stacked.
                    IContentHolder ch = (IContentHolder)newItem;
                    if (ch.getAsClass().equals("spark.components.Group")) {
                        List<? extends IMXMLItem> itemContent = ch.getContent();
                        if (itemContent.size() == 1) {
                            IMXMLItem innerItem = itemContent.get(0);
                            newItemRoundTripId = getPrivateAttribute(innerItem, "http://ns.adobe.com/flashcatalyst/2009", "id");
                            if (newItemRoundTripId != null && newItemRoundTripId.equals(originalItemRoundTripId) && isSafeToCoalesce(newItem, innerItem)) {
                                referenceItem = (IComponentInstance)newItem;
                                newItem = innerItem;
                            }
                        }
                    }
                }

                IComponentInstance secondReferenceItem = null;
                // A match; a Group wrapping one id-less child of the original's type that isn't
                // itself a likely spurious group is unwrapped too, so up to two wrappers may be
                // merged.
                if (newItemRoundTripId != null && newItemRoundTripId.equals(originalItemRoundTripId)) {
                    // A matched Group wrapping a single id-less item of the original's type is collapsed onto that item
                    if (newItem instanceof IComponentInstance &&
						originalItem instanceof IComponentInstance) {
                        String newItemAsClass = ((IComponentInstance)newItem).getAsClass();
                        if (newItemAsClass.equals("spark.components.Group")) {
                            IContentHolder ch = (IContentHolder)newItem;
                            List<? extends IMXMLItem> itemContent = ch.getContent();
                            if (itemContent.size() == 1) {
                                IMXMLItem innerItem = itemContent.get(0);
                                if (sameType(innerItem, originalItem)) {
                                    String innerItemRoundTripId = getPrivateAttribute(innerItem, "http://ns.adobe.com/flashcatalyst/2009", "id");
                                    if (innerItemRoundTripId == null &&
                                        !isProbablySpuriousGroup((IComponentInstance)innerItem) &&
										isSafeToCoalesce(newItem, innerItem)) {
                                        if (referenceItem == null) {
                                            referenceItem = (IComponentInstance)newItem;
                                        } else {
                                            secondReferenceItem = (IComponentInstance)newItem;
                                        }
                                        newItem = innerItem;
									}
                                }
                            }
                        }
                    }

                    // Proxy offsets are folded into x and y before any properties are copied.
                    if (isProxy) {
                        adjustProxyProperties((IComponentInstance)newItem);
                    }

                    // Skin content is merged through reimportSkin and the original stays in place.
                    if (!isProxy && updateSkin(originalItem, newItem, currentState, devConflicts)) {
                        mergeSpuriousGroupProperties(originalItem, referenceItem, proxyMap, currentState, replacedItems, !isTopLevel, devConflicts);
                        if (secondReferenceItem != null) {
                            mergeSpuriousGroupProperties(originalItem, secondReferenceItem, proxyMap, currentState, replacedItems, !isTopLevel, devConflicts);
                        }
                        alreadyInserted.add(newItemRoundTripId);

                        ip = originalItem.getPosition(1);
                        break;
                    }

					// A graphic element already replaced in another state is reused for this state when it has the new type
					if (!isProxy && currentState != null
						&& !sameType(originalItem, newItem)
						&& originalItem.isInstanceOf("spark.primitives.supportClasses.GraphicElement")
						&& newItem.isInstanceOf("spark.primitives.supportClasses.GraphicElement"))
					{
						// Example: in state B a Rect replaced by an Ellipse finds the Ellipse
						// already inserted for state A; the Rect is deleted, state B is added to
						// the Ellipse's included states, and the Ellipse becomes the original that
						// is updated.
						IBaseMXMLItem replacementItem = replacedItems.get(originalItemRoundTripId);

		                if (replacementItem != null && sameType(replacementItem, newItem))
						{
							toDelete.add(originalItem);

							// Update the replacement's states.
							Set<String> includedStates = replacementItem.getExtantStates();
							includedStates.add(currentState);
							replacementItem.setIncludedStates(includedStates, null, false);

							IStatefulMXMLModel statefulSkinModel = (IStatefulMXMLModel)originalItem.getModel();
							originalItem = statefulSkinModel.getStatefulItem(replacementItem);
						}
					}

                    // A type change deletes the original and inserts the new item, with wrapper
                    // properties merged onto the new item first; the inserted base item is
                    // recorded for later states.
                    if (!isProxy && !sameType(originalItem, newItem)) {
						// The type changed: delete the original and insert the new item
						toDelete.add(originalItem);

                        mergeSpuriousGroupProperties(newItem, referenceItem, proxyMap, currentState, replacedItems, !isTopLevel, devConflicts);
                        if (secondReferenceItem != null) {
                            mergeSpuriousGroupProperties(newItem, secondReferenceItem, proxyMap, currentState, replacedItems, !isTopLevel, devConflicts);
                        }
						rememberReplacement = true;
                    } else {
                        // Children count as top level only when this level is top level and the
                        // original is not a component, such as a design layer.
                        boolean treatChildrenAsTopLevel = isTopLevel && (originalItem instanceof IComponentInstance) == false;
                        boolean updated = updateItem(originalItem, newItem, treatChildrenAsTopLevel, proxyMap, currentState, replacedItems, isProxy, devConflicts);
                        if (updated) {
                            mergeSpuriousGroupProperties(originalItem, referenceItem, proxyMap, currentState, replacedItems, !isTopLevel, devConflicts);
                            if (secondReferenceItem != null) {
                                mergeSpuriousGroupProperties(originalItem, secondReferenceItem, proxyMap, currentState, replacedItems, !isTopLevel, devConflicts);
                            }
                            alreadyInserted.add(newItemRoundTripId);

                            ip = originalItem.getPosition(1);
                            // Top-level components get the imported transform applied later,
                            // relative to their parent.
                            if (isTopLevel &&
                                !treatChildrenAsTopLevel) {
                                calculateTransformForDeferredUpdate((IComponentInstance)newItem, (IComponentInstance)originalItem);
                            }
                            break;
                        }
                        // The original couldn't be updated, so the new item is inserted instead
                        mergeSpuriousGroupProperties(newItem, referenceItem, proxyMap, currentState, replacedItems, !isTopLevel, devConflicts);
                        if (secondReferenceItem != null) {
                            mergeSpuriousGroupProperties(newItem, secondReferenceItem, proxyMap, currentState, replacedItems, !isTopLevel, devConflicts);
                        }
                        // updateItem returned false, so the new item is inserted after the
                        // original's position and the search ends for this original.
                        ip = originalItem.getPosition(1);
                        forceNewItem = true;
                    }
                }
                // Every inserted new item with an id is recorded, so originals sharing it are
                // deleted as duplicates.
                if (newItemRoundTripId != null) {
                    alreadyInserted.add(newItemRoundTripId);
                }
                IMXMLItem insertedItem = insertImportedItem(newItem, originalModel, ip, isTopLevel);
                ip = insertedItem.getPosition(1);

				// A recorded replacement or a forced new item ends the search for this original
				// after inserting; a plain non-matching item keeps it going.
				if (rememberReplacement) {
					replacedItems.put(originalItemRoundTripId, ((IStatefulMXMLModel)insertedItem.getModel()).getBaseItem(insertedItem));
					break;
				}
                if (forceNewItem) {
                    break;
                }
            }
        }
        // Insert the remaining new items
        while (newContentIterator.hasNext()) {
            IMXMLItem insertedItem = insertImportedItem(newContentIterator.next(), originalModel, ip, isTopLevel);
            ip = insertedItem.getPosition(1);
        }

		// Delete the items where allowed
        for (IMXMLItem item : toDelete) {
            // Each deletion is checked on its own; a blocked one sets the shared flag, which
            // doReimport(list, list) turns into an alert.
            boolean canDelete = EditConflictManager.canDeleteFromCurrentState(Collections.singletonList(item));
            if (canDelete) {
                item.remove();
            } else {
                devConflicts.deletionBlocked = true;
            }
        }
    }

    /**
     * Computes item's transform relative to reimportedItem's containing component and queues it.
     * Example with translations only: item at x 100 relative to main, current root at 40 relative
     * to main and parent at 10 relative to root give 60 relative to root and 50 relative to the
     * parent.
     */
    private void calculateTransformForDeferredUpdate(IComponentInstance item, IComponentInstance reimportedItem) throws ModelEditException
    {
        Transform itemRelativeToMainTransform = Transform
            .getTransformRelativeToMain(item, geometryHelperCache);

        // Express the imported transform relative to the reimported item's parent
        Transform itemRelativeToRootTransform = transformFromCurrentRootToMain
            .concat(itemRelativeToMainTransform);

        Transform parentRelativeToRootTransform = Transform
            .getTransformRelativeToRoot(ModelUtils.findContainingComponent(reimportedItem), geometryHelperCache);
        Transform parentRelativeToTransform = parentRelativeToRootTransform.invert();
        Transform reimportedRelativeToParent = parentRelativeToTransform
            .concat(itemRelativeToRootTransform);

        deferredGeometryUpdates.add(
            new GeometryUpdate(
                reimportedItem,
                reimportedRelativeToParent));
    }

    /**
     * One queued transform for an item, expressed relative to its parent.
     */
    private static class GeometryUpdate
    {
        public IComponentInstance item;
        public Transform transform;

        public GeometryUpdate(IComponentInstance item, Transform transform)
        {
            this.item = item;
            this.transform = transform;
        }
    }

    /**
     * Pairs imported and pasted items for deferred transforms: components directly, design layers
     * child by child by index when their child counts match; other pairings trip the assertion.
     */
    private void calculateTransformForDeferredUpdateDeep(IMXMLItem item, IMXMLItem reimportedItem) throws ModelEditException
    {
        if (item instanceof IComponentInstance && reimportedItem instanceof IComponentInstance) {
            calculateTransformForDeferredUpdate((IComponentInstance)item, (IComponentInstance)reimportedItem);
        } else if ((item instanceof IDesignLayer) && (reimportedItem instanceof IDesignLayer)) {
            IDesignLayer layer = (IDesignLayer)item;
            IDesignLayer reimportedLayer = (IDesignLayer)reimportedItem;
            if (layer.getInstances().size() == reimportedLayer.getInstances().size()) {
                for (int i = 0; i < layer.getInstances().size(); ++ i) {
                    calculateTransformForDeferredUpdateDeep(layer.getInstances().get(i), reimportedLayer.getInstances().get(i));
                }
                return;
            }
            assert false;
        } else {
            assert false;
        }
    }

    /**
     * Copies one imported item into the original model at position through a byte copy and paste
     * and returns the pasted item; top-level items get deferred transforms from the imported item,
     * then round trip markers are removed from the pasted copy.
     */
    private IMXMLItem insertImportedItem(IMXMLItem importedItem, IMXMLModel originalModel, IDesignModel.IModelPosition position, boolean isTopLevel) throws ModelEditException, CoreException
    {
        List<IMXMLItem> itemAsList = new ArrayList<IMXMLItem>();
        itemAsList.add(importedItem);
        Object content = importedItem.getModel().copyToBytes(itemAsList);
        DesignModelSelection pastedContent = originalModel.pasteFromBytes(position, content);
        assert pastedContent.size() == 1;
        IMXMLItem pastedItem = (IMXMLItem)pastedContent.getFirstElement();

        // Top level items get the imported geometry applied later
        if (isTopLevel) {
            calculateTransformForDeferredUpdateDeep(importedItem, pastedItem);
        }

        postProcessNewContent(pastedItem);

        return pastedItem;
    }

    /**
     * Decides whether an outer wrapper and an inner item can be merged without changing how
     * order-sensitive properties stack: both having the same one fails, and so does an outer
     * property that applies before an inner one. Example: outer mask with inner filters fails,
     * outer filters with inner mask passes.
     */
    private boolean isSafeToCoalesce(IMXMLItem outerItem, IMXMLItem innerItem)
    {
        Set<String> outerProperties = getOrderSensitiveProperties(outerItem);
        Set<String> innerProperties = getOrderSensitiveProperties(innerItem);

        for (String outerProperty : outerProperties) {
            if (innerProperties.contains(outerProperty)) {
                return false;
            }
            for (String innerProperty : innerProperties) {
                if (propertyAppliesBefore(outerProperty, innerProperty)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Scans ORDER_SENSITIVE_PROPERTIES and answers by whichever name appears first; equal names
     * give true, and names not in the list trip the assertion.
     */
    private boolean propertyAppliesBefore(String firstProperty, String secondProperty)
    {
        for (String property : ORDER_SENSITIVE_PROPERTIES) {
            if (property.equals(firstProperty)) {
                return true;
            }
            if (property.equals(secondProperty)) {
                return false;
            }
        }
        assert false;
        return true;
    }

    /**
     * Collects the order-sensitive properties the item has as child properties.
     */
    private Set<String> getOrderSensitiveProperties(IMXMLItem item)
    {
        Set<String> result = new HashSet<String>();
        for (String property : ORDER_SENSITIVE_PROPERTIES) {
            if (item.getChildProperty(property) != null) {
                result.add(property);
            }
        }
        return result;
    }

	/**
	 * BitmapFill counts as a bitmap item alongside FXG-compatible image items.
	 */
	private boolean isBitmapItem(IMXMLItem item)
	{
		return FXGUtils.isFXGCompatibleImageItem(item) || item.isInstanceOf("mx.graphics.BitmapFill");
	}

	/**
	 * True when the child property is the holder's default property; updateItem skips it because
	 * the holder's children are merged through the instance recursion.
	 */
	private boolean isContentHolderContents(IMXMLItem possibleContentHolder, IMXMLItem possibleContents)
	{
		if (possibleContentHolder instanceof IContentHolder) {
			assert possibleContents instanceof IProperty;
			String propertyName = possibleContents.getName().getName();
			String defaultPropertyName = ((IComponentInstance)possibleContentHolder).getDefaultPropertyName();
			if (defaultPropertyName != null && defaultPropertyName.equals(propertyName)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Collects, per round trip id, the proxies present in the model after merging; every proxy id
	 * met is expected to have been added by scanForProxies.
	 */
	private class ProxyMapResolver implements IDesignModel.IDesignModelVisitor
	{
		Map<String, ProxyInfo> _proxyMap;
		public ProxyMapResolver(Map<String, ProxyInfo> proxyMap)
		{
			_proxyMap = proxyMap;
		}
		public void preVisit(IDesignItem designItem)
		{
			IBaseMXMLItem baseItem = (IBaseMXMLItem)designItem;
			String proxyRoundtripId = getProxyRoundtripId(baseItem);
			if (proxyRoundtripId != null)
			{
				ProxyInfo proxyInfo = _proxyMap.get(proxyRoundtripId);
				if (proxyInfo.unmergedProxies == null)
				{
					proxyInfo.unmergedProxies = new ArrayList<IBaseMXMLItem>();
				}
				proxyInfo.unmergedProxies.add(baseItem);
			}
		}

		public void postVisit(IDesignItem designItem) {}
	}

	/**
	 * Only items marked type=proxy yield their round trip id; others give null.
	 */
	private String getProxyRoundtripId(IMXMLItem item)
	{
		String newItemThermoType =
			getPrivateAttribute(item,
										"http://ns.adobe.com/flashcatalyst/2009", "type");
		if ("proxy".equals(newItemThermoType))
		{
			return getPrivateAttribute(item,
											   "http://ns.adobe.com/flashcatalyst/2009", "id");
        }
		return null;
    }

	/**
	 * Builds one ProxyInfo per distinct proxy id found anywhere under the new content.
	 */
	private Map<String, ProxyInfo> scanForProxies(List<? extends IMXMLItem> newContent)
    {
		Map<String, ProxyInfo> proxyMap = new HashMap<String, ProxyInfo>();
        ProxyScanVisitor visitor = new ProxyScanVisitor(proxyMap);
        for (IMXMLItem newContentItem : newContent)
        {
            ModelUtils.visit(newContentItem, visitor);
        }
		return proxyMap;
    }

	/**
	 * Replaces each proxy with its original item. Proxies now in the model are collected first,
	 * and ids with none found are skipped; with isSingleStateEdit false the original's included
	 * states are widened to cover the proxies' states; then PROXY_PROPERTIES are copied from each
	 * proxy onto the original in that proxy's state and the proxy is removed.
	 */
	private void processProxyMap(Map<String, ProxyInfo> proxyMap, IMXMLModel model, List<? extends IMXMLItem> contentToScan, boolean isSingleStateEdit) throws ModelEditException
	{
		// Collect the proxies found in the model
		ProxyMapResolver resolver = new ProxyMapResolver(proxyMap);
		for (IMXMLItem originalContentItem : contentToScan)
		{
			IBaseMXMLItem originalBaseItem = StatefulMXMLModelFactory.getBaseItem(originalContentItem);
			ModelUtils.visit(originalBaseItem, resolver);
		}

		IBaseMXMLModel baseModel = ((IStatefulMXMLModel)model).getBaseModel();
		IStatefulComponentInstance statefulRoot = (IStatefulComponentInstance)model.getRoot();
		List<IState> availableStates =
			((IBaseComponentInstance)StatefulMXMLModelFactory.getBaseItem(statefulRoot)).getStates();

		for (Map.Entry<String, ProxyInfo> entry : proxyMap.entrySet())
		{
			String	roundtripId = entry.getKey();
			IMXMLItem originalItem = exporter.findItem(roundtripId);
			IBaseMXMLItem originalBaseItem = StatefulMXMLModelFactory.getBaseItem(originalItem);

			ProxyInfo proxyInfo = entry.getValue();
			if (proxyInfo.unmergedProxies == null || proxyInfo.unmergedProxies.isEmpty())
				continue;

			baseModel.beginEditBatch();
			try
			{
				// The original is re-created from its byte snapshot right after the first proxy
				// for a single-state edit, when it is no longer in the base model, or when states
				// exist and it is in none of them; a copy still in the model is removed first.
				boolean isInBaseModel = baseModel.contains(originalBaseItem);
				boolean isInSomeState =
					(availableStates.isEmpty() || originalBaseItem.getExtantStates().isEmpty() == false);
				if (isSingleStateEdit || !isInBaseModel || !isInSomeState)
				{
					// Re-create the original base item next to the first proxy.
					if (isInBaseModel)
						originalBaseItem.remove();
					IBaseMXMLItem	targetProxy = proxyInfo.unmergedProxies.get(0);
					Object	bytes		= entry.getValue().originalBaseItemBytes;
					DesignModelSelection pastedContent
						= baseModel.pasteFromBytes(targetProxy.getPosition(1), bytes);
					assert pastedContent.size() == 1;
					originalBaseItem = (IBaseMXMLItem)pastedContent.getFirstElement();
				}

				// Example: proxies in states A and B and an original in C give {A, B, C}; these
				// are added to the topmost ancestor below the root unless it already includes all
				// of them.
				if (!isSingleStateEdit && !availableStates.isEmpty())
				{
					// Add the set of included states for all proxy items to the original item.
					Set<String> newIncludedStates = new HashSet<String>();
					for (IBaseMXMLItem proxy : proxyInfo.unmergedProxies)
					{
						newIncludedStates.addAll(proxy.getExtantStates());
					}
					newIncludedStates.addAll(originalBaseItem.getExtantStates());

					// The states are set on the topmost ancestor below the root
					IBaseMXMLItem	topmostAncestor = originalBaseItem;
					{
						// Example: root > Group G > Rect R leaves topmostAncestor at G.
						for (IBaseMXMLItem parentComponent = getParentComponent(originalBaseItem);
							 parentComponent != baseModel.getRoot();
							 parentComponent = getParentComponent(topmostAncestor))
						{
							topmostAncestor = parentComponent;
						}
					}
					Set<String>	ancestorExtantStates = topmostAncestor.getExtantStates();
					boolean		isAlreadyInAllStates = true;
					{
						for (String state : newIncludedStates)
						{
							if (ancestorExtantStates.contains(state) == false)
							{
								isAlreadyInAllStates = false;
								break;
							}
						}
					}
					if (isAlreadyInAllStates == false)
					{
						ancestorExtantStates.addAll(newIncludedStates);
						topmostAncestor.setIncludedStates(ancestorExtantStates, null, false);
					}
				}
			}
			finally
			{
				baseModel.endEditBatch();
			}

			model.beginEditBatch();
			try
			{
				for (IBaseMXMLItem proxyItem : proxyInfo.unmergedProxies)
				{
					// Adjust the proxy properties on the original item.
					Set<String> proxyStates = proxyItem.getExtantStates();
					// A stateless model uses a single null state, so the proxy's properties are
					// copied once in the current view; a proxy is expected to exist in exactly one
					// state.
					if (proxyStates.isEmpty() && availableStates.isEmpty())
					{
						proxyStates.add(null);
					}

					assert proxyStates.size() == 1;
					for (String proxyState : proxyStates)
					{
						assert !isSingleStateEdit || proxyState == null || proxyState.equals(statefulRoot.getViewedState());

						if (!isSingleStateEdit && proxyState != null)
							statefulRoot.setViewedState(proxyState);

						IMXMLItem statefulOriginalItem = ((IStatefulMXMLModel)model).getStatefulItem(originalBaseItem);
						IMXMLItem statefulProxyItem = ((IStatefulMXMLModel)model).getStatefulItem(proxyItem);

						// A proxy property missing on the proxy is removed from the original, an
						// attribute value is set as a string, and an element value is copied over.
						for (String property : PROXY_PROPERTIES)
						{
							IMXMLProperty proxyPropertyNode = statefulProxyItem.getChildProperty(property);
							IMXMLProperty origPropertyNode = statefulOriginalItem.getChildProperty(property);

							if (proxyPropertyNode == null && origPropertyNode != null)
								origPropertyNode.remove();
							else if (proxyPropertyNode != null)
							{
								if (proxyPropertyNode.isAttribute())
								{
									((IComponentInstance)statefulOriginalItem).setProperty(property, proxyPropertyNode.getStringValue());
								}
								else
								{
									copyElementPropertyValue(statefulOriginalItem, proxyPropertyNode, origPropertyNode);
								}
							}
						}
					}

					// The proxy itself is no longer needed
					proxyItem.remove();
				}
			}
			finally
			{
				model.endEditBatch();
			}
		}

		// Every proxy under the scanned content is expected to be gone by now.
		assert hasNoProxies(contentToScan);
	}

    private void adjustProxyProperties(IComponentInstance proxy) throws ModelEditException
    {
		// Add the proxyOffsetX/Y attributes to the proxy's x/y and drop the attributes.
		adjustProxyProperty(proxy, "x", "proxyOffsetX");
		adjustProxyProperty(proxy, "y", "proxyOffsetY");
    }

    /**
     * Adds the offset attribute to the property and drops the attribute, so a later call on the
     * same proxy changes nothing. Example: x 10 with offset -2.5 becomes 7.5, and a missing x
     * counts as 0. A value that doesn't parse is logged and the property is left as it was.
     */
    private void adjustProxyProperty(IComponentInstance proxy, String property, String offsetAttr) throws ModelEditException
    {
        try {
            String valueStr = proxy.getPropertyStringValue(property);
            double value = valueStr == null ? 0. : Double.parseDouble(valueStr);
			String offset = proxy.getPrivateAttribute("http://ns.adobe.com/flashcatalyst/2009", offsetAttr);
            if (offset != null) {
                proxy.setProperty(property, ModelUtils.doubleToString(value + Double.parseDouble(offset)));
				proxy.setPrivateAttribute("http://ns.adobe.com/flashcatalyst/2009", offsetAttr, null);
            }
        } catch (NumberFormatException e) {
            GlobalLog.log("Reimporter.adjustProxyProperty: illegal double value", e);
        }
    }

	/**
	 * Get the parent component of an item.
	 */
	private IBaseMXMLItem getParentComponent(IBaseMXMLItem item)
	{
		// Returns the nearest ancestor that is a component instance, or null when there is none.
		IBaseMXMLItem parent = item.getParent();
		while (parent != null && (parent instanceof IComponentInstance) == false)
		{
			parent = parent.getParent();
		}
		return parent;
	}

	/**
	 * True when no item under content carries a proxy id; the visit stops at the first proxy
	 * found.
	 */
	private boolean hasNoProxies(List<? extends IMXMLItem> content)
	{
		for (IMXMLItem contentItem : content)
		{
			boolean	result =
				ModelUtils.visit(contentItem, new IDesignModel.IDesignModelVisitorInterruptible()
			{
				public boolean visit(IDesignItem item)
				{
					return getProxyRoundtripId((IMXMLItem)item) == null;
				}
			});
			if (!result)
				return false;
		}
		return true;
	}

	// A Group with at most one child whose only properties are x, y, content and those that cause an extra group
	private boolean isProbablySpuriousGroup(IComponentInstance item)
    {
        // Example: a Group with x, y and a mask and one child qualifies; adding alpha, or a second
        // child, rules it out. Only the exact Group class name qualifies.
        if ((item.getAsClass().equals("spark.components.Group")) == false) {
			return false;
        }
		if (((IInstanceHolder)item).getInstances().size() > 1)
		{
			return false;
		}

        for (IProperty property : item.getProperties()) {
            String propertyName = property.getName().getName();
            if (propertyName.equals("x") ||
                propertyName.equals("y")) {
                continue;
            }
            if (isPropertyCausingExtraGroup(propertyName)) {
                continue;
            }
            if (propertyName.equals("mxmlContent")) {
                continue;
            }
            return false;
        }
        return true;
    }

    private boolean isPropertyCausingExtraGroup(String propertyName)
    {
        for (String extraGroupProp : PROPERTIES_CAUSING_EXTRA_GROUP) {
            if (propertyName.equals(extraGroupProp)) {
                return true;
            }
        }
        return false;
    }

	/**
	 * Copies a stripped wrapper Group's properties onto the item it wrapped; a null wrapper does
	 * nothing. mergeTransform combines the wrapper's x, y and rotation into the item, and callers
	 * pass it only for non-top-level items, whose geometry gets no deferred transform.
	 */
	private void mergeSpuriousGroupProperties(IMXMLItem mergeItem, IComponentInstance referenceItem, Map<String, ProxyInfo> proxyMap, String currentState, Map<String, IBaseMXMLItem> replacedItems, boolean mergeTransform, DevConflicts devConflicts) throws Exception {
        // Copy the properties of a stripped wrapper Group onto the item it wrapped
        if (referenceItem != null) {
            // The item's position is read before merging, so a merged mask is offset by the item's
            // own position rather than the combined one.
            Commander.DoublePoint itemOffset = new Commander.DoublePoint(
                FCGeometryPropertyManager.getProperty((IComponentInstance)mergeItem, "x"),
                FCGeometryPropertyManager.getProperty((IComponentInstance)mergeItem, "y"));

			if (mergeTransform) {
				GeometryManager.mergeLocationProperty(referenceItem, (IComponentInstance)mergeItem, "x");
				GeometryManager.mergeLocationProperty(referenceItem, (IComponentInstance)mergeItem, "y");
				// The wrapper is expected to carry no rotation.
				assert referenceItem.getProperty("rotation") == null;
				GeometryManager.mergeLocationProperty(referenceItem, (IComponentInstance)mergeItem, "rotation");
			}

			boolean mergedMask = false;

			// Take over the properties that caused the wrapper Group, offsetting a merged mask by the item's position
			for (String property : PROPERTIES_CAUSING_EXTRA_GROUP) {
				if (referenceItem.getPropertyValue(property) != null) {
					updateElementProperty(mergeItem, referenceItem.getProperty(property), property, proxyMap, currentState, replacedItems, devConflicts);
					if (property.equals("mask")) {
						IMXMLProperty propertyItem = ((IComponentInstance)mergeItem).getProperty(property);
						assert propertyItem.getValue() instanceof IComponentInstance;
						GeometryManager.offsetPosition((IComponentInstance)propertyItem.getValue(), itemOffset);
						mergedMask = true;
					}
				}
			}

			if (mergedMask) {
				for (String attribute : SPURIOUS_GROUP_MASK_ATTRIBUTES_TO_MERGE) {
					((IComponentInstance)mergeItem).setProperty(attribute, (String)referenceItem.getPropertyStringValue(attribute));
				}
			}

			for (String attribute : SPURIOUS_GROUP_OTHER_ATTRIBUTES_TO_MERGE) {
				String value = referenceItem.getPropertyStringValue(attribute);
				if (value != null) {
					((IComponentInstance)mergeItem).setProperty(attribute, value);
				}
			}
		}
	}

    /**
     * Returns true after merging a skin: the new item is marked type=skin, the original is a
     * SkinnableComponent with a non-empty string skinClass, and the exporter can load a model for
     * it. Any other case returns false so the caller merges the item normally.
     */
    private boolean updateSkin(IMXMLItem originalItem, IMXMLItem newItem, String currentState, DevConflicts devConflicts) throws Exception
    {
        String newItemThermoType =
            getPrivateAttribute(newItem,
                                       "http://ns.adobe.com/flashcatalyst/2009", "type");

        // The content is not a skin so do normal recursion
        if (newItemThermoType == null) {
            return false;
        }
        if (newItemThermoType.equals("skin") == false) {
            return false;
        }

        IStatefulMXMLModel skinModel = null;
        if (originalItem.isInstanceOf("spark.components.supportClasses.SkinnableComponent"))
        {
            Object skinClassObj = ((IComponentInstance)originalItem).getPropertyValue("skinClass");
            if ((skinClassObj != null) && (skinClassObj instanceof String) && (((String)skinClassObj).length() > 0))
            {
                String className = (String)skinClassObj;
                skinModel = exporter.getModelForClass(className, null);
            }
        }
        if (skinModel == null) {
            return false;
        }

        reimportSkin((IInstanceHolder)newItem, skinModel, (IComponentInstance)originalItem, currentState, devConflicts);
        return true;
    }

	/**
	 * Example: two different FXG text classes count as the same type, so text edits update in
	 * place; items that aren't both components compare by tag name.
	 */
	private boolean sameType(IMXMLItem item1, IMXMLItem item2)
    {
        if (item1 instanceof IComponentInstance &&
			item2 instanceof IComponentInstance) {
			String class1 = ((IComponentInstance)item1).getAsClass();
			String class2 = ((IComponentInstance)item2).getAsClass();
            if (class1.equals(class2)) {
                return true;
            }

            // Any two FXG compatible text classes, or image classes, count as the same type
            if (FXGUtils.isFXGCompatibleTextClass(class1) && FXGUtils.isFXGCompatibleTextClass(class2)) {
                return true;
            }

            if (FXGUtils.isFXGCompatibleImageClass(class1) && FXGUtils.isFXGCompatibleImageClass(class2)) {
                return true;
            }
            return false;
        }
		return item1.getName().equals(item2.getName());
    }

    /**
     * Updates originalItem in place from newItem and returns true; returns false only after
     * removing an image shared with other states whose file the edit would replace, so the caller
     * inserts the new item instead.
     */
    private boolean updateItem(IMXMLItem originalItem, IMXMLItem newItem, boolean treatChildrenAsTopLevel, Map<String, ProxyInfo> proxyMap,
							   String currentState, Map<String, IBaseMXMLItem> replacedItems, boolean isProxy, DevConflicts devConflicts) throws Exception
    {
        // A leaf (a shape or text) holds no instances to match
        if (isProxy == false &&
			originalItem instanceof IInstanceHolder && !((IInstanceHolder)originalItem).getInstances().isEmpty()) {
            // Reimport the new instances children
            IInstanceHolder originalGroup = (IInstanceHolder)originalItem;
            // Children are merged first through reimportCollection; proxies and originals without
            // instances skip this.
            IInstanceHolder newGroup = (IInstanceHolder)newItem;
			List<? extends IInstance> newInstances = newGroup.getInstances();
			reimportCollection(newInstances, originalGroup.getInstances(), treatChildrenAsTopLevel, proxyMap, currentState, replacedItems, devConflicts);
        }
        if (originalItem instanceof IDesignLayer &&
            newItem instanceof IDesignLayer) {
            DesignVisibility.setEyeball(
                (IDesignLayer)originalItem,
                DesignVisibility.getEyeball((IDesignLayer)newItem));
        } else if (originalItem instanceof IComponentInstance &&
            newItem instanceof IComponentInstance) {
            // ReimportPath.maybeReuseOriginalData gets both paths before any properties are
            // copied.
            if (originalItem.isInstanceOf("spark.primitives.Path") && newItem.isInstanceOf("spark.primitives.Path")) {
                ReimportPath.maybeReuseOriginalData((IComponentInstance)originalItem, (IComponentInstance)newItem, geometryHelperCache);
            }

            // A new image file replaces the original image file in place
			boolean handledSource = false;

            // Image files: an image already moved during this round trip is reused; otherwise the
            // new file takes the original file's place, keeping the original name unless the
            // extension changed.
            if (isBitmapItem(originalItem) &&
					isBitmapItem(newItem)) {
				String origSourcePath = getImageSourcePath((IComponentInstance)originalItem);
				String newSourcePath = getImageSourcePath((IComponentInstance)newItem);
				if (origSourcePath != null && newSourcePath != null) {
					if (imagesAlreadyCopied.containsKey(newSourcePath)) {
						String newFilename = imagesAlreadyCopied.get(newSourcePath);
						((IComponentInstance)originalItem).setPropertyInAllStates("source", newFilename);
						handledSource = true;
					} else {
						IFile newFile = FCFilenames.resolveSourcePathToFile(newSourcePath, importedMXMLFile);
						IFile origFile = FCFilenames.resolveSourcePathToFile(origSourcePath, importedMXMLFile);

                        if (newFile != null && newFile.exists() &&
                            origFile != null && origFile.exists()) {
							// Example: in a state pass, an image included in states A and B whose
							// new file name differs from the current one is removed and false
							// returned, rather than replacing a file that another state still
							// shows.
							if (currentState != null && existsInMoreThanOneState(originalItem)) {
								// An image shared with other states can't have its file replaced for a different image
								String newFilename = ((IInstance)newItem).getPrivateAttribute("http://ns.adobe.com/flashcatalyst/2009", "origFilename");
								if (newFilename == null) {
									newFilename = newFile.getName();
								}
								String curFilename = origFile.getName();
								if (newFilename.equalsIgnoreCase(curFilename) == false) {
									originalItem.remove();
									return false;
								}
							}
                            // The original file is deleted undoably before the new one is moved
                            // into its place.
                            ThermoUndoFileAndDocManager.getInstance().deleteFileInUndoableWay(origFile, false);
							String origSource = ((IComponentInstance)originalItem).getPropertyStringValue("source");
							String newExtension = newFile.getFileExtension();
							String origExtension = origFile.getFileExtension();
							// Example: photo.png replaced by a jpg gets a unique name with the jpg
							// extension in the same folder, and the source is rewritten, in embed
							// form if the old source was an embed.
							if (origExtension.equals(newExtension) == false) {
								// Using a different type of image, so give it a new name with the new extension.
								String base = origFile.getFullPath().removeFileExtension().lastSegment();
								base = FCFilenames.generateUniqueFilename(base, "image", newExtension, null, (IFolder)origFile.getParent());
								IPath path = new Path(base).addFileExtension(newExtension);
								origFile = origFile.getParent().getFile(path);
								origSource = createImageSource(origFile, origSource);
								((IComponentInstance)originalItem).setPropertyInAllStates("source", origSource);
							}
							// Copy over the new file.
                            newFile.move(origFile.getFullPath(), IResource.FORCE, null);
							ThermoUndoFileAndDocManager.getInstance().makeFileAdditionUndoable(origFile, 0);
							// Recorded so other items using the same new image reuse the moved
							// file.
							imagesAlreadyCopied.put(newSourcePath, origSource);
							handledSource = true;
						}
					}
				}
			}

			// Exported properties missing from the new item get removed from the original; data bound properties are kept
			Set<String> exportedProperties = new HashSet<String>();
			// exportedProperties starts as the original's properties the exporter writes for this
			// target, minus bound ones; each one the new item also carries is removed below, and
			// whatever remains is deleted at the end.
			Set<String> dataBoundProperties = new HashSet<String>();

			for (IMXMLProperty property : ((IComponentInstance)originalItem).getProperties()) {
				boolean isExportedProperty;
				String name = property.getName().getName();
				Object propertyValue = property.getValue();
				if ((propertyValue instanceof IMixedContentHost) && DataBindingUtils.hasBinding((IMixedContentHost)propertyValue)) {
					dataBoundProperties.add(name);
					isExportedProperty = false;
				} else if (DataBindingUtils.hasBindingRecursive(property)) {
					dataBoundProperties.add(name);
					isExportedProperty = false;
				} else {
					if (isPhotoshopRoundtrip(target)) {
						isExportedProperty = FXGTags.isPSFXGAttribute((IComponentInstance)originalItem, name);
					} else {
						isExportedProperty = FXGTags.isFXGProperty(name) || FXGTags.isFXGAttribute(name);
					}
				}
				if (isExportedProperty) {
					exportedProperties.add(name);
				}
			}

            // Private attributes are copied, except a dt:userLabel onto a non-editable RichText
            // and none at all for proxies; properties are handled below; any other child kind
            // trips the assertion.
            for (IMXMLItem newChild : newItem.getChildren()) {
                if (newChild instanceof IPrivateAttribute) {
                    // The dt:userLabel is not copied onto RichText items that aren't editable
					if (!isProxy &&
						("http://ns.adobe.com/fxg/2008/dt".equals(newChild.getName().getXmlNamespace()) == false ||
						 "userLabel".equals(newChild.getName().getName()) == false ||
						 originalItem.isInstanceOf("spark.components.RichText") == false ||
						 ArtBoardRichTextEditor.getInstance().isEditableItem(originalItem))) {
						copyPrivateAttribute(originalItem, (IPrivateAttribute)newChild);
					}
					continue;
				}
				if (newChild instanceof IProperty)
				{
					String propertyName = newChild.getName().getName();

					if (isContentHolderContents(newItem, newChild)) {
						continue;
					}

					// Handle case where we went
					// Text->Content or
					// Content->Text
					if (	   (   propertyName.equals("content")
								|| propertyName.equals("text"))
						&& FXGUtils.isFXGCompatibleTextItem(originalItem))
					{
						// Example: an original with text="Hi" and a new item with a content
						// element marks text as exported, so content is copied and text is removed
						// at the end. Bound content, or bound text when there is no content, keeps
						// the original as it is.
						boolean	thisIsContent, thisIsText;
						thisIsContent = propertyName.equals("content");
						thisIsText = propertyName.equals("text");

						boolean origHadContent, origHadText;
						origHadContent = (((IComponentInstance)originalItem).getProperty("content") != null);
						origHadText    = (((IComponentInstance)originalItem).getProperty("text") != null);

						if (dataBoundProperties.contains("content") || !origHadContent && dataBoundProperties.contains("text"))
							continue;	// keep the data binding

						if (thisIsContent && origHadText) {
							exportedProperties.add("text");
						} else if (thisIsText && origHadContent) {
							exportedProperties.add("content");
						}
					} else {
						if (dataBoundProperties.contains(propertyName))
							continue;
					}

					// Present on the new item, so it is not deleted at the end.
					exportedProperties.remove(propertyName);
					// The dynamic data property, its text/content equivalent and the text of an
					// assigned text part are left as they are.
					String dynamicPropName = DataCollectionsManager.getInstance().getDynamicProperty(originalItem);
					if (propertyName.equals(dynamicPropName) == true ||
						isEquivalentProperty(originalItem, propertyName, dynamicPropName) == true ||
						(FXGUtils.isFXGCompatibleTextItem(originalItem) && isTextContentProperty(propertyName) && ModelUtils.isAssignedPart(originalItem))) {
						// Dynamic and assigned text content is left untouched
						continue;
					}

					if (isProxy && isProxyProperty(propertyName) == false)
						continue;

					if (newChild.isAttribute())
					{
						String newValue = ((IProperty)newChild).getStringValue();
						if (originalItem.isInstanceOf("spark.components.RichEditableText") &&
							(propertyName.equals("maskType") || propertyName.equals("luminosityClip") ||
							 propertyName.equals("luminosityInvert")) )
						{
							// These mask properties are never imported onto RichEditableText
							continue;
						}

						// Unless updateItem already handled the file, a non-embed original source
						// takes the file name from a new embed directive of type 1 rather than the
						// directive itself.
						if (isBitmapItem(originalItem) && propertyName.equals("source"))
						{
							if (handledSource) {
								continue;
							}
							// A non-embed original source takes the plain file name of the new source
							String origSource = ((IComponentInstance)originalItem).getPropertyStringValue("source");
							if (origSource != null && !isEmbedPath(origSource)) {
								EmbedDirective embedDirective = EmbedDirective.parse(newValue);
								if (embedDirective != null && embedDirective.getType() == 1) {
									newValue = embedDirective.getFileName();
								}
							}
						}

						// A text item with a width but no height doesn't get a height
						if (FXGUtils.isFXGCompatibleTextItem(originalItem) && propertyName.equals("height") &&
							originalItem.getChildProperty("width") != null && originalItem.getChildProperty("height") == null) {
							continue;
						}

						// Skip unchanged values, colors that only differ in case, and defaults that weren't set originally
						String originalValue = ((IComponentInstance)originalItem).getPropertyStringValue(propertyName);
                        // Example: original 0xFF00AA and new 0xff00aa in a color property are
                        // skipped as equal; so are Arial for a text item without fontFamily and
                        // weight 1 for a stroke without weight.
                        if ((originalValue != null && originalValue.equals(newValue)) ||
							(originalValue != null &&
							 propertyName.toLowerCase().contains("color") &&
							 (originalValue.startsWith("0x") || originalValue.startsWith("#")) &&
							 originalValue.equalsIgnoreCase(newValue)) ||
							(FXGUtils.isFXGCompatibleTextItem(originalItem) &&
							 ((IComponentInstance)originalItem).getProperty("fontFamily") == null &&
							 newValue.equals("Arial")) ||
							(((IComponentInstance)originalItem).isInstanceOf("mx.graphics.IStroke") &&
							 ((IComponentInstance)originalItem).getProperty("weight") == null &&
							 newValue.equals("1"))) {
								continue;
							}

						// Constrained items: x, y or rotation wait for the deferred transform,
						// while width or height go through the geometry helper with the other
						// dimension kept. Example: a new width of 120 passes width 120 and the
						// current height, or null when unset.
						boolean hasConstraints = FCConstraintChecker.hasConstraints((IComponentInstance)originalItem);
						if (hasConstraints && (propertyName.equals("x") || propertyName.equals("y") || propertyName.equals("rotation"))) {
							// Position of constrained items is set through the deferred transform update
							needsNewTransform.add((IComponentInstance)originalItem) ;
						} else if (hasConstraints && (propertyName.equals("width") || propertyName.equals("height"))) {
							IGeometryHelper gh = geometryHelperCache.getGeometryHelper(originalItem.getModel());
							Double dValue = Double.parseDouble(newValue);
							Double width = !propertyName.equals("width") ? FCGeometryPropertyManager.getPropertyOrNull((IComponentInstance)originalItem, "width") : dValue;
							Double height = !propertyName.equals("height") ? FCGeometryPropertyManager.getPropertyOrNull((IComponentInstance)originalItem, "height") : dValue;
							gh.setWidthHeight((IComponentInstance)originalItem, width, height);
							// The model is queued so its geometry helper is waited on before
							// deferred transforms.
							modelsNeedingRefresh.add(originalItem.getModel());
							needsFixup.add((IComponentInstance)originalItem);
						} else {
							((IComponentInstance)originalItem).setProperty(propertyName, newValue);
							modelsNeedingRefresh.add(originalItem.getModel());
						}
					}
					else
					{
						updateElementProperty(originalItem, newChild, propertyName, proxyMap, currentState, replacedItems, devConflicts);
					}
					continue;
				}
				assert false;
			}

			// Remove the exported properties the new item no longer has
			for (String deletedProperty : exportedProperties) {
				// id is never removed, and a proxy only loses proxy properties.
				if (deletedProperty.equals("id")) {
					continue;
				}
				if (isProxy && isProxyProperty(deletedProperty) == false)
					continue;
				((IComponentInstance)originalItem).getProperty(deletedProperty).remove();
			}
			// Image tidying runs after all properties are settled.
			cleanupImageProperties(originalItem);
			return true;
        }
        else if (originalItem instanceof IDesignLayer &&
                 newItem instanceof IDesignLayer) {
			List<IPrivateAttribute> attributes = ((IDesignLayer)newItem).getPrivateAttributes();
			for (IPrivateAttribute attribute : attributes) {
				copyPrivateAttribute(originalItem, attribute);
			}
        }
        else
        {
            System.out.println("Reimporter.updateOriginalItem - items are not both IComponentInstance");
        }
		return true;
    }

	/**
	 * For bitmap items under the PHOTOSHOP_CS5 target: a width or height equal to the image file's
	 * pixel size is removed, fillMode clip is removed once no size is set, and blendMode normal is
	 * removed. Example: a 200 by 100 file with width 200 loses its width while a height of 90
	 * stays.
	 */
	private void cleanupImageProperties(IMXMLItem item) throws ModelEditException {
		if (isPhotoshopRoundtrip(target) && isBitmapItem(item)) {
			IComponentInstance instance = (IComponentInstance)item;
			// Remove a width/height that matches the size of the image file
			String bitmapPath = getImageSourcePath(instance);
			if (bitmapPath != null) {
				IFile bitmapFile = FCFilenames.resolveSourcePathToFile(bitmapPath, importedMXMLFile);
				if (bitmapFile != null && bitmapFile.exists()) {
					try {
						// A file that can't be read is logged without the exception and the size
						// checks are skipped.
						Pair<Integer, Integer> bitmapSize = ImageUtils.getDimensions(ImageIO.read(bitmapFile.getLocation().toFile()));
						if (instance.getProperty("width") != null) {
							double width = FCGeometryPropertyManager.getProperty(instance, "width");
							if (width == bitmapSize.getLeft().intValue()) {
								instance.setProperty("width", (String)null);
							}
						}
						if (instance.getProperty("height") != null) {
							double height = FCGeometryPropertyManager.getProperty(instance, "height");
							if (height == bitmapSize.getRight().intValue()) {
								instance.setProperty("height", (String)null);
							}
						}
					} catch (IOException e) {
						GlobalLog.log("Reimporter.cleanupImageProperties(): Couldn't get image dimensions for " + bitmapPath);
					}
				}
			}
            if ((instance.getChildProperty("width") == null) &&
                (instance.getChildProperty("height") == null)) {
                if ("clip".equals(instance.getPropertyStringValue("fillMode"))) {
                    instance.setProperty("fillMode", (String)null);
                }
            }
            if ("normal".equals(instance.getPropertyStringValue("blendMode"))) {
                instance.setProperty("blendMode", (String)null);
            }
        }
    }

	/**
	 * True when the base item is included in more than one state.
	 */
	private boolean existsInMoreThanOneState(IMXMLItem item) {
		IBaseMXMLItem baseItem = StatefulMXMLModelFactory.getBaseItem(item);
		Set<String> set =  baseItem.getExtantStates();
		if (set.size() > 1) {
			return true;
		}
		return false;
	}

	private String createImageSource(IFile origFile, String origSource) {
		if (isEmbedPath(origSource)) {
			return createEmbedDirective(origFile);
		}
		return makeSourceRelativePath(origFile);
	}

	private boolean isEmbedPath(String path) {
		return path.trim().startsWith("@Embed");
	}

	/**
	 * Returns the plain source, the file name of a type 1 embed directive, or null for any other
	 * embed or a missing source.
	 */
	private String getImageSourcePath(IComponentInstance item) {
		String source = item.getPropertyStringValue("source");
        if (source != null) {
            EmbedDirective result = EmbedDirective.parse(source);
            if (result != null) {
                if (result.getType() == 1) {
                    return result.getFileName();
                }
                return null;
            }
        }
        return source;
	}

	private String createEmbedDirective(IFile file) {
		String embedPath = makeSourceRelativePath(file);
		StringBuilder builder = new StringBuilder();

		builder.append("@Embed('");
		builder.append(embedPath);
		builder.append("')");
		return builder.toString();
	}

	/**
	 * Path relative to the project's source folder, made absolute so it starts with a slash.
	 */
	private String makeSourceRelativePath(IFile file)
	{
		return FlexProjectManager.getActionScriptOrFlexProject(file.getProject()).makeSourceRelativePath(file)
				.makeAbsolute().toString();
	}

    // "text" and "content" of an FXG text item are treated as the same property
	private boolean isEquivalentProperty(IMXMLItem originalItem, String propertyName, String dynamicPropName)
	{
		// Example: a dynamic property text and a new content child on an FXG text item count as
		// equivalent.
		if (   FXGUtils.isFXGCompatibleTextItem(originalItem)
		       && isTextContentProperty(propertyName)
		       && isTextContentProperty(dynamicPropName))
		{
           return true;
		}
		return false;
    }

    private boolean isTextContentProperty(String propertyName)
    {
		return "text".equals(propertyName) || "content".equals(propertyName);
	}

    /**
     * Skips masks on RichEditableText and values equal, or equivalent by ModelCompare, to the
     * original; same-named component values are merged recursively and anything else is copied
     * over.
     */
    private void updateElementProperty(IMXMLItem originalItem, IMXMLItem newProperty, String propertyName, Map<String, ProxyInfo> proxyMap, String currentState, Map<String, IBaseMXMLItem> replacedItems,
                                       DevConflicts devConflicts) throws Exception
    {
		if (originalItem instanceof IComponentInstance)
        {
			IComponentInstance instance = (IComponentInstance)originalItem;
			if (instance.isInstanceOf("spark.components.RichEditableText") &&
				((IMXMLProperty)newProperty).getPropertyName().equals("mask"))
            {
                // Masks are never imported onto RichEditableText
				return;
            }
        }

        IProperty originalProperty = ((IComponentInstance)originalItem).getProperty(propertyName);
		if (originalProperty != null)
        {
            Object originalValue = originalProperty.getValue();
			Object newValue = ((IProperty)newProperty).getValue();
			if (originalValue != null)
            {
                if (originalValue.equals(newValue))
					return;	// values are the same, don't bother replacing the original
                else if (originalValue instanceof IMXMLItem &&
						 new ModelCompare().isEquivalent((IMXMLItem)originalValue, (IMXMLItem)newValue))
					return;
            }

            // Values of the same component type are updated recursively
			if (newValue instanceof IComponentInstance &&
				originalValue instanceof IComponentInstance &&
				((IMXMLItem)newValue).getName().equals(((IMXMLItem)originalValue).getName()))
            {
				IComponentInstance newComponentInstance = (IComponentInstance)newValue;
				IComponentInstance originalComponentInstance = (IComponentInstance)originalValue;
                // Recursive merge as a non-proxy, with children not treated as top level.
                updateItem(originalComponentInstance, newComponentInstance, false, proxyMap, currentState, replacedItems, false, devConflicts);
				return;
            }
        }

        // Everything else is copied over
		copyElementPropertyValue(originalItem, newProperty, originalProperty);
    }

	/**
	 * Replaces toItem's property with a copy of propertyToCopy's value. Mixed content goes through
	 * ModelUtils; otherwise an empty property is created and the value pasted into it, an array
	 * element by element at the array's insertion position.
	 */
	private void copyElementPropertyValue(IMXMLItem toItem, IMXMLItem propertyToCopy, IProperty originalProperty) throws ModelEditException
    {
		if (originalProperty != null)
        {
            originalProperty.remove();
        }

		// The value is cast to an item, so this path expects element values.
		IMXMLItem newValue = (IMXMLItem)((IProperty)propertyToCopy).getValue();

        if (newValue instanceof IMixedContentHost) {
			ModelUtils.copyMixedContentValueIntoProperty((IComponentInstance)toItem, propertyToCopy.getName().getName(), (IMixedContentHost)newValue);
        } else {
			((IPropertyHolderPrivate)toItem).setProperty(propertyToCopy.getName().getName(), IMXMLConstants.emptyString, false);
			IProperty propertyToSet = ((IComponentInstance)toItem).getProperty(propertyToCopy.getName().getName());

            // Array values are copied element by element into the new array
            DesignModelSelection newSelection;
            IDesignModel.IModelPosition position;
            if (newValue instanceof IArray) {
                newSelection = new DesignModelSelection(((IArray)newValue).getInstances());
				IArray originalArray = ((IComponentInstance)toItem).getArrayAccessor(propertyToCopy.getName().getName());
                originalArray.makeInsertionPosition();
                position = originalArray.getInsertionPosition(2);
            } else {
                position = propertyToSet.getPosition(2);
                newSelection = new DesignModelSelection(newValue);
            }
			copyNewContent(propertyToCopy.getModel(), newSelection, position);
        }
    }

	private boolean isProxyProperty(String propertyName)
	{
		for (String proxyProperty : PROXY_PROPERTIES)
		{
			if (proxyProperty.equals(propertyName))
				return true;
		}
		return false;
	}

    /**
     * Copies a private attribute unless it is the round trip id or origFilename, or the value is
     * unchanged.
     */
    private void copyPrivateAttribute(IMXMLItem originalItem, IPrivateAttribute newChild) throws ModelEditException
    {
        String namespace = newChild.getName().getXmlNamespace();
        String name = newChild.getName().getName();
        // The round trip id and original filename are not copied
        if (namespace.equals("http://ns.adobe.com/flashcatalyst/2009")) {
            if (name.equals("id") || name.equals("origFilename")) {
                return;
            }
        }
        String originalValue = originalItem.getTag().getPrivateAttribute(namespace, name);
        String newValue = newChild.getStringValue();
        if (originalValue != null && originalValue.equals(newValue)) {
            return;
        }
        originalItem.getTag().setPrivateAttribute(namespace, name, newValue);
    }

    /**
     * Copies the selection as bytes from its model and pastes it into the model of position's
     * parent; the first pasted element is post-processed, and an empty paste trips the assertion.
     */
    private void copyNewContent(IMXMLModel newModel, DesignModelSelection newSelection, IDesignModel.IModelPosition position) throws ModelEditException {
        Object content = newModel.copyToBytes(newSelection.getMXMLItems());
		DesignModelSelection pastedContent = ((IMXMLItem)position.parent()).getModel().pasteFromBytes(position, content);
        if (pastedContent != null) {
			IMXMLItem pastedItem = (IMXMLItem)pastedContent.getFirstElement();
            if (pastedItem != null) {
				postProcessNewContent(pastedItem);
                return;
            }
        }
        assert false;
    }

	/**
	 * Matches an id on an item or, one level down, on the single child of a Group; deeper nesting
	 * is not searched.
	 */
	private static boolean contentContainsId(List<? extends IMXMLItem> content, String id)
    {
        for (IMXMLItem item : content) {
			String itemId = getPrivateAttribute(item, "http://ns.adobe.com/flashcatalyst/2009", "id");
            if (itemId != null && itemId.equals(id)) {
                return true;
            }
            // Also check the single child of a wrapper Group, one level deep
			if (item instanceof IContentHolder) {
				IContentHolder ch = (IContentHolder)item;
                if (ch.getAsClass().equals("spark.components.Group")) {
					List<? extends IMXMLItem> itemContent = ch.getContent();
                    if (itemContent.size() == 1) {
                        IMXMLItem innerItem = itemContent.get(0);
						itemId = getPrivateAttribute(innerItem, "http://ns.adobe.com/flashcatalyst/2009", "id");
                        if (itemId != null && itemId.equals(id)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

	/**
	 * Virtual items and attributes have no tag of their own, so they report null.
	 */
	public static String getPrivateAttribute(IMXMLItem item, String namespace, String name)
	{
        if (item.isVirtual() == true ||
            item.isAttribute()) {
			return null;
        }
        ITag tag = item.getTag();
        return tag.getPrivateAttribute(namespace, name);
    }

	/**
	 * Same guard as getPrivateAttribute: virtual items and attributes are left alone.
	 */
	private static void removePrivateAttribute(IMXMLItem item, String namespace, String name) throws ModelEditException
    {
        if (item.isVirtual() == true ||
            item.isAttribute()) {
			return;
        }
        ITag tag = item.getTag();
        tag.removePrivateAttribute(namespace, name);
    }

    /**
     * Records each instance holder carrying the exportRoot private attribute, keeping the last one
     * visited.
     */
    private class ImportedContentFinder implements IDesignModel.IDesignModelVisitor {
		private IInstanceHolder result;

		public void preVisit(IDesignItem item) {
			String exportRoot = getPrivateAttribute((IMXMLItem)item, "http://ns.adobe.com/flashcatalyst/2009", "exportRoot");
            if (exportRoot == null) {
                return;
            }
			if (item instanceof IInstanceHolder) {
				result = (IInstanceHolder)item;
            }
        }
		public void postVisit(IDesignItem item) {
        }
    }

    /**
     * On the first sighting of a proxy id, snapshots the original base item as bytes through the
     * exporter's id lookup; later proxies with the same id reuse that entry.
     */
    private class ProxyScanVisitor implements IDesignModel.IDesignModelVisitor
    {
        private Map<String, ProxyInfo> _proxyMap;

		public ProxyScanVisitor(Map<String, ProxyInfo> proxyMap)
        {
            _proxyMap = proxyMap;
        }

		public void preVisit(IDesignItem designItem)
        {
            IMXMLItem proxyItem = (IMXMLItem)designItem;

			String newItemId = getProxyRoundtripId(proxyItem);
            if (newItemId != null) {
				ProxyInfo proxyInfo = _proxyMap.get(newItemId);
                if (proxyInfo == null) {
                    proxyInfo = new ProxyInfo();

					IMXMLItem originalBaseItem = StatefulMXMLModelFactory.getBaseItem(exporter.findItem(newItemId));
					List<IMXMLItem> itemAsList = new ArrayList<IMXMLItem>();
					itemAsList.add(originalBaseItem);

					proxyInfo.originalBaseItemBytes = originalBaseItem.getModel().copyToBytes(itemAsList);

                    _proxyMap.put(newItemId, proxyInfo);
                }
            }
        }

		public void postVisit(IDesignItem designItem)
        {
        }
    }

    /**
     * Run on every item under freshly pasted content: strips round trip ids (proxies keep theirs
     * for processProxyMap) and origFilename, folds proxy offsets, tidies image items and queues
     * them for updateImageSources. Model errors are logged per item.
     */
    private class NewItemPostProcessor implements IDesignModel.IDesignModelVisitor {
		public void preVisit(IDesignItem item) {
            try {
				boolean isProxy = "proxy".equals(getPrivateAttribute((IMXMLItem)item, "http://ns.adobe.com/flashcatalyst/2009", "type"));

                if (!isProxy) {
					removePrivateAttribute((IMXMLItem)item, "http://ns.adobe.com/flashcatalyst/2009", "id");
                }
				removePrivateAttribute((IMXMLItem)item, "http://ns.adobe.com/flashcatalyst/2009", "origFilename");

                if (isProxy) {
                    adjustProxyProperties((IComponentInstance)item);
                }

				// Clean up image items and remember them for the source update
				if (item instanceof IComponentInstance) {
					String newSourcePath = getImageSourcePath((IComponentInstance)item);
					if (newSourcePath != null) {
						cleanupImageProperties((IComponentInstance)item);
						imagesToUpdate.add(StatefulMXMLModelFactory.getBaseItem((IMXMLItem)item));
					}
				}
			} catch (ModelEditException e) {
                GlobalLog.log("NewItemTidier.preVisit(): couldn't fixup item", e);
				e.printStackTrace();
			}
		}

		public void postVisit(IDesignItem item)
		{
		}
	}

	/**
	 * Shared through the whole recursive merge, so a blocked deletion at any depth is reported
	 * once by doReimport(list, list).
	 */
	private static class DevConflicts
	{
		public boolean deletionBlocked = false;
	}

	/**
	 * Applies NewItemPostProcessor to the item and everything below it.
	 */
	private void postProcessNewContent(IMXMLItem item)
	{
		// Remove the round trip markers from newly inserted content
		IDesignModel.IDesignModelVisitor visitor = new NewItemPostProcessor();
		item.visit(visitor);
	}

    public FXGExporter getExporterForTest()
    {
        return this.exporter;
    }

	/**
	 * The FXG file doReimport reads; doExport sets it, and the setter points the next reimport at
	 * another file.
	 */
	public String getLastExportedFXGFilename() {
		return fxgFilename;
	}

	public void setLastExportedFXGFilename(String value) {
		fxgFilename = value;
	}

	/**
	 * Stops the visit at the first rejected instance and records why: not an item
	 * FXGTags.isPSFXGItem accepts, a dynamic data item, or one carrying a disallowed property.
	 */
	private static class PhotoshopSelectionCheckVisitor implements IDesignModel.IDesignModelVisitorInterruptible
	{
		public IllegalSelectionInfo illegalSelectionInfo;

		/**
		 * Any of these child properties rejects the instance, and the first one found is reported.
		 */
		private static String[] DISALLOWED_PROPERTIES =
		{
			"rotation",
			"mask",
			"filters",
			"layout",
		};

		public boolean visit(IDesignItem item)
		{
			IInstance instance = (IInstance)item;
			if ((instance instanceof IComponentInstance) &&
			  FXGTags.isPSFXGItem((IComponentInstance)instance))
			{
				// Only Photoshop FXG items without special handling or disallowed properties can round trip
				if (isSpecialItem((IMXMLItem)item))
				{
					this.illegalSelectionInfo = new IllegalSelectionInfo(IllegalSelectionInfo.Reason.REASON_IS_SPECIAL, instance.getName().getName());
					return false;
				}
				for (String property : DISALLOWED_PROPERTIES)
				{
					if (instance.getChildProperty(property) != null)
					{
						this.illegalSelectionInfo = new IllegalSelectionInfo(IllegalSelectionInfo.Reason.REASON_DISALLOWED_PROPERTY, property);
						return false;
					}
				}
				// Allow the roundtripping of this type.
				return true;
			}
			this.illegalSelectionInfo = new IllegalSelectionInfo(IllegalSelectionInfo.Reason.REASON_DISALLOWED_TYPE, instance.getName().getName());
			return false;
		}
	}

}
