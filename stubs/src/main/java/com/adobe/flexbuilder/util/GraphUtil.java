// Stand-in for the host IDE's utilities: reachability and cycles in directed graphs.
package com.adobe.flexbuilder.util;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;

public class GraphUtil
{
	public interface IDirectedGraph<T>
	{
		Collection<T> getNextNodes(T node);
	}

	/** The nodes reachable from start (start included). */
	public static <T> Set<T> findReachableNodes(IDirectedGraph<T> graph, T start)
	{
		Set<T> seen = new LinkedHashSet<T>();
		Deque<T> todo = new ArrayDeque<T>();
		todo.add(start);
		while (!todo.isEmpty())
		{
			T n = todo.poll();
			if (seen.add(n))
				todo.addAll(graph.getNextNodes(n));
		}
		return seen;
	}

	/** Whether a path leads from start back to start. */
	public static <T> boolean hasCycleFrom(IDirectedGraph<T> graph, T start)
	{
		for (T n : graph.getNextNodes(start))
			if (findReachableNodes(graph, n).contains(start))
				return true;
		return false;
	}
}
