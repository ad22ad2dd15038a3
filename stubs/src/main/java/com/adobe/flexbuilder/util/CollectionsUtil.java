// Stand-in for the host IDE's utilities: typed views, filters and maps of collections.
package com.adobe.flexbuilder.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CollectionsUtil
{
	public interface IFilterFunction<T> { boolean include(T element); }
	public interface IMapFunction<I, O> { O apply(I input); }

	/** The elements as a list of T (null for none); every element must be a T. */
	public static <T> List<T> cast(Collection<?> c, Class<T> type)
	{
		if (c == null)
			return null;
		List<T> r = new ArrayList<T>(c.size());
		for (Object o : c)
			r.add(type.cast(o));
		return r;
	}

	/** The map with typed keys and values (null for none); every key and value must be of the types. */
	public static <K, V> Map<K, V> cast(Map<?, ?> m, Class<K> keys, Class<V> values)
	{
		if (m == null)
			return null;
		Map<K, V> r = new java.util.LinkedHashMap<K, V>();
		for (Map.Entry<?, ?> e : m.entrySet())
			r.put(keys.cast(e.getKey()), values.cast(e.getValue()));
		return r;
	}

	/** The elements that are T. */
	public static <T> List<T> filter(Iterable<?> c, Class<T> type)
	{
		List<T> r = new ArrayList<T>();
		for (Object o : c)
			if (type.isInstance(o))
				r.add(type.cast(o));
		return r;
	}

	public static <T> List<T> filter(Collection<? extends T> c, IFilterFunction<? super T> f)
	{
		List<T> r = new ArrayList<T>();
		for (T o : c)
			if (f.include(o))
				r.add(o);
		return r;
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> singletonList(Object element)
	{
		List<T> r = new ArrayList<T>(1);
		r.add((T)element);
		return r;
	}

	public static <K, V> Map<K, V> createIndex(Collection<? extends V> c, IMapFunction<? super V, ? extends K> key)
	{
		Map<K, V> r = new HashMap<K, V>();
		for (V v : c)
			r.put(key.apply(v), v);
		return r;
	}

	public static <I, O> Set<O> setMap(Collection<? extends I> c, IMapFunction<? super I, ? extends O> f)
	{
		Set<O> r = new LinkedHashSet<O>();
		for (I i : c)
			r.add(f.apply(i));
		return r;
	}
}
