// Stand-in for the host IDE's MXML model: makes metadata descriptors.
package com.adobe.flexbuilder.mxmlmodel;

public class MetadataDescriptorFactory
{
	public static IMetadataDescriptor createDescriptorWithSingleValue(String name, String value)
	{
		return new IMetadataDescriptor()
		{
			public String getName() { return name; }
			public String getValue() { return value; }
			public String toMetadataString() { return "[" + name + "(\"" + value + "\")]"; }
		};
	}
}
