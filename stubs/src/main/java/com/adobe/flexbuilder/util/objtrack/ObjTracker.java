// Stand-in for the host IDE's object tracker: counts live tracked objects per class (weakly held), to find leaks.
package com.adobe.flexbuilder.util.objtrack;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class ObjTracker
{
	private static final Map<Object, Boolean> live = Collections.synchronizedMap(new WeakHashMap<Object, Boolean>());

	public static void track(Object o) { live.put(o, Boolean.TRUE); }

	public static int count(Class<?> type)
	{
		synchronized (live)
		{
			return (int)live.keySet().stream().filter(type::isInstance).count();
		}
	}
}
