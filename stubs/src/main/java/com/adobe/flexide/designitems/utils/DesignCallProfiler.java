// Stand-in for the host IDE's design call profiler: counts art board refreshes and finished updates.
package com.adobe.flexide.designitems.utils;

public class DesignCallProfiler
{
	private static final DesignCallProfiler ourInstance = new DesignCallProfiler();
	private int myRefreshes, myUpdates;
	private long myRefreshStart, myLastUpdateMillis;

	public static DesignCallProfiler get() { return ourInstance; }

	public synchronized void artboardWillRefresh()
	{
		myRefreshes++;
		myRefreshStart = System.currentTimeMillis();
	}

	public synchronized void onEndUpdate()
	{
		myUpdates++;
		myLastUpdateMillis = myRefreshStart == 0 ? 0 : System.currentTimeMillis() - myRefreshStart;
	}
}
