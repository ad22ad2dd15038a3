/*
 * Proxy for one shared model, keyed by its id: the overridden call puts that id in front of every
 * argument list, so each command names its model. Changes go out as node additions, deletions and
 * property changes, framed by beginUpdate and endUpdate; released tells the movies the model is
 * gone.
 */
package com.adobe.thermo.interfaces;

import java.util.Map;

/** A shared model's changes, sent to the movies that show it (see SharedModelManager). */
public class GenericModelProxyInterface extends FlexInterface
{
	private final String myModelId;

	public GenericModelProxyInterface(String inModelId, String inModelType)
	{
		myModelId = inModelId;
		// Runs after myModelId is set, because the overridden call reads it; newSharedModel(type)
		// goes out as (id, type).
		call("newSharedModel", inModelType);
	}

	@Override
	protected Object call(String inMethod, Object... inArgs)
	{
		// Example: call("nodeDeleted", "n7") is sent with the arguments [myModelId, "n7"].
		Object[] args = new Object[inArgs.length + 1];
		args[0] = myModelId;
		System.arraycopy(inArgs, 0, args, 1, inArgs.length);
		return super.call(inMethod, args);
	}

	public void beginUpdate()
	{
		call("beginUpdate");
	}

	public void endUpdate()
	{
		call("endUpdate");
	}

	public void nodeAdded(String inId, String inType, String inName, String inParentId, String inNextSiblingId,
		String inPreviousSiblingId, Map<String, Object> inProperties, Map<String, Object> inStyles)
	{
		call("nodeAdded", inId, inType, inName, inParentId, inNextSiblingId, inPreviousSiblingId, inProperties, inStyles);
	}

	public void nodeDeleted(String inId)
	{
		call("nodeDeleted", inId);
	}

	public void propertyChanged(String inId, String inProperty, Object inOldValue, Object inNewValue)
	{
		call("propertyChanged", inId, inProperty, inOldValue, inNewValue);
	}

	public void dump()
	{
		call("dump");
	}

	public void zeroUseLibraryIdList(String inIds)
	{
		call("zeroUseLibraryIdList", inIds);
	}

	public void released()
	{
		call("releaseSharedModel");
	}
}
