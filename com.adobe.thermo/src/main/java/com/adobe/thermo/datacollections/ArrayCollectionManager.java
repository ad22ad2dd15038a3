package com.adobe.thermo.datacollections;

import com.adobe.flexbuilder.codemodel.common.ITypeConstants;
import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.designmodel.IDesignModel.IModelPosition;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IArray;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.IPropertyHolderPrivate;
import com.adobe.flexbuilder.mxmlmodel.IStringData;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.util.IXMLConstants;
import com.adobe.flexide.data.DummyDataProvider.ASObject;
import com.adobe.flexide.data.DummyDataProvider.ASString;
import com.adobe.flexide.data.DummyDataProvider.IASSerializable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manipulates the ArrayCollection used as the data provider of a list component.
 * Each row of the collection is either a String or an Object whose properties
 * are the columns.
 */
class ArrayCollectionManager {
	
	/**
	 * Any component which is a subclass of ListBase.
	 */
	private IComponentInstance list;
	
	
	/**
	 * Creates a manager for the data collection of the given list.
	 */
	ArrayCollectionManager(IComponentInstance list) {
		assert list.isInstanceOf("spark.components.supportClasses.ListBase");
		this.list = list;
	}
	
	/**
	 * Appends one String row for each of the given values, creating the data collection if needed.
	 * @param data
	 * @throws ModelEditException
	 */
	void addDefaultRows(String[] data) throws ModelEditException {
		list.getModel().beginEditBatch();
		try {
		final IArray dataArray = getDataArray(true);
		// The insertion position is prepared once, and a new one is fetched for each row after the
		// previous insert.
		dataArray.makeInsertionPosition();
		for (String datum : data) {
			final IModelPosition pos = dataArray.getInsertionPosition(3);
			addStringRow(dataArray, pos, datum);
		}
		} finally {
			list.getModel().endEditBatch();
		}
	}
	

	/**
	 * Set the data for this collection. This kills any data that is there. If there is a single
	 * empty column name the rows are Strings, otherwise they are Objects with one property per column.
	 * @param columnNames a single empty string for String rows, otherwise the property names.
	 * @param rows
	 * @throws ModelEditException
	 */
	void setData(String[] columnNames, String[][] rows) throws ModelEditException {
		list.getModel().beginEditBatch();
		try {
			final IArray dataArray = getDataArray(true);
			// Always remove index 0, because each removal shifts the remaining rows down.
			while (dataArray.size() > 0) {
				dataArray.get(0).remove();
			}
			for (String[] row : rows) {
				assert row.length == columnNames.length;
				final IModelPosition position = dataArray.getInsertionPosition(3);
				// A single empty column name means String rows; any other shape, including no
				// columns at all, gives Object rows.
				if (columnNames.length != 1 || !IXMLConstants.emptyString.equals(columnNames[0])) {
					final IComponentInstance newRow =
						(IComponentInstance)dataArray.newInstance(ITypeConstants.Object, position);
					for (int col = 0; col < columnNames.length; ++col) {
						setObjectProperty(newRow, columnNames[col], row[col]);
					}
				} else {
					addStringRow(dataArray, position, row[0]);
				}
			}
		} finally {
			list.getModel().endEditBatch();
		}
	}
	/**
	 * This is only useful when you are adding object rows and not strings.
	 * Adds an empty row to the data provider.
	 * @return The index of the inserted row in the data provider.
	 */
	int addEmptyRow() throws ModelEditException {
		list.getModel().beginEditBatch();
		try {
			final IArray dataArray = getDataArray(true);
			dataArray.makeInsertionPosition();
			final IModelPosition pos = dataArray.getInsertionPosition(3);
			dataArray.newInstance(ITypeConstants.Object, pos);
			// This index is size minus one, so it matches the new row only if position 3 places
			// the row last.
			return dataArray.size() - 1;
		} finally {
			list.getModel().endEditBatch();
		}
	}
	
	/**
	 * Add a row with objects using the column name to form a property with the associated
	 * String as its value.
	 * If the value for an associated column is null, the property is removed.
	 * @param cellValues
	 */
	int addRow(Map<String, String> cellValues) throws ModelEditException {
		list.getModel().beginEditBatch();
		try {
			// addEmptyRow opens its own batch inside this one; everything lands in the outer
			// batch.
			final int idx = addEmptyRow();
			// On a fresh row a null value has no property to remove, so that column is simply left
			// out.
			for (String colName : cellValues.keySet()) {
				updateCell(idx, colName, cellValues.get(colName));
			}
			return idx;
		} finally {
			list.getModel().endEditBatch();
		}
	}
	
