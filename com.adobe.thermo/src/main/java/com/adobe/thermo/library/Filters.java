/*
 * Describes library item filters as small objects that turn themselves into plain maps. The base
 * class's serialize asks the subclass for its own entries through serializeData, then adds the
 * filter kind under "type". A compound filter nests the maps of its child filters in a list.
 */
package com.adobe.thermo.library;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Filters
{
	public static final String FILTER_KEY_TYPE = "type";
	public static final String FILTER_KEY_EXTENSIONS = "extensions";
	public static final String FILTER_TYPE_EXTENSION = "EXTENSION";
	public static final String FILTER_KEY_FILTERS = "filters";
	public static final String FILTER_TYPE_COMPOUND = "COMPOUND";
	public static final String FILTER_TYPE_CUSTOM_COMP = "CUSTOM_COMPONENT";
	public static final String FILTER_TYPE_CUSTOM_SKIN = "CUSTOM_SKIN";
	public static final String FILTER_KEY_HOST_COMPONENTS = "hostComponents";
	public static final String FILTER_TYPE_OPTIMIZED_GRAPHIC = "OPTIMIZED_GRAPHIC";
	
	public interface ITypeFilter
	{
		Map<String, Object> serializeData();
		Map<String, Object> serialize();
		boolean filter(Object type);
		String getType();
	}

	public static class DefaultTypeFilter implements ITypeFilter
	{
		public Map<String, Object> serializeData() { return new HashMap<String, Object>(); }
		/**
		 * The "type" entry is written after serializeData returns, so it replaces any "type" key a
		 * subclass puts there. For example, new FileTypeFilter("PNG") gives {extensions=[png],
		 * type=EXTENSION}.
		 */
		public Map<String, Object> serialize()
		{
			Map<String, Object> myMap = serializeData();
			myMap.put(FILTER_KEY_TYPE, getType());
			return myMap;
		}
		
		public boolean filter(Object obj)
		{
			return false;
		}

		public String getType()
		{
			// The base class has no kind of its own, so serializing a plain DefaultTypeFilter
			// stores null under "type".
			return null;
		}	
	}

	public static class FileTypeFilter extends DefaultTypeFilter
	{
		private List<String> extensions = new ArrayList<String>();
		
		/**
		 * Extensions are lower-cased as they are stored, so "JPG" and "jpg" serialize the same
		 * way.
		 */
		public FileTypeFilter(String[] extensions)
		{
			for (String extension: extensions)
				this.extensions.add(extension.toLowerCase());
		}
		
		public FileTypeFilter(String extension)
		{
			this(new String[] { extension });
		}

		@Override
		public Map<String, Object> serializeData()
		{
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put(FILTER_KEY_EXTENSIONS, extensions);
			return map;
		}

		@Override
		public String getType()
		{
			return FILTER_TYPE_EXTENSION;
		}
		
	}
	
	public static class CompoundFilter extends DefaultTypeFilter
	{
		private List<ITypeFilter> filters = new ArrayList<ITypeFilter>();
		
		public CompoundFilter(List<? extends ITypeFilter> filters)
		{
			
			// The filters are copied into this object's own list, so later changes to the caller's
			// list do not reach it.
			for (ITypeFilter filter: filters)
				this.filters.add(filter);
		}

		@Override
		public Map<String, Object> serializeData()
		{
			HashMap<String, Object> map = new HashMap<String, Object>();
			ArrayList<Map<String, Object>> temp = new ArrayList<Map<String, Object>>();
			// Each child is serialized through its full serialize call, so a nested CompoundFilter
			// becomes a nested map with its own "type" and "filters".
			for (ITypeFilter filter: filters)
				temp.add(filter.serialize()); 
			map.put(FILTER_KEY_FILTERS, temp);
			
			return map;
		}

		@Override
		public String getType()
		{
			return FILTER_TYPE_COMPOUND;
		}
		
	}
	
	public static class CustomComponentFilter extends DefaultTypeFilter
	{

		@Override
		public String getType()
		{
			return FILTER_TYPE_CUSTOM_COMP;
		}
	}
	
	public static class CustomSkinFilter extends DefaultTypeFilter
	{
		private List<String> hostComponents = new ArrayList<String>();
		
		public CustomSkinFilter(List<String> hostComponents)
		{
			// A null list leaves hostComponents empty, the same as passing an empty list.
			if (hostComponents == null)
				return;
				
			for (String hostComponent: hostComponents)
				this.hostComponents.add(hostComponent);
		}

		@Override
		public Map<String, Object> serializeData()
		{
			HashMap<String, Object> map = new HashMap<String, Object>();
			
			// The key is left out when there are no host components, so such a filter serializes
			// to just its type.
			if (hostComponents.size() > 0)
				map.put(FILTER_KEY_HOST_COMPONENTS, hostComponents);
			
			return map;
		}
		
		

		@Override
		public String getType()
		{
			return FILTER_TYPE_CUSTOM_SKIN;
		}
	}
	
	public static class OptimizedGraphicFilter extends DefaultTypeFilter
	{

		@Override
		public String getType()
		{
			return FILTER_TYPE_OPTIMIZED_GRAPHIC;
		}
		
	}
}
