package com.adobe.thermo.states;

import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.mxmlmodel.DataBindingUtils;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.core.flashviews.FlexAlert;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.dialog.FlexIssuesDialog;
import com.adobe.thermo.interfaces.NameUtilsInterface;
import com.adobe.thermo.utils.MXMLModelQueries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Visitor class that searches a component for data bindings that would be ambiguous when moved to another state.
 */
public class DataBindingVisitor
{
	/**
	 * An insertion-ordered set records each visual ancestor once and keeps discovery order, which
	 * issuesToString reverses.
	 */
	private LinkedHashSet<IBaseMXMLItem> boundItems = new LinkedHashSet<IBaseMXMLItem>();
	private IBindingFilter filter;

	/**
	 * Interface for telling which bindings are ambiguous.
	 */
	public interface IBindingFilter
	{
		/**
		 * Return whether the binding attached to the given property is ambiguous and thus should have a modal dialogue thrown up to the
		 * user.
		 */
		public boolean isBindingAnIssue(IBaseMXMLItem baseProperty);

		/**
		 * 1-3 sentences explaining the issue.
		 */
		public String getWarningMessage();
	}

	/**
	 * Declare a binding as an issue when it's not bound in the given state.
	 */
	public static class BindingNotInState implements IBindingFilter
	{
		private String state;

		public BindingNotInState(String state)
		{
			this.state = state;
		}

		/**
		 * Reset the filter to allow re-use by multiple visitors.
		 */
		public void setFilterState(String state)
		{
			this.state = state;
		}

		public boolean isBindingAnIssue(IBaseMXMLItem baseProperty)
		{
			// The property is an issue whenever the given state is not among the states it exists
			// in.
			return !baseProperty.getExtantStates().contains(state);
		}

		public String getWarningMessage()
		{
			return ThermoMessages.getString("States.errDeletesCodeFromOtherStates"); //$NON-NLS-1$
		}

	}

	/**
	 * Declare a binding as an issue when it's not bound in any other state.
	 */
	public static class BindingNotInAnyOtherState implements IBindingFilter
	{
		private String state;

		public BindingNotInAnyOtherState(String state)
		{
			this.state = state;
		}

		public boolean isBindingAnIssue(IBaseMXMLItem baseProperty)
		{
			// Only a property that exists solely in this state counts. One existing in no state,
			// or in several, is not an issue.
			if (baseProperty.getExtantStates().size() == 1 && baseProperty.getExtantStates().contains(state))
				return true;
			else
				return false;
		}

		public String getWarningMessage()
		{
			return ThermoMessages.format("States.errDeletesCodeFromOneState", this.state); //$NON-NLS-1$
		}
	}

	/**
	 * Declare a binding as an issue when it's not descended from any item of the given collection.
	 */
	public static class BindingsNotDescendedFrom implements IBindingFilter
	{
		/**
		 * The collection is kept by reference, so later changes to it change what this filter
		 * reports.
		 */
		private final Collection<IMXMLItem> blacklist;

		public BindingsNotDescendedFrom(Collection<IMXMLItem> blacklist)
		{
			this.blacklist = blacklist;
		}

		public boolean isBindingAnIssue(IBaseMXMLItem baseProperty)
		{
			// With an empty collection, every binding is reported as an issue.
			for (IMXMLItem blackItem : blacklist)
			{
				if (blackItem.isAncestorOf(baseProperty))
				{
					return false;
				}
			}
			return true;
		}

		public String getWarningMessage()
		{
			return ThermoMessages.getString("EditConflictManager.errDeletesCodeGeneric"); //$NON-NLS-1$
		}
	}

	/**
	 * Declare any binding as an issue.
	 */
	public static class AnyBinding implements IBindingFilter
	{

		public boolean isBindingAnIssue(IBaseMXMLItem baseProperty)
		{
			return true;
		}

		public String getWarningMessage()
		{
			return ThermoMessages.getString("EditConflictManager.errDeletesCodeGeneric"); //$NON-NLS-1$
		}
	}
	
	
	public DataBindingVisitor(IBindingFilter filter)
	{
		this.filter = filter;
	}

	/**
	 * Visit the given item and any children, collecting references to data bindings that are deemed by the filter to &quot;issues.&quot;
	 */
	public void visit(IBaseMXMLItem root)
	{
		// Only IMXMLProperty items with a String value that contains a binding expression are
		// considered.
		ModelUtils.visit(root, new IDesignModel.IDesignModelVisitor()
		{
			public void preVisit(IDesignItem item)
			{
				if ((item instanceof IMXMLProperty) && (((IBaseMXMLProperty) item).getValue() instanceof String)
						&& (DataBindingUtils.hasBinding(((IBaseMXMLProperty) item).getStringValue())))
				{
					// Recognised patterns are exempt before the filter is consulted, so no filter
					// ever sees them.
					if (isCatalystBinding((IBaseMXMLProperty) item))
						return;

					IBaseMXMLItem baseProperty = (IBaseMXMLItem) item;
					if (filter.isBindingAnIssue(baseProperty))
					{
						// The visual ancestor, not the property, is recorded. Several bound
						// properties on one component therefore yield a single entry.
						IComponentInstance baseParent = MXMLModelQueries.getVisualAncestor(baseProperty);
						boundItems.add((IBaseMXMLItem) baseParent);
					}
				}
			}

			public void postVisit(IDesignItem item)
			{
			}

		});

	}