	/**
	 * Remove row at the specified index.
	 * 
	 * @param rowIndex Index of the row to be removed.
	 * @throws IndexOutOfBoundsException Thrown if the rowIndex is invalid.
	 */
	void removeRow(int rowIndex) throws ModelEditException, IndexOutOfBoundsException {
		final IMXMLModel model = list.getModel();
		model.beginEditBatch();
		try {
			final IArray dataArray = getDataArray(false);
			if (dataArray == null || dataArray.size() <= rowIndex) {
				throw new IndexOutOfBoundsException(
					"Data collection does not have a row with index " + rowIndex);
			}
			final IMXMLItem source = dataArray.get(rowIndex);
			source.remove();
		} finally {
			model.endEditBatch();
		}
	}

	/**
	 * Insert numTimes copies of the row at the specified index directly after it.
	 * @param rowIndex Index of the row to duplicate.
	 * @throws ModelEditException
	 * @throws IndexOutOfBoundsException Thrown iff the rowIndex is not a valid index.
	 */
	void duplicateRow(int rowIndex, int numTimes) throws ModelEditException, IndexOutOfBoundsException {
		final IMXMLModel model = list.getModel();
		model.beginEditBatch();
		try {
			final IArray dataArray = getDataArray(false);
			if (dataArray == null || dataArray.size() <= rowIndex) {
				throw new IndexOutOfBoundsException(
					"Data collection does not have a row with index " + rowIndex);	
			}
			IMXMLItem row = dataArray.get(rowIndex);
			for (int i =0 ; i < numTimes;i++) {
				// The row variable is never reassigned, so every copy is taken from the original
				// row and placed relative to it; numTimes of zero or less adds nothing.
				final IModelPosition position = row.getPosition(1);
				final boolean isString = row instanceof IStringData;
				if (!isString) {
					final IComponentInstance newRow =
						(IComponentInstance)dataArray.newInstance(ITypeConstants.Object, position);
					
					// Only properties are copied, each through its string value.
					for (IMXMLProperty prop : ((IComponentInstance)row).getProperties()) {
						setObjectProperty(newRow, prop.getPropertyName(), prop.getStringValue());
					}
				} else {
						final String value = ((IStringData)row).getStringData();
						addStringRow(dataArray, position, value);
				}
			}
		} finally {
			model.endEditBatch();
		}
	}
	
	/**
	 * Update the cell identified by the columnName and rowIndex to now have the value
	 * payload.
	 * @param rowIndex
	 * @param colName An empty string means the row is a String.
	 * @param payload Update the cell to have this value. If it is null, the property
	 * is removed from an Object row.
	 * @throws ModelEditException
	 */
	void updateCell(int rowIndex, String colName, String payload) throws ModelEditException {
		final IArray dataArray = getDataArray(false);
		final IMXMLModel model = getModel();
		model.beginEditBatch();
		try {
			// IndexOutOfBoundsException is unchecked, so it leaves through the finally and the
			// batch is still closed.
			if (dataArray == null || dataArray.size() <= rowIndex) {
				throw new IndexOutOfBoundsException(
					"Data collection does not have a row with index " + rowIndex);
			}
			IMXMLItem row = dataArray.get(rowIndex);
			// With an empty column name an Object row is replaced by a String row and its
			// properties are lost. With a non-empty name the row must be an Object row.
			if (IXMLConstants.emptyString.equals(colName)) {
				if (row instanceof IComponentInstance) {
					switchObjectToString(dataArray, row, payload);
				} else {
					((IStringData)row).setStringData(payload);
				}
			} else {
				setObjectProperty((IComponentInstance)row, colName, payload);
			}
		} finally {
			model.endEditBatch();
		}
	}


