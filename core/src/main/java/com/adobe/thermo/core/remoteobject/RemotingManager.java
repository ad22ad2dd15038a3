/*
 * Keeps a registry of remote objects by name and resolves a movie's call to a reflected method and
 * the instance to run it on. registerImplementation scans the implementation's class tree once
 * into Registration.functions. find then picks a Target by remote name, function name and argument
 * count, and Target.instance supplies the receiver. handleRequest passes the XML straight to
 * IncomingCommandHandler. Every read or change of the registration map goes through a method
 * synchronized on the singleton.
 */
package com.adobe.thermo.core.remoteobject;

import com.adobe.thermo.core.RemoteFunction;
import com.adobe.thermo.core.Singleton;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The remote objects the movies call, by remoting name. A registration reaches the object's
 * @RemoteFunction methods and those of its public static nested classes (recursively): a @Singleton
 * nested class is made once, any other nested class anew for each call.
 */
public class RemotingManager
{
	private static final RemotingManager ourInstance = new RemotingManager();

	/** One remote function: its method and the class whose instance runs it. */
	static class Target
	{
		final Method method;
		final Class<?> owner;
		final Registration registration;

		Target(Method inMethod, Class<?> inOwner, Registration inRegistration)
		{
			method = inMethod;
			owner = inOwner;
			registration = inRegistration;
		}

		Object instance() throws ReflectiveOperationException
		{
			if (owner.isInstance(registration.implementation))
				return registration.implementation;
			if (!owner.isAnnotationPresent(Singleton.class))
				return newInstance(owner);
			synchronized (registration.singletons)
			{
				Object o = registration.singletons.get(owner);
				if (o == null)
					registration.singletons.put(owner, o = newInstance(owner));
				return o;
			}
		}

		private static Object newInstance(Class<?> inClass) throws ReflectiveOperationException
		{
			// The class needs a no-argument constructor, or a ReflectiveOperationException reaches
			// the caller; setAccessible lets a private constructor be used.
			java.lang.reflect.Constructor<?> c = inClass.getDeclaredConstructor();
			c.setAccessible(true);
			return c.newInstance();
		}
	}

	static class Registration
	{
		final IRemoteObjectImplementation implementation;
		final String interfaceName;
		final Map<String, List<Target>> functions = new LinkedHashMap<String, List<Target>>();
		final Map<Class<?>, Object> singletons = new LinkedHashMap<Class<?>, Object>();

		Registration(IRemoteObjectImplementation inImplementation, String inInterfaceName)
		{
			implementation = inImplementation;
			interfaceName = inInterfaceName;
			collect(inImplementation.getClass());
		}

		/**
		 * Abstract classes are searched only for nested classes, except the implementation's own
		 * class, whose methods are always taken. getMethods includes inherited public methods and
		 * getClasses includes inherited public member classes. Same-named methods from any level
		 * gather in one list in discovery order, so overloads and namesakes in nested classes are
		 * all candidates for find.
		 */
		private void collect(Class<?> inClass)
		{
			if (!Modifier.isAbstract(inClass.getModifiers()) || inClass == implementation.getClass())
				for (Method m : inClass.getMethods())
					if (m.isAnnotationPresent(RemoteFunction.class))
					{
						// This lets the method be invoked reflectively even when its declaring
						// class is not accessible from here.
						m.setAccessible(true);
						functions.computeIfAbsent(m.getName(), k -> new ArrayList<Target>()).add(new Target(m, inClass, this));
					}
			for (Class<?> nested : inClass.getClasses())
				if (Modifier.isStatic(nested.getModifiers()))
					collect(nested);
		}
	}

	private final Map<String, Registration> myRegistrations = new LinkedHashMap<String, Registration>();

	public static RemotingManager getInstance()
	{
		return ourInstance;
	}

	public synchronized void registerImplementation(String inName, IRemoteObjectImplementation inImplementation, String inInterfaceName)
	{
		// A second registration under the same name replaces the first, together with its cached
		// singletons.
		myRegistrations.put(inName, new Registration(inImplementation, inInterfaceName));
	}

	/** The entry of a movie's call: answers the request's XML with the XML that goes back. */
	public String handleRequest(String inRequest)
	{
		return IncomingCommandHandler.handleRequest(inRequest);
	}

	/**
	 * The function of that name on that remote object (on any, for a null name), preferring one
	 * that takes that many arguments; null if there is none.
	 */
	synchronized Target find(String inRemoteName, String inFunction, int inArgCount)
	{
		// Registrations are walked in insertion order, or only the named one. The first candidate
		// is kept and is replaced only by a later one whose parameter count equals inArgCount when
		// the kept one's does not. Example: candidates taking 1 and then 2 parameters give the
		// 2-parameter one for inArgCount 2, and the 1-parameter one, found first, for inArgCount
		// 3.
		Target found = null;
		for (Map.Entry<String, Registration> r : myRegistrations.entrySet())
			if (inRemoteName == null || r.getKey().equals(inRemoteName))
				for (Target t : r.getValue().functions.getOrDefault(inFunction, new ArrayList<Target>()))
					if (found == null || t.method.getParameterCount() == inArgCount && found.method.getParameterCount() != inArgCount)
						found = t;
		return found;
	}

	synchronized String interfaceName(String inRemoteName)
	{
		Registration r = myRegistrations.get(inRemoteName);
		// Null when no object is registered under that name.
		return r == null ? null : r.interfaceName;
	}
}
