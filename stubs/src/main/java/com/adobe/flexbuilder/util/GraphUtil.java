// SHIM (doc owns this stand-in): the directed graph interface only.
package com.adobe.flexbuilder.util;

import java.util.Collection;

public class GraphUtil
{
	public interface IDirectedGraph<T>
	{
		Collection<T> getNextNodes(T node);
	}
}
