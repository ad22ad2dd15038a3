/*
 * Turns MXML design items into an FXG XML string written through one SimpleXMLWriter. exportList
 * stores the mode, the output paths and the FXG version, then export writes a Graphic root, or a
 * Group when nested in another exporter's writer. In the roundtrip modes, export first writes a
 * locked background layer of bitmap proxies. The items are then exported either as a single skin,
 * through exportRootItem and exportStates, or as a list, through exportItemList. exportItem sends
 * each item to a container, layer, path, text, bitmap or bitmap proxy writer. These methods share
 * the writer, the mode, the current skin context, the skin-part stack, the open-Group stack and
 * the round trip id maps, so one instance serves one export and dispose ends it.
 */
package com.adobe.thermo.exportfxg;

import com.adobe.flexbuilder.codemodel.common.IMXMLConstants;
import com.adobe.flexbuilder.codemodel.common.IPropertyConstants;
import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.cssutils.css.Descriptor;
import com.adobe.flexbuilder.designmodel.DesignModelManager;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.IDesignModelContext;
import com.adobe.flexbuilder.designmodel.IProperty;
import com.adobe.flexbuilder.designmodel.Range;
import com.adobe.flexbuilder.mxmlmodel.DataBindingUtils;
import com.adobe.flexbuilder.mxmlmodel.IArray;
import com.adobe.flexbuilder.mxmlmodel.IBaseComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IContainerInstance;
import com.adobe.flexbuilder.mxmlmodel.IContentHolder;
import com.adobe.flexbuilder.mxmlmodel.IDesignLayer;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstanceHolder;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.IMixedContentHost;
import com.adobe.flexbuilder.mxmlmodel.IMixedContentItem;
import com.adobe.flexbuilder.mxmlmodel.IMixedContentString;
import com.adobe.flexbuilder.mxmlmodel.IPrivateAttribute;
import com.adobe.flexbuilder.mxmlmodel.IState;
import com.adobe.flexbuilder.mxmlmodel.ITag;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.NamespaceUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.util.FileCopy;
import com.adobe.flexbuilder.util.MXMLUtil;
import com.adobe.flexbuilder.util.Pair;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.designitems.surface.Commander;
import com.adobe.flexide.designitems.surface.DesignSurface;
import com.adobe.flexide.designitems.utils.FloatRectangle;
import com.adobe.flexide.designitems.utils.ItemUtils;
import com.adobe.flexide.fcproject.FCConstraintChecker;
import com.adobe.flexide.mxml.core.utils.FileUtils;
import com.adobe.flexide.mxml.core.utils.SimpleXMLWriter;
import com.adobe.thermo.artboard.ArtBoardMessages;
import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.core.desdev.PartialCompatibilityManager;
import com.adobe.thermo.core.workspace.DesignVisibility;
import com.adobe.thermo.core.workspace.IDesignStack;
import com.adobe.thermo.core.workspace.IDesignStackFrame;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.fxg.FXGMessages;
import com.adobe.thermo.fxg.FXGUtils;
import com.adobe.thermo.geometry.DynamicDataManager;
import com.adobe.thermo.geometry.GeometryHelperCache;
import com.adobe.thermo.geometry.GeometryManager;
import com.adobe.thermo.geometry.IGeometryHelper;
import com.adobe.thermo.geometry.PathHelper;
import com.adobe.thermo.geometry.Transform;
import com.adobe.thermo.importfxg.Defs;
import com.adobe.thermo.importfxg.FXGTags;
import com.adobe.thermo.interfaces.NameUtilsInterface;
import com.adobe.thermo.models.ThermoProjectPrivateDataManager;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.utils.FileUIUtils;

import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Implements the geometry-helper getter so that GeometryManager.getExplicitSize can be handed this
 * exporter and measure items with the same helpers and dynamic data the export uses.
 */
public class FXGExporter implements GeometryManager.IGeometryHelperGetter {
    public static String Adobe_patent_B915 = "AdobePatentID=\"B915\"";

    /**
     * Stack of skin-part id arrays, one per skin being exported. exportRootItem pushes the parts
     * of the skinned component and pops them once its states are written, and parts() reads the
     * top so isPart only matches parts of the innermost skin.
     */
    private List<String[]> _parts = new ArrayList<String[]>();
    /**
     * Two-way map between round trip ids and items, kept in step with itemToRoundTripId by
     * getRoundTripId and setRoundTripIdForTest; findItem and findRoundTripId read them after the
     * export.
     */
    private Map<String, IMXMLItem> roundTripIdToItem = new HashMap<String, IMXMLItem>();
    private Map<IMXMLItem, String> itemToRoundTripId = new HashMap<IMXMLItem, String>();
    /**
     * Pre-incremented before use, so the first id handed out is "1", then "2", and so on, unique
     * within one exporter.
     */
    private int thIdCounter = 0;
    /**
     * Either created by export for a root export or borrowed from an outer exporter; every
     * element, attribute and character method writes through it.
     */
    private SimpleXMLWriter m_writer;
    /**
     * exportProxy compares width times height against this: 2000 by 2000 is 4,000,000, which is
     * not greater and is rendered, while 2000 by 2001 is 4,002,000 and is skipped.
     */
    private static int MAX_IMAGE_SIZE = 4 * 1000 * 1000;  //4 million pixels

    /**
     * Null until shouldExportItemPrivateData first reads the system property; the answer is then
     * cached for every exporter in the process.
     */
    private static Boolean shouldExportItemPrivateData = null;

    /**
     * Properties that getPropertiesMovedToGroup reports for the ROUNDTRIP_TO_ILLUSTRATOR_CS5 and
     * EXPORT_TO_FXG modes; graphic elements carrying any of them are wrapped in a Group that gets
     * these properties.
     */
    private static final String[] PROPERTIES_MOVED_TO_GROUP_AI =
            new String[]{"mask", "maskType", "luminosityClip", "luminosityInvert"};
    /**
     * The shorter list used for ROUNDTRIP_TO_ILLUSTRATOR_CS4 and for text items when converting to
     * FXG 1.0.
     */
    private static final String[] PROPERTIES_MOVED_TO_GROUP_AI_CS4_AND_FXG_1_0 =
            new String[]{"mask", "filters"};

    /**
     * Shared empty array returned by parts() when no skin is on the stack, so isPart never matches
     * outside a skin.
     */
    private static String[] noParts = new String[0];

    /**
     * Ranges of the opening tags of generated <Group> elements that contain layers.
     * Those lacking a d:type="layer" attribute get one added once the export is done,
     * so that Illustrator treats them as layers.
     */
    private List<Range> groupTagsContainingLayers = new ArrayList<Range>();

    /**
     * One entry for each Group opened through startGroup, innermost last. setLayer marks all
     * entries and endGroupTag pops the top one, so every startGroup must be closed by endGroupTag;
     * export asserts the stack is empty at the end.
     */
    private List<GeneratedGroupTag> groupTagStack = new ArrayList<GeneratedGroupTag>();

    /**
     * Bookkeeping for one open generated Group, kept only while its element is open.
     */
    private static class GeneratedGroupTag
    {
        /**
         * Set by setLayer when a layer attribute is written on this Group or on anything inside it
         * while it is open.
         */
        public boolean containsLayers = false;
    }

	/* The private data associated with the items in the selection being
	 * updated.
	 */
    private Set<IMXMLItem> privateData = new LinkedHashSet<IMXMLItem>();
    /**
     * The list being exported. exportBackgroundProxies passes it as the items to hide when
     * rendering the frame that shows the same model, so the selection is not drawn twice.
     */
    private List<? extends IMXMLItem> exportList;
    /**
     * Feeds uniqueFileName, so each proxy image written by this exporter gets its own file name.
     */
    private int uniqueFileNameCounter = 0;
    /**
     * Map from fully qualified class name to IStatefulMXMLModel.
     */
    private Map<String, IStatefulMXMLModel> class2Model = new HashMap<String, IStatefulMXMLModel>();
    /**
     * Source of the geometry helpers for every model touched; set to null by dispose when this
     * exporter created it.
     */
    private GeometryHelperCache geometryHelperCache;
    /**
     * True only for the no-argument constructor; dispose releases the cache only in that case,
     * leaving a shared cache to its owner.
     */
    private final boolean geometryHelperCacheCreatedLocally;
    /**
     * Skin class names already written in full. Outside EXPORT_TO_FXG, a later instance with the
     * same skin class is written as a proxy image instead.
     */
    private Set<String> exportedSkins = new HashSet<String>();
    /**
     * The skin model and skinned instance being exported. They are saved and restored around each
     * nested skin, and the list path in export sets them from the top design stack frame. The
     * instance feeds dynamic data into attributes and geometry helpers, and the model gives the
     * host component for layer names.
     */
    private IMXMLModel currentSkinModel;
    private IComponentInstance currentSkinInstance;
    /**
     * Nesting level of skins being written. A single top-level skin starts at 0 and is allowed to
     * go to 1 and then 2, so one nested skin is written in full and deeper ones become proxies;
     * the list path sets it to 2 at once.
     */
    private int skinDepth = 0;
    /**
     * Default element namespace of the output; every FXG element is started in it and
     * defineNamespaces never redefines it.
     */
    private String fxgNamespace = "http://ns.adobe.com/fxg/2008";
    private static int MAX_SKIN_DEPTH = 1;
    /**
     * Chosen by exportList from the mode: 1 for ROUNDTRIP_TO_ILLUSTRATOR_CS4, 2 otherwise. It
     * selects tag names, attribute filters and the FXG 1.0 conversions.
     */
    private int fxgMajorVersion = 2;
    /**
     * Added to the major version for the Graphic version attribute, for example 2 plus 0.0 gives
     * "2.0".
     */
    private Double fxgMinorVersion = 0.0;

    /**
     * Project folder whose path is stripped from copied bitmap paths, so the files keep their
     * layout below the assets folder.
     */
    private IFolder assetsFolder;
    /**
     * When true, exportBitmap copies source images under bitmapOutputRoot; when false, it writes a
     * path relative to outputRoot.
     */
    private boolean copyBitmaps;
    private ExportMode mode;

    private IMXMLModel currentModel;
    /**
     * Folder where proxy images and copied bitmaps are written; its last segment starts every
     * embed path, so the FXG file is expected to sit next to this folder.
     */
    private IPath bitmapOutputRoot;

    /**
     * Project-relative folder of the output, used only to compute relative bitmap paths when
     * bitmaps are not copied.
     */
    private IPath outputRoot;

    /**
     * Items whose position is written as a transform relative to the main surface in roundtrip
     * modes; null when not set, in which case geometry uses the item's own x and y.
     */
    private List<? extends IMXMLItem> topLevelItemList = null;

    /**
     * Selects which child-element properties exportPropertiesThatBecomeFXGProperties writes, so
     * that properties legal only on a wrapping Group can be split from those that stay on the
     * element.
     */
    private static enum PropertiesToExport {
        ALL_PROPERTIES,
        PROPERTIES_ONLY_LEGAL_ON_GROUP,
        PROPERTIES_NOT_ONLY_LEGAL_ON_GROUP
    }

    /**
     * Chooses the FXG version, which properties move to a wrapping Group, whether a background
     * layer of proxies is written and whether round trip ids are added.
     */
    public static enum ExportMode {
        CONVERT_TO_FXG,
        ROUNDTRIP_TO_ILLUSTRATOR_CS4,
        ROUNDTRIP_TO_ILLUSTRATOR_CS5,
        ROUNDTRIP_TO_PHOTOSHOP_CS5,
        EXPORT_TO_FXG
    }

    /**
     * Converts a whole MXML file in CONVERT_TO_FXG mode into a standalone FXG document, or returns
     * null if the export fails.
     */
    public static String convertMXMLFileToFXG(IFile mxmlFile) throws IOException {
        return convertMXMLFileToFXG(mxmlFile, null);
    }

    /**
     * Exports every instance held by the file's root, with the file's parent folder as the output
     * root. With a non-null writer, the export is nested in the caller's writer and writes a Group
     * rather than a Graphic, which is how Library definitions embed custom components.
     */
    private static String convertMXMLFileToFXG(IFile mxmlFile, SimpleXMLWriter writer) throws IOException {
        IBaseMXMLModel model = DesignModelManager.getReadOnlyMXMLModel(mxmlFile);
        IStatefulMXMLModel stModel = StatefulMXMLModelFactory.getStatefulModel(model);
        // A fresh exporter with its own geometry cache, so nested conversions do not disturb the
        // state of the exporter that called them.
        FXGExporter exporter = new FXGExporter();
        try {
            List<IMXMLItem> itemsToExport = new ArrayList<IMXMLItem>();
            for (IInstance item :
                    ((IInstanceHolder) stModel.getRoot()).getInstances()) {
                itemsToExport.add(item);
            }
            return exporter.exportList(
                    stModel, itemsToExport, ExportMode.CONVERT_TO_FXG, false, mxmlFile.getParent().getProjectRelativePath(), null, null, writer);
        } finally {
            // Releases the locally created geometry cache even when the export throws.
            exporter.dispose();
        }
    }

    /**
     * Item private data is only exported when the FC_ROUNDTRIP_PRIVATE_DATA system
     * property is set.
     */
    private static boolean shouldExportItemPrivateData() {
        // Reads the system property only once; the property's value does not matter, only whether
        // it is set.
        if (shouldExportItemPrivateData == null) {
            shouldExportItemPrivateData = System.getProperty("FC_ROUNDTRIP_PRIVATE_DATA") != null;
        }
        return shouldExportItemPrivateData.booleanValue();
    }

    /**
     * The exporter uses the given cache but never disposes it; the caller keeps ownership.
     */
    public FXGExporter(GeometryHelperCache ghc) {
        this.geometryHelperCache = ghc;
        this.geometryHelperCacheCreatedLocally = false;
    }

    public FXGExporter() {
        this.geometryHelperCache = new GeometryHelperCache();
        this.geometryHelperCacheCreatedLocally = true;
    }

