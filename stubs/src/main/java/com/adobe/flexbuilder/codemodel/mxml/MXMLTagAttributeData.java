// Stand-in for the host IDE code model: MXMLTagAttributeData, one attribute of an MXML start tag with its offsets.
package com.adobe.flexbuilder.codemodel.mxml;

public class MXMLTagAttributeData
{
	private final String name;
	private final String rawValue;
	private final int start, end, valueStart, valueEnd;

	MXMLTagAttributeData(String name, String rawValue, int start, int end, int valueStart, int valueEnd)
	{
		this.name = name;
		this.rawValue = rawValue;
		this.start = start;
		this.end = end;
		this.valueStart = valueStart;
		this.valueEnd = valueEnd;
	}

	/** The name as written, with its prefix if any. */
	public String getName()
	{
		return name;
	}

	public String getRawValue()
	{
		return rawValue;
	}

	/** Offset of the first character of the name. */
	public int getStart()
	{
		return start;
	}

	/** Offset just after the closing quote. */
	public int getEnd()
	{
		return end;
	}

	public int getValueStart()
	{
		return valueStart;
	}

	public int getValueEnd()
	{
		return valueEnd;
	}

	@Override
	public String toString()
	{
		return name + "=\"" + rawValue + "\"";
	}
}
