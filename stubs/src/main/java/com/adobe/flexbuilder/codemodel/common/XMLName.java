// SHIM stand-in (owned by helper "code"): qualified XML name.
package com.adobe.flexbuilder.codemodel.common;

public class XMLName
{
	private final String ns, name;
	public XMLName(String ns, String name) { this.ns = ns == null ? "" : ns; this.name = name; }
	public String getXmlNamespace() { return ns; }
	public String getName() { return name; }
	public boolean equals(Object o) { return o instanceof XMLName && ((XMLName)o).ns.equals(ns) && ((XMLName)o).name.equals(name); }
	public int hashCode() { return ns.hashCode() * 31 + name.hashCode(); }
	public String toString() { return ns.isEmpty() ? name : ns + ":" + name; }
}
