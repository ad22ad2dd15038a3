package com.adobe.thermo.datacollections;

import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModelContext;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.ISelectionManager;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.util.CollectionsUtil;
import com.adobe.flexbuilder.util.IXMLConstants;
import com.adobe.flexbuilder.util.Pair;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.core.flashviews.FlexAlert;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.createcomponent.BoundPropertyCleaner;
import com.adobe.thermo.datacollections.IDynamicComponentWrapper.DynamicComponentColumnType;
import com.adobe.thermo.datacollections.IDynamicComponentWrapper.SetBoundColumnWarning;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.undo.ThermoUndoSystem;
import com.adobe.thermo.utils.NameUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;

public class DataCollectionsManager
{
    static String Adobe_patent_B538 = "AdobePatentID=\"B538\"";

    /**
     * Created eagerly when the class loads, so getInstance() never returns null and every caller
     * shares the one instance and its debug flag.
     */
    private static DataCollectionsManager _instance = new DataCollectionsManager();
    public static DataCollectionsManager getInstance()
    {
        return _instance;
    }
    private DataCollectionsManager() {}

    public void initialize()
    {
        DataCollectionsCommands.getInstance().initialize();
    }

    private boolean debug_calledShouldAddData = false;

    public boolean shouldAddDefaultDataToNewList(String skinClass, IDesignModelContext modelContext)
    {
        // Records that the developer-list check ran. addDefaultDataToNewList() asserts this flag
        // and then clears it, so each call to that method needs its own call here first.
        debug_calledShouldAddData = true;

        // check if this is a developer list. In that case, we do not want to add any data, even static
        if (skinClass != null && WorkspaceManager.getInstance().getCurrentPartialCompatibilityManager().isDeveloperListSkin(skinClass, modelContext))
        {
            return false;
        }

        // if we get here, go ahead and add default data
        return true;
    }

    public void addDefaultDataToNewList(IComponentInstance list) throws ModelEditException
    {
        // make sure we have called shouldAddDefaultDataToNewList() or else this might be called for developer lists
        assert(debug_calledShouldAddData);
        // The flag is cleared before any early return below, so the next call must pass through
        // shouldAddDefaultDataToNewList() again.
        debug_calledShouldAddData = false;

        // A list with a skinClass property takes its columns from the item renderer. Any other
        // list gets a single unnamed column filled with the default strings.
        boolean isCustomList = list.getProperty("skinClass") != null;

        String[] columnNames;
        String[][] rows;
        if (isCustomList)
        {
            IBaseMXMLModel itemRendererModel = ListUtils.getListItemRenderer(list);
            if (itemRendererModel == null)
            {
                // With no item renderer there is nothing to bind to, so no data is added.
                return;
            }
            Map<String, IDynamicComponentWrapper> dynamicComponents = findColumns(itemRendererModel);
            List<String> columnNamesList = new ArrayList<String>();
            List<String> firstRow = new ArrayList<String>();
            // Only TEXT-bound components become columns. Each column's friendly name is used as
            // its first-row value. Names and values are added in the same loop so their indexes
            // stay aligned. The order follows HashMap iteration, not the layout of the renderer.
            for (IDynamicComponentWrapper dc : dynamicComponents.values())
            {
                if (dc.getColumnType() == IDynamicComponentWrapper.DynamicComponentColumnType.TEXT)
                {
                    columnNamesList.add(dc.getBoundColumn());
                    firstRow.add(dc.getBoundColumnFriendlyName());
                }
            }
            columnNames = columnNamesList.toArray(new String[0]);

            // Exactly one row. If no TEXT columns exist, that row and the column list are both
            // empty.
            rows = new String[1][];
            rows[0] = firstRow.toArray(new String[0]);
        }
        else
        {
            // read the data values. The single column is left unnamed ("")
            String[] defaultItems = ThermoMessages.getStringArray("DataCollections.defaultData");
            columnNames = new String[] { IXMLConstants.emptyString };
            // One row per default string, each with one cell. For example, 3 default items give a
            // 3x1 table under the single "" column.
            rows = new String[defaultItems.length][1];
            for (int i = 0; i < defaultItems.length; i++)
            {
                rows[i][0] = defaultItems[i];
            }
        }

        // actually create the data
        new ArrayCollectionManager(list).setData(columnNames, rows);

        // verify that this list is not a developer list (that should be covered by debug_calledShouldAddData)
        assert(!WorkspaceManager.getInstance().getCurrentPartialCompatibilityManager().isDeveloperList(list));
    }

