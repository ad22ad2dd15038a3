package com.adobe.thermo.utils;

import java.util.Collection;

public class NameUtils 
{
	/**
	 * Generates the next name based on those that are already present and the name prefix.
	 * @param namePrefix the leading part of the name.
	 * @param blacklist the list of already used names, to be avoided
	 * @param minSuffix the minimum value of the name suffix.
	 * @return the prefix followed by the first free numeric suffix
	 */
	static public String generateName(String namePrefix, 
	                            Collection<String> blacklist, int minSuffix)
	{
		// The result is never below minSuffix, even when no names match.
		int suffix = minSuffix;
		int prefixLen = namePrefix.length();
		
		/* find the highest used numeric suffix. Default to minSuffix */
		for(String item : blacklist)
		{
			if (item == null)
				continue;
			
			// Example: prefix Rect with Rect2, Rect7, Rectangle and Rect gives Rect8. The tails
			// angle and the empty string fail to parse and are skipped.
			if (item.startsWith(namePrefix))
			{
				try
				{
					String tail = item.substring(prefixLen);
					int tailValue = Integer.parseInt(tail);
					// Takes one above the highest suffix, so gaps are not reused: Rect1 and Rect3
					// give Rect4. A suffix equal to Integer.MAX_VALUE overflows to a negative
					// value and is ignored here.
					suffix = Math.max(suffix, tailValue + 1);
				}
				catch (NumberFormatException exception)
				{
					// do nothing
				}
			}
		}
		
		return namePrefix + suffix;		
	}
	
	static public String generateName(String namePrefix, Collection<String> blacklist)
	{
		// Suffixes start at 1, so an empty list gives the prefix followed by 1.
		return NameUtils.generateName(namePrefix, blacklist, 1);
	}

    /**
     * Determines whether a given string is a valid component name.
     * 
     * @param str The string to test
     * @return <code>true</code> if <code>str</code> is valid, <code>false</code> otherwise.
     */
    public static boolean isValidComponentName(String str)
    {
        // The comparison is exact and case-sensitive. A null str throws.
        for ( int i = 0; i < disallowedNames.length; i++)
            if (str.equals(disallowedNames[i]))
                return false;

        // String.matches succeeds only when the pattern covers the whole string.
        for ( int i = 0; i < disallowedNameMatches.length; i++)
            if (str.matches(disallowedNameMatches[i]))
                return false;
        
        return true;
    }


    /**
     * Determines whether a given string is a valid component path.
     * 
     * @param str The string to test
     * @return <code>true</code> if <code>str</code> is valid, <code>false</code> otherwise.
     */
    public static boolean isValidComponentPath(String str)
    {
        for ( int i = 0; i < disallowedPaths.length; i++)
            if (str.equals(disallowedPaths[i]))
                return false;
        
        for ( int i = 0; i < disallowedPathMatches.length; i++)
            if (str.matches(disallowedPathMatches[i]))
                return false;
        
        return true;
    }


	// Component names that should be ignored.  Apply to the bare component name.
    private static String[] disallowedNames = {
        "Array", "Object", "Boolean",
        "PrivateData"
    };

	// Regular expressions matched against the whole component name.

	private static String[] disallowedNameMatches = {
	       "PrivateData_.*",
		   "RepeatedItem.*"
	};

	// Component paths to be ignored.
	private static String[] disallowedPaths = {
	};

	// Regular expressions matched against the whole component path.
	private static String[] disallowedPathMatches = {
		".*.as",
		".*wireframe.swc"
	};

}