    /**
     * Safe to call more than once, because the field is nulled after release; geometryHelper
     * cannot be used afterwards when the cache was local.
     */
    public void dispose() {
        if (this.geometryHelperCacheCreatedLocally && this.geometryHelperCache != null) {
            this.geometryHelperCache.dispose();
            this.geometryHelperCache = null;
        }
    }

    public String exportList(IMXMLModel model, List<? extends IMXMLItem> list, ExportMode mode, boolean copyBitmaps, IPath outputRoot, IPath bitmapOutputRoot, IFolder assetsFolder) {
        return exportList(model, list, mode, copyBitmaps, outputRoot, bitmapOutputRoot, assetsFolder, null);
    }

    /**
     * Stores the mode and paths in fields that all later methods read, so they must be set before
     * export runs. Any exception or error, including failed assertions, is logged and printed, and
     * the method then returns null instead of throwing.
     */
    public String exportList(IMXMLModel model, List<? extends IMXMLItem> list, ExportMode mode, boolean copyBitmaps, IPath outputRoot, IPath bitmapOutputRoot, IFolder assetsFolder, SimpleXMLWriter existingWriter) {
        String result = null;
        this.currentModel = model;
        this.mode = mode;
        this.copyBitmaps = copyBitmaps;
        this.assetsFolder = assetsFolder;
        this.outputRoot = outputRoot;
        this.bitmapOutputRoot = bitmapOutputRoot;

        // ROUNDTRIP_TO_ILLUSTRATOR_CS4 is the only mode that falls to the else branch and gets FXG
        // 1.
        if (mode == ExportMode.ROUNDTRIP_TO_ILLUSTRATOR_CS5
                || mode == ExportMode.ROUNDTRIP_TO_PHOTOSHOP_CS5
                || mode == ExportMode.CONVERT_TO_FXG
                || mode == ExportMode.EXPORT_TO_FXG)
            fxgMajorVersion = 2;
        else
            fxgMajorVersion = 1;

        try {
            result = export(list, existingWriter);
        } catch (IOException e) {
            GlobalLog.log("FXGExporter.exportList(): Export failed", e);
            e.printStackTrace();
        } catch (Exception e) {
            GlobalLog.log("FXGExporter.exportList(): Export failed", e);
            e.printStackTrace();
        } catch (Throwable t) {
            GlobalLog.log("FXGExporter.exportList(): Export failed", t);
            t.printStackTrace();
        }
        return result;
    }

    /**
     * Asks the user for a target file, exports the current selection in EXPORT_TO_FXG mode with
     * bitmaps copied, and writes the result. It returns false when the prompt is cancelled or
     * writing fails.
     */
    public boolean exportSelection(IFolder af) {
        IMXMLModel model = UIModel.getInstance().getCurrentMXMLModel();
        IDesignStackFrame topFrame =
                (IDesignStackFrame) WorkspaceManager.getInstance().getDesignStack().getFrames().get(0);
        String path = FileUIUtils.promptToSave(FileUIUtils.FileType.FXG,
                FXGMessages.getString("FXGEXporter.ExportFilePrompt"),
                topFrame.getName());
        if (path == null) {
            return false;
        }

        // Construct path for assets folder
        Path savePath = new Path(path);
        // Derives the assets folder from the chosen file, for example "/work/Card.fxg" gives
        // "Card" and then "/work/Card.assets", which becomes bitmapOutputRoot.
        String fName = savePath.segment(savePath.segmentCount() - 1);
        String fileName =
                fName.substring(0, fName.lastIndexOf("."));
        IPath bitmapOutputFolder = savePath.removeLastSegments(1).append(fileName + ".assets");

        // Kept in the field as well, so exportBackgroundProxies and other helpers see the same
        // list.
        this.exportList = determineExportList(ExportMode.EXPORT_TO_FXG, model);
        try {
            // outputRoot is null here; with copyBitmaps true, exportBitmap only uses
            // bitmapOutputRoot and the assets folder.
            String fxgContent = exportList(model, this.exportList, ExportMode.EXPORT_TO_FXG, true, null, bitmapOutputFolder, af);
            FileUtils.writeStringToFile(fxgContent, new Path(path));
        } catch (IOException e) {
            GlobalLog.log("Reimporter.doExport(): Couldn't export FXG file for roundtrip", e);
            return false;
        } catch (Exception e) {
            GlobalLog.log("Reimporter.doExport(): Export failed", e);
            return false;
        }

        return true;
    }

    private String getBitmapImageTag() {
        // FXG 2 names the bitmap element BitmapImage and FXG 1 names it BitmapGraphic.
        return fxgMajorVersion >= 2 ? "BitmapImage" : "BitmapGraphic";
    }

    private boolean isIllustratorRoundtrip() {
        return (mode == ExportMode.ROUNDTRIP_TO_ILLUSTRATOR_CS4
                || mode == ExportMode.ROUNDTRIP_TO_ILLUSTRATOR_CS5);
    }

    private boolean isPhotoshopRoundtrip() {
        return (mode == ExportMode.ROUNDTRIP_TO_PHOTOSHOP_CS5);
    }

    private boolean isExportFXG() {
        return (mode == ExportMode.EXPORT_TO_FXG);
    }

    /**
     * True for the three ROUNDTRIP_* modes; these alone add a background layer, round trip ids,
     * main-relative transforms and the later layer-attribute pass.
     */
    private boolean isRoundtrip() {
        return isIllustratorRoundtrip() || isPhotoshopRoundtrip();
    }

    /**
     * Uses the model currently open in the UI.
     */
    public static List<IInstance> determineExportList(ExportMode mode) {
        IMXMLModel model = UIModel.getInstance().getCurrentMXMLModel();
        return determineExportList(mode, model);
    }

    /**
     * Turns the artboard selection into top-level exportable instances in document order, and
     * returns an empty list when the model is not valid.
     */
    public static List<IInstance> determineExportList(ExportMode mode, IMXMLModel model) {
        List<IInstance> items = new ArrayList<IInstance>();

        // Instead of returning a null list, return an empty list, if not valid
        if (!model.isValid())
            return items;

        List<? extends IDesignItem> selection = WorkspaceManager.getSelectionManager(model).getSelectionForArtboard();

        // Sorting first gives the output the same stacking order as the document; the contains
        // check drops repeats.
        for (IDesignItem item : model.sortIntoDocumentOrder(selection)) {
            if (!items.contains(item))
                items.add((IInstance) item);
        }

        // Discard anything which is inside an element that's already part of the selection
        Collection<IDesignItem> toDelete = new ArrayList<IDesignItem>();
        // The label lets the ancestor walk stop at the first selected ancestor and move on to the
        // next item.
        nextItem:
        for (IDesignItem item : items) {
            // The condition assigns before it tests, so the walk starts at the item's parent and
            // never compares the item with itself.
            for (IDesignItem ancestor = item; (ancestor = ancestor.getParentItem()) != null; ) {
                if (items.contains(ancestor)) {
                    toDelete.add(item);
                    continue nextItem;
                }
            }
        }
        // Removal is done after the loop so the list is not changed while it is being iterated; a
        // selected child of a selected parent is then written only as part of its parent.
        items.removeAll(toDelete);

        List<IInstance> result = new ArrayList<IInstance>();
        // Items outside the four base classes checked by isExportable are dropped, so the result
        // can be shorter than the selection or empty.
        for (IInstance item : items) {
            if (isExportable(item))
                result.add(item);
        }
        return result;
    }

    public IMXMLModel model() {
        return currentModel;
    }

    /**
     * Returns null for an id this exporter never issued.
     */
    public IMXMLItem findItem(String roundTripId) {
        return (IMXMLItem) roundTripIdToItem.get(roundTripId);
    }

    public String findRoundTripId(IMXMLItem item) {
        return (String) itemToRoundTripId.get(item);
    }

    /**
     * Used by unit tests
     */
    public void setRoundTripIdForTest(IMXMLItem item, String id) {
        roundTripIdToItem.put(id, item);
        itemToRoundTripId.put(item, id);
    }

    /**
     * Writes an instruction banner above the artwork.
     */
    private void exportInstructions(String width) throws Exception {
        assert mode != ExportMode.CONVERT_TO_FXG;

        exportDummyRect("0", "-25", width, "25", "#333333", null, null, null, null, null, null);
        exportDummyRect("1", "-24", Double.toString(new Double(width).doubleValue() - 2.0), "23", "#FDFFA3", null, null, null, null, null, null);
        exportDummyText("7", "-17", FXGMessages.getString("FXGExporter.EditInstructions"), FXGMessages.getString("FXGExporter.InformationLabel"));
    }

    /**
     * Writes the instruction banner for Photoshop as a proxy.
     *
     * @param width
     * @throws Exception
     */
    private void exportInstructionsForPS(String width) throws Exception {
        assert mode != ExportMode.CONVERT_TO_FXG;

        exportDummyRect("0", "0", width, "25", "#FDFFA3", null, null, "proxy", null, null, null);
        exportDummyText("7", "7", FXGMessages.getString("FXGExporter.EditInstructionsPS"), FXGMessages.getString("FXGExporter.InformationLabel"));
    }


    /**
     * Writes a text element, RichText for FXG 2 or TextGraphic for FXG 1, whose content is the
     * given string. It is labelled with userLabel, and in the Photoshop roundtrip mode it is
     * tagged as a proxy.
     */
    private void exportDummyText(String x, String y, String content, String userLabel) throws Exception {
        assert mode != ExportMode.CONVERT_TO_FXG;
        m_writer.startElement(fxgNamespace, getFXGNameForFlexClass(fxgNamespace, "spark.components.RichText"));
        m_writer.addAttribute(Defs.NO_NAMESPACE, "x", x);
        m_writer.addAttribute(Defs.NO_NAMESPACE, "y", y);
        m_writer.addAttribute("http://ns.adobe.com/fxg/2008/dt", "userLabel", userLabel);
        if (mode == ExportMode.ROUNDTRIP_TO_PHOTOSHOP_CS5)
            m_writer.addAttribute("http://ns.adobe.com/flashcatalyst/2009", "type", "proxy");
        m_writer.startElement(fxgNamespace, "content");
        m_writer.addCharacters(content, false);
        m_writer.endElement();
        m_writer.endElement();
    }