    /// <summary>
    /// Adds an empty row to the list and returns the index of the new row
    /// </summary>
    /// <param name="list">component instance</param>
    /// <returns>the index at which the row is added</returns>
    public int addEmptyRow(IComponentInstance list) throws ModelEditException
    {
        return new ArrayCollectionManager(list).addEmptyRow();
    }

    /// <summary>
    /// Adds a row with the given cell values to the list and returns the index of the new row
    /// </summary>
    /// <param name="list">component instance</param>
    /// <param name="cellValues">a map of values to insert into the cells of the row</param>
    /// <returns>the index at which the row is added</returns>
    public int addRow(IComponentInstance list, Map<String,String> cellValues) throws ModelEditException
    {
        return new ArrayCollectionManager(list).addRow(cellValues);
    }

    /// <summary>
    /// duplicates the contents of the row currently at rowIndex, duplicationCount number of times
    /// </summary>
    /// <param name="list">component instance</param>
    /// <param name="rowIndex">the index of the row to duplicate</param>
    /// <param name="duplicationCount">The number of additional rows that will be added</param>
    public void duplicateRow(IComponentInstance list, int rowIndex, int duplicationCount) throws ModelEditException, IndexOutOfBoundsException
    {
        new ArrayCollectionManager(list).duplicateRow(rowIndex, duplicationCount);
    }

    /**
     * remove the row at rowIndex from the dataprovider
     * @param list
     * @param rowIndex
     * @throws IndexOutOfBoundsException if rowIndex is out of range
     */
    public void removeRow(IComponentInstance list, int rowIndex) throws IndexOutOfBoundsException, ModelEditException
    {
        new ArrayCollectionManager(list).removeRow(rowIndex);
    }

    /**
     * update a specific cell.
     * @param list
     * @param rowIdx
     * @param colIdx
     * @param payload
     * @throws IndexOutOfBoundsException
     * @throws ModelEditException
     */
    public void updateCell(IComponentInstance list, int rowIdx, String colIdx, String payload) throws ModelEditException, IndexOutOfBoundsException {
        new ArrayCollectionManager(list).updateCell(rowIdx, colIdx, payload);
    }

    /**
     * returns the number of rows in the list's data
     * @param list
     */
    public int numRows(IComponentInstance list)
    {
        return new ArrayCollectionManager(list).numRows();
    }

    public boolean canMakeDynamic(IComponentInstance item)
    {
        // Checks the single item as a one-element selection, so it follows the same rules as a
        // menu selection.
        if (getMakeDynamicType(Collections.<IMXMLItem>singleton(item)) != DynamicContentType.NONE)
        {
            return true;
        }
        return false;
    }

    public DynamicContentType getMakeDynamicType(Collection<? extends IMXMLItem> selection)
    {
        // in a developer list, do not allow making dynamic. The concept does not map to a developer list
        DynamicContentType dynamicType = getDynamicType(selection, true);
        // Developer renderers report DEVELOPER from getDynamicType, but make-dynamic is never
        // offered for them, so that result is reported as NONE.
        if (dynamicType == DynamicContentType.DEVELOPER)
        {
            return DynamicContentType.NONE;
        }
        return dynamicType;
    }

    public boolean isDynamic(Object item)
    {
        if (item instanceof IComponentInstance)
        {
            IComponentInstance component = (IComponentInstance) item;
            IDynamicComponentWrapper wrapper = DynamicComponentWrapperFactory.wrap(component);

            if (wrapper != null)
            {
                return wrapper.isDynamic();
            }
        }

        return false;
    }

    public String getDynamicProperty(Object item)
    {
        if (item instanceof IComponentInstance)
        {
            IComponentInstance component = (IComponentInstance) item;
            IDynamicComponentWrapper wrapper = DynamicComponentWrapperFactory.wrap(component);

            if (wrapper != null)
            {
                if(wrapper.isDynamic())
                {
                    // Return the property bound to.
                    return wrapper.getDynamicProperty();
                }
            }
        }
        return null;
    }

