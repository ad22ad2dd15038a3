/*
 * Holds one shared instance that forwards three commands, each named "CollectionProxyInterface."
 * plus the method, through the inherited call.
 */
package com.adobe.thermo.interfaces;

import java.util.Map;

/** Java's calls to the data collections panel's movie. */
public class CollectionProxyInterface extends FlexInterface
{
	private static final CollectionProxyInterface ourInstance = new CollectionProxyInterface();

	public static CollectionProxyInterface getInstance()
	{
		return ourInstance;
	}

	/** The edit in progress, cancelled: its rowIndex, columnName and value, or null. */
	@SuppressWarnings("unchecked")
	public Map<String, String> cancelPendingEdit()
	{
		// The cast checks only that the reply is a Map; its keys and values are not checked until
		// they are read.
		return (Map<String, String>)call("cancelPendingEdit");
	}

	public void emptyModel(boolean inEmpty)
	{
		call("emptyModel", inEmpty);
	}

	public void loadModel(Object inRows, Object inColumns)
	{
		call("loadModel", inRows, inColumns);
	}
}