	/**
	 * Two patterns are exempt. The first is a simple list binding in a document whose root is an
	 * ItemRenderer. The second is a viewport bound to dataGroup or contentGroup under a
	 * ScrollBarBase.
	 */
	private static boolean isCatalystBinding(IBaseMXMLProperty boundProperty)
	{
		// List renderer's can allow bindings
		String bindingString = boundProperty.getStringValue();
		if (DataBindingUtils.isSimpleListBinding(bindingString))
		{
			IMXMLModel model = (IMXMLModel) boundProperty.getDesignModel();
			if (model.getRoot().isInstanceOf("spark.components.supportClasses.ItemRenderer")) //$NON-NLS-1$
				return true;
		}

		// Shift click scroller's allow binding
		String otherSimpleBinding = DataBindingUtils.getSimpleBindingTarget(bindingString);
		if (("dataGroup".equals(otherSimpleBinding) || "contentGroup".equals(otherSimpleBinding)) //$NON-NLS-1$ //$NON-NLS-2$
				&& boundProperty.getPropertyName().equals("viewport")) //$NON-NLS-1$
		{
			IComponentInstance parent = MXMLModelQueries.getVisualAncestor(boundProperty);
			if (parent.isInstanceOf("spark.components.supportClasses.ScrollBarBase")) //$NON-NLS-1$
				return true;
		}

		return false;
	}

	/**
	 * @return whether visit() has found any issues.
	 */
	public boolean hasFoundIssues()
	{
		if (boundItems.size() > 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * @return 1-3 sentence warning message generated by the filter.
	 */
	public String getWarningMessage()
	{
		return filter.getWarningMessage();
	}

	/**
	 * @return a longer explanation of which data bindings where involved the decision to warn, formatted for a list-style dialog.
	 */
	public String getIssuesMessage()
	{
		return issuesToString(boundItems);
	}

	/**
	 * Lists the friendly names of the given items in reverse order, one per line.
	 */
	static public String issuesToString(Set<IBaseMXMLItem> boundItems)
	{
		StringBuilder result = new StringBuilder();
		// The set is copied before reversing, so the caller's set is left unchanged and the most
		// recently found item is listed first.
		ArrayList<IBaseMXMLItem> orderedItems = new ArrayList<IBaseMXMLItem>(boundItems);
		Collections.reverse(orderedItems);
		for (IBaseMXMLItem item : orderedItems)
		{
			String name = NameUtilsInterface.getInstance().friendlyName(item);
			result.append(name);
			result.append('\n');
		}
		return result.toString();
	}

	/**
	 * Allow mocking Flash dialogs
	 */
	public interface IUnitTestShim
	{
		public boolean confirmIssues(Set<IBaseMXMLItem> issues);
	}

	/**
	 * The shim is static, so it applies to every visitor until it is reset to null.
	 */
	private static IUnitTestShim unitTestShim = null;

	public static void setUnitTestShim(IUnitTestShim shim)
	{
		unitTestShim = shim;
	}

	/**
	 * Present a dialog informing the user of data bindings that may be broken, and return whether the user still wants to proceed with
	 * the change. If the visitor hasn't found any issues, this method returns true immediately; if dialogs are suppressed, it throws
	 * an IllegalStateException.
	 */
	public boolean confirmIssues(String dialogTitle)
	{
		// The shim takes precedence over the empty check, so it is called even when no issues were
		// found.
		if (unitTestShim != null)
		{
			return unitTestShim.confirmIssues(boundItems);
		}
		
		if (!hasFoundIssues())
		{
			return true;
		}

		// This point is reached only when issues exist; a run with dialogs suppressed must install
		// the shim instead.
		if (WorkspaceManager.getInstance().getSuppressDialogs())
		{
			throw new IllegalStateException("About to delete data bindings, but wanting to ask the user for confirmation, but dialogs are suppressed." + //$NON-NLS-1$
					"Unit tests that do this are supposed to use the unit test shim."); //$NON-NLS-1$
		}

		FlexAlert.DismisserId choice = FlexIssuesDialog.showModal(dialogTitle, getWarningMessage(), getIssuesMessage(),
				FlexAlert.DismisserSet.OK_CANCEL);

		// Any dismissal other than OK counts as the user declining.
		if (choice == FlexAlert.DismisserId.OK)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