    public boolean makeSelectionDynamic(boolean perArtboard) throws ModelEditException
    {
        IStatefulMXMLModel model = UIModel.getInstance().getCurrentMXMLModel();
        if (model == null)
        {
            return false;
        }

        ISelectionManager sm = WorkspaceManager.getSelectionManager(model);

        // perArtboard picks the artboard selection over the group selection. Non-component
        // instances are filtered out before makeDynamic sees them.
        List<? extends IInstance> items = perArtboard ? sm.getSelectionForArtboard() : sm.getSelectionForGroup();
        return makeDynamic(
            CollectionsUtil.filter(items, IComponentInstance.class),
            true);
    }

    public boolean canMakeStatic(IComponentInstance item)
    {
        if (getMakeStaticType(Collections.<IMXMLItem>singleton(item), true) != DynamicContentType.NONE)
        {
            return true;
        }

        return false;
    }

    public DynamicContentType getMakeStaticType(Collection<? extends IMXMLItem> selection, boolean developerListsReturnNone)
    {
        DynamicContentType dynamicType = getDynamicType(selection, false);
        // Only DEVELOPER is affected by developerListsReturnNone. NONE, MIXED, TEXT and IMAGE pass
        // through unchanged.
        if (dynamicType == DynamicContentType.DEVELOPER && developerListsReturnNone)
        {
            return DynamicContentType.NONE;
        }
        return dynamicType;
    }

    public boolean makeSelectionStatic(boolean perArtboard) throws ModelEditException
    {
        IStatefulMXMLModel model = UIModel.getInstance().getCurrentMXMLModel();
        if (model == null)
        {
            return false;
        }

        ISelectionManager sm = WorkspaceManager.getSelectionManager(model);

        List<? extends IInstance> items = perArtboard ? sm.getSelectionForArtboard() : sm.getSelectionForGroup();
        return makeStatic(
            CollectionsUtil.filter(items, IComponentInstance.class));
    }

