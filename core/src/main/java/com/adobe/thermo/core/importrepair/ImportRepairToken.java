/*
 * Snapshots the component ids of every open document when constructed and, on repair(), compares
 * each snapshot with the document's current ids. For every id that vanished, it walks that
 * document's items and clears the attributes whose braced expression starts with that id. The
 * constructor must run before the edits and repair() after them. repair() or dispose() ends the
 * token, so a second repair() does nothing. With undoable true, the clearing is grouped in a
 * supplemental undo transaction of its own.
 */
package com.adobe.thermo.core.importrepair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.undo.ThermoUndoSystem;

/**
 * Taken before edits that may delete items others refer to (auto-delete, reimport, structural edits):
 * it notes the ids of the open documents; repair() then clears the bindings and effect targets that
 * name an id the edits removed.
 */
public class ImportRepairToken
{
	/**
	 * Captures the first identifier inside braces: in "{ list1.selectedItem }" group 1 is "list1".
	 * Only the leading name of the first braced expression in a value is tested.
	 */
	private static final Pattern BINDING = Pattern.compile("\\{\\s*([A-Za-z_$][\\w$]*)[^}]*\\}");

	/**
	 * Maps each model open at construction to the ids it held then; null once the token has ended.
	 */
	private Map<IBaseMXMLModel, Set<String>> myIds = new HashMap<IBaseMXMLModel, Set<String>>();
	private final boolean myUndoable;

	public ImportRepairToken()
	{
		this(true);
	}

	/** undoable: the repair is a supplemental undo step of its own (false inside the caller's). */
	public ImportRepairToken(boolean undoable)
	{
		myUndoable = undoable;
		for (IBaseMXMLModel m : WorkspaceManager.getInstance().getOpenModels())
			myIds.put(m, ids(m.getRoot(), new HashSet<String>()));
	}

	/**
	 * Collects ids depth-first over non-attribute children into the given set and returns that
	 * set; items without an id add nothing.
	 */
	private static Set<String> ids(IMXMLItem item, Set<String> into)
	{
		if (item instanceof IComponentInstance && ((IComponentInstance)item).getID() != null)
			into.add(((IComponentInstance)item).getID());
		for (IMXMLItem c : item.getNonAttributeChildren())
			ids(c, into);
		return into;
	}

	public void repair()
	{
		if (myIds == null)
			return;
		if (myUndoable)
			ThermoUndoSystem.getInstance().beginSupplementalUndoTransaction("ImportRepair");
		try
		{
			for (Map.Entry<IBaseMXMLModel, Set<String>> e : myIds.entrySet())
			{
				Set<String> removed = e.getValue();
				// The snapshot set itself is reduced to the vanished ids: {a, b, c} against
				// current {a, c} leaves {b}. Changing it in place does no harm because the token
				// is disposed right after.
				removed.removeAll(ids(e.getKey().getRoot(), new HashSet<String>()));
				if (!removed.isEmpty())
					clearReferences(e.getKey().getRoot(), removed);
			}
		}
		finally
		{
			if (myUndoable)
				ThermoUndoSystem.getInstance().endSupplementalUndoTransaction();
			// Runs in finally so that a failing repair still ends the token.
			dispose();
		}
	}

	private static void clearReferences(IMXMLItem item, Set<String> removed)
	{
		// The attributes are iterated from a copy, so setAttribute can change the tag during the
		// loop; xmlns declarations are never cleared.
		if (item.getTag() != null)
			for (Map.Entry<String, String> a : new HashMap<String, String>(item.getTag().getAttributes()).entrySet())
			{
				Matcher m = BINDING.matcher(a.getValue());
				if (!a.getKey().startsWith("xmlns") && m.find() && removed.contains(m.group(1)))
					item.getTag().setAttribute(a.getKey(), null);
			}
		for (IMXMLItem c : item.getNonAttributeChildren())
			clearReferences(c, removed);
	}

	/** Ends the token without repairing. */
	public void dispose()
	{
		myIds = null;
	}
}
