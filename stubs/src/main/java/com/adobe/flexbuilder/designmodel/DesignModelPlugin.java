// Stand-in for the host IDE's design model: the one listener told when a model is saved or read again from its file.
package com.adobe.flexbuilder.designmodel;

public class DesignModelPlugin
{
	public interface IDesignModelLifeCycleListener
	{
		void refreshed(IDesignModel model);
		void saved(IDesignModel model);
	}

	public static IDesignModelLifeCycleListener lifeCycleListener;
}