    public boolean makeDynamic(Collection<? extends IComponentInstance> components, boolean confirmSetBoundColumnWarnings)
        throws ModelEditException
    {
        // Must come before iterator().next() below, which would throw on an empty collection.
        if (components.size() == 0)
        {
            return false;
        }

        // The model of the first component stands for the whole collection, so all components are
        // expected to share one item renderer model.
        final IMXMLModel model = components.iterator().next().getModel();

        // check that this is not a developer list
        if (WorkspaceManager.getInstance().getCurrentPartialCompatibilityManager().isDeveloperItemRenderer(model))
        {
            throw new UnsupportedOperationException("Cannot make item dynamic in a developer list");
        }

        // filter out anything that cannot be made dynamic
        components = CollectionsUtil.filter(components, new CollectionsUtil.IFilterFunction<IComponentInstance>()
        {

            @Override
            public boolean include(IComponentInstance elt)
            {
                return DataCollectionsManager.this.canMakeDynamic(elt);
            }
        });

        if (components.size() == 0)
        {
            return false;
        }

        // calculate any warnings that setting the bound column would produce
        Set<SetBoundColumnWarning> warnings = new HashSet<SetBoundColumnWarning>();
        Set<IComponentInstance> itemsWithWarnings = new HashSet<IComponentInstance>();
        for (IComponentInstance ci : components)
        {
            IDynamicComponentWrapper wrapper = DynamicComponentWrapperFactory.wrap(ci);
            Set<SetBoundColumnWarning> warningsForItem = wrapper.getWarningsForSetBoundColumn();
            warnings.addAll(warningsForItem);
            if (warningsForItem.size() > 0)
            {
                itemsWithWarnings.add(ci);
            }
        }
        // Only the developer data binding warning is expected from getWarningsForSetBoundColumn()
        // at this point.
        assert(warnings.isEmpty() ||
               (warnings.size() == 1 && warnings.contains(SetBoundColumnWarning.DEVELOPER_DATA_BINDING)));

        if (warnings.size() > 0)
        {
            if (confirmSetBoundColumnWarnings)
            {
                // When dialogs are suppressed, the warnings are accepted without asking and the
                // existing bindings are replaced.
                if (!WorkspaceManager.getInstance().getSuppressDialogs())
                {

                // ask the user to confirm before the bindings are replaced
                String warningTitle = ThermoMessages.getString("DataCollections.mnuMakeDynamicMIXED");
                // The singular or plural message depends on the count after filtering, not on the
                // original selection.
                String warningMessage = components.size() == 1 ?
                    ThermoMessages.getString("DataCollections.makeDynamicBindingWarning") :
                    ThermoMessages.getString("DataCollections.makeDynamicBindingWarningPlural");

                FlexAlert dialog = new FlexAlert(warningTitle, warningMessage, FlexAlert.DismisserSet.OK_CANCEL);
                if (dialog.showModal() == FlexAlert.DismisserId.CANCEL)
                {
                    return false;
                }

                } // if supression of dialogs
            }
            else
            {
                // Without confirmation, components that would produce a warning are left untouched
                // rather than rebound. The new set leaves the previously filtered collection as it
                // was, and it does not keep the original order.
                components = new HashSet<IComponentInstance>(components);
                components.removeAll(itemsWithWarnings);
            }
        }

        List<IBaseComponentInstance> associatedLists;
        try
        {
            // A failure here returns false before any undo transaction or model edit has started.
            associatedLists = ListUtils.findAssociatedLists(model);
        }
        catch (CoreException e)
        {
            GlobalLog.logFatal("Error finding the lists associated with the item renderer " + model.getTextProvider().getFileName() + ". Aborting makeDynamic()", e);
            return false;
        }

        // Columns are always read from the base model, even when the components belong to a
        // stateful model.
        IBaseMXMLModel baseModel = (model instanceof IBaseMXMLModel) ?
            (IBaseMXMLModel) model :
            ((IStatefulMXMLModel) model).getBaseModel();

        // calculate existing columns
        Map<String,IDynamicComponentWrapper> existingColumns = findColumns(baseModel);

        // form an undo transaction to encompass all edits to the item renderer and its parent lists
        ThermoUndoSystem.getInstance().beginUndoTransaction("DataCollectionsCommands.makeDynamic");
        // The finally block closes the undo transaction on every path, including a
        // ModelEditException thrown partway through.
        try
        {
            // if the only existing column is the unnamed one, give it a real name before adding more columns
            List<Pair<String,String>> newColumns = new ArrayList<Pair<String, String>>();
            // The unnamed "" column is allowed only while it is the sole column. Before more
            // columns are added it gets a generated name, and every associated list renames its
            // data key to match, so cells stay attached.
            if (existingColumns.size() == 1 && existingColumns.containsKey(IXMLConstants.emptyString))
            {
                // handle renaming of "" to a specific column name
                IDynamicComponentWrapper wrapper = existingColumns.get(IXMLConstants.emptyString);

                // The generator receives the current column names, and the map is updated right
                // after, so later names are generated against the new key.
                String colName = NameUtils.generateName(wrapper.getDefaultColumnNamePrefix(), existingColumns.keySet());
                wrapper.setBoundColumn(colName);

                existingColumns.remove(IXMLConstants.emptyString);
                existingColumns.put(colName, wrapper);

                for (IComponentInstance list : associatedLists)
                {
                    new ArrayCollectionManager(list).renameColumn(IXMLConstants.emptyString, colName);
                }
            }

            // Renderer edits are grouped in one edit batch. endEditBatch() runs in finally even if
            // a wrapper call throws.
            model.beginEditBatch();
            try
            {
                for(IComponentInstance ci : components)
                {
                    IDynamicComponentWrapper wrapper = DynamicComponentWrapperFactory.wrap(ci);

                    String colName;
                    // The "" name is used only when the renderer has no columns and exactly one
                    // TEXT component is being converted. For example, converting one label in an
                    // empty renderer yields column "".
                    if (existingColumns.size() == 0 &&
                        components.size() == 1 &&
                        wrapper.getColumnType() == DynamicComponentColumnType.TEXT)
                    {
                        // there are no columns, and this is a text column, so leave it as ""
                        colName = IXMLConstants.emptyString;
                    }
                    else
                    {
                        // either there is more than one component, or it is a non-text table, so generate the name
                        colName = NameUtils.generateName(wrapper.getDefaultColumnNamePrefix(), existingColumns.keySet());
                    }

                    // The static value must be read before setBoundColumn() replaces it with a
                    // binding. It becomes the default cell value for the new column in every
                    // associated list.
                    String defaultValue = wrapper.extractStaticValue();
                    wrapper.setBoundColumn(colName);
                    // Adding the name here makes it visible to generateName() for the next
                    // component in this loop.
                    existingColumns.put(colName, wrapper);

                    newColumns.add(new Pair<String, String>(colName, defaultValue));
                }
            }
            finally
            {
                model.endEditBatch();
            }

            // Each list belongs to its own model, so each gets its own edit batch. All new columns
            // are added to every list.
            for (IComponentInstance list : associatedLists)
            {
                assert(list.getModel().contains(list));
                list.getModel().beginEditBatch();
                try
                {
                    for(Pair<String, String> col : newColumns)
                    {
                        new ArrayCollectionManager(list).addColumn(col.getLeft(), col.getRight());
                    }
                }
                finally
                {
                    list.getModel().endEditBatch();
                }
            }

            // save the list, but not its item renderer
            for (IComponentInstance list : associatedLists)
            {
                try
                {
                    WorkspaceManager.getInstance().saveModelForProjectFile(list.getModel());
                }
                catch(CoreException e)
                {
                    // A failed save is logged and the remaining lists are still saved. The method
                    // still returns true because the edits are already made.
                    GlobalLog.log("Error while saving changes to associated list: " + list , e);
                }
            }
            return true;
        }
        finally
        {
            ThermoUndoSystem.getInstance().endUndoTransaction();
            // Runs after the transaction closes, on both normal return and exception.
            assert(findColumns(baseModel) != null);
        }
    }

