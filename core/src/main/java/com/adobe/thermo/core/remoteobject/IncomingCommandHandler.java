/*
 * Provides the entry points for calls into the Java side. handleRequest() parses XML text, looks
 * the target up through RemotingManager by remote name, function name and argument count, converts
 * the arguments and runs the function, always returning an XML answer string. invokeCommand()
 * serves Java callers with ready values and rethrows failures. Both go through run(), which owns
 * the undo transaction and the geometry check of @Command functions. convertArguments() and
 * convert() turn parsed values into the parameter types.
 */
package com.adobe.thermo.core.remoteobject;

import com.adobe.thermo.core.Command;
import com.adobe.thermo.core.ListItemsAreSharedObjects;
import com.adobe.thermo.core.RemoteFunction;
import com.adobe.thermo.core.Synchronous;
import com.adobe.thermo.core.ThermoCorePlugin;
import com.adobe.thermo.core.sharedmodel.SharedModelManager;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.undo.ThermoUndoSystem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the movies' calls. A request "remote.method" goes to that function of the remote object
 * registered under that name; its arguments come in order, or as one object whose properties are
 * the parameter names @RemoteFunction gives. Values are converted to the parameter types: numbers
 * to any number type, arrays to lists, objects to maps (a key of an item type is the node id of an item of
 * the current document view); a parameter of any other type is a
 * shared-model object (an object {modelId, nodeId} is that node, a string that model), as are the
 * list items of a @ListItemsAreSharedObjects function. A @Command runs as one undo transaction,
 * after which the geometry checker runs; a @Synchronous function answers its value, any other
 * <undefined/>. A failure answers <exception>, with the parser's error for a malformed request.
 */
public class IncomingCommandHandler
{
	/** A check run after each command (a debugging aid). */
	public interface IGeometryChecker
	{
		boolean run();
	}

	/**
	 * Optional; while it is null, no check runs.
	 */
	public static IGeometryChecker geometryChecker;

	public static String handleRequest(String inRequest)
	{
		try
		{
			ExternalInterfaceParser.Request request = ExternalInterfaceParser.instance.parseRequest(inRequest);
			// Split at the first dot: "doc.setWidth" gives remote "doc" and function "setWidth".
			// With no dot the remote is "", and substring(0) keeps the whole name.
			int dot = request.name.indexOf('.');
			String remote = dot < 0 ? "" : request.name.substring(0, dot);
			RemotingManager.Target target = RemotingManager.getInstance().find(remote, request.name.substring(dot + 1), request.arguments.size());
			if (target == null)
				throw new IllegalArgumentException("no remote function " + request.name
					+ (RemotingManager.getInstance().interfaceName(remote) == null ? "" : " in " + RemotingManager.getInstance().interfaceName(remote)));
			Object value = run(target, convertArguments(target.method, request.arguments));
			// A function that returns a value still answers <undefined/> unless it is
			// @Synchronous.
			boolean answers = target.method.isAnnotationPresent(Synchronous.class) && target.method.getReturnType() != void.class;
			return answers ? ExternalInterfaceEncoder.encode(value) : "<undefined/>";
		}
		catch (Throwable e)
		{
			// Only failures inside the invoked function arrive wrapped. Those are unwrapped and
			// logged while the plugin runs; parse, lookup and conversion errors are only answered.
			Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
			if (e instanceof InvocationTargetException && ThermoCorePlugin.getDefault() != null)
				ThermoCorePlugin.log("Remote call failed: " + inRequest, cause);
			// Falls back to the throwable's own text when it has no message; escaping keeps the
			// answer well-formed.
			return "<exception>" + ExternalInterfaceEncoder.escape(String.valueOf(cause.getMessage() != null ? cause.getMessage() : cause)) + "</exception>";
		}
	}

