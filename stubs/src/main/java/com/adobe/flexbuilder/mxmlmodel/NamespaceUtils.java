// Stand-in for the host IDE's MXML model: the usual prefixes of namespaces.
package com.adobe.flexbuilder.mxmlmodel;

import org.eclipse.core.resources.IProject;

public class NamespaceUtils
{
	public static String getSuggestedPrefixForNamespace(String ns)
	{
		switch (ns)
		{
			case ClassTable.FX: return "fx";
			case ClassTable.SPARK: return "s";
			case ClassTable.MX: return "mx";
			case MXMLModel.PRIVATE_NS: return "fc";
			case "http://ns.adobe.com/fxg/2008/dt": return "d";
			case "http://ns.adobe.com/fxg/2008": return "fxg";
			case "*": return "local";
			default:
				String s = ns.replaceAll("[^A-Za-z0-9.]", "");
				s = s.substring(s.lastIndexOf('.', s.length() - 2) + 1).replace(".", "");
				return s.isEmpty() || !Character.isLetter(s.charAt(0)) ? "ns" : s;
		}
	}

	public static boolean isStandardNamespace(String ns) { return ClassTable.FX.equals(ns) || ClassTable.SPARK.equals(ns) || ClassTable.MX.equals(ns); }
	public static INamespaceHelper createHelper(IProject project) { return new NamespaceHelper(null); }
}