    public boolean makeStatic(Collection<? extends IComponentInstance> components) throws ModelEditException
    {
        if (components.size() == 0)
        {
            return false;
        }

        final IMXMLModel model = components.iterator().next().getModel();

        // check that this is not a developer list
        if (WorkspaceManager.getInstance().getCurrentPartialCompatibilityManager().isDeveloperItemRenderer(model))
        {
            throw new UnsupportedOperationException("Cannot make item static in a developer list");
        }

        // filter out anything that cannot be made static
        components = CollectionsUtil.filter(components, new CollectionsUtil.IFilterFunction<IComponentInstance>()
        {
            @Override
            public boolean include(IComponentInstance elt)
            {
                return DataCollectionsManager.this.canMakeStatic(elt);
            }
        });

        if (components.size() == 0)
        {
            return false;
        }


        model.beginEditBatch();
        try
        {
            for (IComponentInstance dynamicCi : components)
            {
                IDynamicComponentWrapper wrapper = DynamicComponentWrapperFactory.wrap(dynamicCi);
                // The value the dynamic component currently shows from the dummy data becomes its
                // static value.
                wrapper.makeStatic(FcDummyDataProvider.getInstance().extractDynamicValue(wrapper));
            }
        }
        finally
        {
            model.endEditBatch();
            IBaseMXMLModel baseModel = (model instanceof IBaseMXMLModel) ?
                (IBaseMXMLModel) model :
                ((IStatefulMXMLModel) model).getBaseModel();
            assert(findColumns(baseModel) != null);
        }

        return true;
    }

    public Set<String> getAllPotentiallyDynamicTypes()
    {
        return DynamicComponentWrapperFactory.getAllDynamicTypes();
    }

    /**
     * Find the mapping from column name to bound component
     * @param itemRendererModel a MXMLModel belonging to an item renderer
     * @return map from each column to the component which is bound to that column
     */
    public Map<String, IDynamicComponentWrapper> findColumns(IBaseMXMLModel itemRendererModel)
    {
        // Keys are column names, and "" is the unnamed column. With assertions off, a duplicate
        // column name keeps only the last wrapper found.
        Map<String, IDynamicComponentWrapper> result = new HashMap<String, IDynamicComponentWrapper>();
        for(IMXMLProperty boundProp : ItemRendererBindingsManager.findDataBindings(itemRendererModel.getRootItem()))
        {
            IMXMLItem parent = boundProp.getParent();
            assert isDynamic(parent);

            IDynamicComponentWrapper wrapper = DynamicComponentWrapperFactory.wrap((IComponentInstance) parent);
            String column = wrapper.getBoundColumn();

            assert(!result.containsKey(column));
            result.put(column, wrapper);
        }
        return result;
    }

    /**
     * Remove all the columns from the list
     * @param list a list that contains an ArrayCollection
     */
    public void removeAllColumns(IComponentInstance list) throws ModelEditException
    {
        new ArrayCollectionManager(list).removeColumns(null);
    }

    /**
     * Allow copying and pasting components that are dynamic, contain a binding to data, or both
     * @param items
     */
    public Object serializeBindingInfoForCopy(List<? extends IMXMLItem> items)
    {
        return new BindingValueEncoder().serializeBindings(items);
    }

