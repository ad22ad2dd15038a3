package com.adobe.thermo.wiring;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.thermo.utils.CodeModelUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Implements commands for wiring scrollbars
 * 
 */
public class ScrollWiringCommands
{
	public static ScrollWiringCommands getInstance() { return _instance; }
	private static ScrollWiringCommands _instance = new ScrollWiringCommands();
	
	private ScrollWiringCommands()
	{
	}

	/**
	 * Attach the scrollbars to the viewport
	 * @param scrollbars The scrollbars
	 * @param viewport The viewport
	 * @throws ModelEditException
	 */
	public void attach(Collection<? extends IComponentInstance> scrollbars, IComponentInstance viewport) throws ModelEditException
	{
		// An empty collection returns before anything else, so no edit batch is opened and the
		// viewport's clipAndEnableScrolling is left untouched.
		if (scrollbars.size() == 0)
			return;

		assert(viewport.isInstanceOf("spark.core.IViewport"));

		IMXMLModel model = viewport.getModel();
		// All edits share one batch; the finally block ends it even when a property set throws, so
		// begin and end always stay paired.
		model.beginEditBatch();

		try {
			// Create a binding to the viewport
			String viewportId = ModelUtils.getOrCreateId(viewport);
			
			// Set the viewport on the scrollbars
			for (IComponentInstance sb : scrollbars)
			{
				assert(sb.getModel() == model);
				assert(sb.isInstanceOf("spark.components.supportClasses.ScrollBarBase"));
				// Every scrollbar binds to the same id, which getOrCreateId assigns to the
				// viewport once if it had none.
				String binding = ModelUtils.createBindingExpression(viewportId);
				sb.setPropertyInAllStates("viewport", binding);
			}
			// Scrolling requires this property
			viewport.setPropertyInAllStates("clipAndEnableScrolling", "true");
		} finally {
			model.endEditBatch();
		}
	}

	/**
	 * Detach the scrollbars from their viewport
	 * @param scrollbars
	 * @throws ModelEditException
	 */
	public void detach(List<? extends IComponentInstance> scrollbars) throws ModelEditException
	{
		if (scrollbars.size() == 0)
			return;
		
		// detach them all.
		IMXMLModel model = scrollbars.get(0).getModel();
		// The first scrollbar's model is used for the whole batch; the assertions expect every
		// other scrollbar to share it.
		model.beginEditBatch();

		try {
			for (IComponentInstance sb : scrollbars)
			{
				assert(sb.getModel() == model);
				assert(sb.isInstanceOf("spark.components.supportClasses.ScrollBarBase"));
				// Clears the viewport property in every state; the cast selects the String
				// overload for null.
				sb.setPropertyInAllStates("viewport", (String)null);
			}
		} finally {
			model.endEditBatch();
		}
	}
	
	/**
	 * Wires all scrollbars in document if the document is a spark.components.List
	 * @param model
	 * @return collection of scrollbars which were wired.
	 * @throws ModelEditException
	 */
	public Collection<? extends IComponentInstance> tryAttachAllScrollbarsToList(IMXMLModel model) throws ModelEditException
	{
		return tryAttachAllScrollbarsToViewport(model, "spark.components.List", "dataGroup");
	}
	
	/**
	 * Wires all scrollbars in document if the document is a SkinnableContainer
	 * @param model
	 * @return collection of scrollbars which were wired.
	 * @throws ModelEditException
	 */
	public Collection<? extends IComponentInstance> tryAttachAllScrollbarsToScrollPanel(IMXMLModel model) throws ModelEditException
	{
		return tryAttachAllScrollbarsToViewport(model, "spark.components.SkinnableContainer", "contentGroup");
	}

	/**
	 * @param model
	 * @param componentType Spark component type, e.g. "spark.components.List" or "spark.components.SkinnableContainer"
	 * @return true if the document is a skin whose host component is componentType
	 */
	private boolean isSkin(IMXMLModel model, String componentType)
	{
		// Only skin documents qualify; any other root returns false without taking the code model
		// lock.
		if (model.getRoot().isInstanceOf("spark.components.supportClasses.Skin")) {
			String hostComponent = null;
			// Get the metadata under lock protection
			synchronized (CMFactory.getLockObject())
			{
				// The host component lookup and the comparison both run while the lock is held.
				hostComponent = CodeModelUtils.getHostComponentClass(model.getCodeModelClass(false));
				return componentType.equals(hostComponent);
			}
		}
		return false;
	}
	
	/**
	 * Wires all scrollbars in the document if the document is a skin for component
	 * @param model
	 * @param hostComponent
	 * @param viewportId
	 * @return collection of scrollbars which were wired.
	 * @throws ModelEditException
	 */
	private Collection<? extends IComponentInstance> tryAttachAllScrollbarsToViewport(IMXMLModel model, String hostComponent, String viewportId) throws ModelEditException
	{
		Collection<IComponentInstance> scrollbars = new ArrayList<IComponentInstance>();
		if (isSkin(model, hostComponent)) {
			// bind to viewport
			IMXMLItem viewport = model.findItemByID(viewportId);
			// The skin part must be a component instance implementing IViewport; otherwise nothing
			// is wired and an empty collection is returned.
			if (viewport != null && viewport instanceof IComponentInstance && viewport.isInstanceOf("spark.core.IViewport"))
			{
				// bind to all scrollbars
				scrollbars.addAll(model.findComponentInstanceByClassname("spark.components.supportClasses.ScrollBarBase"));
				// With no ScrollBarBase instances found, attach returns at once and the returned
				// collection is empty.
				attach(scrollbars, (IComponentInstance)viewport);
			}
		}
		return scrollbars;
	}
}
