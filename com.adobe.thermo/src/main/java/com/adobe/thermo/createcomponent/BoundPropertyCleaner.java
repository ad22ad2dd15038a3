/*
 * Walks each given item's tree with a model visitor and removes bound properties in place.
 * Stateful items are first unwrapped to their base item, and the traversal stops entirely if it
 * reaches an item whose design model is not a base MXML model. Only String-valued properties are
 * tested. A removal failure is logged and the walk continues.
 */
package com.adobe.thermo.createcomponent;

import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.IDesignModel.IDesignModelVisitor2;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.DataBindingUtils;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.IStatefulMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.util.logging.GlobalLog;

import java.util.List;

/*
 * Removes every property whose value contains a data binding expression,
 * e.g. label="{this.data.text}", from the given items and all their descendants.
 */
public class BoundPropertyCleaner {
	public static void removeAllBinding(List<? extends IMXMLItem> a_list) {
		for (IMXMLItem mxmlItem : a_list) {
			IBaseMXMLItem item = null;
			// A stateful item is reduced to its base item because the visitor below aborts on
			// anything outside an IBaseMXMLModel.
			if (mxmlItem instanceof IBaseMXMLItem) {
				item = (IBaseMXMLItem) mxmlItem;
			} else if (mxmlItem instanceof IStatefulMXMLItem) {
				IStatefulMXMLItem statefulItem = (IStatefulMXMLItem) mxmlItem;
				item = statefulItem.getBaseItem();
			} else {
				assert false;
			}
			
			ModelUtils.visit(item, new IDesignModelVisitor2() {
				@Override
				public VisitResult visit(IDesignItem a_item) {
					IDesignModel model = a_item.getDesignModel();
					if (!(model instanceof IBaseMXMLModel)) {
						GlobalLog.logFatal("can't clean props from stateful model", new Throwable());
						// StopImmediately ends the traversal for this list element only; the outer
						// loop still goes on to the next item.
						return VisitResult.StopImmediately;
					}
					
					VisitResult ret = VisitResult.Continue;
					if (a_item instanceof IMXMLProperty) {
						IMXMLProperty prop = (IMXMLProperty) a_item;
						Object val = prop.getValue();
						if (val instanceof String) {
							String stringValue = (String) val;
							if (DataBindingUtils.hasBinding(stringValue)) {
								try {
									prop.remove();
									// The property has just been removed, so its children are not
									// visited.
									ret = VisitResult.SkipChildren;
								} catch (ModelEditException e) {
									// ret stays Continue here, so the children of a property that
									// failed to be removed are still visited.
									GlobalLog.logFatal("cant remove db prop", e);
								}
							}
						}
					}

					return ret;
				}

				// Private tags are excluded from the walk, so bindings inside them are left in
				// place.
				public boolean wantPrivateTags() {
					return false;
				}
			});
		}
	}
}