    /**
     * Writes the whole document: the root element, an optional background layer, the items, an
     * optional Private block, and then in roundtrip modes the layer attribute pass. It returns the
     * writer's text so far, which for a nested export includes the outer exporter's output.
     */
    private String export(List<? extends IMXMLItem> list, SimpleXMLWriter writer) throws Exception {
        this.exportList = list;
        boolean isRootExporter;
        if (writer == null) {
            m_writer = new SimpleXMLWriter(SimpleXMLWriter.EscapingPolicy.MXML_TO_FXG);
            isRootExporter = true;
        } else {
            m_writer = writer;
            isRootExporter = false;
        }
        // Roundtrip output must own its writer, because the layer pass edits the whole buffer and
        // the background layer assumes a root Graphic.
        assert !(this.isRoundtrip() && isRootExporter == false);

        // Cleared so that skin context from an earlier export on this instance cannot leak into
        // the attributes written now.
        this.currentSkinModel = null;
        this.currentSkinInstance = null;

        IMXMLModel model = model();
        if (isRootExporter) {
            // The default, fc and d prefixes are bound only on the root element; a nested export
            // relies on the outer document's bindings.
            m_writer.defineNamespace("", fxgNamespace);
            m_writer.defineNamespace("fc", "http://ns.adobe.com/flashcatalyst/2009");
            m_writer.defineNamespace("d", "http://ns.adobe.com/fxg/2008/dt");
        }

        // Define the other namespaces declared on the model's root tag.
        defineNamespaces(model.getRoot());
        if (isRootExporter) {
            m_writer.startElement(fxgNamespace, "Graphic");
            m_writer.addAttribute(Defs.NO_NAMESPACE, "version", Double.toString(fxgMajorVersion + fxgMinorVersion));
        } else {
            assert !this.isRoundtrip();
            m_writer.startElement(fxgNamespace, "Group");
        }

        if (this.isRoundtrip()) {
            // The view size comes from the root of the outermost design stack frame, not from the
            // selection, so proxies and banners cover the whole design; a null width or height is
            // simply not written.
            ItemUtils.Size size = geometryHelper(getTopModel().getRoot()).getRootWidthHeightAsStrings();
            if (size.width != null)
                m_writer.addAttribute(Defs.NO_NAMESPACE, "viewWidth", size.width);
            if (size.height != null)
                m_writer.addAttribute(Defs.NO_NAMESPACE, "viewHeight", size.height);

            // Locked background layer holding instructions and proxies of the surrounding design.
            startLayer(null, FXGMessages.getString("FXGExporter.BackgroundLabel"), null, null, false);

            m_writer.addAttribute("http://ns.adobe.com/flashcatalyst/2009", "type", "comment");

            m_writer.addAttribute("http://ns.adobe.com/fxg/2008/dt", "locked", IMXMLConstants.TRUE);

            if (mode == ExportMode.ROUNDTRIP_TO_ILLUSTRATOR_CS4)
                exportInstructions(size.width);

            // Export proxies of the design stack, covered by a semi-transparent white overlay.
            if (mode != ExportMode.EXPORT_TO_FXG) {
                // Proxies of every design stack frame, then a white rectangle at 0.8 alpha over
                // them, so the surrounding design shows faded behind the editable content.
                exportBackgroundProxies();
                exportDummyRect("0", "0", size.width, size.height, "#FFFFFF", null, null, "proxy", null, "0.8", FXGMessages.getString("FXGExporter.EditOverlayLabel"));
            }

            if (mode == ExportMode.ROUNDTRIP_TO_PHOTOSHOP_CS5)
                exportInstructionsForPS(size.width);

            // Closes the background layer through endGroupTag, because startLayer pushed it onto
            // groupTagStack.
            endGroupTag();
        }

        boolean done = false;

        IMXMLItem firstItem = null;

        if (list.size() > 0)
            firstItem = (IMXMLItem) list.get(0);

        // A single component in an Illustrator roundtrip or in EXPORT_TO_FXG is tried as a skin
        // export first, so its skin's states become layers.
        if ((this.isIllustratorRoundtrip()
                || this.isExportFXG())
                && list.size() == 1 && (firstItem instanceof IComponentInstance)) {
            IComponentInstance component = (IComponentInstance) firstItem;
            if (WorkspaceManager.getInstance().getCurrentPartialCompatibilityManager().isDefinitionCompatible(
                    component) != PartialCompatibilityManager.IsCompatibleResult.INCOMPATIBLE) {
                if (this.isIllustratorRoundtrip())
                    this.topLevelItemList = Collections.singletonList(component);
                this.skinDepth = 0;
                // exportRootItem returns true only when the component has a String skinClass; any
                // other component falls through to the list path below.
                done = exportRootItem(component, true);
            }
        }

        if (!done) {
            // Don't allow deeper skins, or skins at the root level to be generated
            // if exporting a selection which isn't simply a skin
            this.skinDepth = MAX_SKIN_DEPTH + 1;

            // A selection of multiple items should be exported
            IMXMLModel prevModel = this.currentSkinModel;
            IComponentInstance prevInstance = this.currentSkinInstance;
            if (list.size() > 0) {
                IMXMLModel exportListModel = getModelForList(list);
                IDesignStack designStack = WorkspaceManager.getInstance().getDesignStack();
                if (!designStack.isEmpty()) {
                    IDesignStackFrame frame = designStack.peek();
                    if (frame != null) {
                        if (exportListModel == frame.getModel()) {
                            IComponentInstance instance = frame.getInstance();
                            if (instance != null) {
                                this.currentSkinInstance = instance;
                                this.currentSkinModel = exportListModel;
                            }
                        }

                    }
                }
            }
            // Custom components are written once as Library definitions at the root only; nested
            // conversions leave this to the outer document.
            if (isRootExporter && (mode == ExportMode.CONVERT_TO_FXG)) {
                exportLibraryItemsForReferencedComponents(list);
            }

            if (this.isRoundtrip()) {
                this.topLevelItemList = list;
            }
            exportItemList(list, model);

            this.currentSkinModel = prevModel;
            this.currentSkinInstance = prevInstance;
        }


        // The Private element is opened lazily by whichever block first has content, and the
        // finally closes it once, even when one of those blocks throws.
        boolean startedPrivateDataBlock = false;

        try {
            if (mode == ExportMode.ROUNDTRIP_TO_ILLUSTRATOR_CS5) {

                // Copy the project's font map entries into the <Private> block.
                IMXMLModel privateDataModel = ThermoProjectPrivateDataManager.getInstance().getPrivateDataModel(model().getContext().getProject());
                if (privateDataModel != null) {
                    List<IMXMLItem> fontMapTags = new ArrayList<IMXMLItem>();
                    // Collects every d:FontMap element in the project's private data model.
                    ModelUtils.findElementsByName(fontMapTags, privateDataModel.getRoot(), new XMLName("http://ns.adobe.com/fxg/2008/dt", "FontMap"));

                    boolean startedFontMap = false;
                    try
                    {
                        for (IMXMLItem fontMapTag : fontMapTags) {
                            for (IMXMLItem fontMapEntry : fontMapTag.getChildren()) {
                                // Only d:Map children are copied, verbatim, and all of them go
                                // into a single d:FontMap element even when several FontMap tags
                                // were found.
                                if (fontMapEntry.getName().getXmlNamespace().equals("http://ns.adobe.com/fxg/2008/dt")
                                        && fontMapEntry.getName().getName().equals("Map")) {

                                    if (!startedPrivateDataBlock) {
                                        m_writer.startElement(fxgNamespace, "Private");
                                        startedPrivateDataBlock = true;
                                    }
                                    if (!startedFontMap) {
                                        m_writer.startElement("http://ns.adobe.com/fxg/2008/dt", "FontMap");
                                        startedFontMap = true;
                                    }
                                    exportVerbatimItem(fontMapEntry);
                                }

                            }
                        }

                    }
                    finally {
                        if (startedFontMap)
                            m_writer.endElement(); 
                    }
                }
            }

            // Item private data found during the attribute export is written only when the system
            // property is set, in ROUNDTRIP_TO_ILLUSTRATOR_CS5, and at the root.
            if (shouldExportItemPrivateData()) {
                if (mode == ExportMode.ROUNDTRIP_TO_ILLUSTRATOR_CS5
                        && isRootExporter
                        && privateData.size() > 0) {
                    if (!startedPrivateDataBlock) {
                        m_writer.startElement(fxgNamespace, "Private");
                        startedPrivateDataBlock = true;
                    }
                    for (IMXMLItem item : privateData)
                        exportVerbatimItem(item);
                }
            }
        }
        finally {
            if (startedPrivateDataBlock)
                m_writer.endElement();
        }

        // Close the root element
        m_writer.endElement();

        // The root element is closed above, so the writer's buffer now holds the finished text and
        // its tag offsets can be edited directly.
        if (this.isRoundtrip()) {
            // Add d:type="layer" to the generated Group tags that contain layers but
            // lack the attribute. The ranges are processed from last to first so that
            // the offsets of the ranges still to be processed stay valid.
            Collections.sort(this.groupTagsContainingLayers);
            // The ranges are sorted ascending and then walked last first, so each insertion only
            // moves text after the ranges still waiting to be processed.
            for (Range openRange : reverse(groupTagsContainingLayers)) {
                StringBuilder builder = m_writer.getStringBuilder();
                String openChars = builder.substring(openRange.getFirst(), openRange.getLast() + 1);
                if (!openChars.contains("d:type=\"layer\"")) {
                    // Both strings are inserted at the range's last offset, and the space is
                    // inserted second so it lands in front of the new attributes inside the
                    // opening tag.
                    builder.insert(openRange.getLast(), "d:type=\"layer\" fc:wasGroup=\"true\"");
                    builder.insert(openRange.getLast(), " ");
                }
            }
        }

        // Only the root exporter closes the writer; a nested exporter leaves it open for the outer
        // document.
        if (isRootExporter)
            m_writer.close();

        assert groupTagStack.isEmpty();

        return m_writer.getResultString();
    }


    /**
     * Called only with a non-empty list; the assertion checks that every item comes from the first
     * item's model.
     */
    private IMXMLModel getModelForList(List<? extends IMXMLItem> list) {
        IMXMLModel result = ((IMXMLItem) list.get(0)).getModel();
        for (IMXMLItem item : list)
            assert item.getModel() == result;
        return result;
    }

    /**
     * For CONVERT_TO_FXG, writes a Library holding one Definition for each custom MXML component
     * used by the export, including components used by those components. exportItem then writes
     * each use as an element named after the class.
     */
    private void exportLibraryItemsForReferencedComponents(List<? extends IMXMLItem> exportItems) throws Exception {
        List<IFile> topLevelCustomComponents = findCustomComponents(exportItems);

        if (topLevelCustomComponents.size() > 0) {
            List<IFile> allCustomComponents = new ArrayList<IFile>();
            // Fills allCustomComponents depth first, adding each file after the files it uses, so
            // definitions appear before the definitions that refer to them.
            addComponentsAndDependents(topLevelCustomComponents, allCustomComponents);

            m_writer.startElement(fxgNamespace, "Library");
            for (IFile componentFile : allCustomComponents)
                exportCustomComponentAsLibraryItem(componentFile);
            m_writer.endElement();
        }
    }

    /**
     * "Dependents", in this case, means components that a custom component uses
     */
    private void addComponentsAndDependents(List<IFile> componentFiles, List<IFile> customComponents) {
        for (IFile componentFile : componentFiles) {
            // The contains check keeps each component file to one Definition even when several
            // components use it.
            if (!customComponents.contains(componentFile)) {
                addDependentCustomComponents(componentFile, customComponents);
                customComponents.add(componentFile);
            }
        }
    }

    private void addDependentCustomComponents(IFile componentFile, List<IFile> customComponents) {
        // Reads each component's own file as a read-only model and scans its root for the custom
        // components it uses.
        IBaseMXMLModel model = DesignModelManager.getReadOnlyMXMLModel(componentFile);
        List<IFile> dependentComponents = findCustomComponents(Collections.singletonList(model.getRoot()));
        addComponentsAndDependents(dependentComponents, customComponents);
    }

    /**
     * The Definition name is the file's base name, for example "Badge" for ".../Badge.mxml". The
     * body is a nested conversion into this same writer, and a null result, meaning that export
     * failed, aborts with an IOException.
     */
    private void exportCustomComponentAsLibraryItem(IFile componentFile) throws Exception {
        m_writer.startElement(fxgNamespace, "Definition");
        m_writer.addAttribute(Defs.NO_NAMESPACE, "name", componentFile.getFullPath().removeFileExtension().lastSegment());
        if (convertMXMLFileToFXG(componentFile, m_writer) == null)
            throw new IOException("Couldn't convert " + componentFile.getFullPath());
        m_writer.endElement();
    }

    /**
     * Visits each export item with a CustomComponentFinder and returns the distinct definition
     * files in the order first seen.
     */
    private List<IFile> findCustomComponents(List<? extends IMXMLItem> exportItems) {
        CustomComponentFinder customComponentFinder = new CustomComponentFinder();
        for (IMXMLItem exportItem : exportItems) {
            ModelUtils.visit(exportItem, customComponentFinder);
        }
        return customComponentFinder.customComponents;
    }

    /**
     * Collects a definition file on preVisit for every item that resolves to a custom MXML
     * component; postVisit does nothing.
     */
    private class CustomComponentFinder implements IDesignModel.IDesignModelVisitor {
        public List<IFile> customComponents = new ArrayList<IFile>();

        public void preVisit(IDesignItem item) {
            if (isCustomMXMLComponent((IMXMLItem) item)) {
                IFile defFile = getCustomMXMLComponentDefinitionFile((IComponentInstance) item);
                if (!customComponents.contains(defFile))
                    customComponents.add(defFile);
            }
        }

        public void postVisit(IDesignItem item) {
        }
    }

    /**
     * A custom component here is a component instance whose class maps to a definition file that
     * exists in the project.
     */
    private static boolean isCustomMXMLComponent(IMXMLItem item) {
        return getCustomMXMLComponentDefinitionFile(item) != null;
    }

    private static IFile getCustomMXMLComponentDefinitionFile(IMXMLItem item) {
        if (item instanceof IComponentInstance) {
            IFile defFile = ModelUtils.getDefinitionFile(item.getModel().getContext(), ((IComponentInstance) item).getAsClass());
            if (defFile != null && defFile.exists()) {
                return defFile;
            }
        }
        return null;
    }

    /**
     * Renders the root of each design stack frame as a locked bitmap, placed by the root's
     * translation relative to the main surface. The first frame gets the plain background label
     * and later frames add their name in parentheses. For the frame showing the exported model,
     * the exported items are hidden in the image.
     */
    private void exportBackgroundProxies() throws Exception {
        assert mode != ExportMode.CONVERT_TO_FXG;

        String label = FXGMessages.getString("FXGExporter.BackgroundImageLabel");
        List<IDesignStackFrame> frames =
                WorkspaceManager.getInstance().getDesignStack().getFrames();
        for (int i = 0; i < frames.size(); i++) {
            IMXMLModel model = ((IDesignStackFrame) frames.get(i)).getModel();
            DesignSurface surface = ArtBoardPart.getCurrentInstance().getOnscreenSurfaceForModel(model);
            IMXMLItem root = model.getRoot();
            AffineTransform transform =
                    surface.getGeometryCommander().getTransformRelativeToMain(root);
            Commander.DoublePoint offset = new Commander.DoublePoint(0, 0);
            offset.x = transform.getTranslateX();
            offset.y = transform.getTranslateY();
            // isPlaceholder is false, so these proxies are labelled as not editable rather than as
            // placeholders.
            exportProxy(root, i == 0 ? label : (label + " (" + ((IDesignStackFrame) frames.get(i)).getName() + ")"), model == model() ? exportList : null, false, offset);
        }
    }