    public List<? extends IMXMLItem> clearBindingsAfterPaste(List<? extends IMXMLItem> items, Object serializedBindingInfo) throws ModelEditException
    {
        // the pasted items may have associated binding info. Pasted dynamic elements should become static, with the same value as the original copied item
        // clone the list at the same time that the bindings are removed for safety
        List<IMXMLItem> result = new ArrayList<IMXMLItem>();
        // The caller's list is copied so that replacing pasted items with their static versions
        // changes only the returned list.
        result.addAll(items);

        List<Pair<IMXMLProperty, String>> bindingsAndValues = new BindingValueEncoder().deserializeBindings(result, serializedBindingInfo);
        // Must run before removeAllBinding(). Deserialization locates the bindings on the pasted
        // items, and once the bindings are removed they can no longer be matched to their stored
        // values.
        makeStaticAfterPaste(result, bindingsAndValues);

        // remove all data bindings; make static for should have already taken care of it for the pasted dynamic components
        BoundPropertyCleaner.removeAllBinding(result);

        return result;
    }

    /**
     * The token is a List of String, one entry per data binding in the order found by
     * findDataBindings(). An entry is null where the binding's parent has no dynamic wrapper.
     */
    private class BindingValueEncoder
    {
        public Object serializeBindings(List<? extends IMXMLItem> items)
        {
            List<String> result = new ArrayList<String>();

            List<IMXMLProperty> allBindings = new ArrayList<IMXMLProperty>();
            for (IDesignItem item : items)
            {
                allBindings.addAll(ItemRendererBindingsManager.findDataBindings(item));
            }
            for (IMXMLProperty binding : allBindings)
            {
                IMXMLItem parent = binding.getParent();

                boolean didStoreValue = false;

                if (parent instanceof IComponentInstance)
                {
                    IComponentInstance parentCi = (IComponentInstance) parent;
                    IDynamicComponentWrapper wrapper = DynamicComponentWrapperFactory.wrap(parentCi);
                    if (wrapper != null)
                    {
                        didStoreValue = true;
                        result.add(FcDummyDataProvider.getInstance().extractDynamicValue(wrapper));
                    }
                }

                if (!didStoreValue)
                {
                    result.add(null);
                }
            }

            return result;
        }

        @SuppressWarnings("unchecked") // this is just metaData, so do not worry about removing the "unchecked" warning
        public List<Pair<IMXMLProperty, String>> deserializeBindings(List<? extends IDesignItem> items, Object _token)
        {
            // Objects in the token that are not Strings are not expected, because
            // serializeBindings() only produces Strings and nulls.
            List<String> token = CollectionsUtil.cast((List<?>) _token, String.class);

            List<Pair<IMXMLProperty, String>> result = new ArrayList<Pair<IMXMLProperty, String>>();

            List<IMXMLProperty> allBindings = new ArrayList<IMXMLProperty>();
            for (IDesignItem item : items)
            {
                allBindings.addAll(ItemRendererBindingsManager.findDataBindings(item));
            }

            // Values are matched by position, so the pasted items must yield their bindings in the
            // same order and number as at copy time.
            assert(allBindings.size() == token.size());
            for (int i = 0; i < allBindings.size(); i++)
            {
                IMXMLProperty binding = allBindings.get(i);
                String serializedValue = token.get(i);

                // Null entries mark bindings whose parent had no dynamic value at copy time. They
                // are skipped here and later removed by removeAllBinding().
                if (serializedValue != null)
                {
                    // add the binding to the list for later post-processing, but do not attach it to the items yet
                    IMXMLItem parent = binding.getParent();

                    assert(parent instanceof IComponentInstance);
                    assert(DynamicComponentWrapperFactory.wrap((IComponentInstance)parent) != null);

                    result.add(new Pair<IMXMLProperty, String>(binding, serializedValue));
                }
            }

            return result;
        }
    }

    /**
     * Make the pasted dynamic items static, using the values stored at copy time
     * @param parents
     * @param bindingValues
     * @throws ModelEditException
     */
    private void makeStaticAfterPaste(List<IMXMLItem> parents, List<Pair<IMXMLProperty, String>> bindingValues) throws ModelEditException
    {
        // Null means there is nothing to convert. An empty list has the same effect.
        if (bindingValues == null)
        {
            return;
        }

        for (Pair<IMXMLProperty, String> bindingAndValue : bindingValues)
        {
            IMXMLProperty binding = bindingAndValue.getLeft();
            String value = bindingAndValue.getRight();
            // The cast is sound because deserializeBindings() only keeps bindings whose parent is
            // a component instance.
            IComponentInstance parent = (IComponentInstance) binding.getParent();
            // makeStatic() returns the component that stands in the model afterwards. The returned
            // list is updated so callers see that instance instead of the old one.
            IComponentInstance newParent = DynamicComponentWrapperFactory.wrap(parent).makeStatic(value);
            if (parents != null)
            {
                replaceListItem(parents, parent, newParent);
            }
        }
    }

