/*
 * Stand-in for the host IDE's player time slicing: work scheduled for the player runs on the UI
 * thread in order, and a runner keeps the event loop going until stopped or out of time, giving the
 * script of PlayerScript its turn as a movie gets time.
 */
package com.adobe.flexide.playerview;

import com.adobe.flexbuilder.utils.osnative.IPlayerRunner;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.eclipse.swt.widgets.Display;

public class YieldTimeToPlayer
{
	private static final Queue<Runnable> ourScheduled = new ConcurrentLinkedQueue<Runnable>();

	public static IPlayerRunner createPlayerRunner()
	{
		return new IPlayerRunner()
		{
			private volatile boolean myRunning;

			public void start(double inSeconds)
			{
				myRunning = true;
				long end = System.currentTimeMillis() + (long)(inSeconds * 1000);
				Display display = Display.getCurrent();
				while (myRunning && System.currentTimeMillis() < end)
				{
					if (display == null || !display.readAndDispatch())
					{
						performScheduledWork();
						PlayerScript.playerTime();
						try
						{
							Thread.sleep(5);
						}
						catch (InterruptedException e)
						{
							return;
						}
					}
				}
				myRunning = false;
			}

			public void stop()
			{
				myRunning = false;
			}
		};
	}

	public static void schedule(Runnable inRunnable)
	{
		ourScheduled.add(inRunnable);
		Display.getDefault().asyncExec(YieldTimeToPlayer::performScheduledWork);
	}

	public static void performScheduledWork()
	{
		for (Runnable r = ourScheduled.poll(); r != null; r = ourScheduled.poll())
			r.run();
	}

	public static void yield(double inMaxSeconds)
	{
		createPlayerRunner().start(inMaxSeconds);
	}
}