    /**
     * Writes an item's attribute-form children as FXG attributes on the element already started.
     * Attributes are filtered by namespace, mode and FXG version, and colors are normalized. In
     * FXG 1, text attributes are renamed and default fontFamily, stroke weight and tracking are
     * added. Text content is handed to deferredProperties rather than written as an attribute.
     */
    private void exportPropertiesThatBecomeFXGAttributes(IMXMLItem item,
                                                         boolean includeWidth,
                                                         boolean includeHeight,
                                                         boolean includeData,
                                                         Map<String, String> deferredProperties,
                                                         boolean includePropertiesMovedToGroup) throws Exception {
        String name;
        String namespace;
        String value;

        Map<String, String> attributesToAdd = new HashMap<String, String>();

        // Dynamic data for the item is emitted after the item's own attributes.
        Pair<String, String> a_v = DynamicDataManager.getDynamicDataForItem(item, currentSkinInstance);
        if (a_v.getLeft() != null) {
            attributesToAdd.put(a_v.getLeft(), a_v.getRight());
        }

        // First, copy the item's attributes that are legal in FXG.
        for (IMXMLItem childItem : item.getChildren()) {
            name = childItem.getName().getName();
            namespace = childItem.getName().getXmlNamespace();

            // Private attributes: d:id triggers a private data lookup and is still written;
            // d:type="layer" goes through setLayer so enclosing Groups are marked; fc attributes
            // are dropped; in ROUNDTRIP_TO_ILLUSTRATOR_CS4 every other namespace is dropped.
            if (childItem instanceof IPrivateAttribute) {
                // For a stateful item, the value is read from the base item when that is a
                // property, so the state-independent value is written.
                IMXMLItem baseItem = StatefulMXMLModelFactory.getBaseItem(childItem);
                if (baseItem instanceof IProperty)
                    childItem = baseItem;
                value = ((IPrivateAttribute) childItem).getStringValue();
                if (namespace.equals("http://ns.adobe.com/fxg/2008/dt")) {
                    if (shouldExportItemPrivateData()
                            && name.equals("id")) {
                    	/* Locate the private data for the item being exported. It will
                    	 * be exported later after all of the items have been exported. */
                        locatePrivateData(value);
                    } else if (name.equals("type") && value.equals("layer")) {
                        setLayer();
                        continue;
                    }
                } else if (namespace.equals("http://ns.adobe.com/flashcatalyst/2009")) {
                    continue; // Ignore Flash Catalyst attributes
                } else if (mode == ExportMode.ROUNDTRIP_TO_ILLUSTRATOR_CS4) {
                    continue;
                }

                // Ignore Adobe Illustrator artifacts
                if (namespace.equals("http://ns.adobe.com/ai/2009")
                        && (name.equals("objID") || name.equals("seqID")))
                    continue;

                m_writer.addAttribute(namespace, name, value);
            } else if (childItem instanceof IProperty) {
                value = ((IProperty) childItem).getStringValue();

                // A property that dynamic data also supplies is skipped here, so it is written
                // only once, with the dynamic value.
                if (attributesToAdd.containsKey(name))
                    continue;  // will be emitted later, in the second block of code.

                // Properties that are only legal on a <Group> are written on the wrapping
                // <Group> by exportGraphicElement().
                if (!includePropertiesMovedToGroup && isPropertyOnlyLegalOnGroup(name, item)) {
                    continue;
                }

                // Data-bound text or content is replaced by a placeholder; other data-bound
                // properties are skipped.
                if (DataBindingUtils.hasBinding(value)) {
                    if ("text".equals(name)
                            || "content".equals(name)) {
                        value = ArtBoardMessages.getString("Catalyst.Dynamic");
                    }
                    else {
                        continue;
                    }
                }

                // Geometry of visual components is exported separately; width and height
                // are kept here only when requested.
                if (item instanceof IComponentInstance &&
                        ((IComponentInstance) item).isVisual() &&
                        (!includeWidth || !name.equals("width")) &&
                        (!includeHeight || !name.equals("height")) &&
                        FXGTags.isFXGGeometryProperty(name)) {
                    continue;
                }

                // In the Photoshop roundtrip, only attributes that FXGTags accepts for the item's
                // class are kept.
                if (isPhotoshopRoundtrip() &&
                        (!(item instanceof IComponentInstance) || !FXGTags.isPSFXGAttribute((IComponentInstance) item, name))) {
                    continue;
                } else if (name.equals("data") && !includeData)
                    continue;
                else if (name.toLowerCase().contains("color")) {
                    String convertedValue = Descriptor.convertColorName(value);
                    if (convertedValue != null)
                        value = convertedValue;
                    else if (value != null) {
                        // If it's only digits, convert to a color value
                        if (value.matches("[0-9]+"))
                            value = MXMLUtil.formatColor(Long.parseLong(value));
                        if (value.startsWith("0x"))
                            value = "#" + value.substring("0x".length());
                    }
                }

                // ids are not exported
                if (name.equals("id")) {
                    continue;
                }

                // In FXG 1, text attributes are renamed to their FXG 1 names, except trackingLeft
                // and trackingRight, which are summed below. In CONVERT_TO_FXG, a percentage
                // lineHeight inside text content is dropped, while a plain number is kept.
                if (fxgMajorVersion == 1) {
                    if ((isTextItem(item) || isTextContentItem(item))) {
                        if (!name.equals("trackingLeft") && !name.equals("trackingRight"))
                            name = FXGUtils.convertTextAttribute2To1(name);
                        if (mode == ExportMode.CONVERT_TO_FXG && name.equals("lineHeight")) {
                            // For lineHeight, if element represents the content of text and it is expressed as a %, then we will
                            // skip it as FXG 1 doesn't support %. If it's not expressed as % we let it go through and
                            // treated as px
                            if (isTextContentItem(item) && value != null && value.trim().endsWith("%")) {
                                continue;
                            }
                        }
                    }
                }

                copyOrDeferAttribute(item, namespace, name, value, deferredProperties);

            }
        }

        if (fxgMajorVersion == 1) {
            // Add a fontFamily property if it's a text item and lacks one
            if (isTextItem(item) && item.getChildProperty("fontFamily") == null)
                m_writer.addAttribute(Defs.NO_NAMESPACE, "fontFamily", "Arial");

            // Strokes without a weight get an explicit weight of 1.
            if (item.isInstanceOf("mx.graphics.IStroke") && item.getChildProperty("weight") == null) {
                m_writer.addAttribute(Defs.NO_NAMESPACE, "weight", "1");
            }
            
            // add tracking attribute
            if ((isTextItem(item) || isTextContentItem(item))) {
                IProperty trackingLeft = item.getChildProperty("trackingLeft");
                IProperty trackingRight = item.getChildProperty("trackingRight");
                // Left and right tracking are combined into one FXG 1 percentage: "5%" and "3"
                // give 5.0 plus 3.0, written as "8.0%"; a missing or unparsable side counts as 0.
                if (trackingLeft != null || trackingRight != null) {
                    Double trackingLeftPercentage = getTrackingValue(trackingLeft);
                    Double trackingRightPercentage = getTrackingValue(trackingRight);
                    m_writer.addAttribute(Defs.NO_NAMESPACE, "tracking", Double.toString(trackingLeftPercentage + trackingRightPercentage) + "%");
                }
            }
        }

        // Now copy anything that was explicitly added to be copied
        for (String key : attributesToAdd.keySet()) {
            value = attributesToAdd.get(key);
            if (value != null) {
                copyOrDeferAttribute(item, Defs.NO_NAMESPACE, key, value, deferredProperties);
            }
        }
    }

    /**
     * If the component instance is a text item, the attribute is "text" or "content", and deferred
     * properties is non-null, a non-empty value is stored in the deferred properties map under
     * "content". Otherwise the attribute is written to the writer if it is legal for the FXG version.
     */
    private void copyOrDeferAttribute(IMXMLItem item, String namespace, String attribute, String value,
                                      Map<String, String> deferredProperties) throws IOException {
        boolean isTextAttribute =
                item instanceof IComponentInstance && FXGUtils.isFXGCompatibleTextItem(item)
                && namespace.equals(Defs.NO_NAMESPACE) && attribute.equals("text");

        boolean isContentAttribute =
                item instanceof IComponentInstance &&
                        FXGUtils.isFXGCompatibleTextItem(item) &&
                        namespace.equals(Defs.NO_NAMESPACE) &&
                        attribute.equals("content");

        assert (!(isTextAttribute || isContentAttribute) || deferredProperties != null);

        // When the item has a content property, text is dropped, so content wins whichever
        // attribute comes first.
        if (isTextAttribute && ((IComponentInstance) item).getProperty("content") != null) {
            // The "text" attribute is ignored if the item has a <content> property.
            return;
        } else if ((isContentAttribute || isTextAttribute) && deferredProperties != null) {
            // Text and content share the single "content" key, so an empty value is ignored and a
            // later non-empty value replaces an earlier one.
            if (value != null && !value.equals(""))
                deferredProperties.put("content", value);
        } else if (namespace.equals("http://ns.adobe.com/flashcatalyst/2009")
                || (FXGTags.isFXGAttribute(attribute)
                && !(fxgMajorVersion == 1 &&
                (FXGTags.isFXG2Attribute(attribute) || FXGTags.isFXG2AttributeValue(attribute, value)))
        )) {
            // Emit FXG attributes, except FXG 2 attributes or values when writing FXG 1.0
            m_writer.addAttribute(namespace, attribute, value);
        }
    }

    /**
     * Parses a tracking value with any "%" removed: "12.5%" gives 12.5, while a missing property,
     * a null value or text that is not a number gives 0.
     */
    private Double getTrackingValue(IProperty trackingProp) {
        Double result = new Double(0);
        if (trackingProp != null) {
            String trackingValueStr = trackingProp.getStringValue();
            if (trackingValueStr != null) {
                trackingValueStr = trackingValueStr.trim().replace("%", "");
                try {
                    result = Double.parseDouble(trackingValueStr);
                } catch (NumberFormatException e) {
                    // not a number, keep 0
                }
            }
        }
        return result;
    }

    /**
     * Writes one measured geometry value; missing and NaN entries are left out rather than written
     * as text.
     */
    private void exportGeometryAttribute(String name, Map<String, Double> geometry) throws IOException {
        Double value = (Double) geometry.get(name);
        if (value != null && !value.isNaN())
            m_writer.addAttribute(Defs.NO_NAMESPACE, name, ModelUtils.doubleToString(value));
    }

    /**
     *
     * @param item
     * @param includeScaleXY whether scaleX and scaleY are exported
     */
    private void exportGeometry(IMXMLItem item, boolean includeScaleXY) throws Exception {
        exportGeometry(item, includeScaleXY, new Commander.DoublePoint(0, 0));
    }

    /**
     * Writes measured position, rotation and, if asked, scale. Width and height are always left to
     * exportWidthHeightGeometry or explicit-size export. Top-level roundtrip items get a transform
     * relative to the main surface, which replaces their own x, y and rotation; every other item
     * has x and y shifted by the offset.
     */
    private void exportGeometry(IMXMLItem item, boolean includeScaleXY, Commander.DoublePoint offset) throws Exception {
        // Width and height are exported separately.
        Map<String, Double> geometry = geometryHelper(item).getFXGGeometry(item);
        if (geometry == null) {
            return;
        }

        boolean skipTransform = false;
        if (this.isRoundtrip() && this.topLevelItemList != null && this.topLevelItemList.contains(item)) {
            exportItemTransform(item, offset);
            skipTransform = true;
        }

        else {
            offsetGeometryAttribute(geometry, "x", offset.x);
            offsetGeometryAttribute(geometry, "y", offset.y);
        }
        for (String name : IPropertyConstants.fxgGeometryProperties) {
            if ((skipTransform
                    && (name.equals("x") || name.equals("y") || name.equals("rotation"))))
                continue;
            if (name.equals("width") || name.equals("height"))
                continue;
            if (includeScaleXY || (!name.equals("scaleX") && !name.equals("scaleY"))) {
                exportGeometryAttribute(name, geometry);
            }
        }
    }

    /**
     * Adds an offset to one map entry in place; a zero offset leaves the map alone, a missing x
     * with offset 5 becomes 5, and x 10 with offset -3 becomes 7.
     */
    private void offsetGeometryAttribute(Map<String, Double> geometry, String property, double offset) {
        if (offset != 0) {
            Double value = geometry.get(property);
            if (value == null)
                value = offset;
            else if (value != null)
                value = value + offset;
            geometry.put(property, value);
        }
    }


    /**
     * Puts the offset translation before the item's transform relative to the main surface,
     * decomposes the result, and writes x, y and any rotation of more than 0.001. A matrix that
     * cannot be decomposed is logged and adds nothing.
     */
    private void exportItemTransform(IMXMLItem item, Commander.DoublePoint offset) throws Exception {
        Transform transform = Transform.getTransformRelativeToMain((IComponentInstance) item, geometryHelperCache);

        // Prepend the offset to the item's transform
        transform = new Transform(offset.x, offset.y).concat(transform);

        // And now set the appropriate attributes
        IGeometryHelper helper = geometryHelper(item);
        Map<String, Double> decomposedMatrix = helper.getGeometryCommander().getDecomposedTransform(
                transform.getTransform());
        if (decomposedMatrix == null) {
            GlobalLog.log("Reimporter.exportItemTransform(): couldn't decompose transform matrix");
            return;
        }
        // Top-level roundtrip items are expected to have no scaling and no skew, so x, y and
        // rotation describe the transform fully.
        assert decomposedMatrix.get("scaleX") == 0.0
                && decomposedMatrix.get("scaleY") == 0.0
                || (Math.abs(decomposedMatrix.get("scaleX") - 1.0) < 0.005
                && Math.abs(decomposedMatrix.get("scaleY") - 1.0) < 0.005);
        assert Math.abs(decomposedMatrix.get("skew")) < 0.002;
        Double x = decomposedMatrix.get("x");
        if (x != null)
            m_writer.addAttribute(Defs.NO_NAMESPACE, "x", ModelUtils.doubleToString(x));
        Double y = decomposedMatrix.get("y");
        if (y != null)
            m_writer.addAttribute(Defs.NO_NAMESPACE, "y", ModelUtils.doubleToString(y));
        double rotation = decomposedMatrix.get("rotation");
        if (!Double.isNaN(rotation) && Math.abs(rotation) > 0.001)
            m_writer.addAttribute(Defs.NO_NAMESPACE, "rotation", ModelUtils.doubleToString(rotation));
    }

    /**
     * Writes measured width and height only, leaving position to exportGeometry; the item must
     * have a geometry helper.
     */
    private void exportWidthHeightGeometry(IMXMLItem item) throws Exception {
        Map<String, Double> geometry = geometryHelper(item).getFXGGeometry(item);
        if (geometry == null)
            return;
        exportGeometryAttribute("width", geometry);
        exportGeometryAttribute("height", geometry);
    }