    /// <summary>
    /// Replace every element identical to oldItem with newItem.
    /// </summary>
    /// <param name="items"></param>
    /// <param name="oldItem"></param>
    /// <param name="newItem"></param>
    private void replaceListItem(List<IMXMLItem> items, IInstance oldItem, IInstance newItem)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // Matches by identity, not equals(), and replaces every occurrence.
            if (items.get(i)  == oldItem)
            {
                items.set(i, (IMXMLItem) newItem);
            }
        }
    }

    /**
     * A way for the components using the data collections functionality to determine what kind of dynamic content was selected.
     * If the selected items have different column types, this returns MIXED.
     * @param selection
     */
    private DynamicContentType getDynamicType(Collection<? extends IMXMLItem> selection, boolean makeDynamic)
    {
        // Must come before iterator().next() below.
        if (selection.size() == 0)
        {
            return DynamicContentType.NONE;
        }

        IMXMLModel model = selection.iterator().next().getModel();
        // Only items inside a Spark ItemRenderer can be bound to list data. Anything else reports
        // NONE.
        if (!model.getRoot().isInstanceOf("spark.components.supportClasses.ItemRenderer"))
        {
            return DynamicContentType.NONE;
        }

        DynamicComponentColumnType commonType = null;
        for(Object item : selection)
        {
            if(item instanceof IComponentInstance)
            {
                IComponentInstance component = (IComponentInstance) item;

                IDynamicComponentWrapper wrapper = DynamicComponentWrapperFactory.wrap(component);
                if (wrapper != null)
                {
                    // For make-dynamic, only items that are not yet dynamic count. For
                    // make-static, only dynamic items count. The other items, and anything without
                    // a wrapper, are ignored.
                    if(makeDynamic != wrapper.isDynamic())
                    {
                        DynamicComponentColumnType type = wrapper.getColumnType();
                        if(commonType == null)
                        {
                            commonType = type;
                        }
                        else if(type != commonType)
                        {
                            // MIXED is returned before the developer check, so a mixed selection
                            // reports MIXED even in a developer renderer.
                            return DynamicContentType.MIXED;
                        }
                    }
                }
            }
        }

        // NONE here also covers a selection where every item is already in the requested state.
        if(commonType == null)
        {
            return DynamicContentType.NONE;
        }

        if (WorkspaceManager.getInstance().getCurrentPartialCompatibilityManager().isDeveloperItemRenderer(model))
        {
            return DynamicContentType.DEVELOPER;
        }

        // Only TEXT and URL column types map to a menu type. Any other type falls through to the
        // assertion and then reports NONE.
        switch(commonType)
        {
        case TEXT:  return DynamicContentType.TEXT;
        case URL:   return DynamicContentType.IMAGE;
        }

        assert(false); // this should never happen
        return DynamicContentType.NONE;
    }


    /// <summary>
    /// Used to control which make dynamic menu items are visible
    /// </summary>
    public enum DynamicContentType
    {
        /// <summary>
        /// No dynamic content (make static disabled)
        /// </summary>
        NONE,

        /// <summary>
        /// Selection contains both dynamic text and dynamic images, so no dynamic type can be chosen
        /// </summary>
        MIXED,

        /// <summary>
        /// Text (make static TEXT enabled, others disabled)
        /// </summary>
        TEXT,

        /// <summary>
        /// Image (make static IMAGE enabled, others disabled)
        /// </summary>
        IMAGE,

        /**
         * The selection is in a developer item renderer
         */
        DEVELOPER;

        public String getMakeDynamicLabel()
        {
            // The message key is built from the constant name, for example
            // "DataCollections.mnuMakeDynamicTEXT". Renaming a constant changes which message is
            // looked up.
            return ThermoMessages.getString("DataCollections.mnuMakeDynamic" + name());
        }

        public String getMakeStaticLabel()
        {
            return ThermoMessages.getString("DataCollections.mnuMakeStatic" + name());
        }
    }

}
