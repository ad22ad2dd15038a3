// Stand-in for the host IDE code model: ASDefinitionCache, remembers type resolutions over a series of lookups.
package com.adobe.flexbuilder.codemodel.definitions;

import java.util.HashMap;
import java.util.Map;

public class ASDefinitionCache
{
	private final Map<String, IClass> resolved = new HashMap<String, IClass>();

	public IClass get(String key)
	{
		return resolved.get(key);
	}

	public void put(String key, IClass cls)
	{
		resolved.put(key, cls);
	}
}
