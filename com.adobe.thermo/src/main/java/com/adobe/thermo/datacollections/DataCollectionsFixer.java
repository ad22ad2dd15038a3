/*
 * Turns project-wide changes into fixes for the design-time data of spark List instances.
 * generateFixes tests each change against one item: a change that drops the "dataGroup" id from a
 * List skin yields a fix removing all columns, and a change to a dynamic property whose old value
 * was a simple list binding yields a fix removing just that column. Each fix is added only when
 * the list's skinClass, or its data group's itemRenderer, names the changed model's class.
 * fixesOtherFiles applies the same two tests without an item. The dynamic property names are read
 * once and cached for that test and for getManagedProperties.
 */
package com.adobe.thermo.datacollections;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.DataBindingUtils;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexide.fcproject.FCDataListUtils;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.modelmanipulation.AbstractFixer;
import com.adobe.thermo.modelmanipulation.MXMLFix;
import com.adobe.thermo.modelmanipulation.ProjectFixer;
import com.adobe.thermo.utils.CodeModelUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class DataCollectionsFixer extends AbstractFixer {

	public static DataCollectionsFixer getInstance() {
		return _instance;
	}

	/**
	 * Single shared instance; the private constructor below keeps others from being created.
	 */
	private static DataCollectionsFixer _instance = new DataCollectionsFixer();

	private DataCollectionsFixer() {}

	/** Cached for faster lookups */
	private Set<String> dynamicProperties = null;

	@Override
	public Collection<? extends MXMLFix> generateFixes(Collection<? extends ProjectFixer.ProjectChange> changes, IBaseMXMLItem item) {
		List<MXMLFix> fixes = new ArrayList<MXMLFix>();
		// For any item that is not a component instance an empty list is returned, so callers
		// always get a list.
		if (!(item instanceof IComponentInstance)) {
			return fixes; // fixing data collections in the root node of a document is not supported
		}

		// A change matching the item-renderer test is not also tested as a binding removal; fixes
		// accumulate in the order of the changes.
		for (final ProjectFixer.ProjectChange change : changes) {
			if (isItemRendererRemoval(change)) {
				handleItemRendererChange(change, (IComponentInstance) item, fixes);
			} else if (isRemovalOfLastColumnnBinding(change)) {
				handleRemovalOfLastColumnBinding((ProjectFixer.ObjectPropertyChange) change, (IComponentInstance) item, fixes);
			}
		}
		return fixes;
	}

	private void handleItemRendererChange(ProjectFixer.ProjectChange change, final IComponentInstance item, List<MXMLFix> fixes) {
		// if skinClass is not the changed skin, we don't manage it.
		if (item.isInstanceOf("spark.components.List")) {
			String modelQName = null;
			// The code model class is read under the shared code model lock, as every code model
			// access in this class is.
			synchronized (CMFactory.getLockObject()) {
				IClass modelCMClass = change.model.getCodeModelClass(false);
				modelQName = modelCMClass.getQualifiedName();
			}

			String skinClass = item.getPropertyStringValue("skinClass");
			// A list with no skinClass, or one whose skin is not the changed model, is left alone.
			if(skinClass == null || !skinClass.equals(modelQName)){
				return;
			}

			// The fix only wraps the work; removeColumns runs when the fix is applied, here with
			// null rather than a list of column names.
			fixes.add(MXMLFix.customFix(new MXMLFix.ICustomFix() {
				public void apply() throws ModelEditException {
					new ArrayCollectionManager(item).removeColumns(null);
				}}));
		}

	}

	private void handleRemovalOfLastColumnBinding(final ProjectFixer.ObjectPropertyChange change, final IComponentInstance itemToFix, List<MXMLFix> fixes) {
		if (itemToFix.isInstanceOf("spark.components.List")) {

			// get the list's skin definition
			IMXMLItem skinRoot = ModelUtils.getSkinDefinition(itemToFix.getProperty("skinClass"), false);
			// A list whose skin definition can't be found gets no fix.
			if (skinRoot == null) {
				return;
			}
			// The data group is found by the fixed id "dataGroup", the same id
			// isItemRendererRemoval watches for.
			IMXMLItem dataGroup = skinRoot.findDescendantByID("dataGroup"); //FIXME: better way of figuring out which dataGroup is dataProvider for the list?
			if (!(dataGroup instanceof IComponentInstance))
				return;

			Object itemRendererPropValue = ((IComponentInstance) dataGroup).getPropertyValue("itemRenderer");
			// Only an item renderer given as a string can be compared with the changed model's
			// qualified name.
			if (!(itemRendererPropValue instanceof String))
				return;

			synchronized (CMFactory.getLockObject()) {
				IClass changedItemRendererCMClass = change.model.getCodeModelClass(false);
				if (itemRendererPropValue.equals(changedItemRendererCMClass.getQualifiedName())) {
					fixes.add(MXMLFix.customFix(new MXMLFix.ICustomFix() {
						public void apply() throws ModelEditException {
							// The column name is parsed from the binding's old value when the fix
							// is applied, not when it is generated.
							String colToRemove = FCDataListUtils.parseColumnBinding(change.oldValue);
							new ArrayCollectionManager(itemToFix).removeColumns((Collection) Collections.singletonList(colToRemove));
						}
					}));
				}
			}
		}
	}

	@Override
	public boolean fixesOtherFiles(Collection<? extends ProjectFixer.ProjectChange> changes) {
		for (ProjectFixer.ProjectChange change : changes) {
			// Same two tests as generateFixes; one matching change is enough.
			if (isItemRendererRemoval(change) || isRemovalOfLastColumnnBinding(change)) {
				return true; // we'll need to fix other files
			}
		}
		return false;
	}

	@Override
	public String[] getManagedProperties() {
		return getDynamicProperties().toArray(new String[0]);
	}

	private boolean isItemRendererRemoval(ProjectFixer.ProjectChange change) {
		if (change instanceof ProjectFixer.ObjectIdChange) {
			ProjectFixer.ObjectIdChange idChange = (ProjectFixer.ObjectIdChange) change;
			// Example: an id change from "dataGroup" to "myGroup" in a skin hosted by
			// spark.components.List counts as a removal if no item still has id "dataGroup".
			if ("dataGroup".equals(idChange.oldValue) && isListSkin(change.model)) {
				IMXMLItem newDG = idChange.model.findItemByID("dataGroup");
				if (newDG == null) {
					/*
					 * don't execute the following if brokenList was last part selected in artboard. It won't be fixed
					 * in data collection
					 */
					return !WorkspaceManager.getInstance().getCurrentPartialCompatibilityManager().isDeveloperList(change.model);
				}
			}
		}
		return false;
	}

	private boolean isRemovalOfLastColumnnBinding(ProjectFixer.ProjectChange change) {
		if (change instanceof ProjectFixer.ObjectPropertyChange) {
			ProjectFixer.ObjectPropertyChange propChange = (ProjectFixer.ObjectPropertyChange) change;
			if (getDynamicProperties().contains(propChange.property)) {
				// A null old value, or one that is not a simple list binding, means this property
				// change is not a column binding removal.
				if (propChange.oldValue != null && DataBindingUtils.isSimpleListBinding(propChange.oldValue)) {
					/*
					 * don't execute the following if broken ItemRenderer was last part selected in artboard. It won't
					 * be fixed in data collection
					 */
					return !WorkspaceManager.getInstance().getCurrentPartialCompatibilityManager().isDeveloperItemRenderer(change.model);
				}
			}
		}
		return false;
	}

	private boolean isListSkin(IMXMLModel model) {
		// Only skin roots are checked, and the host component must be exactly
		// spark.components.List, not a subclass.
		if (model.getRoot().isInstanceOf("spark.components.supportClasses.Skin")) {
			synchronized (CMFactory.getLockObject()) {
				IClass modelCMClass = model.getCodeModelClass(false);

				String hostComponent = CodeModelUtils.getHostComponentClass(modelCMClass);
				if ("spark.components.List".equals(hostComponent))
					return true;
			}
		}
		return false;
	}

	private Set<String> getDynamicProperties() {
		// Filled on first use and not refreshed afterwards.
		if (dynamicProperties == null) {
			dynamicProperties = DynamicComponentWrapperFactory.getAllDynamicProperties();
		}
		return dynamicProperties;
	}

}