    /**
     * Writes a bitmap element pointing at the image file, or a proxy when the source is missing or
     * data bound. Nothing is written when the source does not resolve to an existing project file.
     */
    private void exportBitmap(IMXMLItem item, boolean movedSomePropertiesToGroup) throws Exception {
        String source = ItemUtils.getSourceProperty((IComponentInstance) item);
        if (source == null || DataBindingUtils.hasBinding(source)) {
            exportProxyWithDefaultLabel((IComponentInstance) item);
            return;
        }
        // Strips an @Embed wrapper so that only the path is resolved against the project.
        source = getEmbedFileStringOrPath(source);
        if (source == null)
            return;

        String flattenedPath = null;

        IFile sourceFile = item.getModel().getContext().getFile(source);
        if (sourceFile != null && sourceFile.exists()) {
            IPath sourcePath = sourceFile.getRawLocation();
            // Without copying, the path is made relative to outputRoot: source "src/assets/a.png"
            // with output "src/skins" shares "src", leaving one output segment, so the result is
            // "../assets/a.png".
            if (!copyBitmaps) {
                IPath sourceRelPath = sourceFile.getProjectRelativePath();
                IPath outputRelPath = outputRoot.removeFirstSegments(outputRoot.matchingFirstSegments(sourceRelPath));
                flattenedPath = sourceRelPath.removeFirstSegments(sourceRelPath.matchingFirstSegments(outputRoot)).toString();
                for (int i = 0; i < outputRelPath.segmentCount(); i++) {
                    flattenedPath = "../" + flattenedPath;
                }
            } else {
                // With copying, the assets folder prefix is removed, the file is copied below
                // bitmapOutputRoot, and the path starts with that folder's name:
                // "assets/img/a.png" becomes "Card.assets/img/a.png".
                IPath relativePath = sourceFile.getProjectRelativePath();
                // The bitmap path source is relative to the assets folder, but the exported
                // path is relative to the FXG file, so cut off the assets folder.
                relativePath = relativePath.removeFirstSegments(relativePath.matchingFirstSegments(assetsFolder.getProjectRelativePath()));
                IPath destPath = bitmapOutputRoot.append(relativePath);
                FileCopy.copyFileToFile(sourcePath, destPath);
                // The bitmap path must be relative to the FXG file
                flattenedPath = new StringBuilder().append(bitmapOutputRoot.lastSegment()).append(relativePath.makeAbsolute().toString()).toString();
            }
        } else {
            return;
        }
        String fillMode = ((IComponentInstance) item).getPropertyStringValue("fillMode");
        boolean includeWidthHeight = true;
        String repeat = ((IComponentInstance) item).getPropertyStringValue("repeat");
        // A bitmap counts as scaled when the mode is not an Illustrator roundtrip, it has no
        // repeat property, and its fillMode is absent or "scale".
        boolean isConvertToFXGScaledBitmap = !isIllustratorRoundtrip() &&
                repeat == null &&
                (fillMode == null || "scale".equals(fillMode));
        if (fxgMajorVersion == 1 && isConvertToFXGScaledBitmap) {
            // In FXG 1.0 scaled bitmaps get scaleX/scaleY to make up for the difference
            // between natural and actual size, so width/height would apply the size twice.
            includeWidthHeight = false;
        }

        startItem(item, getFXGNameForFlexClass(fxgNamespace, ((IComponentInstance) item).getAsClass()), null, null,
                String.format("@Embed('%s')", flattenedPath), null, null, false,
                movedSomePropertiesToGroup ? PropertiesToExport.PROPERTIES_NOT_ONLY_LEGAL_ON_GROUP : PropertiesToExport.ALL_PROPERTIES,
                movedSomePropertiesToGroup,
                includeWidthHeight);
        // FXG 1 has no fillMode: fillMode "repeat" becomes repeat="true", and a scaled bitmap gets
        // scaleX and scaleY from actual size over natural size.
        if (fxgMajorVersion == 1) {
            // FXG 1.0 will only support repeat=true, ignore other values
            if (repeat == null && fillMode != null && fillMode.equals("repeat")) {
                m_writer.addAttribute(Defs.NO_NAMESPACE, "repeat", IMXMLConstants.TRUE);
            } else if (isConvertToFXGScaledBitmap) {
                Commander.DoublePoint actualSize = geometryHelper(item).getWidthHeight(item);
                Map<String, Double> originalSize = geometryHelper(item).getNaturalSize(item);
                emitDimensionScale(originalSize.get("width"), actualSize.x,
                        "scaleX");
                emitDimensionScale(originalSize.get("height"), actualSize.y,
                        "scaleY");
            }
        }
        m_writer.endElement();
    }

    /**
     * Writes actual over natural size, for example 150 over 100 gives 1.5. Nothing is written when
     * the natural size is the unmeasured marker -1 or equals the actual size.
     */
    private void emitDimensionScale(Double originalValue, Double actualValue, String scaleDimension) throws Exception {
        if (originalValue.equals(-1.0) // this indicates unmeasured size property, which means there is no
                // original size. When this happens, scaleX/scaleY will be 1
                || originalValue.equals(actualValue))
            return;
        m_writer.addAttribute(Defs.NO_NAMESPACE, scaleDimension, ModelUtils.doubleToString(actualValue / originalValue));
    }

    private void endGroupTag() throws IOException {
        // End the current element. If the group contains layers, remember its
        // opening tag range so that a d:type="layer" attribute can be ensured later.

        SimpleXMLWriter.TagRanges tagRanges = m_writer.endElement();
        if (groupTagStack.size() <= 0);
        // Pops the entry pushed by the matching startGroup, so Group elements must close in the
        // same nesting order in which they were opened.
        GeneratedGroupTag tagInfo = groupTagStack.remove(groupTagStack.size() - 1);
        if (tagInfo.containsLayers) {
            assert tagRanges.openRange.getLength() > 0;
            // The opening tag's offsets are kept for the layer-attribute pass at the end of
            // export.
            groupTagsContainingLayers.add(tagRanges.openRange);
        }
    }

    /**
     * Writes the container as a Group whose children are its non-property children, exported one
     * by one.
     */
    private void exportContainer(IContainerInstance component) throws Exception {
        startItem(component, "Group");

        for (IMXMLItem content : component.getNonPropertyChildren()) {
            exportItem(content);
        }
        endGroupTag();
    }

    /**
     * A design layer becomes a Group flagged as a layer, and setLayer marks every enclosing
     * generated Group so they are flagged too.
     */
    private void exportDesignLayer(IDesignLayer designLayer) throws Exception {
        startItem(designLayer, "Group", "layer", null, null, null, null, false, PropertiesToExport.ALL_PROPERTIES,
                false, true);

        for (IMXMLItem content : designLayer.getNonPropertyChildren()) {
            exportItem(content);
        }
        endGroupTag();
    }

    /**
     * Writes an item's child-element properties that FXG knows, such as fills or content, as child
     * elements, filtered by whichProperties so a wrapping Group and the element can each take
     * their share. It must run after all attributes, because starting a child element ends the
     * parent's attribute list.
     */
    private void exportPropertiesThatBecomeFXGProperties(IMXMLItem item, PropertiesToExport whichProperties) throws Exception {
        for (IMXMLItem child : item.getChildren()) {
            if (child instanceof IProperty) {
                if (!child.isAttribute()) {
                    String name = child.getName().getName();
                    boolean isOnlyLegalOnGroup = isPropertyOnlyLegalOnGroup(name, item);
                    if (FXGTags.isFXGProperty(name)
                            && (whichProperties == PropertiesToExport.ALL_PROPERTIES
                            || (whichProperties == PropertiesToExport.PROPERTIES_ONLY_LEGAL_ON_GROUP && isOnlyLegalOnGroup)
                            || (whichProperties == PropertiesToExport.PROPERTIES_NOT_ONLY_LEGAL_ON_GROUP && !isOnlyLegalOnGroup))) {
                        defineNamespaces(child);
                        // The entries property is written without its own element, so its values
                        // appear directly inside the parent.
                        boolean writeProperty = !isImplicitProperty(name);
                        if (writeProperty)
                            m_writer.startElement(fxgNamespace, name);
                        Object value = ((IProperty) child).getValue();
                        Boolean oldGenerateWhitespace = null;
                        // Whitespace generation is turned off for mixed content, so that no
                        // indentation is added inside the text, and the old setting is restored
                        // after the property.
                        if (value instanceof IMixedContentHost) {
                            oldGenerateWhitespace = m_writer.getGenerateWhitespace();
                            m_writer.setGenerateWhitespace(false);
                        }
                        if (value instanceof IArray) {
                            for (IMXMLItem arrayItem : (IArray) value) {
                                exportItem(arrayItem);
                            }
                        } else if (value instanceof IMixedContentHost) {
                            if (fxgMajorVersion == 1 && name.equals("content")) {
                                exportTextContentToFXG1((IMixedContentHost) value);
                            } else {
                                if (DataBindingUtils.hasBinding((IMixedContentHost) value))
                                    m_writer.addCharacters(ArtBoardMessages.getString("Catalyst.Dynamic"));
                                else {
                                    // Mixed text content is copied as the raw source between the
                                    // property's open and close tags, with namespace prefixes
                                    // stripped and colors such as ' color="0xFF0000"' rewritten to
                                    // ' color="#FF0000"'.
                                    ITag tag = ((IMXMLItem) value).getTag();
                                    Range openRange = tag.getOpenRange();
                                    Range closeRange = tag.getCloseRange();
                                    String mixedContent =
                                            ((IMXMLItem) value).getModel().getTextProvider().getText().substring(openRange.getLast() + 1, closeRange.getFirst());
                                    mixedContent = ItemUtils.stripNamespacePrefixes(mixedContent);
                                    mixedContent = mixedContent.replaceAll("\\s+color\\=\\\"0x", " color=\"#");
                                    m_writer.addCharacters(mixedContent, false);
                                }
                            }
                        } else if (value instanceof IMXMLItem) {
                            exportItem((IMXMLItem) value);
                        } else if (value instanceof String) {
                            m_writer.addCharacters((String) value);
                        } else {
                            assert value == null;
                        }
                        if (writeProperty)
                            m_writer.endElement(true);
                        if (oldGenerateWhitespace != null)
                            m_writer.setGenerateWhitespace(oldGenerateWhitespace.booleanValue());
                    }
                }
            }
        }
    }

    /**
     * Rebuilds text content for FXG 1 element by element, because the raw FXG 2 markup cannot be
     * copied.
     */
    private void exportTextContentToFXG1(IMixedContentHost contentHost) throws Exception {
        for (IMXMLItem item : contentHost.getChildren()) {
            if (item instanceof IMixedContentItem)
                exportTextContentItemToFXG1((IMixedContentItem) item);
        }
    }

    /**
     * Strings are written as characters. Tags that exist only in FXG 2 are left out, but their
     * children are still written in place. Other tags get an element with their attributes, with
     * deferredProperties null and properties moved to a Group included.
     */
    private void exportTextContentItemToFXG1(IMixedContentItem item) throws Exception {
        if (item instanceof IMixedContentString) {
            m_writer.addCharacters(((IMixedContentString) item).getStringData());
        } else {
            boolean skippedTag = false;
            if (FXGTags.isFXG2TextContentTag(item.getName().getName())) {
                skippedTag = true;
            } else {
                m_writer.startElement(fxgNamespace, item.getName().getName());
                exportPropertiesThatBecomeFXGAttributes(item, false, false, false, null, true);
            }
            if (item instanceof IMixedContentHost) {
                for (IMXMLItem childItem : item.getChildren()) {
                    if (childItem instanceof IMixedContentItem) {
                        exportTextContentItemToFXG1((IMixedContentItem) childItem);
                    }
                }
            }
            if (!skippedTag) {
                m_writer.endElement();
            }
        }
    }

    private boolean isImplicitProperty(String name) {
        return name.equals("entries");
    }

    /**
     * True only when the current mode has a move-to-Group list and the name is in it.
     */
    private boolean isPropertyOnlyLegalOnGroup(String property, IMXMLItem itemWithProperty) {
        String[] propertiesToMove = getPropertiesMovedToGroup(itemWithProperty);
        if (propertiesToMove != null) {
            for (String groupProperty : propertiesToMove) {
                if (groupProperty.equals(property))
                    return true;
            }
        } else
            return false;
        return false;
    }

    /**
     * ROUNDTRIP_TO_ILLUSTRATOR_CS4, and FXG 1 text in CONVERT_TO_FXG, move mask and filters. The
     * CS5 Illustrator roundtrip and EXPORT_TO_FXG move the mask and luminosity properties. The
     * other cases return null, and nothing is moved.
     */
    private String[] getPropertiesMovedToGroup(IMXMLItem itemWithProperty) {
        if (mode == ExportMode.ROUNDTRIP_TO_ILLUSTRATOR_CS4 ||
                (mode == ExportMode.CONVERT_TO_FXG
                        && fxgMajorVersion == 1
                        && isTextItem(itemWithProperty)))
            return PROPERTIES_MOVED_TO_GROUP_AI_CS4_AND_FXG_1_0;
        else if (isIllustratorRoundtrip() || isExportFXG())
            return PROPERTIES_MOVED_TO_GROUP_AI;
        else
            return null;
    }

    /**
     * Writes a graphic primitive, first opening a wrapping Group when the item sets any property
     * that must live on a Group. The Group gets the geometry with scale and the Group-only
     * attributes and child properties, and the element inside gets the rest.
     */
    private void exportGraphicElement(IMXMLItem item) throws Exception {
        boolean needsGroup = false;

        // If properties that are only legal on a <Group> are present, the
        // element is wrapped in a <Group> tag that carries those properties.

        String[] propertiesToMove = getPropertiesMovedToGroup(item);
        if (propertiesToMove != null) {
            for (String property : propertiesToMove) {
                if (((IComponentInstance) item).getPropertyValue(property) != null)
                    needsGroup = true;
            }
        }

        if (needsGroup) {
            startGroup();
            exportGeometry(item, true);
            exportGroupOnlyAttributes(item);
            exportPropertiesThatBecomeFXGProperties(item, PropertiesToExport.PROPERTIES_ONLY_LEGAL_ON_GROUP);
        }

        // Paths, text and bitmaps have dedicated writers; anything else goes through the generic
        // start and end of the element.
        if (item.isInstanceOf("spark.primitives.Path")) {
            exportPath((IComponentInstance) item, needsGroup);
        } else if (isTextItem(item)) {
            exportTextGraphic(item, needsGroup);
        } else if (FXGUtils.isFXGCompatibleBitmapItem(item)) {
            exportBitmap(item, needsGroup);
        } else
            exportOtherGraphicElement(item, needsGroup);
        if (needsGroup) {
            endGroupTag();
        }
    }

    /**
     * Copies Group-only properties given as attributes onto the wrapping Group, skipping
     * data-bound values.
     */
    private void exportGroupOnlyAttributes(IMXMLItem item) throws IOException {
        // Export the item's attributes that are only legal on a <Group>.
        for (IMXMLItem child : item.getChildren()) {
            if (child instanceof IMXMLProperty) {
                IMXMLProperty property = (IMXMLProperty) child;
                if (property.isAttribute() &&
                        isPropertyOnlyLegalOnGroup(property.getPropertyName(), item) &&
                        !DataBindingUtils.hasBinding(property.getStringValue()))
                    m_writer.addAttribute(Defs.NO_NAMESPACE, property.getPropertyName(), property.getStringValue());
            }
        }
    }

