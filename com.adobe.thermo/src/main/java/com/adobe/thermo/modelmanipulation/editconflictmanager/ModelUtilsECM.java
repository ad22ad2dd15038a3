/*
 * Collects the items that a delete or a state removal would take away, for EditConflictManager's
 * reference checks. One routine walks item subtrees and gathers the instances that have a non-null
 * id. Another narrows base items to those present only in a given state or in no state. A third
 * gathers event-handler properties on components while holding the code-model lock.
 * EditConflictManager runs the id walk before the state filter.
 */
package com.adobe.thermo.modelmanipulation.editconflictmanager;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.codemodel.indices.ITagAttribute;
import com.adobe.flexbuilder.codemodel.indices.ITagEventAttribute;
import com.adobe.flexbuilder.codemodel.indices.ITagInformation;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.IPropertyHolder;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ModelUtilsECM
{

	/**
	 * A null stateName keeps every base item; otherwise an item is kept only if its extant-state
	 * set is empty or is exactly that one state. Example: with state A, an item in {A} is kept,
	 * but one in {A, B} is dropped, since it would still exist in B.
	 */
	public static List<? extends IInstance> getBaseItemsThatOnlyExistInSpecificStateOrNoState(String stateName,List<? extends IMXMLItem> items)
	{
		List<IInstance> ret = new ArrayList<IInstance>();
		// Stateful items are mapped to base items first, because extant states are read from the
		// base item.
		items = ModelUtils.getBaseItems(items);
		for (IMXMLItem item : items)
		{
			IBaseMXMLItem baseItem = (IBaseMXMLItem)item;
			if(stateName == null)
			{
				ret.add((IInstance)item);
			}
			else
			{
				Set<String> extantStates = baseItem.getExtantStates();
				if((extantStates.size() == 1  && extantStates.contains(stateName)) ||
					extantStates.isEmpty())
				{
					ret.add((IInstance)item);
				}
			}
		}
		return ret;
	}

	/**
	 * Finds all IMXMLItems with ID values and includes all children of top level nodes. Returns a list of IInstances.
	 * 
	 * @param instances
	 *            top-level instances to find ids underneath
	 * @return a list of all instances underneath instances whose ids are not null
	 */
	public static List<? extends IMXMLItem> findNodesAndChildrenWithIds(final Collection<? extends IMXMLItem> instances)
	{
		// A set, so an item reached from overlapping roots, such as a parent and its own child, is
		// kept once; the returned list follows HashSet order, not tree order.
		final Set<IInstance> foundItems = new HashSet<IInstance>();
		IDesignModel.IDesignModelVisitor idFindingVisitor = new IDesignModel.IDesignModelVisitor()
		{

			@Override
			public void preVisit(IDesignItem _item)
			{
				IMXMLItem item = (IMXMLItem)_item;
				String id = item.getID();
				if(id != null)
				{
					assert item instanceof IInstance;
					foundItems.add((IInstance)item);
				}
			}

			@Override
			public void postVisit(IDesignItem item) {}

		};
		for (IMXMLItem instance: instances)
		{
			instance.visit(idFindingVisitor);
		}
		List<IInstance> ret = new ArrayList<IInstance>(foundItems);
		return ret;
	}

	/**
	 * Returns all event handlers that are on the provided items, or their descendant components.
	 */
	public static Set<IMXMLProperty> getEventHandlersOnItemsAndChildren(List<? extends IMXMLItem> items)
	{
		final Set<IMXMLProperty> ret = new HashSet<IMXMLProperty>();
		// Every visit runs under the code-model lock, since tag information and properties are
		// read from the code model.
		synchronized (CMFactory.getLockObject())
		{
			for(IMXMLItem item: items)
			{
				ModelUtils.visit(item, new IDesignModel.IDesignModelVisitor2()
				{

					@Override
					public VisitResult visit(IDesignItem item)
					{
						VisitResult visitRet = VisitResult.Continue;
						if(item instanceof IComponentInstance)
						{
							// A property counts as an event handler when the component's tag
							// information describes the attribute of the same name as an event
							// attribute; non-component items are skipped.
							ITagInformation info = ((IComponentInstance)item).getTagInformation();
							IPropertyHolder ph = (IPropertyHolder)item;
							List<? extends IMXMLProperty> props = ph.getProperties();
							for(IMXMLProperty prop: props)
							{
								String propName = prop.getName().getName();
								ITagAttribute att = info.getTagAttribute(propName);
								if(att instanceof ITagEventAttribute)
									ret.add(prop);
							}
						}

						// Always Continue, so the walk goes on into children.
						return visitRet;
					}

					@Override
					public boolean wantPrivateTags()
					{
						// Private tags are left out of the walk.
						return false;
					}

				});
			}
		}
		return ret;
	}
	
}
