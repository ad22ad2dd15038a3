// Stand-in for the host IDE's MXML model: creators of components registered by name, called with argument lists.
package com.adobe.flexbuilder.mxmlmodel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExternalComponentCreator
{
	public interface IExternalComponentCreator
	{
		void createComponentWithArguments(List<String> arguments);
	}

	private static final Map<String, IExternalComponentCreator> creators = new ConcurrentHashMap<String, IExternalComponentCreator>();

	public static void addExternalCreator(String name, IExternalComponentCreator creator) { creators.put(name, creator); }

	/** Hands the arguments to the creator registered under name; false when there is none. */
	public static boolean createComponentNamed(String name, List<String> arguments)
	{
		IExternalComponentCreator c = creators.get(name);
		if (c != null)
			c.createComponentWithArguments(arguments);
		return c != null;
	}
}