    /**
     * Writes an element named after the class's short name, with the usual attributes and child
     * properties; endTag closes it through endGroupTag if the name is Group.
     */
    private void exportOtherGraphicElement(IMXMLItem item, boolean movedSomePropertiesToGroup) throws Exception {
        String name = getFXGNameForFlexClass(fxgNamespace, ((IComponentInstance) item).getAsClass());
        startItem(item, name, movedSomePropertiesToGroup ? PropertiesToExport.PROPERTIES_NOT_ONLY_LEGAL_ON_GROUP : PropertiesToExport.ALL_PROPERTIES,
                movedSomePropertiesToGroup);

        if (item instanceof IComponentInstance) {
            IComponentInstance component = (IComponentInstance) item;
            if (component.isInstanceOf("mx.graphics.GradientEntry")) {
                // No extra handling for gradient entries.
            }
        }
        endTag(name);
    }

    /**
     * Text is written like any other element; its text or content ends up in the deferred content
     * element that startItem writes.
     */
    private void exportTextGraphic(IMXMLItem item, boolean movedSomePropertiesToGroup) throws Exception {
        // One string, one FXG tag.

        String name = getFXGNameForFlexClass(fxgNamespace, ((IComponentInstance) item).getAsClass());
        startItem(item, name, movedSomePropertiesToGroup ? PropertiesToExport.PROPERTIES_NOT_ONLY_LEGAL_ON_GROUP : PropertiesToExport.ALL_PROPERTIES,
                movedSomePropertiesToGroup);
        endTag(name);
    }

    /**
     * Writes a Group holding each content item in order.
     */
    private void exportContentHolder(IContentHolder contentHolder, String name) throws Exception {
        startItem(contentHolder, name);

        for (IMXMLItem content : contentHolder.getContent()) {
            exportItem(content);
        }

        endTag(name);
    }

    /**
     * Groups opened by startItem were pushed onto groupTagStack, so they must be closed through
     * endGroupTag; every other element just closes.
     */
    private void endTag(String name) throws IOException {
        if (name.equals("Group"))
            endGroupTag();
        else
            m_writer.endElement();
    }

    /**
     * Sends an item to the matching writer in a fixed order. CONVERT_TO_FXG custom components come
     * first, then skinned components, components with inline definitions, incompatible components,
     * content holders, containers, design layers and FXG primitives. Any remaining visual
     * component becomes a proxy, and a non-visual one is dropped.
     */
    private void exportItem(IMXMLItem item) throws Exception {
        if (mode == ExportMode.CONVERT_TO_FXG) {
            assert (isDirectlyExportableToFXG(item) || isCustomMXMLComponent(item) || FXGUtils.isFXGCompatibleBitmapItem(item));
        } else if (isPhotoshopRoundtrip()) {
            assert (item instanceof IDesignLayer) || ((item instanceof IComponentInstance)
                    && FXGTags.isPSFXGItem((IComponentInstance) item));
        }

        // In CONVERT_TO_FXG, a custom component is written as an element named after its class,
        // matching the Library definition that export wrote.
        if (mode == ExportMode.CONVERT_TO_FXG && isCustomMXMLComponent(item)) {
            exportGraphicElement(item);
            return;
        }

        if (item instanceof IComponentInstance && exportRootItem((IComponentInstance) item, false)) {
            assert !isPhotoshopRoundtrip();  // sanity check
            return;
        } else if (item instanceof IComponentInstance && ((IComponentInstance) item).getComponentDefinition() != null) {
            assert !isPhotoshopRoundtrip();  // sanity check
            exportDummyItem((IComponentInstance) item);
            return;
        } else if (item instanceof IComponentInstance
                && WorkspaceManager.getInstance().getCurrentPartialCompatibilityManager() != null
                && (WorkspaceManager.getInstance().getCurrentPartialCompatibilityManager().isDefinitionCompatible(
                (IComponentInstance) item) == PartialCompatibilityManager.IsCompatibleResult.INCOMPATIBLE)) {
            exportDummyItem((IComponentInstance) item);
            return;
        } else if (item instanceof IContentHolder) {
            // A content holder with a managed layout cannot be expressed as a plain Group, so a
            // bitmap proxy is written instead.
            if (FCConstraintChecker.hasManagedLayout((IContentHolder) item)) {
                exportProxyWithDefaultLabel((IComponentInstance) item);
                return;
            }
            exportContentHolder((IContentHolder) item, "Group");
        } else if (item.isInstanceOf("mx.core.Container")) {
            assert !isPhotoshopRoundtrip();  // sanity check
            exportContainer((IContainerInstance) item);
        } else if (item instanceof IDesignLayer) {
            exportDesignLayer((IDesignLayer) item);
        } else if (isDirectlyExportableToFXG(item)
                || isTextItem(item)
                || FXGUtils.isFXGCompatibleBitmapItem(item)) {
            exportGraphicElement(item);
        } else if (item instanceof IComponentInstance) {
            assert !isPhotoshopRoundtrip();  // sanity check
            IComponentInstance compInst = (IComponentInstance) item;
            if (!compInst.isVisual()) {
                return;
            }
            exportProxyWithDefaultLabel((IComponentInstance) item);
        }
    }

    /**
     * Labels the proxy with the item's friendly type name, or with its part name when it is a part
     * of the current skin.
     */
    private void exportProxyWithDefaultLabel(IComponentInstance item) throws Exception
    {
        String label = getLayerName(item, item.getAsClass(), null, false);
        exportProxy(item, label);
    }

    private void exportProxy(IMXMLItem item, String label) throws Exception {
        exportProxy(item, label, null, true, null);
    }

    /**
     * Renders the item to a temporary image file and writes a locked bitmap proxy
     * referring to it. Items larger than MAX_IMAGE_SIZE pixels are skipped.
     *
     * @param item
     * @param label
     * @throws Exception
     */
    private void exportProxy(IMXMLItem item, String label, List<? extends IMXMLItem> itemsToHide, boolean isPlaceholder, Commander.DoublePoint explicitOffset) throws Exception {
        assert mode != ExportMode.CONVERT_TO_FXG;
        IGeometryHelper helper = geometryHelper(item);
        boolean ownHelper = false;
        if (helper == null) {
            ownHelper = true;
            helper = GeometryManager.newOffscreenGeometryHelper(item.getModel());
        }
        Commander.DoublePoint size = helper.getWidthHeight(item);
        if (ownHelper)
            helper.dispose();

        if (size.x * size.y > MAX_IMAGE_SIZE) {
            return;
        }
        // For example the third proxy below "/work/Card.assets" is written to
        // "/work/Card.assets/TemporaryImageFile3.png" and embedded as
        // "Card.assets/TemporaryImageFile3.png".
        String relativePath = "/" + uniqueFileName() + ".png";
        IPath absolutePath = bitmapOutputRoot.append(relativePath);
        relativePath = new StringBuilder().append(bitmapOutputRoot.lastSegment()).append(relativePath).toString();
        ExportUtils.ItemImageResult imageInfo =
                ExportUtils.createImageOfItem(item, itemsToHide, absolutePath, false, false, false, true, null);

        m_writer.startElement(fxgNamespace, getFXGNameForFlexClass(fxgNamespace, "spark.primitives.BitmapImage"));
        m_writer.addAttribute(Defs.NO_NAMESPACE, "source", String.format("@Embed('%s')", relativePath));

        // Background proxies pass their position explicitly, while item proxies use the item's
        // geometry shifted by the image offset; in both cases the rendering offset is added.
        if (explicitOffset != null) {
            m_writer.addAttribute(Defs.NO_NAMESPACE, "x",
                    ModelUtils.doubleToString(explicitOffset.x + imageInfo.offsetX));
            m_writer.addAttribute(Defs.NO_NAMESPACE, "y",
                    ModelUtils.doubleToString(explicitOffset.y + imageInfo.offsetY));
        } else {
            exportGeometry(item, false, new Commander.DoublePoint(imageInfo.offsetX, imageInfo.offsetY));
        }
        exportWidthHeightGeometry(item);

        m_writer.addAttribute("http://ns.adobe.com/flashcatalyst/2009", "type", "proxy");
        m_writer.addAttribute("http://ns.adobe.com/flashcatalyst/2009", "id", getRoundTripId(item));

        // Items hidden on the design surface stay hidden in the output.
        if (item instanceof IInstance && !DesignVisibility.getEyeball((IInstance) item)) {
            m_writer.addAttribute(Defs.NO_NAMESPACE, "visible", IMXMLConstants.FALSE);
        }

        // The negated rendering offsets are recorded so that the image offset can be removed when
        // the proxy is read back.
        if (imageInfo.offsetX != 0.0)
            m_writer.addAttribute("http://ns.adobe.com/flashcatalyst/2009", "proxyOffsetX", ModelUtils.doubleToString(-imageInfo.offsetX));
        if (imageInfo.offsetY != 0.0)
            m_writer.addAttribute("http://ns.adobe.com/flashcatalyst/2009", "proxyOffsetY", ModelUtils.doubleToString(-imageInfo.offsetY));

        // Label the proxy as a placeholder or as not editable
        String itemName = (label == null ? item.getName().getName() : label);
        // Placeholders get the placeholder prefix, while other proxies, such as background ones,
        // get the not-editable suffix.
        if (isPlaceholder) {
            itemName = new StringBuilder().append(FXGMessages.getString("FXGExporter.Placeholder")).append(" ").append(itemName).toString();
        } else
            itemName = new StringBuilder().append(itemName).append(" ").append(FXGMessages.getString("FXGExporter.ProxyNotEditable")).toString();
        m_writer.addAttribute("http://ns.adobe.com/fxg/2008/dt", "userLabel", itemName);
        m_writer.addAttribute("http://ns.adobe.com/fxg/2008/dt", "locked", "true");
        m_writer.endElement();
    }

    private boolean isTextItem(IMXMLItem item) {
        return FXGUtils.isFXGCompatibleTextItem(item);
    }