	/** Runs the remote function of that name (on whichever remote object has it) with these Java values. */
	public static Object invokeCommand(String inName, Object[] inArgs)
	{
		// A null remote name is handed to the lookup, and the values are passed on as given, with
		// no conversion.
		RemotingManager.Target target = RemotingManager.getInstance().find(null, inName, inArgs.length);
		if (target == null)
			throw new IllegalArgumentException("no remote function " + inName);
		try
		{
			return run(target, inArgs);
		}
		catch (InvocationTargetException e)
		{
			// Runtime exceptions from the function pass through unchanged; checked ones are
			// wrapped.
			throw e.getCause() instanceof RuntimeException ? (RuntimeException)e.getCause() : new RuntimeException(e.getCause());
		}
		catch (ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
	}

	private static Object run(RemotingManager.Target inTarget, Object[] inArgs) throws ReflectiveOperationException
	{
		Method m = inTarget.method;
		boolean command = m.isAnnotationPresent(Command.class);
		if (command)
			ThermoUndoSystem.getInstance().beginUndoTransaction(m.getName());
		try
		{
			return m.invoke(inTarget.instance(), inArgs);
		}
		finally
		{
			if (command)
			{
				// Ended in finally, so a throwing command still closes its transaction before the
				// check runs.
				ThermoUndoSystem.getInstance().endUndoTransaction();
				// A failed check is only logged; the call's result or exception is unaffected.
				if (geometryChecker != null && !geometryChecker.run() && ThermoCorePlugin.getDefault() != null)
					ThermoCorePlugin.log("Geometry check failed after " + m.getName(), null);
			}
		}
	}

	private static Object[] convertArguments(Method inMethod, List<Object> inArgs)
	{
		Type[] types = inMethod.getGenericParameterTypes();
		List<String> names = new ArrayList<String>();
		// Each annotation value may list several names: {"x, y", "z"} gives [x, y, z].
		for (String v : inMethod.getAnnotation(RemoteFunction.class).value())
			for (String n : v.split(","))
				names.add(n.trim());
		List<Object> args = inArgs;
		// The named form applies only to a single Map argument whose keys are all declared names;
		// an empty object sent to a map-typed first parameter stays positional. For example, {y:
		// 2, x: 1} with names [x, y, z] becomes [1, 2, null].
		if (inArgs.size() == 1 && inArgs.get(0) instanceof Map && !names.isEmpty() && types.length > 0 && (!Map.class.isAssignableFrom(raw(types[0])) || !((Map<?, ?>)inArgs.get(0)).isEmpty())
			&& names.containsAll(((Map<?, ?>)inArgs.get(0)).keySet()))
		{
			args = new ArrayList<Object>();
			for (String n : names)
				args.add(((Map<?, ?>)inArgs.get(0)).get(n));
		}
		boolean shared = inMethod.isAnnotationPresent(ListItemsAreSharedObjects.class);
		Object[] result = new Object[types.length];
		for (int i = 0; i < types.length; i++)
			result[i] = convert(i < args.size() ? args.get(i) : null, types[i], shared);
		return result;
	}

	private static Class<?> raw(Type t)
	{
		// A wildcard resolves to its first upper bound, so "? extends Number" gives Number; type
		// variables and other types fall back to Object.
		if (t instanceof WildcardType)
			return raw(((WildcardType)t).getUpperBounds()[0]);
		if (t instanceof ParameterizedType)
			return raw(((ParameterizedType)t).getRawType());
		return t instanceof Class ? (Class<?>)t : Object.class;
	}

	private static Type typeArgument(Type inType, int inIndex)
	{
		// A raw List or Map gives Object for its type arguments.
		return inType instanceof ParameterizedType ? ((ParameterizedType)inType).getActualTypeArguments()[inIndex] : Object.class;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(Object v, Type inType, boolean inSharedItems)
	{
		Class<?> c = raw(inType);
		if (v == null)
			return c == boolean.class ? Boolean.FALSE : c.isPrimitive() ? convert(0.0, c, false) : null;
		if (c == String.class)
			return v instanceof Number ? ExternalInterfaceEncoder.format(((Number)v).doubleValue()) : v.toString();
		if (c == double.class || c == Double.class)
			return number(v).doubleValue();
		// Text is read as a double first and then narrowed, so "2.7" gives 2 for an int.
		if (c == int.class || c == Integer.class)
			return number(v).intValue();
		if (c == long.class || c == Long.class)
			return number(v).longValue();
		if (c == float.class || c == Float.class)
			return number(v).floatValue();
		if (c == boolean.class || c == Boolean.class)
			return v instanceof Boolean ? v : Boolean.valueOf(v.toString());
		if (c.isEnum())
			return Enum.valueOf((Class<Enum>)c, v.toString());
		// Object and Collection parameters also take this branch, since both accept an ArrayList.
		// Items are converted to the element type only for @ListItemsAreSharedObjects functions.
		if (c.isAssignableFrom(ArrayList.class) && v instanceof Collection)
		{
			List<Object> list = new ArrayList<Object>();
			for (Object item : (Collection<?>)v)
				list.add(inSharedItems ? convert(item, typeArgument(inType, 0), false) : item);
			return list;
		}
		if (c.isAssignableFrom(LinkedHashMap.class) && v instanceof Map)
		{
			Map<Object, Object> map = new LinkedHashMap<Object, Object>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>)v).entrySet())
				map.put(raw(typeArgument(inType, 0)).isInstance(e.getKey()) ? e.getKey() : UIModel.getInstance().sharingIdToIMXMLItem(e.getKey().toString()), e.getValue() instanceof Collection || e.getValue() instanceof Map ? e.getValue()
					: convert(e.getValue(), typeArgument(inType, 1), false));
			return map;
		}
		if (c.isInstance(v))
			return v;
		if (v instanceof Map)
		{
			Map<?, ?> ref = (Map<?, ?>)v;
			// An object reference reads modelId and nodeId and resolves the node through that
			// model's adapter.
			return SharedModelManager.getInstance().getAdapter((String)ref.get("modelId")).getNode((String)ref.get("nodeId"));
		}
		// Anything else is taken as a model id in its text form.
		return SharedModelManager.getInstance().getModel(v.toString());
	}

	private static Number number(Object v)
	{
		// Text that is not a number throws NumberFormatException.
		return v instanceof Number ? (Number)v : Double.valueOf(v.toString());
	}
}