	/**
	 * Return the value of the property identified by rowIndex and colName.
	 * @param rowIndex
	 * @param colName An empty string means the row is a String.
	 * @return The String representation or null if the row or column does not exist.
	 */
	String getCellValue(int rowIndex, String colName) {
		final IArray dataArray;
		// With create false no element is made, and this exception is treated as unreachable.
		try {
			dataArray = getDataArray(false);
		} catch (ModelEditException e) {
			assert false;
			throw new RuntimeException(e);
		}
		if (dataArray == null) {
			return null;
		}
		IMXMLItem row;
		try {
			row = dataArray.get(rowIndex);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
		if (row instanceof IStringData) {
			// A String row has only the empty column.
			return colName.length() == 0 ? ((IStringData)row).getStringData() : null;
		} else {
			final Object result = ((IComponentInstance)row).getPropertyValue(colName);
			// Property values that are not plain Strings give null.
			return result instanceof String ? (String)result : null;
		}
	}
	
	/**
	 * Get the number of rows in this data collection.
	 * @return
	 */
	int numRows() {
		final IArray dataArray;
		try {
			dataArray = getDataArray(false);
		} catch (ModelEditException e) {
			assert false;
			throw new RuntimeException(e);
		}	
		// With no data provider the count is 0.
		return dataArray == null ? 0 : dataArray.size();
	}
	
	/**
	 * For if the user were to add a column.
	 * @param columnName An empty name turns every row into a String holding defaultValue.
	 * @throws ModelEditException
	 */
	void addColumn(String columnName, String defaultValue) throws ModelEditException {
		list.getModel().beginEditBatch();
		try {
			final IArray dataArray = getDataArray(false);
			// When no collection exists, nothing is created and no column is added.
			if (dataArray == null) {
				return;
			}
			for (int i = 0; i < dataArray.size(); ++i) {
				final IMXMLItem row = dataArray.get(i);
				assert row.getModel().contains(row);
				// An empty name turns every Object row into a String row, dropping its properties.
				// Index-based looping still works because the swap keeps the size.
				if (columnName.length() == 0) {
					if (!(row instanceof IStringData)) {
						switchObjectToString(dataArray, row, defaultValue);
					} else {
						assert row instanceof IStringData;
						((IStringData)row).setStringData(defaultValue);
					}
				} else {
					setObjectProperty((IComponentInstance)row, columnName, defaultValue);
				}
			}
		} finally {
			list.getModel().endEditBatch();
		}
	}
	
	/**
	 * Remove a column (or a set of columns) from the data collection.
	 * @param colsToRemove The collection of columns to remove. null means all columns.
	 * @throws ModelEditException
	 */
	void removeColumns(Collection<String> colsToRemove) throws ModelEditException {
		assert list.getModel().contains(list);
		list.getModel().beginEditBatch();
		try {
			final IArray dataArray = getDataArray(false);
			if (dataArray == null) {
				return;
			}
			for (int i = 0; i < dataArray.size(); ++i) {
				final IMXMLItem row = dataArray.get(i);
				// null replaces every row with an empty Object. A set holding the empty name does
				// the same only for String rows.
				if (colsToRemove == null ||
				    (colsToRemove.contains(IXMLConstants.emptyString) &&
					 row instanceof IStringData)) {
					// Insert first, then remove, so the replacement takes the removed row's place.
					dataArray.newInstance(ITypeConstants.Object, row.getPosition(0));
					row.remove();
				} else if (colsToRemove.size() > 0 && row instanceof IComponentInstance) {
					for (String toRemove : colsToRemove) {
						setObjectProperty((IComponentInstance)row, toRemove, null);
					}
				}
			}
		} finally {
			list.getModel().endEditBatch();
		}
	}
	
	void renameColumn(String oldName, String newName) throws ModelEditException {
		assert oldName != null;
		assert newName != null;
		// Renaming to the same name returns before any batch is opened.
		if (oldName.equals(newName)) {
			return;
		}
		list.getModel().beginEditBatch();
		try {
			final IArray dataArray = getDataArray(false);
			if (dataArray == null) {
				return;
			}
			for (int i = 0; i < dataArray.size(); ++i) {
				final IMXMLItem row = dataArray.get(i);
				// An empty old name means String rows. Each becomes an Object with one property,
				// newName, holding the old string.
				if (oldName.length() == 0) {
					assert row instanceof IStringData;
					final String value = ((IStringData)row).getStringData();
					final IComponentInstance newRow = (IComponentInstance)dataArray.newInstance(ITypeConstants.Object,
																								row.getPosition(0));
					setObjectProperty(newRow, newName, value);
					row.remove();
				} else if (newName.length() == 0) {
					// An empty new name turns each Object row into a String holding the old
					// property's value.
					switchObjectToString(dataArray, row, ((IComponentInstance)row).getPropertyStringValue(oldName));
				} else {
					assert row instanceof IComponentInstance;
					final IMXMLProperty oldProp = ((IComponentInstance)row).getProperty(oldName);
					// A row without oldName (its cell was null) has nothing to rename.
					if (oldProp == null) {
						continue;
					}
					// The value is read before the property is removed.
					final String value = oldProp.getStringValue();
					oldProp.remove();
					setObjectProperty((IComponentInstance)row, newName, value);
				}
			}
		} finally {
			list.getModel().endEditBatch();
		}
	}
		
	
	List<IASSerializable> serializeToArtBoard() {
		final List<IASSerializable> result = new ArrayList<IASSerializable>();
		try {
			final IArray dataArray = getDataArray(false);
			if (dataArray != null) {
				// Rows that are neither String nor Object are left out of the result.
				for (IMXMLItem row : dataArray) {
					if (row instanceof IStringData) {
						result.add(new ASString(((IStringData)row).getStringData()));
					} else if (row instanceof IComponentInstance) {
						// HashMap keeps no column order. The filtered string value is used, not
						// the raw one.
						final Map<String, String> cellList = new HashMap<String, String>();
						for (IMXMLProperty prop : ((IComponentInstance)row).getProperties()) {
							cellList.put(prop.getPropertyName(), prop.getFilteredStringValue());
						}
						result.add(new ASObject(cellList));
					}
				}
			}
		} catch (ModelEditException e) {
			assert false;
			throw new RuntimeException(e);
		}
		return result;
	}
	
	List<Map<String, String>> serializeToPanel() {
		final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		try {
			final IArray dataArray = getDataArray(false);
			if (dataArray != null) {
				for (IMXMLItem row : dataArray) {
					final HashMap<String, String> columns = new HashMap<String, String>();
					if (row instanceof IStringData) {
						// A String row is keyed by the empty column name, the same convention
						// updateCell and addColumn use.
						columns.put(IXMLConstants.emptyString, ((IStringData)row).getStringData());
						rows.add(columns);
					} else if (row instanceof IComponentInstance) {
						for (IMXMLProperty property : ((IComponentInstance)row).getProperties()) {
							// Non-String values still produce the column, with an empty value, so
							// the panel keeps the column.
							String colValue = IXMLConstants.emptyString;
							if (property.getValue() instanceof String) {
								colValue = (String)property.getValue();
							}
							columns.put(property.getPropertyName(), colValue);
						}
						rows.add(columns);
					}
				}
			}
		} catch (ModelEditException e) {
			assert false;
			throw new RuntimeException(e);
		}
		return rows;
	}
	
	/**
	 * Returns the data array for the list, creating it if requested and missing.
	 */
	private IArray getDataArray(boolean create) throws ModelEditException {
		// The data provider is read from the base item, not from the state-specific item, so every
		// state shares one collection.
		final IComponentInstance listComp =
			(IComponentInstance)StatefulMXMLModelFactory.getBaseItem(list);
		final Object dpValue = listComp.getPropertyValue("dataProvider");
		// A dataProvider that is not a component instance counts as absent: reads see no rows, and
		// with create it is replaced by a new ArrayCollection.
		IComponentInstance dataProvider = dpValue instanceof IComponentInstance ? (IComponentInstance)dpValue : null;
		if (dataProvider == null && create) {		
			final XMLName arrayCollecitonTag =
				list.getModel().getNamespaceHelper().getTagForClass("mx.collections.ArrayCollection");
			dataProvider = (IComponentInstance)list.newPropertyValue(
				"dataProvider", arrayCollecitonTag, 0);
		}
		// Rows live in the collection's "source" array; null only when there is no provider and
		// create is false.
		return dataProvider == null ? null : dataProvider.getArrayAccessor("source");
	}
	
	/**
	 * Returns the list's model, or its base model if the model is stateful.
	 */
	private IMXMLModel getModel() {
		IMXMLModel result = list.getModel();
		if (result instanceof IStatefulMXMLModel) {
			result = ((IStatefulMXMLModel)result).getBaseModel();
		}
		return result;
	}
	
	/**
	 * Add a single String row to the specified array with the given value
	 */
	private IStringData addStringRow(IArray dataArray, IModelPosition position, String value) throws ModelEditException {
		final IStringData newRow = (IStringData)dataArray.newInstance(ITypeConstants.String, position);
		newRow.setStringData(value);
		return newRow;
	}

	/**
	 * Replace the object row objectTag with a String row at the same position
	 * holding stringValue.
	 * @param owner The array holding the row.
	 * @param objectTag The object row to replace.
	 * @param stringValue The value of the new String row.
	 * @return The IStringData
	 */
	private IStringData switchObjectToString(IArray owner, IMXMLItem objectTag, String stringValue) throws ModelEditException {
		// The new row is inserted at the old row's position before the old row is removed, so the
		// row count stays the same and later rows keep their indices.
		final IModelPosition pos = objectTag.getPosition(0);
		final IStringData result = addStringRow(owner, pos, stringValue);
		objectTag.remove();
		return result;
	}
	
	/**
	 * Set the property of objectTag to value.
	 * @param objectTag The MXMLTag for the object.
	 * @param property The property to replace.
	 * @param value The value to set the property to. If null, remove it.
	 */
	private void setObjectProperty(IComponentInstance objectTag, String property, String value) throws ModelEditException {
		// Its own batch nests inside the caller's, so it also works when called alone.
		objectTag.getModel().beginEditBatch();
		try {
			// null removes the property; a missing property makes this a no-op.
			if (value == null) {
				final IMXMLProperty oldProp = objectTag.getProperty(property);
				if (oldProp != null) {
					oldProp.remove();
				}
				return;
			}
			((IPropertyHolderPrivate)objectTag).setProperty(property, value, true);
		} finally {
		objectTag.getModel().endEditBatch();
		}
	}
}