    /**
     * True when some ancestor is a content property whose owner is a text item, meaning the item
     * is part of a text's content markup.
     */
    private boolean isTextContentItem(IMXMLItem item) {
        IMXMLItem parent = item.getParent();
        while (parent != null) {
            if (parent instanceof IProperty
                    && parent.getName().getName().equals("content")
                    && parent.getParent() != null && isTextItem(parent.getParent())) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    /**
     * Text classes map to TextGraphic or RichText by version and image classes to the bitmap tag;
     * anything else uses the last segment of the class name, so "spark.primitives.Rect" gives
     * "Rect".
     */
    private String getFXGNameForFlexClass(String fxgNamespace, String flexClass) {
        String result;
        if (FXGUtils.isFXGCompatibleTextClass(flexClass)) {
            result = fxgMajorVersion == 1 ? "TextGraphic" : "RichText";
        } else if (FXGUtils.isFXGCompatibleImageClass(flexClass)) {
            result = getBitmapImageTag();
        } else
            result = getTagNameForClass(flexClass);
        return result;
    }

    private String getTagNameForClass(String className) {
        int lastDot = className.lastIndexOf('.');
        if (lastDot != -1)
            return className.substring(lastDot + 1);
        else
            return className;
    }

    /**
     * Components that cannot be written as FXG become placeholder proxies labelled with their
     * short class name.
     */
    private void exportDummyItem(IComponentInstance item) throws Exception {
        exportProxy(item, extractClassName(item.getAsClass()));
    }

    /**
     * Writes a Rect with a solid fill and optional alpha, fc type, fc id and label. A stroke is
     * added only when both stroke color and weight are given.
     */
    private void exportDummyRect(String x, String y, String width, String height, String color, String strokeColor, String strokeWeight, String thType, String thId, String alpha, String userLabel) throws IOException {
        assert mode != ExportMode.CONVERT_TO_FXG;
        m_writer.startElement(fxgNamespace, "Rect");
        m_writer.addAttribute(Defs.NO_NAMESPACE, "x", x);
        m_writer.addAttribute(Defs.NO_NAMESPACE, "y", y);
        m_writer.addAttribute(Defs.NO_NAMESPACE, "width", width);
        m_writer.addAttribute(Defs.NO_NAMESPACE, "height", height);
        if (alpha != null)
            m_writer.addAttribute(Defs.NO_NAMESPACE, "alpha", alpha);
        if (thType != null)
            m_writer.addAttribute("http://ns.adobe.com/flashcatalyst/2009", "type", thType);
        if (thId != null)
            m_writer.addAttribute("http://ns.adobe.com/flashcatalyst/2009", "id", thId);
        if (userLabel != null)
            m_writer.addAttribute("http://ns.adobe.com/fxg/2008/dt", "userLabel", userLabel);
        m_writer.startElement(fxgNamespace, "fill");
        m_writer.startElement(fxgNamespace, "SolidColor");
        m_writer.addAttribute(Defs.NO_NAMESPACE, "color", color);
        m_writer.endElement();
        m_writer.endElement();
        if (strokeColor != null && strokeWeight != null) {
            m_writer.startElement(fxgNamespace, "stroke");
            m_writer.startElement(fxgNamespace, "SolidColorStroke");
            m_writer.addAttribute(Defs.NO_NAMESPACE, "color", strokeColor);
            m_writer.addAttribute(Defs.NO_NAMESPACE, "weight", strokeWeight);
            m_writer.endElement();
            m_writer.endElement();
        }
        m_writer.endElement();
    }

    /**
     * In roundtrip modes, the items are wrapped in a layer Group labelled as selected content and
     * marked as the export root. That Group is started directly rather than through startGroup, so
     * it is not on groupTagStack and is closed with a plain endElement.
     */
    private void exportItemList(List<? extends IMXMLItem> exportSet, IMXMLModel model) throws Exception {
        if (this.isRoundtrip()) {
            m_writer.startElement(fxgNamespace, "Group");
            m_writer.addAttribute("http://ns.adobe.com/fxg/2008/dt", "type", "layer");
            m_writer.addAttribute("http://ns.adobe.com/fxg/2008/dt", "userLabel", FXGMessages.getString("FXGExporter.SelectedContent"));
            m_writer.addAttribute("http://ns.adobe.com/flashcatalyst/2009", "exportRoot", IMXMLConstants.TRUE);
        }
        for (IMXMLItem item : exportSet) {
            // Defines the prefixes used by the item's ancestors, outermost first, so prefixes
            // declared above the selection are still bound in the output.
            defineIncrementalNamespaces((IMXMLItem) item.getParentItem(), model.getRoot());
            exportItem(item);
        }
        if (this.isRoundtrip())
            m_writer.endElement();
    }

    /**
     * Writes a Path with attributes, geometry unless it moved to a wrapping Group, flattened data,
     * a round trip id and deferred properties, and then child properties. Data comes from the data
     * property or else from the segments array, and there is none when both are absent.
     */
    private void exportPath(IComponentInstance item, boolean movedSomePropertiesToGroup) throws Exception {
        defineNamespaces(item);
        m_writer.startElement(fxgNamespace, "Path");

        // Deferred properties are written after the attributes
        Map<String, String> deferredProperties = new HashMap<String, String>();
        exportPropertiesThatBecomeFXGAttributes(item, false, false, false, deferredProperties,
                !movedSomePropertiesToGroup);

        // When properties were moved to a wrapping Group, the geometry is on that Group.
        if (!movedSomePropertiesToGroup)
            exportGeometry(item, false);

        String data = item.getPropertyStringValue("data");
        if (data == null) {
            IArray segments = item.getArrayAccessor("segments");
            if (segments != null)
                data = PathHelper.segmentTagsToDataString(segments);
        }

        if (data != null) {
            // The geometry helper flattens the path data before it is written.
            data = geometryHelper(item).getFlattenedPoints(item, data);
            m_writer.addAttribute(Defs.NO_NAMESPACE, "data", data);
        }

        if (needsRoundTripID(item))
            m_writer.addAttribute("http://ns.adobe.com/flashcatalyst/2009", "id", getRoundTripId(item));

        // Write the deferred properties
        exportDeferredProperties(item, deferredProperties);

        exportPropertiesThatBecomeFXGProperties(item, movedSomePropertiesToGroup ? PropertiesToExport.PROPERTIES_NOT_ONLY_LEGAL_ON_GROUP
                : PropertiesToExport.ALL_PROPERTIES);

        m_writer.endElement();
    }

    /**
     * A skin without states has its content written once. Otherwise, each state is shown in turn
     * and written as a separate layer Group tagged with the state name. Only the default state's
     * layer is visible, and with no default state, only a state named "" would be.
     */
    private void exportStates(IStatefulMXMLModel model) throws Exception {
        IStatefulComponentInstance statefulRoot = (IStatefulComponentInstance) model.getRoot();
        IBaseComponentInstance baseRoot = (IBaseComponentInstance) StatefulMXMLModelFactory.getBaseItem(statefulRoot);
        List<IState> states = baseRoot.getStates();
        if (states == null || states.size() <= 0) {
            for (IMXMLItem item : ((IContentHolder) statefulRoot).getContent()) {
                exportItem(item);
            }
        } else {
            String defaultState = baseRoot.getDefaultState();
            if (defaultState == null)
                defaultState = "";
            // One layer per state; only the default state is visible.
            for (IState state : states) {
                String stateName = state.getStateName();
                statefulRoot.setViewedState(stateName);

                // Wait for the update to complete so that exported contents
                // reflect the current state's layout
                geometryHelper(statefulRoot).waitForUpdateComplete();

                startGroup();
                m_writer.addAttribute(Defs.NO_NAMESPACE, "visible", Boolean.toString(stateName.equals(defaultState)));
                m_writer.addAttribute("http://ns.adobe.com/flashcatalyst/2009", "type", "state");
                m_writer.addAttribute("http://ns.adobe.com/flashcatalyst/2009", "state", stateName);
                setLayer();
                // Render the state name in a friendly way
                m_writer.addAttribute("http://ns.adobe.com/fxg/2008/dt", "userLabel",
                        FXGMessages.format("FXGExporter.StateLayerFormat", NameUtilsInterface.getInstance().friendlySkinStateName(state)));

                for (IMXMLItem item : ((IContentHolder) statefulRoot).getContent()) {
                    exportItem(item);
                }

                endGroupTag();
            }
        }
    }


    /**
     * Returns true when it handled the item as a skinned component: its skin is written as a layer
     * of states, or a proxy is written when the skin was already exported or nesting is too deep.
     * It returns false when there is no String skinClass, so the caller tries the other kinds of
     * export.
     */
    private boolean exportRootItem(IComponentInstance item, boolean isTopLevel) throws Exception {
        if (item.hasProperty("skinClass")) {
            Object skinClass = item.getPropertyValue("skinClass");
            if (skinClass != null && skinClass instanceof String) {
                String skinClassName = (String) skinClass;

                String hostComponent = currentSkinModel == null ? null : ModelUtils.getHostComponentClass(currentSkinModel);

                // A skin class met again is written as a proxy, except in EXPORT_TO_FXG, which
                // writes every instance in full.
                if (exportedSkins.contains(skinClassName) && !isExportFXG()) {
                    // A skin that was already exported is shown as a proxy image.
                    exportProxy(item, getLayerName(item, item.getAsClass(), hostComponent, false));
                } else {

                    // Limit the nesting depth of skins, which also stops skins that
                    // depend upon each other in a circular manner.
                    if (skinDepth > MAX_SKIN_DEPTH) {
                        exportProxy(item, getLayerName(item, item.getAsClass(), hostComponent, false));
                        return true;
                    }

                    // The finally block pairs this increment with the decrement even when writing
                    // the skin throws.
                    skinDepth++;

                    // Need to try/finally here, so that the decrement of skinDepth is guaranteed
                    // to be in sync with the increment, no matter what happens.
                    try {
                        // The class is recorded before exporting its contents, so a skin that
                        // contains an instance with the same skin class gets a proxy instead of
                        // recursing.
                        exportedSkins.add(skinClassName);

                        IStatefulMXMLModel model = getModelForClass(skinClassName, item.getModel().getContext());
                        if (model == null) {  // This should not happen
                            throw new Exception("unexpected model and root for " + skinClassName);
                        }

                        IContentHolder root = (IContentHolder) model.getRoot();
                        // The skin root is the item and the skinned component is the instance, so
                        // the layer carries the component's attributes and geometry and the root's
                        // other attributes. It is tagged fc:type "skin", and a top-level skin is
                        // marked as the export root.
                        startLayer(root, getLayerName(item, item.getAsClass(), hostComponent, true), item, "skin",
                                isTopLevel);
                        String[] skinParts = getParts(item);
                        this._parts.add(skinParts);

                        IMXMLModel prevModel = this.currentSkinModel;
                        IComponentInstance prevInstance = this.currentSkinInstance;
                        this.currentSkinModel = model;
                        this.currentSkinInstance = item;
                        // The nested skin context is active only while its states are written; the
                        // previous model, instance and parts are restored right after.
                        exportStates(model);
                        endGroupTag();
                        this.currentSkinModel = prevModel;
                        this.currentSkinInstance = prevInstance;
                        this._parts.remove(_parts.size() - 1);
                    } finally {
                        this.skinDepth--;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the text after the last dot, for example "skins.ButtonSkin" gives "ButtonSkin", and
     * returns names without a dot unchanged.
     */
    private String extractClassName(String skinClassName) {
        int lastDot = skinClassName.lastIndexOf('.');
        if (lastDot == -1)
            return skinClassName;
        else
            return skinClassName.substring(lastDot + 1);
    }

    /**
     * Copies private attributes and attribute-form properties with their own namespaces and
     * values, without the filtering applied to normal export.
     */
    private void exportVerbatimAttributes(IDesignItem item) throws IOException {
        for (Object child : item.getChildren()) {
            IMXMLItem childItem = (IMXMLItem) child;
            if (childItem instanceof IPrivateAttribute
                    || childItem instanceof IProperty && childItem.isAttribute()) {
                String s;
                String name = childItem.getName().getName();
                String namespace = childItem.getName().getXmlNamespace();
                if (childItem instanceof IPrivateAttribute)
                    s = ((IPrivateAttribute) childItem).getStringValue();
                else
                    s = ((IProperty) childItem).getStringValue();
                m_writer.addAttribute(namespace, name, s);
            }
        }
    }

    /**
     * Copies an element and its subtree unchanged, defining the element's prefixes first and
     * writing children in document order.
     */
    private void exportVerbatimItem(IMXMLItem item) throws IOException {
        defineNamespaces(item);
        m_writer.startElement(item.getName().getXmlNamespace(), item.getName().getName());
        exportVerbatimAttributes(item);
        for (IMXMLItem child : item.getNonAttributeChildrenInDocumentOrder()) {
            exportVerbatimItem(child);
        }
        m_writer.endElement();
    }

    /**
     * Binds the prefixes declared on the item's tag in the output. The FXG, d and fc namespaces,
     * standard namespaces and package namespaces such as "comps.*" are skipped. The prefixes d, fc
     * and the default prefix are renamed so they cannot take over the bindings made on the root.
     */
    private void defineNamespaces(IMXMLItem item) {
        ITag tag = item.getTag();
        if (tag == null)
            return;
        if (tag.getPrefixes() == null)
            return;
        for (ITag.PrefixInfo prefixInfo : tag.getPrefixes()) {
            String prefix = prefixInfo.prefix;
            String nameSpace = prefixInfo.nameSpace;
            if (nameSpace.equals(fxgNamespace) || nameSpace.equals("http://ns.adobe.com/fxg/2008/dt") || nameSpace.equals("http://ns.adobe.com/flashcatalyst/2009"))
                continue;
            if (NamespaceUtils.isStandardNamespace(nameSpace))
                continue;
            if (nameSpace.matches("([\\w\\d_]+\\.)*\\*")) // NON-NLS
                continue;
            // Rename prefixes that clash with the ones defined on the root element
            if (prefix.equals("d")) // NON-NLS
                prefix = "dzzz"; // NON-NLS
            else if (prefix.equals("fc"))
                prefix = "fczzz"; // NON-NLS
            else if (prefix.equals(""))
                prefix = "zzz"; // NON-NLS
            m_writer.defineNamespace(prefix, nameSpace);
        }
    }

    /**
     * Defines the namespaces of the item and its ancestors up to, but not including, root,
     * starting with the outermost; a null item defines nothing.
     */
    private void defineIncrementalNamespaces(IMXMLItem item, IMXMLItem root) {
        List<IMXMLItem> items = new ArrayList<IMXMLItem>();
        while (item != null && item != root) {
            items.add(item);
            item = item.getParent();
        }
        for (int i = items.size() - 1; i >= 0; i--) {
            defineNamespaces(items.get(i));
        }
    }

    /**
     * Hands out one stable id per item: the first item gets "1", a second item gets "2", and
     * asking again for the first still gives "1".
     */
    private String getRoundTripId(IMXMLItem item) {
        String id = itemToRoundTripId.get(item);
        if (id != null)
            return id;
        id = Integer.toString(++thIdCounter);
        roundTripIdToItem.put(id, item);
        itemToRoundTripId.put(item, id);
        return id;
    }

    /**
     * Writes the layer flag on the current element and marks every open generated Group, including
     * the current one when it was opened through startGroup, as containing a layer.
     */
    private void setLayer() throws IOException {
        m_writer.addAttribute("http://ns.adobe.com/fxg/2008/dt", "type", "layer");
        for (GeneratedGroupTag info : groupTagStack) {
            info.containsLayers = true;
        }
    }

    /**
     * Every Group opened here must be closed through endGroupTag, which pops the entry pushed
     * here.
     */
    private void startGroup() throws IOException {
        m_writer.startElement(fxgNamespace, "Group");
        groupTagStack.add(new GeneratedGroupTag());
    }

    /**
     * Opens a layer Group with a label, optional fc type and export-root flag, with the instance's
     * attributes added when both item and instance are given.
     */
    private void startLayer(IMXMLItem item, String name, IMXMLItem instance, String layerType, boolean isTopLevelSkin)
            throws Exception {
        startItem(item, "Group", "layer", name, null, instance, layerType, isTopLevelSkin, PropertiesToExport.ALL_PROPERTIES,
                false, true);
    }

    private void startItem(IMXMLItem item, String name) throws Exception {
        startItem(item, name, PropertiesToExport.ALL_PROPERTIES, false);
    }

    private void startItem(IMXMLItem item, String name, PropertiesToExport whichProperties, boolean movedSomePropertiesToGroup) throws Exception {
        startItem(item, name, null, null, null, null, null, false, whichProperties, movedSomePropertiesToGroup, true);
    }

    /**
     * Starts an element and writes, in order, the namespaces, the export-root flag, the fc type,
     * the source, the d type or layer flag, the label, the round trip id, the attributes and
     * geometry, the deferred content, and then the child-element properties. This order is kept
     * because every attribute must be written before the first child element starts.
     */
    private void startItem(IMXMLItem item, String name, String type, String userLabel, String source, IMXMLItem instance, String layerType,
                           boolean isTopLevelSkin, PropertiesToExport whichProperties, boolean movedSomePropertiesToGroup,
                           boolean includeWidthHeight) throws Exception {
        assert includeWidthHeight;
        Map<String, String> deferredProperties = new HashMap<String, String>();
        if (item != null)
            defineNamespaces(item);
        if (name.equals("Group"))
            startGroup();
        else
            m_writer.startElement(fxgNamespace, name);
        if (isTopLevelSkin)
            m_writer.addAttribute("http://ns.adobe.com/flashcatalyst/2009", "exportRoot", IMXMLConstants.TRUE);
        if (layerType != null)
            m_writer.addAttribute("http://ns.adobe.com/flashcatalyst/2009", "type", layerType);
        if (source != null)
            m_writer.addAttribute(Defs.NO_NAMESPACE, "source", source);
        if (type != null) {
            if (type.equals("layer"))
                setLayer();
            else
                m_writer.addAttribute("http://ns.adobe.com/fxg/2008/dt", "type", type);
        }
        if (userLabel != null)
            m_writer.addAttribute("http://ns.adobe.com/fxg/2008/dt", "userLabel", userLabel);
        if (item != null && needsRoundTripID(item)) {
            // When a skinned instance is given, the id is the instance's, so the layer is matched
            // back to the component rather than to the skin root.
            m_writer.addAttribute("http://ns.adobe.com/flashcatalyst/2009", "id", getRoundTripId(instance != null ? instance : item));
        }
        if (instance != null) {
            exportPropertiesThatBecomeFXGAttributes(instance, false, false, true, deferredProperties, !movedSomePropertiesToGroup);
            if (!movedSomePropertiesToGroup
                    && instance instanceof IComponentInstance
                    && ((IComponentInstance) instance).isVisual())
                exportGeometry(instance, true);
            // If the instance has an explicit width or height, it is written from the instance;
            // otherwise the skin root's own width or height attribute is allowed through in the
            // next call.
            boolean includeWidth = !exportExplicitWidth(instance);
            boolean includeHeight = !exportExplicitHeight(instance);
            if (item != null) {
                exportPropertiesThatBecomeFXGAttributes(item, includeWidth, includeHeight, true, deferredProperties, !movedSomePropertiesToGroup);
            } else
                assert false;
        } else if (item != null) {
            if (!movedSomePropertiesToGroup
                    && item instanceof IComponentInstance
                    && ((IComponentInstance) item).isVisual())
                exportGeometry(item, true);
            exportPropertiesThatBecomeFXGAttributes(item, false, false, true, deferredProperties, !movedSomePropertiesToGroup);

            // Export the explicit size, as scale for custom components and as end points for lines
            if (isCustomMXMLComponent(item)) {
                assert mode == ExportMode.CONVERT_TO_FXG;
                exportDimensionsAsScale(item);
            } else if (item instanceof IComponentInstance && ((IComponentInstance) item).getAsClass().equals("spark.primitives.Line")) {
                exportValidLineInfo((IComponentInstance) item);
            } else {
                exportExplicitWidth(item);
                exportExplicitHeight(item);
            }
        }
        // Deferred text content is written as a child element after all attributes and before the
        // other child properties.
        exportDeferredProperties(item, deferredProperties);
        if (item != null)
            exportPropertiesThatBecomeFXGProperties(item, whichProperties);
        if (instance != null)
            exportPropertiesThatBecomeFXGProperties(instance, whichProperties);
    }

    /**
     * When a line sets none of its from and to values on an axis, its explicit size on that axis
     * becomes the end point, so a width of "80" becomes xTo="80.0".
     */
    private void exportValidLineInfo(IComponentInstance item) throws Exception {
        IProperty xFromProp = item.getProperty("xFrom");
        IProperty yFromProp = item.getProperty("yFrom");
        IProperty xToProp = item.getProperty("xTo");
        IProperty yToProp = item.getProperty("yTo");

        String width = GeometryManager.getExplicitSize(item, FCConstraintChecker.ConstraintDirection.horizontal, this);
        String height = GeometryManager.getExplicitSize(item, FCConstraintChecker.ConstraintDirection.vertical, this);

        if (width != null && xFromProp == null && xToProp == null) {
            double xTo = Double.valueOf(width).doubleValue(); // this width value is already the xTo - xFrom difference
            m_writer.addAttribute(Defs.NO_NAMESPACE, "xTo", Double.toString(xTo));
        }
        if (height != null && yFromProp == null && yToProp == null) {
            double yTo = Double.valueOf(height).doubleValue(); // this height value is already the yTo - yFrom difference
            m_writer.addAttribute(Defs.NO_NAMESPACE, "yTo", Double.toString(yTo));
        }
    }

    private boolean exportExplicitWidth(IMXMLItem item) throws Exception {
        return exportExplicitSize(item, FCConstraintChecker.ConstraintDirection.horizontal);
    }

    private boolean exportExplicitHeight(IMXMLItem item) throws Exception {
        return exportExplicitSize(item, FCConstraintChecker.ConstraintDirection.vertical);
    }

    /**
     * Writes the explicit width or height when GeometryManager reports one, and returns whether it
     * did, so startItem knows whether the item's own value must be held back.
     */
    private boolean exportExplicitSize(IMXMLItem item, FCConstraintChecker.ConstraintDirection direction) throws Exception {
        if (!(item instanceof IComponentInstance))
            return false;
        String widthHeightStr = GeometryManager.getExplicitSize((IComponentInstance) item, direction, this);
        boolean exportIt = widthHeightStr != null;
        if (exportIt) {
            String propertyName = direction == FCConstraintChecker.ConstraintDirection.horizontal ? "width" : "height";
            m_writer.addAttribute(Defs.NO_NAMESPACE, propertyName, widthHeightStr);
        }
        return exportIt;
    }

    /**
     * Writes each deferred value as a child element and skips data-bound values; content is
     * wrapped in a paragraph and a span so plain text becomes valid FXG text markup.
     */
    private void exportDeferredProperties(IMXMLItem item, Map<String, String> deferredProperties) throws IOException {
        if (deferredProperties != null) {
            for (String key : deferredProperties.keySet()) {
                String value = deferredProperties.get(key);
                if (DataBindingUtils.hasBinding(value))
                    continue;
                if (key.equals("content")) {
                    m_writer.startElement(fxgNamespace, "content");
                    m_writer.addCharacters("<p><span>", false);
                    m_writer.addCharacters(value, true);
                    m_writer.addCharacters("</span></p>", false);
                    m_writer.endElement();
                } else {
                    m_writer.startElement(fxgNamespace, key);
                    m_writer.addCharacters(value, false);
                    m_writer.endElement();
                }
            }
        }
    }

    /**
     * Only called for custom MXML components. Their explicit width and height are
     * exported as scale factors relative to the visual bounds of the component's definition.
     *
     * @param item
     * @throws Exception
     */
    private void exportDimensionsAsScale(IMXMLItem item) throws Exception {
        assert isCustomMXMLComponent(item);
        String widthStr = GeometryManager.getExplicitSize((IComponentInstance) item, FCConstraintChecker.ConstraintDirection.horizontal, this);
        String heightStr = GeometryManager.getExplicitSize((IComponentInstance) item, FCConstraintChecker.ConstraintDirection.vertical, this);
        if (widthStr != null || heightStr != null) {
            IBaseMXMLModel defModel = DesignModelManager.getSharedMXMLModel(getCustomMXMLComponentDefinitionFile(item));

            IStatefulMXMLModel stModel = StatefulMXMLModelFactory.getStatefulModel(defModel);
            IGeometryHelper helper = geometryHelperCache.getGeometryHelper(stModel);
            FloatRectangle bounds = helper.getVisualBounds(stModel.getRoot());
            if (widthStr != null) {
                Double widthValue = new Double(widthStr);
                if (!widthValue.isNaN())
                    m_writer.addAttribute(Defs.NO_NAMESPACE, "scaleX", Double.toString(widthValue.doubleValue()
                            / (double) bounds.width));
            }
            if (heightStr != null) {
                Double heightValue = new Double(heightStr);
                if (!heightValue.isNaN())
                    m_writer.addAttribute(Defs.NO_NAMESPACE, "scaleY", Double.toString(heightValue.doubleValue()
                            / (double) bounds.height));
            }
        }
    }

    /**
     * True when the item has a non-empty id equal to one of the parts of the innermost skin being
     * exported.
     */
    private boolean isPart(IMXMLItem item) {
        String id = item.getID();
        if (id == null)
            return false;
        if (id.length() == 0)
            return false;
        for (String part : parts()) {
            if (id.equals(part))
                return true;
        }
        return false;
    }

    /**
     * Uses the friendly type name, or for a skin part the friendly part name for the host
     * component, combined with the type name when includeClassName is set.
     */
    private String getLayerName(IComponentInstance item, String fullyQualifiedClass, String hostComponent,
                                boolean includeClassName) {
        String className = NameUtilsInterface.getInstance().friendlyTypeNameForItem(item);
        assert className != null;

        if (hostComponent == null)
            hostComponent = "";

        // If it's a skin part, say so.
        if (isPart(item) && (hostComponent != null)) {
            String friendlyPartName = NameUtilsInterface.getInstance().friendlySkinPartName(hostComponent, item.getID());
            if (includeClassName)
                return FXGMessages.format("FXGExporter.PartLayerFormat", friendlyPartName, className);
            else
                return friendlyPartName;
        } else {
            return className;
        }
    }

    /**
     * Returns the parts of the innermost skin, or the shared empty array when no skin is being
     * exported.
     */
    private String[] parts() {
        if (this._parts.size() > 0)
            return (String[]) this._parts.get(this._parts.size() - 1);
        else
            return noParts;
    }

    /**
     * Frame 0 of the design stack is the outermost design, which sets the view size of roundtrip
     * output.
     */
    private IStatefulMXMLModel getTopModel() {
        List<IDesignStackFrame> designStack =
                WorkspaceManager.getInstance().getDesignStack().getFrames();
        return ((IDesignStackFrame) designStack.get(0)).getModel();
    }

    /**
     * This takes a private data ID without the leading '#'
     *
     * @param id
     * @throws Exception
     */
    private void locatePrivateData(String id) throws Exception {
        IMXMLItem privateTag;
        String searchFor = "#" + id;

        try {
            if (this.privateDataModel == null) {
                this.privateDataModel =
                        ThermoProjectPrivateDataManager.getInstance().getPrivateDataModel(model().getContext().getProject());
            }
        } catch (Exception e) {
            GlobalLog.log("FXGExporter.locatePrivateData(): Couldn't access private data file", e);
            throw e;
        }
        privateTag = this.privateDataModel.getOrCreatePrivateTag();

        for (IMXMLItem child : privateTag.getChildren()) {
            String value = ((ITag) child).getAttributeStringValue(new XMLName("http://ns.adobe.com/fxg/2008/dt", "ref"));
            if (value != null && value.equals(searchFor)) {
                this.privateData.add(child);
            }
        }

        DesignModelManager.saveDiskModel(this.privateDataModel, true);
    }

    /**
     * Names go TemporaryImageFile1, TemporaryImageFile2 and so on for each exporter, so proxies in
     * one export never share a file.
     */
    private String uniqueFileName() {
        return "TemporaryImageFile" + (++this.uniqueFileNameCounter);
    }


    /**
     * Loaded lazily by locatePrivateData and reused for later lookups in the same export.
     */
    private IMXMLModel privateDataModel = null;

    /**
     * Returns the stateful model of the custom component with the given class name,
     * cached per class. Returns null if no model can be found.
     */
    public IStatefulMXMLModel getModelForClass(String fullyQualifiedClass, IDesignModelContext context) {
        IStatefulMXMLModel statefulModel = class2Model.get(fullyQualifiedClass);
        if (statefulModel == null && context != null) {
            IBaseMXMLModel model = ModelUtils.getModelForCustomComponent(fullyQualifiedClass, context, true);
            if (model != null) {
                statefulModel = StatefulMXMLModelFactory.getStatefulModel(model);
                if (statefulModel != null) {
                    class2Model.put(fullyQualifiedClass, statefulModel);
                }
            }
        }
        return statefulModel;
    }

    private static String getEmbedFileStringOrPath(String source) {
        Matcher m = Pattern.compile("\\@Embed\\(['\"]([^'\"]*)['\"]\\)").matcher(source);
        if (m.find())
            return m.group(1);
        else
            return source;
    }

    /**
     * True for FXG classes, except Groups with a managed layout.
     *
     * @param item
     * @return
     */
    public static boolean isDirectlyExportableToFXG(IDesignItem item) {
        if (item instanceof IComponentInstance && FXGTags.isFXGClass(((IComponentInstance) item).getAsClass())) {
            IComponentInstance iciItem = (IComponentInstance) item;
            if (iciItem.isInstanceOf("spark.components.Group") && FCConstraintChecker.hasManagedLayout(iciItem))
                return false;
            return true;
        }
        return false;
    }

    /**
     * Selection items must be one of these four kinds of visual element to be exported; anything
     * else is dropped by determineExportList.
     */
    private static boolean isExportable(IMXMLItem item) {
        if (item.isInstanceOf("spark.core.SpriteVisualElement"))
            return true;
        if (item.isInstanceOf("spark.primitives.supportClasses.GraphicElement"))
            return true;
        if (item.isInstanceOf("mx.core.UIComponent"))
            return true;
        if (item.isInstanceOf("spark.components.Group"))
            return true;
        return false;
    }

    /**
     * Returns the skin part names declared for the component's class, in the order the project
     * reports them.
     */
    public static String[] getParts(IComponentInstance item) {
        ModelUtils.SkinPartsInfo skinPartsInfo =
                ModelUtils.getSkinPartsForType(item.getModel().getContext().getProject(), item.getAsClass());
        List<String> result = new ArrayList<String>(skinPartsInfo.parts.size());
        for (ModelUtils.SkinPartInfo info : skinPartsInfo.parts)
            result.add(info.name);
        return result.toArray(new String[result.size()]);
    }

    /**
     * Depends only on the mode: every item written in a roundtrip mode gets an id, and no item
     * does otherwise.
     */
    private boolean needsRoundTripID(IMXMLItem item) {
        return isRoundtrip();
    }

    /**
     * Returns a new list in reverse order and leaves the input unchanged.
     */
    private static List<Range> reverse(List<Range> list) {
        List<Range> result = new ArrayList<Range>();

        for (Range item : list) {
            result.add(0, item);
        }

        return result;
    }

    /**
     * Gets the cached helper for the item's model. For offscreen helpers, it assigns the current
     * skin instance's dynamic data first, so that bound values measure as they would inside that
     * skin.
     */
    public IGeometryHelper geometryHelper(IMXMLItem item) {
        IGeometryHelper ret = geometryHelperCache.getGeometryHelper(item.getModel());
        assert ret != null;

        // When measuring offscreen, assign the dynamic data of the current skin
        // instance so that data binding expressions can be resolved.
        if (ret.getDesignCommander().myIsOffscreen && currentSkinInstance != null) {
            DynamicDataManager.assignDynamicData(ret, currentSkinInstance);
        }

        return ret;
    }
}
